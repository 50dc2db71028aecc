/*
 * Keeps the OSC clients registered for one handler and sends OscPackets to them, opening a fresh
 * OscSocket for each client. sendClient skips the client whose address and port match the packet's
 * origin, while sendClientTcp skips no one. In both, the receiver "all" selects every client, and
 * any other value is tested by each client's checkReceiver. getIDnameList collects the names of
 * the other registered clients.
 */
package garleVo.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import garleVo.osc.OscClient;
import garleVo.osc.oscUtil.OscPacket;
import garleVo.osc.oscUtil.OscSocket;

public class oscHandlerElement {

	private Vector clients = new Vector();
	@SuppressWarnings("unused")
	private String myHandler;

	public oscHandlerElement(OscClient client, String theHandler){
		clients.add(client);
		myHandler = theHandler;
	}
	/**
	 * Returns the internal Vector itself, so changes made through it change this element's
	 * clients.
	 */
	public List getClients(){
		return clients;
	}

	public synchronized void addClient(OscClient client){
		clients.add(client);
	}

	public synchronized void removeClient(OscClient client){
		clients.remove(client);
	}

    public boolean checkReceiver(String theReceiver){
		// Only the exact, case-sensitive string "all" means broadcast.
		if(theReceiver.equals("all")){
			return true;
		}
		else{
			return false;
		}
	}

	public void distributeMessage(OscPacket packet, OscClient client){
		// A new socket is made for each send and closed after it. An IOException is dropped, so one
		// unreachable client does not stop delivery to the rest.
		try (OscSocket socket = new OscSocket()) {
			socket.distribute(packet, client.addr, client.receivingPort);
		}
		catch (IOException e) {
        }
	}

    public ArrayList getIDnameList(Object cSelf, ArrayList tmpList){
        // Vector's add and remove lock this same object, so holding its monitor keeps the list
        // from changing during the enumeration.
        synchronized(clients){
            Enumeration enumeration = clients.elements();
            while (enumeration.hasMoreElements()) {
                OscClient client = (OscClient) enumeration.nextElement();
                // cSelf is compared by reference, so the asking client is left out, and a shared
                // name is listed once.
                if(client != cSelf){
                    if(!tmpList.contains(client.getIDname())){
                        tmpList.add(client.getIDname());
                    }
                }
            }
        }
        return tmpList;
    }

	public void sendClient(OscPacket packet, String theReceiver){
		boolean sendToAllFlag = checkReceiver(theReceiver);

		synchronized(clients){
            Enumeration enumeration = clients.elements();
            while (enumeration.hasMoreElements()) {
                OscClient client = (OscClient) enumeration.nextElement();
                // The packet's own address and port identify its sender, which is not sent its own
                // packet back.
                if(!client.checkSender(packet.address, packet.port)){
                    if(sendToAllFlag){
                        distributeMessage(packet, client);
                    }
                    else if( client.checkReceiver( theReceiver ) ){
                        distributeMessage(packet, client);
                    }
                }
            }
        }
    }

    public synchronized void sendClientTcp(OscPacket packet, String theReceiver){
		boolean sendToAllFlag = checkReceiver(theReceiver);
		synchronized(clients){
            Enumeration enumeration = clients.elements();
            while (enumeration.hasMoreElements()) {
                OscClient client = (OscClient) enumeration.nextElement();
                if(sendToAllFlag){
                    distributeMessage(packet, client);
                }
                else if( client.checkReceiver( theReceiver ) ){
                    distributeMessage(packet, client);
                }
             }
        }
    }
}

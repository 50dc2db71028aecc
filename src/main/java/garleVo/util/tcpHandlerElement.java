/*
 * Keeps the TCP clients registered for one handler and sends them an already formatted message in
 * either XML or list form, chosen per client by mode in distributeMessage. sendClient leaves out
 * the given sending client, while sendClientOSC has no sender to leave out. In both, "all" selects
 * every client, and any other receiver is tested by each client's checkReceiver.
 */
package garleVo.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import garleVo.tcp.TcpClient;

public class tcpHandlerElement {

	private Vector clients = new Vector();
	@SuppressWarnings("unused")
	private String myHandler;

	public tcpHandlerElement(TcpClient client, String theHandler){
		clients.add(client);
		myHandler = theHandler;
	}
	/**
	 * Returns the internal Vector itself, not a copy.
	 */
	public List getClients(){
		return clients;
	}

	public synchronized void addClient(TcpClient client){
		clients.add(client);
	}

	public synchronized void removeClient(TcpClient client){
		clients.remove(client);
	}

    public boolean checkReceiver(String theReceiver){
		if(theReceiver.equals("all")){
			return true;
		}
		else{
			return false;
		}
	}

	// mode 2 clients get the list form, all others the XML form
	public void distributeMessage(TcpClient client, String msgXML, String msgList){
		int tmpMode = client.getMode();
		// Mode 1 and any unlisted mode, including 0, both take the XML form.
		if(tmpMode == 1){
			client.send(msgXML);
		}else if(tmpMode == 2){
			client.send(msgList);
		}else{
			client.send(msgXML);
		}
		
	}

    public ArrayList getIDnameList(Object cSelf, ArrayList tmpList){
        // Holding the Vector's monitor keeps its synchronized add and remove from changing it
        // while the enumeration runs.
        synchronized(clients){
            Enumeration enumeration = clients.elements();
            while (enumeration.hasMoreElements()) {
                TcpClient client = (TcpClient) enumeration.nextElement();
                // Reference comparison leaves out cSelf, and a name shared by several clients is
                // added once.
                if(client != cSelf){
                    if(!tmpList.contains(client.getIDname())){
                        tmpList.add(client.getIDname());
                    }
                }
            }
        }
        return tmpList;
    }

	public void sendClient(String msgXML, String msgList, TcpClient cSelf, String theReceiver){

		boolean sendToAllFlag = checkReceiver(theReceiver);
		synchronized(clients){
            Enumeration enumeration = clients.elements();
            while (enumeration.hasMoreElements()) {
                TcpClient client = (TcpClient) enumeration.nextElement();
                // cSelf is compared by reference, so the sending client never receives its own
                // message.
                if(client != cSelf){
                    if(sendToAllFlag){
                        distributeMessage(client, msgXML, msgList);
                    }
                    else if( client.checkReceiver( theReceiver ) ){
                        distributeMessage(client, msgXML, msgList);
                    }
                }
            }
        }
    }

    /**
     * Routes the same way as sendClient but excludes no client, since no TcpClient is passed in.
     * It also locks this element, as addClient and removeClient do.
     */
    public synchronized void sendClientOSC(String msgXML, String msgList, String theReceiver){

		boolean sendToAllFlag = checkReceiver(theReceiver);
		synchronized(clients){
            Enumeration enumeration = clients.elements();
            while (enumeration.hasMoreElements()) {
                TcpClient client = (TcpClient) enumeration.nextElement();
                if(sendToAllFlag){
                    distributeMessage(client, msgXML, msgList);
                }
                else if( client.checkReceiver( theReceiver ) ){
                    distributeMessage(client, msgXML, msgList);
                }
            }
        }
    }

    }

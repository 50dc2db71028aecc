/*
 * Represents one remote OSC peer, holding its address, its two ports and the message names it
 * subscribes to, and keeps the shared GarleVoServer and OscServer singletons in step with it. The
 * constructor takes ids from GarleVoServer, and initOSC then registers the first subscriptions and
 * sends the peer its system id and the net manager list. addMsg, removeMsg and changeIDname change
 * the local state and the server's handler and client tables, then call updateHandlers to refresh
 * the server's message list and topology. disconnect unregisters everything and clears aliveFlag.
 */
package garleVo.osc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import garleVo.GarleVoServer;
import garleVo.osc.oscUtil.OscMessage;
import garleVo.osc.oscUtil.OscPacket;
import garleVo.osc.oscUtil.OscSocket;

public class OscClient{

    private OscServer server;
    private int pingCounter;
    private String initArgs;
    /**
     * Both flags are copied from the server by checkOutput, and logging stays silent while they
     * are false.
     */
    private boolean activityFlag = false;
    private boolean errorFlag = false;
    private GarleVoServer garleVoServer;
    
    /**
     * Holds subscribed message names as Strings; "/temp/messageflow" is never stored here but is
     * tracked through messageFlowFlag.
     */
    public List msgList = new ArrayList();
	
	public String ip;
	public InetAddress addr;
	public int receivingPort;
	public int sendingPort;
	public String systemID = "";
	public String localID = "";
	public boolean aliveFlag = true;
	
	public boolean messageFlowFlag = false;
	
	public String IDname = null;
 
	public OscClient(InetAddress addr, int sendingPort, int receivingPort, String IDname)throws UnknownHostException{
		this.server = OscServer.getInstance();
		this.addr = addr;
		ip = addr.getHostAddress();
		this.receivingPort = receivingPort;
		this.sendingPort = sendingPort;
		this.IDname = IDname;
		garleVoServer = GarleVoServer.getInstance();
		this.pingCounter = 0;
		
		// systemID joins the net manager id and this client's number, so manager "3" and client 7
		// give "3_7".
		this.localID = Integer.toString(garleVoServer.getNetClientID());
		this.systemID = garleVoServer.getNetManagerID()+"_"+localID;
		
		checkOutput();
        garleVoServer.writeActivity("OscClient > "+localID+" created ... with IDname "+IDname);
		writeActivity(" sending-port: "+sendingPort+"   receiving-port: "+receivingPort);
        // IDname was just assigned, so this registers the constructor's name in the client table
        // when it is non-null.
        setIDname(IDname);
	}
	
    public void checkOutput(){
        activityFlag = garleVoServer.checkActivity();
        errorFlag = garleVoServer.checkError();
    }

	public InetAddress getIP(){
		return addr;
	}
	
	public String getID(){
		return systemID;
	}
	
	public String getName(){
		return IDname;
	}
	
    public String getIDname(){
        // Returns "" for a missing name, unlike getName, which returns null.
        if(IDname != null){
            return IDname;
        }else{
            return "";
        }
    }
    
    public void setIDname(String IDname){
        // Does nothing while the current name is null, so a client created without a name can only
        // get one through changeIDname.
        if(this.IDname != null && IDname != null){
            this.IDname = IDname;
            garleVoServer.addToClientTable(IDname, systemID);
        }
    }
	
    public void initOSC(String initArgs){
        this.initArgs = initArgs;
		addMsg(initArgs);
        // Subscriptions are registered before the id packet and server list are sent to the peer.
        sendID();
	}
	
    public void sendID(){
        OscPacket packet = new OscPacket();
        OscMessage message = new OscMessage("/temp/id");
        message.addArg(new Character('s'), systemID);
        packet.addMessage(message);
        sendMsg(packet);
        sendNetManagerList(garleVoServer.getNetManagerList());
    }
    
	public void sendMsg(OscPacket packet){
        // A new socket is opened for each packet and closed after it, and an IOException is only
        // logged when errorFlag is set.
        try (OscSocket socket = new OscSocket()) {
            socket.distribute(packet, addr, receivingPort);
        }
        catch(IOException ioe){
            writeError(" sendMsg() ERROR, io exception");
        }
	}
	
	public void changeIDname(String theName){
		// Each token replaces the previous name in the client table, so "a, b" leaves only "b"
		// registered and as IDname.
		StringTokenizer st = new StringTokenizer(theName, ", ", false);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
            if(IDname != null){
                garleVoServer.removeFromClientTable(IDname, systemID);
            }
            IDname = token;
            garleVoServer.addToClientTable(IDname, systemID);
		}
        updateHandlers();
	}
	
	public void addMsg(String theArgs) {
		StringTokenizer st = new StringTokenizer(theArgs, ", ", false);
        boolean updateFlag = false;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
            // Already present names are skipped, and no update runs if every token was present;
            // since "/temp/messageflow" never enters msgList, repeating it calls
            // handleMessageFlow("add") again.
            if(!msgList.contains(token)){
                if(token.equals("/temp/messageflow")){
                    messageFlowFlag = true;
                    garleVoServer.handleMessageFlow("add", this);
                }else{
                    msgList.add(token);
                    garleVoServer.addOscHandlers(token, this);
                }
                updateFlag = true;
            }
		}
        if(updateFlag){
            updateHandlers();
        }
	}
	
	public void removeMsg(String theArgs){
		StringTokenizer st = new StringTokenizer(theArgs, ", ", false);
        boolean updateFlag = false;
		while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Every token counts as a change, even one that was not subscribed, so updateHandlers
            // always runs for a non-empty argument.
            if(token.equals("/temp/messageflow")){
                messageFlowFlag = false;
                garleVoServer.handleMessageFlow("remove", this);
            }
            msgList.remove(token);
            garleVoServer.removeOscHandler(token, this);
            updateFlag = true;
		}
        if(updateFlag){
            updateHandlers();
        }
	}
	
	public void updateHandlers(){
        // Once aliveFlag is false the server is not refreshed.
        if(aliveFlag){
            writeActivity("OscClient "+systemID+"> handlers : "+msgList);
		
            garleVoServer.updateMsgList();
            garleVoServer.updateTopology(true);
        }
	}
	
    public void sendNetManagerList(List theNetManagerList){
        OscPacket packet = new OscPacket();
        OscMessage message = new OscMessage("/temp/server");
        Character charObj = new Character('s');
        // Each entry becomes an 's' argument; an empty list still sends "/temp/server" with no
        // arguments.
        Iterator i = theNetManagerList.iterator();
        while(i.hasNext()){
            message.addArg(charObj, i.next());
        }
        packet.addMessage(message);
        sendMsg(packet);
    }
    
	public void disconnect(){
		server.removeClient(this);
		String tmpString;
		Iterator i = msgList.iterator();
		while(i.hasNext()){
			tmpString = (String)i.next();
			// Each subscribed name is removed from the server's message list before the local list
			// is cleared.
			garleVoServer.removeFromMsgList(tmpString);
			writeActivity(" disconnect() "+tmpString+" removed.");
		}
        if(messageFlowFlag){
            garleVoServer.handleMessageFlow("remove", this);
        }
        // Runs while aliveFlag is still true so the server refreshes once without this client's
        // handlers.
        updateHandlers();
		msgList.clear();
		aliveFlag = false;

        if(IDname != null){
            garleVoServer.removeFromClientTable(IDname, systemID);
        }
        garleVoServer.writeActivity("Osc Client > disconnect() OSC client "+localID+" disconnects.");
		
	}
	
	public boolean checkClient(InetAddress checkAddr, int port){
		boolean returnFlag = false;
		// Matches against receivingPort, where packets are sent; checkSender uses sendingPort
		// instead.
		if(checkAddr.equals(addr) && port==receivingPort){
			returnFlag = true;
		}
		return returnFlag;
	}
	
	public void getReceivers(String theMsgName){
		StringTokenizer st = new StringTokenizer(theMsgName, ", ", false);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// Sends one packet per token, built by the server for that name.
			sendMsg(garleVoServer.getReceivers(this, token)); 
		}
	}
	
	public boolean checkDistribution(String theMsg){
		boolean theBool = false;
		if(msgList.contains(theMsg)){
			theBool = true;
		}
		return theBool;
	}
	
	public boolean checkReceiver(String theReceiver){
		boolean theBool = false;
		// Compares with the current IDname, so a client with no name matches no non-null receiver.
		if(theReceiver.equals(IDname)){
			theBool = true;
		}
		return theBool;
	}
	  
	public boolean checkSender(InetAddress checkAddr, int port){
		boolean returnFlag = false;
		if(checkAddr.equals(addr) && port==sendingPort){
			returnFlag = true;
		}
		return returnFlag;
	}
	
    public void writeActivity(String theActivity){
        if(activityFlag){
            garleVoServer.writeActivity("OscClient "+localID+" > "+theActivity);
        }
    }
    
    public void writeError(String theError){
        if(errorFlag){
            garleVoServer.writeActivity("OscClient "+localID+" > "+theError);
        }
    }
	
	
	/**
	 * A ping time of -1 resets the counter and any other value adds one, so the fourth call in a
	 * row without -1 reaches 4 and disconnects; later calls disconnect again until a reset.
	 */
	public void checkPing(int thePingTime){
		if(thePingTime == -1){
			pingCounter = 0;
		}else{
			pingCounter++;
		}
		if(pingCounter > 3){
			disconnect();
		}
	}

}

/*
 * Connects to a peer net server at construction, greets it, sends the local topology, and, when
 * the net switch is on, runs a reader thread that parses each XML line the peer sends. Each parsed
 * line replaces the known message names, ID names and the message-to-IDname table that checkMsg
 * and getIDnameList consult, and can pass the peer's ID and line to GarleVoServer or make
 * NetManager add clients for newly listed IPs. killClient tears everything down in a fixed order
 * and removes the client from NetManager; it runs after an I/O failure while connecting, when the
 * peer closes the stream, or on a read error.
 */
package garleVo.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import garleVo.GarleVoServer;
import garleVo.observer.ActivityObserver;
import garleVo.util.netHandlerElement;

public class NetClient extends Thread{

	// common variables and instances
	private Socket clientSocket = null; 
	private PrintWriter outToServer = null;
	private BufferedReader inFromServer = null;
	private NetManager netManager;
	private InetAddress serverIP;
	private Thread thrThis = null;
	private GarleVoServer garleVoServer;
	private List serverMessagesList = new ArrayList();	// empty until the server's first line
	private List serverIDnameList = new ArrayList();
	private String host;
	private String line = "";
	private String id = "";
	private int netPort;
	private int netOscPort;
	/**
	 * True only between a successful connect and killClient; closeConnection closes the streams
	 * only while it is set.
	 */
	private boolean ConnSuccessful;
	private boolean msgBoolReturn = false;
	private boolean activityFlag = false;
	private boolean errorFlag = false;
	private boolean netFlag = false;
	private boolean runningFlag = true;
	private boolean originFlag = false;
	private boolean messageFlowFlag = false;
	private ActivityObserver activityObserver = null;
	/**
	 * Maps a message name to the netHandlerElement holding the ID names that listed it; rebuilt on
	 * every parsed line.
	 */
	private Hashtable netHandlerTable = new Hashtable();
	
	// constructor
	@SuppressWarnings("unchecked")
	public NetClient(NetManager netManager,String host,int netOscPort,int netPort,boolean originFlag,ActivityObserver activityObserver) {
		garleVoServer = GarleVoServer.getInstance();
		this.netManager = netManager;
		this.host = host;
		this.netOscPort = netOscPort; // currently ignored
		this.netPort = netPort;
		this.originFlag = originFlag;
		this.activityObserver = activityObserver;
		try{
			serverIP = InetAddress.getByName(host);
		} catch (UnknownHostException uhe){	}
		checkOutput();
		this.writeActivity(" NetClient() started. trying to connect ... ");
		ConnSuccessful = false;
			try {
				clientSocket = new Socket(host,netPort);
				outToServer = new PrintWriter(clientSocket.getOutputStream(), true);
				inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				garleVoServer.writeActivity(" NetClient > NetClient() connected to " + host );
				ConnSuccessful = true;
				netManager.netClientSuccessful(this, host);
				if(originFlag) garleVoServer.changeOrigin(host);
				// Order sent to the peer: the newnetclient greeting first, then, after the reader
				// thread is started, the topology from updateMsgList.
				outToServer.println("newnetclient");
				outToServer.flush();	
				this.start();
				updateMsgList();
			} // try
			catch (UnknownHostException uhe) {
				this.writeError(" UnknownHostException. Unknown Host !");			
			} // catch
		   	catch (IOException ioe) {
			   	this.writeError( " NetClient() io exception. Connecting to port " + netPort + " failed!");
			   	killClient();
		   	} // catch	
	} // constructor
	

	public void checkOutput(){
		activityFlag = garleVoServer.checkActivity();
		errorFlag = garleVoServer.checkError();
		netFlag = garleVoServer.checkNet();
	}
	
	public boolean messageFlow() {
		return messageFlowFlag;
	}
	
	public void setMessageFlow(boolean theFlag) {
		if (theFlag) activityObserver.addNetObserver(serverIP);
		else activityObserver.removeNetObserver(serverIP);
		messageFlowFlag = theFlag;
	}
	
	public void start() {
		thrThis = null;
		// not start if switch is off!
		if (thrThis == null && netFlag) {
			thrThis = new Thread(this);
			thrThis.start();
		}
	} // start()
	
	public String getMsgs() {
		StringBuffer messageString = new StringBuffer();
		Iterator i = serverMessagesList.iterator();
		while(i.hasNext()){
			messageString.append(" "+i.next()+"\n");
		}
		return messageString.toString();
	}
	
	/**
	 * Example: with "ping" in the message list, checkMsg("ping", "all") is true, and
	 * checkMsg("ping", "x") is true only if x was parsed as an IDNAME; an unknown message name is
	 * false.
	 */
	public boolean checkMsg(String msgName, String msgReceiver) {
		// check first msgID
		if(serverMessagesList.contains(msgName)) {
			// msgID found.
			// now checking receiver id
			if(msgReceiver.equals("all")) {
				msgBoolReturn = true;
			} else if(serverIDnameList.contains(msgReceiver)) {
				msgBoolReturn = true;
			} else { 
				msgBoolReturn = false;
			}
		} else {
			// msgID not found
			msgBoolReturn = false;
		}
		return msgBoolReturn;
	}
	
	public void updateMsgList() {
		// Sends the string from updateTopology(true) to the peer; outToServer must be open, so
		// this has to follow a successful connect.
		String tmpMsg = garleVoServer.updateTopology(true);
		outToServer.println(tmpMsg);
		outToServer.flush();
		writeActivity(" updateMsgList() sent updateMsgList "+tmpMsg);
	}
	
	// and here the reading happens
	public void run() {
		Thread thisThread = Thread.currentThread();
		// The loop lives only while thrThis names this thread; killClient nulls it.
		while (thrThis == thisThread) {
			if (ConnSuccessful) {
				try {	
					while ( runningFlag ) {
						line = inFromServer.readLine();
						// is server gone?
						if (line == null) {
							// killClient clears runningFlag, so continue falls out of the inner
							// loop and the null thrThis ends the outer one.
							killClient();
							continue;
						}
						// log and parse the new data from server
						writeActivity( " run() Message from Net Server : " + line + " " + netManager.getIPlist());
						parseLineXML(line);
					} //while
				} catch (IOException ioe) {
					writeError( " run() io exception in netClient. netClient " + host + " disconnected.");
					killClient();
				} finally {
					if (runningFlag) killClient();
				}
			} else {
				killClient();
				writeError( " run() connection not successful.");
				return;
			}
		}
	}
	
	/**
	 * Fills tmpList from the handler for the message name and returns it; for an unknown name
	 * tmpList is returned as passed.
	 */
	public ArrayList getIDnameList(String theMsgName, ArrayList tmpList) {
		if(netHandlerTable.containsKey(theMsgName)) {
			netHandlerElement tmpHandler = (netHandlerElement)netHandlerTable.get(theMsgName);
			tmpList = tmpHandler.getIDnameList(tmpList);
		}
		return tmpList;
	}
	
	/**
	 * Adds the ID name to the existing entry for the message, or creates one with it as the first
	 * name.
	 */
	public void addIDnameToTable(String theMsgName, String theIDname) {
		if(netHandlerTable.containsKey(theMsgName)) {
			netHandlerElement tmpHandler = (netHandlerElement)netHandlerTable.get(theMsgName);
			tmpHandler.addIDname(theIDname);
		} else {
			netHandlerTable.put(theMsgName, new netHandlerElement(theMsgName, theIDname));
		}
	}
	
	public void parseLineXML(String theLine) {
		// clear all
		serverMessagesList = new ArrayList();
		serverIDnameList = new ArrayList();
		netHandlerTable.clear();
		// parse
		StringTokenizer st = new StringTokenizer(theLine," =<>\"",false);
		String token = "";
		String tmpIDname = "";
		boolean tmpIDnameFlag = false;
		while(st.hasMoreTokens()) {
			token = st.nextToken();
			// end of CLIENT 
			if(token.compareTo("/CLIENT") == 0){
				// reset IDname
				tmpIDname = "";
				tmpIDnameFlag = false;
				// Takes the token after /CLIENT so the checks below test it in this same pass.
				token = st.nextToken();
			} 
			// IPLIST 
			if(token.compareTo("IPLIST") == 0){
				token = st.nextToken();
				if(token.compareTo("VALUE") == 0){
					token = st.nextToken();
					parseIPlist(token);
				}
			}
			// IDNAME
			if(token.compareTo("IDNAME") == 0){
				token = st.nextToken();
				tmpIDname = token;
				tmpIDnameFlag = true;
				// Every MSG NAME after this, until /CLIENT, is filed under this ID name.
				serverIDnameList.add(token);
			}
			//MESSAGEFLOW
			if(token.compareTo("MESSAGEFLOW") == 0) {
				token = st.nextToken();
				if(token.equals("true")) setMessageFlow(true);
				else setMessageFlow(false);
			}
			// MSG 
			if(token.compareTo("MSG") == 0) {
				token = st.nextToken();
				if(token.compareTo("NAME") == 0) {
					token = st.nextToken();
					serverMessagesList.add(token);
					if(tmpIDnameFlag) {
						addIDnameToTable(token, tmpIDname);
					}
				}
			}
			// TOPOLOGY 
			if(token.compareTo("TOPOLOGY") == 0) {
				token = st.nextToken();
				if(token.compareTo("SERVERID") == 0) {
					token = st.nextToken();
					id = token;
					// The peer's ID is kept for deleteTopologyID, and the whole line goes to
					// GarleVoServer with it.
					garleVoServer.updateTopologyParsed(token, theLine);
				}
			}
			
		}
		writeActivity("netClient "+netHandlerTable);
	}
	
	public void parseIPlist(String theLine){
		StringTokenizer st = new StringTokenizer(theLine,"[],",false);
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			// for all IPs who are not in the IPlist -> add them!
			if(!netManager.checkIP(token)) {
				netManager.addNetClient(token,false);
			}
		}
	}
	
	public InetAddress getIP(){
		return serverIP;
	}
	
	public String getIPasString(){
		return host;
	}
	
	public String getID() {
		return id;
	}
	
	public void deleteTopologyID() {
		garleVoServer.deleteTopologyID(id);
	}
	
	// kill client
	public void killClient() {
		if(originFlag) garleVoServer.changeOrigin("NULL");
		setMessageFlow(false);
		// closeConnection runs before ConnSuccessful is cleared, since it closes the streams only
		// while that flag is true.
		closeConnection();
		runningFlag = false;
		ConnSuccessful = false;
		// Uses the id taken from the peer's TOPOLOGY line.
		deleteTopologyID();
		netManager.removeIP(host);
		netManager.removeNetClient(this);
		thrThis = null;
	}
	
	// closing all connections and sockets
	public void closeConnection() {
		try {
			if (ConnSuccessful) {
				writeActivity( " closeConnection() closing connection.");
				// dispose all streams, sockets and connection when stopping
				outToServer.close();
				clientSocket.close();
			} else {
				writeActivity( " closeConnection() failed. ");
			}
		} catch (IOException ioe) {
			writeError( " closeConnection() error while closing");
		}
	}
	
	public void writeActivity(String theActivity) {
		if (activityFlag) {
			garleVoServer.writeActivity("NetClient "+this.host+" > "+ theActivity);
		}
	}
	
	public void writeError(String theError) {
		if (errorFlag) {
			garleVoServer.writeActivity("NetClient "+this.host+" > ERROR "+ theError);
		}
	}
	
}

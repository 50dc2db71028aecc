package garleVo.tcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import garleVo.GarleVoServer;
import garleVo.util.XmlGenerator;
import garleVo.util.XmlParser;

/*****************************************************************
 *
 * The tcpClient class. 
 * An extension of the Thread class handling one tcpClient on the server.
 *
 */

public class TcpClient extends Thread {

	/**
	 * The thread running run(). The read loop continues only while it is the current thread, so
	 * killClient stops it by setting this to null.
	 */
	private Thread				thrThis						= null;								// reference to this thread

	private Socket				socket						= null;								// tcp socket
	private TcpServer			tcpServer;														// reference to the tcpServer
	private BufferedReader			in							= null;							// input stream
	private PrintWriter				out							= null;							// output stream

	private boolean				activityFlag				= false;							// flag for local activity observer
	private boolean				errorFlag					= false;							// flag for local error observer
	/**
	 * This is true from construction until killClient. While it is false, send writes nothing and
	 * killClient does nothing.
	 */
	private boolean				socketFlag					= false;							// flag for communication loop

	/**
	 * This is appended to every outgoing message. It is NUL until changeMode picks the terminator
	 * for the new mode.
	 */
	private String				endOfMsg;														// flag for end of string
	private boolean				breakLoop;

	private GarleVoServer		garleVoServer;

	private XmlGenerator		xmlGenerator				= new XmlGenerator();						// reference to the xml generator	
	private XmlParser		xmlParser;

	private String 				stringBuffer;
	public String 				ip;

	public int 					msgMode;
	public String				localID;
	public String				systemID;

	/**
	 * Each name is held once, because addToMsgList skips names already present.
	 */
	public List 				msgList						= new ArrayList();					// list of all messagenames this socket listens to
	public boolean 				aliveFlag					= true;
	public String 				IDname						= null;

	private Runtime 				r 							= Runtime.getRuntime();

	private boolean 				netActiveFlag 				= false; 							// check whether client is in TCP server list
	private	boolean				topologyFlag				= false;

	/** 
	 * Class constructor storing a given socket. 
	 */

	public TcpClient(TcpServer tcpServer, Socket socket, GarleVoServer garleVoServer) {

		this.tcpServer 					= tcpServer;
		this.socket 					= socket;

		ip 								= socket.getInetAddress().getHostAddress();			// get ip address of the connected tcp client	
		this.garleVoServer				= garleVoServer;

		this.xmlParser					= new XmlParser(garleVoServer);
		msgMode							= 0;
		localID 						= Integer.toString(garleVoServer.getNetClientID());
		systemID 						= garleVoServer.getNetManagerID() + "_" + localID;	// include network numbers
		
		endOfMsg = "\0";

		try {
			in 							= new BufferedReader (new InputStreamReader(socket.getInputStream())); 
			out 						= new PrintWriter(socket.getOutputStream());

			garleVoServer.writeActivity("TcpClient > " + localID + " created ...");

			socketFlag					= true;

			send(xmlGenerator.systemID(systemID));
			breakLoop					= false;

			// The overridden start registers this client with the server and runs run() on a new
			// thread. It then pauses the caller for 500 ms before the constructor returns.
			start();
			checkOutput();

		} 
		catch (IOException ioe) {

			writeError(" TcpClient() Client IP: " + ip + " could not be initialized and has been disconnected.");
			killClient();											// kill tcpClient on IO error
		}
	}

	/**
	 * Until this runs, both flags are false and writeActivity and writeError drop every message.
	 * The creation line above goes straight to garleVoServer, so it is not affected.
	 */
	public void checkOutput(){

		activityFlag = garleVoServer.checkActivity();
		errorFlag = garleVoServer.checkError();
	}

	/** 
	 * Start the client thread. 
	 */

	public void start() {

		// This guard stops repeated calls from registering the client twice or starting a second
		// reader thread.
		if (thrThis == null) {
			netActiveFlag = tcpServer.addNewClient(this);
			thrThis 				= new Thread(this);
			thrThis.start();
			try {
				sleep(500);
			} catch (InterruptedException i) {
				writeError("tcpClient sleep interuption");
			}
		}
	}

	/** 
	 * Start the receiver thread. Get message from the client. Distribute the message.
	 */

	public void run() {

		// The loop ends once killClient clears thrThis. The finally block below does that on any
		// exit from the read loop.
		while (Thread.currentThread() == thrThis) {	

			try {		
				char[] charBuffer = new char[1];

				breakLoop 				= false;

				// read loop
				while(in.read(charBuffer, 0 , 1) != -1){ // something in read buffer

					// A message ends at NUL, at char 3, or at LF unless msgMode is 1, and the
					// terminator is not stored. Example: "abc\n" in mode 0 yields "abc", while in
					// mode 1 the LF is kept. A message cut off by the end of the stream is dropped.
					StringBuffer stringBuffer 	= new StringBuffer(4096);

					while(charBuffer[0] != 0)	{							// store char to variable
						stringBuffer.append(charBuffer[0]);
						if (in.read(charBuffer, 0 , 1) == -1)
							throw new IOException("end of stream inside a message");

						// if max mode 
						if (charBuffer[0] == 3){
							charBuffer[0] = 0;
							breakLoop = true;
							break;
						}

						//	check for blank return (not in max mode)
						if (charBuffer[0] == 10 && msgMode != 1){ 

							charBuffer[0] = 0;
							breakLoop = true;
							break;
						}
						if (breakLoop)
							break;
					}

					breakLoop = false;
					writeActivity(" run() got message : " + stringBuffer);

					// A non-null result is read as [message name, Integer mode, String, receiver].
					// On null, nothing further is done with the message.
					List tmpResult = xmlParser.handleXmlOsc(stringBuffer.toString(), this);
					// handle message over tcp only
					if (tmpResult != null) {

						String tmpMsgName = (String) tmpResult.get(0);
						int tmpModeInt = ((Integer) tmpResult.get(1)).intValue();
						String tmpMsgList = (String) tmpResult.get(2);
						String tmpMsgReceiver = (String) tmpResult.get(3);

						// Mode 0 forwards the raw text to subscribers through the server. Modes 1,
						// 2 and 4 switch this client's output mode, and any other value is
						// ignored.
						switch(tmpModeInt){
						case 0:
							writeActivity("run() got the message " + tmpMsgName + "  for " + tmpMsgReceiver);

							tcpServer.broadcastMessageTcp(stringBuffer.toString(), tmpMsgList, tmpMsgName, tmpMsgReceiver, this);
							break;

						case 1: 
							// intentional fall through
						case 2: 
							// intentional fall through
							
						case 4:
							writeActivity("changeMode " + tmpModeInt);
							changeMode(tmpModeInt);
							break;

						default:
							break;
						} //end switch
					}
				}
			} 
			catch (IOException ioe) {

				writeError(" run() Client IP: " + ip + " caused a read error " + ioe + " : " + ioe.getMessage() + " and has been disconnected. " + socketFlag + "?");
				if (socketFlag)										// close socket on error
					killClient();										
			}
			catch (NullPointerException npe) {

				// A NullPointerException, as when closeConnection has already set in to null, is
				// handled like a read error.
				writeError(" run() Client IP: " + ip + " caused a read error " + npe + " : " + npe.getMessage() + " and has been disconnected. " + socketFlag + "?");
				if (socketFlag)										// close socket on error
					killClient();										
			}
			finally															
			{
				// Any exit from the read loop, including end of stream, closes the client.
				// socketFlag keeps the teardown from running twice.
				if (socketFlag)										
					killClient();
			}
		}

		// This is written through garleVoServer directly, so it appears whatever activityFlag is.
		garleVoServer.writeActivity("TcpClient > " + localID + "/" + IDname + " from " + ip + ", disconnected.");
	}

	/** 
	 * Get the IP address of the tcpClient.
	 */

	public String getIP() {

		return ip;
	}

	/** 
	 * Get the id of the tcpClient.
	 */

	public String getID() {

		return systemID;
	}

	public void getinfo() {

	}

	/** 
	 * Change the default ID name of the client for a more user friendly name. 
	 */

	public void changeIDname(String theIDname){

		// The old name's entry for this systemID is dropped before setIDname adds the new one.
		if (IDname != null)		
			garleVoServer.removeFromClientTable(IDname, systemID);

		this.setIDname(theIDname);

		//------update message 

		updateHandlers();
	}

	/** 
	 * Get a list of receivers with the given messagename.
	 */

	public void getReceivers(String theMsgName){

		this.send(garleVoServer.getReceivers(msgMode, this, theMsgName));
	}

	/** 
	 * Check whether ID name of the client matches the given string.
	 */

	public boolean checkReceiver(String theReceiver){

		boolean theBool = false;

		// theReceiver must not be null. A client without an IDname never matches.
		if (theReceiver.equals(IDname))
			theBool = true;

		return theBool;
	}

	/** 
	 * Store IDName of client.
	 */

	public void setIDname(String IDname) {

		this.IDname = IDname;
		garleVoServer.addToClientTable(IDname, systemID);
	}

	/** 
	 * Change the output mode and the end-of-message marker that goes with it.
	 */

	public void changeMode(int mode) {

		writeActivity("changeMode() " + mode);
		msgMode = mode;											// save mode

		// Modes 1 and 2 end messages with NUL, mode 4 with CR LF, and anything else with LF.
		// Example: in mode 4, send("abc") writes "abc\r\n".
		if (mode == 1)
			// max mode
			endOfMsg = "\0";	// set string end to 0  
		else if (mode == 2)
			// system mode
			endOfMsg = "\0";	// set string end to 0
		else if (mode == 4)
			// for HTML applet
			endOfMsg = "\r\n";	// set string end to CR LF		
		else 
			endOfMsg = "\n"; //default

		// resend the system id in the format of the new mode
		if (mode == 2)
			send(xmlGenerator.systemIDdir(systemID));
		else
			send(xmlGenerator.systemID(systemID));

		// In system mode, the system id, net manager list and topology go out 500 ms apart.
		if (mode == 2) {
			try {
				sleep(500);
			} catch (InterruptedException i) {
				writeError("tcpClient sleep interuption");
			}
		}
		
		// The net manager list is sent in every mode, after the system id.
		send(xmlGenerator.netManagerList(garleVoServer.getNetManagerList(), this));

		//send topology messages if tcpclient is a listener

		if (topologyFlag){

			if (mode == 2) {
				try {
					sleep(500);
				} catch (InterruptedException i) {
					writeError("tcpClient sleep interuption");
				}
			}

			writeActivity("changeMode() Topology " + this.getTopology());

			this.send(this.getTopology());
		}
	}

	/** 
	 * Generate the direct and xml converted topology string, depending on mode for this specific client. 
	 */	

	public String getTopology(){

		String returnString = "";
		List msgListXML = garleVoServer.generateTopology();


		// generateTopology returns two forms. Index 1 is sent in system mode and index 0 in all
		// other modes.
		if (msgMode == 2){ // for system mode
			returnString = (String) msgListXML.get(1);
		}	
		else
			returnString = (String) msgListXML.get(0);

		return returnString;
	}


	/** 
	 * Returns the current output mode.
	 */

	public int getMode(){

		return msgMode;
	}

	/** 
	 * Returns the IDname of the client.
	 * @return IDname if not returns an empty string
	 */

	public String getIDname() {

		// This never returns null.
		if (IDname != null)
			return IDname;
		else
			return "";
	}

	/** 
	 * Adds message handler to tcpClient.
	 */

	public void addToMsgList(String theMsg) {

		if (!msgList.contains(theMsg)) {
			msgList.add(theMsg);
		}
	}


	/** 
	 * Removes message handler from tcpClient.
	 */

	public void removeFromMsgList(String theMsg) {

		msgList.remove(theMsg);
	}

	/** 
	 * Adds message handler(s) to tcpClient.
	 */

	public void addHandlers(String theHandlers) {

		// Names are comma-separated, and empty tokens are skipped, so "a,,b" adds "a" and "b". A
		// refresh follows whenever any token was seen, even one already listed.
		StringTokenizer st =  new StringTokenizer(theHandlers, ",", false);
		boolean updateFlag = false;

		while (st.hasMoreTokens()){
			String token = st.nextToken();

			addToMsgList(token);
			updateFlag = true;
		}

		// check whether update is needed
		if (updateFlag)
			updateHandlers();

	}

	/** 
	 * Removes message handler(s) from tcpClient.
	 */

	public void removeHandler(String theHandlers) {

		// Parsing is the same as in addHandlers. Names not in the list are ignored but still
		// trigger a refresh.
		StringTokenizer st =  new StringTokenizer(theHandlers, ",", false);
		boolean updateFlag = false;

		while (st.hasMoreTokens()){
			String token = st.nextToken();

			removeFromMsgList(token);
			updateFlag = true;
		}

		// check whether update is needed
		if (updateFlag)
			updateHandlers();
	}

	/** 
	 * Update handlers, by changing the topology if needed.
	 */

	public void updateHandlers() {

		// topologyFlag is recomputed at the end. Only clients listening to "/temp/topology" get
		// the topology sent by changeMode.
		garleVoServer.updateMsgList();

		// update topology
		String tmpMsg = garleVoServer.updateTopology(true);
		writeActivity("updateHandlers : " + tmpMsg);

		// check if the tcpclient is a topology listener
		if (msgList.contains("/temp/topology"))	
			topologyFlag = true;
		else
			topologyFlag = false;

	}
	
	/** 
	 * Handle incoming netmanagerlist from other applications or netmanagers.
	 */	

	public void sendNetManagerListFromOutside(List theNetManagerList){
		
		// Topology listeners wait 500 ms before the list is sent.
		if (topologyFlag){
			try {
				sleep(500);
			} catch (InterruptedException i) {
				writeError("tcpClient sleep interuption");
			}
		}
		
		send(xmlGenerator.netManagerList(theNetManagerList, this));
		
		writeActivity("Tcp Client > sent netManagerList " + theNetManagerList);
	}


	/** 
	 * Sends a message to the client.
	 */	

	public void send(String message) {
		
		// After killClient this does nothing. Another thread's killClient may clear out meanwhile,
		// so the stream is read once.
		PrintWriter tmpOut = out;
		if (socketFlag && tmpOut != null) {
			writeActivity("send()  " + message);
			tmpOut.print(message + endOfMsg);
			tmpOut.flush();

			// check error 
			if (tmpOut.checkError()){ 
				// checkError reports a failed write, and the client is then torn down.
				writeError(" send() Client IP: " + ip + " caused a write error  and has been disconnected. " + socketFlag);

				if (socketFlag)
					killClient();								// kill client if true
			}		
		}
	}

	/** 
	 * Kill the tcpClient. 
	 */

	public void killClient() {

		// thrThis is cleared first so run() stops even when the socket was already closed.
		thrThis 					= null;

		// socketFlag makes the teardown run once. Later calls only clear thrThis.
		if (socketFlag) {

			if (IDname != null)		
				garleVoServer.removeFromClientTable(IDname, systemID);
			closeConnection();
			socketFlag = false;

			msgList.clear();
			writeActivity("Tcp Client > killClient() ... Tcp client " + localID + " disconnects.");

			// Only clients that TcpServer took into its list are removed from it.
			if (netActiveFlag)
				tcpServer.removeClient(this);
		}
	}

	/** 
	 * Make sure connection is closed. 
	 */

	public void closeConnection(){

		// If the streams are already null, the NullPointerException below is logged instead.
		try {
			out.close();
			in.close();
			socket.close();
			out = null;
			in = null;
			socket = null;
			writeActivity(" closeConnection() " + localID + " closing connection. ");
		} 
		catch (IOException ioe) {
			writeError(" closeConnection() Client IP: " + ip + " caused an error while disconnecting.");
		}
		catch (NullPointerException npe) {
			writeError(" connection already closed.");
		}
	}

	/** 
	 * Write message on activity stream. 
	 */

	public void writeActivity(String theActivity){

		// This is gated by the flag read in checkOutput.
		if (activityFlag)
			garleVoServer.writeActivity("TcpClient " + localID + " > " + theActivity);
	}

	/** 
	 * Write error on activity stream. 
	 */

	public void writeError(String theError){

		if (errorFlag)
			garleVoServer.writeActivity("TcpClient " + localID + " > ERROR " + theError);
	}

}

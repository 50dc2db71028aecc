/*
 * Serves one inbound peer connection accepted by NetManager, reading newline-terminated lines on
 * its own thread. A "newnetclient" line gets the manager's IP list and this server's topology as
 * replies, and the peer's IP is then registered. Any other line is parsed as a full snapshot of
 * the peer's message names and IDnames, which checkMsg and getIDnameList then consult when
 * NetManager routes OSC packets. start must be called after construction, and killClient is the
 * single teardown path that unregisters the connection from the manager.
 */
package garleVo.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import garleVo.GarleVoServer;
import garleVo.observer.ActivityObserver;
import garleVo.util.netHandlerElement;

public class NetServer extends Thread {

	/**
	 * The thread actually running this object; run loops only while the current thread is this
	 * one, so killClient nulling it ends the outer loop.
	 */
	private Thread thrThis = null;

	private Socket socket;
	private NetManager netManager;
	private InetAddress ip;
	private String id = "";
	private GarleVoServer garleVoServer;
	protected BufferedReader in;
	protected PrintWriter out;

	private String stringIP;

	/**
	 * Both lists are replaced wholesale by each parsed line, so they always reflect the peer's
	 * latest snapshot.
	 */
	private List serverMessagesList = new ArrayList();
	private List serverIDnameList = new ArrayList();

	private boolean msgBoolReturn = false;

	private boolean activityFlag = false;
	private boolean errorFlag = false;
	private boolean runningFlag = true;
	private boolean messageFlowFlag = false;

	/**
	 * Maps a message name to a netHandlerElement that collects the IDnames accepting that message.
	 */
	private Hashtable netHandlerTable = new Hashtable();

	private ActivityObserver activityObserver = null;

	/**
	 * constructor
	 *
	 * @param netManager
	 * 		the netManager instance
	 *
	 * @param socket
	 * 		the socket of the current client connection
	 *
	 * @param garleVoServer
	 * 		the main garleVoServer instance
	 *
	 * @param activityObserver
	 * 		the observer notified about the message flow
	 */
	public NetServer(
		NetManager netManager,
		Socket socket,
		GarleVoServer garleVoServer,
		ActivityObserver activityObserver) {
		this.netManager = netManager;
		this.socket = socket;
		this.ip = socket.getInetAddress();
		this.stringIP = ip.getHostAddress();
		this.garleVoServer = garleVoServer;
		this.activityObserver = activityObserver;

		checkOutput();

		// initialize / connect client
		try {
			in =
				new BufferedReader(
					new InputStreamReader(socket.getInputStream()));
			out =
				new PrintWriter(socket.getOutputStream(), true);
		} catch (IOException ioe) {
			writeError(
				" netServer() io exception "
					+ ip
					+ " could not be "
					+ "initialized and has been disconnected.");
			// A failed stream setup tears the connection down at once; the IP and connection
			// removals in the manager then find nothing to remove.
			killClient();
		}
	}

	public void checkOutput() {
		activityFlag = garleVoServer.checkActivity();
		errorFlag = garleVoServer.checkError();
	}

	public boolean messageFlow() {
		return messageFlowFlag;
	}

	/**
	 * Registers or unregisters this peer's address with the activity observer so message traffic
	 * is mirrored to it.
	 */
	public void setMessageFlow(boolean theFlag) {
		if (theFlag)
			activityObserver.addNetObserver(ip);
		else
			activityObserver.removeNetObserver(ip);
		messageFlowFlag = theFlag;
	}

	/**
	 * Wraps this object in a new Thread instead of starting itself, and a second call does nothing
	 * while a thread exists.
	 */
	public void start() {
		if (thrThis == null) {
			thrThis = new Thread(this);
			thrThis.start();
		}
	}

	/**
	 * run method
	 * loop of reading incoming xml messages
	 *
	 */
	public void run() {
		while (Thread.currentThread() == thrThis) {
			try {
				while (runningFlag) {
					String line = in.readLine();
					if (line == null) {
						// A null line means the peer closed its stream, so the flag stops the
						// inner loop after teardown.
						runningFlag = false;
						killClient();
					} else if (line.equals("newnetclient")) {
						garleVoServer.writeActivity("new Net Client connected.");
						// send up to date ip list back to the client, without spaces: NetClient splits on them
						String tmpMsg =
							"<NETMANAGER><IPLIST VALUE=\""
								+ netManager.getIPlist().toString().replace(" ", "")
								+ "\" /></NETMANAGER>";
						out.println(tmpMsg);
						out.flush();
						// send garleVoServer topology back to the client
						out.println(garleVoServer.updateTopology(false));
						out.flush();
						// update the list of all connected server ips
						netManager.addIP(stringIP);
					} else {
						parseLineXML(line);
					}
				}
			} catch (IOException ioe) {
				writeError(" run() io exception, net connection > IO error.");
				runningFlag = false;
				killClient();

			} finally {
				// Teardown runs here only if the loop ended without killClient already having
				// cleared runningFlag.
				if (runningFlag) {
					killClient();
				}
			}
		}
		garleVoServer.writeActivity("netServer " + stringIP + " ended.");
	}

	public String getMsgs() {

		StringBuffer messageString = new StringBuffer();
		Iterator i = serverMessagesList.iterator();
		while (i.hasNext()) {
			messageString.append(" " + i.next() + "\n");
		}
		return messageString.toString();
	}

	public boolean checkMsg(String msgName, String msgReceiver) {

		// For example, with messages [x] and IDnames [a], ("x","all") and ("x","a") give true,
		// ("x","b") and ("y","all") give false.
		if (serverMessagesList.contains(msgName)) {
			if (msgReceiver.equals("all"))
				msgBoolReturn = true;
			else {
				if (serverIDnameList.contains(msgReceiver))
					msgBoolReturn = true;
				else
					msgBoolReturn = false;
			}
		} else {
			msgBoolReturn = false;
		}
		return msgBoolReturn;
	}

	public void updateMsgList() {
		String tmpMsg = garleVoServer.updateTopology(true);
		out.println(tmpMsg);
		out.flush();

		writeActivity(
			" updateMsgList() sent msg-updatelist "
				+ tmpMsg);
	}

	public ArrayList getIDnameList(String theMsgName, ArrayList tmpList) {
		// Appends the IDnames registered for this message name to the caller's list, which
		// NetManager threads through every connection.
		if (netHandlerTable.containsKey(theMsgName)) {
			netHandlerElement tmpHandler =
				(netHandlerElement) netHandlerTable.get(theMsgName);
			tmpList = tmpHandler.getIDnameList(tmpList);
		}
		return tmpList;
	}

	/**
	 * Creates the handler on the first IDname for a message and appends later ones.
	 */
	public void addIDnameToTable(String theMsgName, String theIDname) {
		if (netHandlerTable.containsKey(theMsgName)) {
			netHandlerElement tmpHandler =
				(netHandlerElement) netHandlerTable.get(theMsgName);
			tmpHandler.addIDname(theIDname);
		} else {
			netHandlerTable.put(
				theMsgName,
				new netHandlerElement(theMsgName, theIDname));
		}
	}

	public void parseLineXML(String theLine) {

		writeActivity("netServer parseLineXML " + theLine);
		if (theLine == null) {
			killClient();
		} else {
			// Clearing first makes each line a complete replacement rather than an increment.
			serverMessagesList = new ArrayList();
			serverIDnameList = new ArrayList();
			netHandlerTable.clear();

			// Splitting on spaces, '=', '<', '>' and quotes turns <MSG NAME="x" /> into the tokens
			// MSG, NAME, x, /.
			StringTokenizer st = new StringTokenizer(theLine, " =<>\"", false);
			String token = "";
			String tmpIDname = "";
			boolean tmpIDnameFlag = false;

			while (st.hasMoreTokens()) {
				token = st.nextToken();
				// The end of a client block drops the current IDname so later MSG entries are not
				// attributed to it, then moves on to the next token so that token still reaches
				// the checks below.
				if (token.compareTo("/CLIENT") == 0) {
					tmpIDname = "";
					tmpIDnameFlag = false;
					token = st.nextToken();
				}
				if (token.compareTo("IDNAME") == 0) {
					token = st.nextToken();
					tmpIDname = token;
					tmpIDnameFlag = true;
					serverIDnameList.add(token);
				}
				if (token.compareTo("MESSAGEFLOW") == 0) {
					token = st.nextToken();
					if (token.equals("true"))
						setMessageFlow(true);
					else
						setMessageFlow(false);
				}
				if (token.compareTo("MSG") == 0) {
					token = st.nextToken();
					if (token.compareTo("NAME") == 0) {
						token = st.nextToken();
						serverMessagesList.add(token);
						// Only messages inside a block that named an IDname are recorded per
						// IDname; others only enter the name list.
						if (tmpIDnameFlag) {
							addIDnameToTable(token, tmpIDname);
						}
					}
				}
				// The SERVERID becomes this connection's id, used later to delete its topology
				// entry.
				if (token.compareTo("TOPOLOGY") == 0) {
					token = st.nextToken();
					if (token.compareTo("SERVERID") == 0) {
						token = st.nextToken();
						id = token;
						garleVoServer.updateTopologyParsed(token, theLine);
					}
				}
			}
		}
	}

	public InetAddress getIP() {
		return ip;
	}

	public String getIPasString() {
		return stringIP;
	}

	public String getID() {
		return id;
	}

	public void deleteTopologyID() {
		garleVoServer.deleteTopologyID(id);
	}
	/**
	 * close the current connection to a client
	 * and terminate the thread
	 */
	public void killClient() {
		// Observer removal and socket closing come first, then the topology entry is deleted and
		// the manager lists are updated.
		setMessageFlow(false);
		closeConnection();
		deleteTopologyID();
		runningFlag = false;
		writeActivity("Net Connection > killClient() ... stopped");
		netManager.removeIP(stringIP);
		netManager.removeNetServer(this);
		// Clearing the thread reference ends run's outer loop and lets start create a new thread.
		thrThis = null;
	}

	/**
	 * closes reader, writer and socket
	 */
	public void closeConnection() {
		try {
			// the streams are missing if opening them failed in the constructor
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			socket.close();
			writeActivity(
				stringIP + " closeConnection() closing connection.");
		} catch (IOException ioe) {
			writeError(
				" closeConnection() io exception. Client IP: "
					+ ip
					+ " caused an error "
					+ "while disconnecting.");
		}
	}

	/**
	 * sends output to activity writer
	 *
	 * @param theActivity
	 *            the data to output
	 */
	public void writeActivity(String theActivity) {
		garleVoServer.writeActivity("netServer > " + theActivity);
	}

	/**
	 * sends error output to activity writer
	 *
	 * @param theError
	 *            the data to output
	 */
	public void writeError(String theError) {
		garleVoServer.writeActivity("netServer > ERROR " + theError);
	}

}

package garleVo.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import garleVo.GarleVoServer;
import garleVo.observer.ActivityObserver;
import garleVo.observer.ConnectionHistory;
import garleVo.osc.oscUtil.OscPacket;
import garleVo.osc.oscUtil.OscSocket;

public class NetManager extends Thread {

	// Copy-on-write, as the IP list: the reader threads of the connections add and remove
	// themselves while other threads iterate.
	private List netServersList = new CopyOnWriteArrayList();

	private List netClientsList = new CopyOnWriteArrayList();

	private int netPort;
	private ServerSocket server;
	private GarleVoServer garleVoServer;
	private NetServer netServer;
	private int netOscPort;
	private NetClient netClient;

	private List netManagerIPlist;

	private boolean activityFlag = false;
	private boolean errorFlag = false;
	private boolean observerFlag = false;
	private boolean netFlag = false;

	private ActivityObserver activityObserver = null;
	private ConnectionHistory connectionHistory = null;

	public NetManager(int netPort, int netOscPort) {
		this.netPort = netPort;
		this.garleVoServer = GarleVoServer.getInstance();
		this.netOscPort = netOscPort;

		checkOutput();
		getActivityObserver();

		netManagerIPlist = new CopyOnWriteArrayList();
		garleVoServer.setNetManagerID(garleVoServer.makeID());
		garleVoServer.writeActivity("netManager created... with id "+garleVoServer.getNetManagerID());
		garleVoServer.writeActivity("---------------------------------------------------");
	}

	/********* --------------- CONSTRUCTOR END ----------------- *********/

	/**
	 * reads the output flags from the main server
	 */
	public void checkOutput() {
		activityFlag = garleVoServer.checkActivity();
		errorFlag = garleVoServer.checkError();
		observerFlag = garleVoServer.checkObserver();
		netFlag		= garleVoServer.checkNet();
	}
	public void getActivityObserver() {
		activityObserver = garleVoServer.provideActivityObserver();
		connectionHistory = activityObserver.getConnectionHistory();
	}

	/**
	 * method of the thread that accepts and distributes new client connections
	 */
	public void run() {
		try {
			server = new ServerSocket(netPort);
			garleVoServer.writeActivity("NET Server started on port: "
				+ netPort);
			garleVoServer.writeActivity("---------------------------------------------------");

			// this loop accepts new connections and hands each one
			// to a new NetServer
			for (;;) {
				Socket socket = server.accept();
				addNetServer(socket);
			}

		} catch (IOException ioe) {
			writeError(
				" run() io exception. Server error...Stopping NET Server");
			killServer();
		}
	}

	/**
	 * removes a given NetServer element from the list of clients
	 *
	 * @param tmpNetServer
	 *            the netServer element to be removed
	 */
	public void removeNetServer(NetServer tmpNetServer) {
		netServersList.remove(tmpNetServer);
		garleVoServer.writeActivity(
			" NetServer "
				+ tmpNetServer.getIP()
				+ " has disconnected from the server.");

		writeActivity(
			"removeNetServer() > "
				+ netManagerIPlist
				+ netServersList
				+ netClientsList);
		if (observerFlag) {
			connectionHistory.clientDisconnecting(
				tmpNetServer.getID(),
				"netserver");
		}
		System.gc();
	}

	/**
	 * removes a NetClient instance from the list of NetClients
	 *
	 * @param tmpClient
	 *            the element to be removed
	 */
	public void removeNetClient(NetClient tmpClient) {
		garleVoServer.writeActivity(
			"netClient "
				+ tmpClient.getIP()
				+ " has disconnected from the server.");

		if (observerFlag) {
			connectionHistory.clientDisconnecting(
				tmpClient.getID(),
				"netclient");
		}

		netClientsList.remove(tmpClient);

		writeActivity(
			"removeNetClient() > "
				+ netManagerIPlist
				+ netServersList
				+ netClientsList);
		System.gc();
	}

	/********* --------------- SERVER METHODS BEGIN ----------------- *********/

	/**
	 * adds a new netServer
	 *
	 * @param socket
	 *            the socket connection of the new client
	 */
	public void addNetServer(Socket socket) {
		if (!checkIP(socket.getInetAddress().getHostAddress())) {
			NetServer netServer =
				new NetServer(
					this,
					socket,
					garleVoServer,
					activityObserver);
			if (observerFlag)
				connectionHistory.clientConnecting(
					netServer.getID(),
					"netserver");

			InetAddress ip = netServer.getIP();
			String theIP = ip.getHostAddress();
			writeActivity(
				" addNetServer() Net Server "
					+ theIP
					+ " is connecting to NetworkServer ...");

			netServersList.add(netServer);
			netServer.start();

			writeActivity(
				" addNetServer()  connection added " + theIP);
			writeActivity(
				"addNetServer() NetServerList : "
					+ netManagerIPlist
					+ netServersList
					+ netClientsList);
		} else {
			writeError(" CONNECTION connection already exists");
			try {
				socket.close();
			} catch (IOException ioe) {
				writeError(" addNetServer() io exception while closing the connection");
			}
		}
	}

	/********* --------------- SERVER METHODS END ----------------- *********/
	/********* --------------- CLIENT METHODS BEGIN ----------------- *********/

	/**
	 * adds a new NetClient
	 *
	 * @param theIP
	 *            the IP for the new client connection
	 */
	public void addNetClient(String theIP, boolean originFlag) {
		if (!checkIP(theIP)) {
			netClient =
				new NetClient(
					this,
					theIP,
					netOscPort,
					netPort,
					originFlag,
					activityObserver);
			if (observerFlag)
				connectionHistory.clientConnecting(
					netClient.getID(),
					"netclient");
		} else
			writeError(" client already exists");
	}

	/**
	 * called if a new NetClient successfully connects to a NetServer
	 *
	 * @param theClient
	 *            the connected client
	 * @param theIP
	 *            the IP of the connected client
	 */
	public void netClientSuccessful(NetClient theClient, String theIP) {
		netClientsList.add(theClient);
		garleVoServer.writeActivity(
			" netClientSuccessful()  client added " + theIP);
		addIP(theIP);
	}

	/********* --------------- CLIENT METHODS END ----------------- *********/

	/********* --------------- MANAGER METHODS BEGIN ----------------- *********/

	/**
	 * add an IP to the list of IPs of connected NetServers and NetClients
	 *
	 * @param theIP
	 *            the IP to be added
	 */
	public void addIP(String theIP) {
		netManagerIPlist.add(theIP);

		writeActivity(
			"added "
				+ theIP
				+ " current IP list : "
				+ netManagerIPlist
				+ netServersList
				+ netClientsList);
		garleVoServer.distributeNetManagerIPlist(netManagerIPlist);
	}

	/**
	 * remove an IP from the list of the connected NetServers and NetClients
	 *
	 * @param theIP
	 *            the IP to be removed
	 */
	public void removeIP(String theIP) {
		netManagerIPlist.remove(theIP);

		writeActivity(
			"removed "
				+ theIP
				+ " current IP list : "
				+ netManagerIPlist
				+ netServersList
				+ netClientsList);
		garleVoServer.distributeNetManagerIPlist(netManagerIPlist);
	}

	/**
	 * check if IP is already in the list of all IPs connected with the
	 * NetManager
	 *
	 * @param theIP
	 *            the IP to be checked for
	 *
	 * @return
	 *  true if IP already exists
	 */
	public boolean checkIP(String theIP) {
		writeActivity(
			"\nCHECK IP "
				+ netManagerIPlist
				+ "   "
				+ theIP
				+ "\n");
		return netManagerIPlist.contains(theIP);
	}

	/**
	 * @return
	 * the entire list of all connected IPs
	 *
	 */
	public List getIPlist() {
		return netManagerIPlist;
	}

	public List getNetManagerList() {
		return netManagerIPlist;
	}

	/**
	 * calls the updateMsgList method for each connected NetServer and NetClient
	 */
	public void updateMsgList() {

		Iterator clientIt = netClientsList.iterator();
		while (clientIt.hasNext()) {
			NetClient tmpClient = (NetClient) clientIt.next();
			tmpClient.updateMsgList();
		}

		Iterator serverIt = netServersList.iterator();
		while (serverIt.hasNext()) {
			NetServer tmpConnection = (NetServer) serverIt.next();
			tmpConnection.updateMsgList();
		}
	}

	/**
	 * checks for each NetClient and NetServer whether the packet is sent on
	 * to it, creates a new OscSocket instance, closed when done, and passes
	 * the work to forwardMsg method
	 *
	 * @param packet
	 *            the OSC packet instance
	 */
	public void passPacket(OscPacket packet) {
		try (OscSocket socket = new OscSocket()) {

			synchronized (netClientsList) {
				Iterator clientIt = netClientsList.iterator();
				while (clientIt.hasNext()) {
					NetClient tmpClient = (NetClient) clientIt.next();
					if (tmpClient.checkMsg(
						packet.msgName,
						packet.msgReceiver)) {
						forwardMsg(socket, packet, tmpClient.getIP(), "CLIENT");
					}
				}
			}

			synchronized (netServersList) {
				Iterator serverIt = netServersList.iterator();
				while (serverIt.hasNext()) {
					NetServer tmpServer = (NetServer) serverIt.next();
					if (tmpServer.checkMsg(
						packet.msgName,
						packet.msgReceiver)) {
						forwardMsg(socket, packet, tmpServer.getIP(), "SERVER");
					}
				}
			}
		} catch (IOException ioe) {
			writeError(
				" passPacket() io exception while distributing message to other connected garleVoServer servers.");
		}
	}

	/**
	 * make ArrayList of all ID Names which can receive a given msgName
	 *
	 * @param theMsgName
	 * 		the msgName to keep track of
	 *
	 * @param tmpList
	 * 		the collection list of ID Names
	 *
	 * @return
	 * 		the filled tmp list
	 */
	public ArrayList getIDnameList(String theMsgName, ArrayList tmpList) {

		Iterator clientIt = netClientsList.iterator();
		while (clientIt.hasNext()) {
			NetClient tmpClient = (NetClient) clientIt.next();
			tmpList = tmpClient.getIDnameList(theMsgName, tmpList);
		}

		Iterator serverIt = netServersList.iterator();
		while (serverIt.hasNext()) {
			NetServer tmpServer = (NetServer) serverIt.next();
			tmpList = tmpServer.getIDnameList(theMsgName, tmpList);
		}
		return tmpList;
	}

	/**
	 * forwards an incoming OSC packet to a remote OSC object
	 *
	 * @param socket
	 *            the OscSocket instance
	 *
	 * @param packet
	 *            the OscPacket instance to be sent
	 *
	 * @param netAddr
	 *            the remote OSC object as an InetAddress instance
	 *
	 * @param asMe
	 *            the role named in the activity output
	 */
	public void forwardMsg(
		OscSocket socket,
		OscPacket packet,
		InetAddress netAddr,
		String asMe) {
		try {
			socket.distributeNet(packet, netAddr, netOscPort);
			writeActivity(
				"forwardMsg() forwarding as "
					+ asMe);
		} catch (IOException ioe) {
			writeError(
				" forwardMsg() io exception while distributing message to other connected garleVoServer servers.");
		}
	}

	/**
	 * @return
	 * returns String including lists all of NetServers and NetClients
	 *
	 */
	public String returnConnections() {

		StringBuffer connectionString = new StringBuffer();
		connectionString.append(" connected net machines : \n");

		int tmpNum = 1;

		Iterator clientIt = netClientsList.iterator();
		while (clientIt.hasNext()) {
			NetClient tmpClient = (NetClient) clientIt.next();
			connectionString.append(
				"                 "
					+ tmpNum
					+ ". "
					+ tmpClient.getIPasString()
					+ "\n");
			tmpNum++;
		}
		connectionString.append("\n");
		tmpNum = 1;

		Iterator serverIt = netServersList.iterator();
		while (serverIt.hasNext()) {
			NetServer tmpConnection = (NetServer) serverIt.next();
			connectionString.append(
				tmpNum + ". " + tmpConnection.getIPasString() + "\n");
			tmpNum++;
		}
		return connectionString.toString();
	}

	/**
	 * @return
	 * returns String including the messages list of all NetServers and NetClients
	 *
	 */
	public String returnMessages() {
		StringBuffer messagesString = new StringBuffer();
		messagesString.append("\n external Messages : \n");
		Iterator clientIt = netClientsList.iterator();
		while (clientIt.hasNext()) {
			NetClient tmpClient = (NetClient) clientIt.next();
			messagesString.append(tmpClient.getMsgs() + "\n");
		}

		messagesString.append("\n");
		Iterator serverIt = netServersList.iterator();
		while (serverIt.hasNext()) {
			NetServer tmpConnection = (NetServer) serverIt.next();
			messagesString.append(tmpConnection.getMsgs() + "\n");
		}
		return messagesString.toString();
	}

	/**
	 * closes the server socket
	 */
	public void killServer() {
		try {
			// the server socket is missing if opening the port failed
			if (server != null)
				server.close();
			writeActivity(
				" killServer() ... stopped");
		} catch (IOException ioe) {
			writeError(" killServer() io exception while stopping Net Server");
		}
	}

	/**
	 * if activityFlag is turned on sends output to activity writer
	 *
	 * @param theActivity
	 *            the data to output
	 */
	public void writeActivity(String theActivity) {
		if (activityFlag) {
			garleVoServer.writeActivity(
				"netManager > " + theActivity);
		}
	}

	/**
	 * if errorFlag is turned on sends output to error writer
	 *
	 * @param theError
	 *            the data to output
	 */
	public void writeError(String theError) {
		if (errorFlag) {
			garleVoServer.writeActivity(
				"netManager > ERROR " + theError);
		}
	}

}

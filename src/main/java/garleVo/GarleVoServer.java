package garleVo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import garleVo.http.HttpBridge;
import garleVo.net.NetManager;
import garleVo.net.NetTopology;
import garleVo.observer.ActivityObserver;
import garleVo.osc.OscClient;
import garleVo.osc.OscServer;
import garleVo.osc.oscUtil.OscMessage;
import garleVo.osc.oscUtil.OscPacket;
import garleVo.tcp.TcpClient;
import garleVo.tcp.TcpServer;
import garleVo.util.clientElement;
import garleVo.util.oscHandlerElement;
import garleVo.util.tcpHandlerElement;

/**
 * The hub of the server. It reads the settings, holds the handler and name tables, routes the
 * packets of the OSC and TCP servers to each other, to the linked servers and to the message flow
 * observers, and keeps this server's topology.
 */
public class GarleVoServer {

	// Fixed TCP port for linked servers, and the OSC port that packets are passed on to.
	private static final int NET_PORT = 14000;
	private static final int NET_OSC_PORT = 12000;

	public Hashtable oscHandlers = new Hashtable();		// message name -> oscHandlerElement
	public Hashtable tcpHandlers = new Hashtable();		// message name -> tcpHandlerElement
	private Hashtable clientTable = new Hashtable();	// IDname -> clientElement
	// Guards the changes of tcpHandlers. Not the table's own lock: a thread that sends to an element's
	// clients holds the element's lock, and a failed send reads the table while removing the client.
	private final Object tcpHandlersLock = new Object();

	private Properties settings = new Properties();
	private ActivityObserver activityObserver;
	private NetManager netManager;
	private String netManagerID = "";
	private int netClientCounter = 0;
	private String origin = "NULL";					// host this server joined the network through

	private static GarleVoServer instance;

	public static synchronized GarleVoServer getInstance() {
		if (instance == null) {
			instance = new GarleVoServer();
			instance.init();
		}
		return instance;
	}

	/**
	 * Reads garleVo.properties from the working directory, then makes the activity observer and
	 * the net manager, which asks for it.
	 */
	private void init() {
		try {
			FileInputStream in = new FileInputStream("garleVo.properties");
			settings.load(in);
			in.close();
		} catch (IOException ioe) {
			writeActivity("GarleVoServer > garleVo.properties not read, every setting is true");
		}
		activityObserver = new ActivityObserver();
		netManager = new NetManager(NET_PORT, NET_OSC_PORT);
	}

	/********* output and settings *********/

	public void writeActivity(String theActivity) {
		System.out.println(theActivity);
	}

	// a missing key counts as true
	private boolean setting(String theKey) {
		return Boolean.parseBoolean(settings.getProperty(theKey, "true").trim());
	}

	public boolean checkActivity() {
		return setting("activity");
	}

	public boolean checkError() {
		return setting("error");
	}

	public boolean checkObserver() {
		return setting("observer");
	}

	public boolean checkOsc() {
		return setting("osc");
	}

	public boolean checkTcp() {
		return setting("tcp");
	}

	public boolean checkNet() {
		return setting("net");
	}

	public ActivityObserver provideActivityObserver() {
		return activityObserver;
	}

	public void oscServerCrashed() {
		writeActivity("GarleVoServer > OSC server stopped.");
	}

	public void tcpServerCrashed() {
		writeActivity("GarleVoServer > TCP server stopped.");
	}

	/********* ids *********/

	public String makeID() {
		return Integer.toString(new Random().nextInt(Integer.MAX_VALUE - 1) + 1);
	}

	public void setNetManagerID(String theID) {
		netManagerID = theID;
	}

	public String getNetManagerID() {
		return netManagerID;
	}

	public synchronized int getNetClientID() {
		return ++netClientCounter;
	}

	/********* names table *********/

	public void addToClientTable(String theIDname, String theID) {
		synchronized (clientTable) {
			clientElement element = (clientElement) clientTable.get(theIDname);
			if (element != null)
				element.addID(theID);
			else
				clientTable.put(theIDname, new clientElement(this, theIDname, theID));
		}
	}

	public void removeFromClientTable(String theIDname, String theID) {
		clientElement element = (clientElement) clientTable.get(theIDname);
		if (element != null)
			element.removeID(theID);
	}

	public void removeKeyFromClientTable(String theIDname) {
		clientTable.remove(theIDname);
	}

	/********* handler tables *********/

	public void addOscHandlers(String theMsgName, OscClient theClient) {
		synchronized (oscHandlers) {
			oscHandlerElement element = (oscHandlerElement) oscHandlers.get(theMsgName);
			if (element == null)
				oscHandlers.put(theMsgName, new oscHandlerElement(theClient, theMsgName));
			else if (!element.getClients().contains(theClient))
				element.addClient(theClient);
		}
	}

	public void removeOscHandler(String theMsgName, OscClient theClient) {
		oscHandlerElement element = (oscHandlerElement) oscHandlers.get(theMsgName);
		if (element != null)
			element.removeClient(theClient);
	}

	public void removeOscHandlers(OscClient theClient) {
		Enumeration e = oscHandlers.elements();
		while (e.hasMoreElements())
			((oscHandlerElement) e.nextElement()).removeClient(theClient);
	}

	/**
	 * Takes a comma-separated list of message names, as TcpClient.addHandlers does. The removals
	 * take no table lock: an element that is sending may remove a client whose write failed.
	 */
	public void addTcpHandlers(String theMsgNames, TcpClient theClient) {
		StringTokenizer st = new StringTokenizer(theMsgNames, ",", false);
		synchronized (tcpHandlersLock) {
			while (st.hasMoreTokens()) {
				String name = st.nextToken();
				tcpHandlerElement element = (tcpHandlerElement) tcpHandlers.get(name);
				if (element == null)
					tcpHandlers.put(name, new tcpHandlerElement(theClient, name));
				else if (!element.getClients().contains(theClient))
					element.addClient(theClient);
			}
		}
	}

	public void removeTcpHandler(String theMsgNames, TcpClient theClient) {
		StringTokenizer st = new StringTokenizer(theMsgNames, ",", false);
		while (st.hasMoreTokens()) {
			tcpHandlerElement element = (tcpHandlerElement) tcpHandlers.get(st.nextToken());
			if (element != null)
				element.removeClient(theClient);
		}
	}

	public void removeTcpHandlers(TcpClient theClient) {
		Enumeration e = tcpHandlers.elements();
		while (e.hasMoreElements())
			((tcpHandlerElement) e.nextElement()).removeClient(theClient);
	}

	/**
	 * Drops the table entries for the message name that no client holds any more.
	 */
	public void removeFromMsgList(String theMsgName) {
		synchronized (oscHandlers) {
			oscHandlerElement element = (oscHandlerElement) oscHandlers.get(theMsgName);
			if (element != null && element.getClients().isEmpty())
				oscHandlers.remove(theMsgName);
		}
		synchronized (tcpHandlersLock) {
			tcpHandlerElement element = (tcpHandlerElement) tcpHandlers.get(theMsgName);
			if (element != null && element.getClients().isEmpty())
				tcpHandlers.remove(theMsgName);
		}
	}

	/********* routing *********/

	/**
	 * Routes a packet from the OSC server to the XML clients. Only a packet from a registered
	 * local client is passed on to the linked servers, so a packet that came from one is never
	 * passed on again.
	 */
	public void broadcastMessage(Vector theListXml, OscPacket thePacket) {
		TcpServer.getInstance().broadcastMessage(theListXml, thePacket.msgReceiver);
		boolean fromLocalClient = thePacket.msgSenderID != null;
		if (fromLocalClient)
			netManager.passPacket(thePacket);
		activityObserver.distributeMessage(thePacket, fromLocalClient);
	}

	/**
	 * Routes an XML client's packet to the OSC clients and the linked servers.
	 */
	public void sendPacket(OscPacket thePacket) {
		OscServer.getInstance().sendPacket(thePacket);
		netManager.passPacket(thePacket);
		activityObserver.distributeMessage(thePacket, true);
	}

	public void handleMessageFlow(String theAction, OscClient theClient) {
		if (theAction.equals("add"))
			activityObserver.addObserver(theClient);
		else if (theAction.equals("remove"))
			activityObserver.removeObserver(theClient);
	}

	/**
	 * Returns the /temp/receivers message: the message name, then every IDname but the asker's
	 * that can receive it, here or on a linked server.
	 */
	public OscPacket getReceivers(Object theAsker, String theMsgName) {
		ArrayList list = new ArrayList();
		oscHandlerElement oscElement = (oscHandlerElement) oscHandlers.get(theMsgName);
		if (oscElement != null)
			list = oscElement.getIDnameList(theAsker, list);
		tcpHandlerElement tcpElement = (tcpHandlerElement) tcpHandlers.get(theMsgName);
		if (tcpElement != null)
			list = tcpElement.getIDnameList(theAsker, list);
		list = netManager.getIDnameList(theMsgName, list);

		OscMessage message = new OscMessage("/temp/receivers");
		message.addArg(new Character('s'), theMsgName);
		Iterator i = list.iterator();
		while (i.hasNext())
			message.addArg(new Character('s'), i.next());
		return systemPacket(message);
	}

	public String getReceivers(int theMode, TcpClient theAsker, String theMsgName) {
		return (String) getReceivers(theAsker, theMsgName).getListXml().get(theMode == 2 ? 1 : 0);
	}

	private OscPacket systemPacket(OscMessage theMessage) {
		OscPacket packet = new OscPacket();
		packet.addMessage(theMessage);
		return packet;
	}

	/********* net *********/

	public List getNetManagerList() {
		return netManager.getNetManagerList();
	}

	public void distributeNetManagerIPlist(List theNetManagerIPlist) {
		OscServer.getInstance().distributeNetManagerIPlist(theNetManagerIPlist);
		TcpServer.getInstance().distributeNetManagerIPlist(theNetManagerIPlist);
	}

	public void changeOrigin(String theHost) {
		origin = theHost;
	}

	public void updateMsgList() {
		netManager.updateMsgList();
	}

	/********* topology *********/

	/**
	 * Builds, stores and returns this server's TOPOLOGY line; notify sends the network topology
	 * to the local subscribers of /temp/topology.
	 */
	public String updateTopology(boolean notify) {
		String line = "<TOPOLOGY SERVERID=\"" + netManagerID + "\" ORIGIN=\"" + origin
				+ "\" MESSAGEFLOW=\"" + activityObserver.hasObservers() + "\">"
				+ OscServer.getInstance().getOscClientsData()
				+ TcpServer.getInstance().getTcpClientsData() + "</TOPOLOGY>";
		NetTopology.getInstance().setTopology(netManagerID, line);
		if (notify)
			notifyTopology();
		return line;
	}

	public void updateTopologyParsed(String theID, String theLine) {
		NetTopology.getInstance().setTopology(theID, theLine);
		notifyTopology();
	}

	public void deleteTopologyID(String theID) {
		NetTopology.getInstance().removeTopology(theID);
		notifyTopology();
	}

	/**
	 * Returns [network topology XML, /temp/topology message with it in list form].
	 */
	public Vector generateTopology() {
		String xml = NetTopology.getInstance().generateXML();
		Vector topology = new Vector();
		topology.addElement(xml);
		topology.addElement(topologyPacket(xml).getListXml().get(1));
		return topology;
	}

	private OscPacket topologyPacket(String theXml) {
		OscMessage message = new OscMessage("/temp/topology");
		message.addArg(new Character('s'), theXml);
		OscPacket packet = systemPacket(message);
		packet.setName("/temp/topology");
		return packet;
	}

	/**
	 * Builds the topology message once, and only when someone subscribes to it.
	 */
	private void notifyTopology() {
		tcpHandlerElement tcpElement = (tcpHandlerElement) tcpHandlers.get("/temp/topology");
		oscHandlerElement oscElement = (oscHandlerElement) oscHandlers.get("/temp/topology");
		if (tcpElement == null && oscElement == null)
			return;
		String xml = NetTopology.getInstance().generateXML();
		OscPacket packet = topologyPacket(xml);
		if (tcpElement != null)
			tcpElement.sendClientOSC(xml, (String) packet.getListXml().get(1), "all");
		if (oscElement != null)
			oscElement.sendClientTcp(packet, "all");
	}

	/********* start *********/

	private String status() {
		StringBuffer status = new StringBuffer();
		status.append(" OSC clients : \n").append(OscServer.getInstance().getClients());
		status.append(" TCP clients : \n").append(TcpServer.getInstance().getClients());
		status.append(netManager.returnConnections());
		status.append(netManager.returnMessages());
		status.append(" names : \n");
		synchronized (clientTable) {
			Enumeration e = clientTable.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				status.append(" " + name + " " + ((clientElement) clientTable.get(name)).getXMLreturn() + "\n");
			}
		}
		return status.toString();
	}

	/**
	 * Starts the listeners, links to the peer host if one is given, then prints the status for
	 * each line "status" on standard input. End of input leaves the server running.
	 */
	public static void main(String[] args) {
		GarleVoServer server = getInstance();
		OscServer.getInstance().start();
		TcpServer.getInstance().start();
		if (server.checkNet())
			server.netManager.start();
		HttpBridge.getInstance().start();
		server.updateTopology(false);
		if (args.length > 0)
			server.netManager.addNetClient(args[0], true);

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("status"))
					server.writeActivity(server.status());
			}
		} catch (IOException ioe) {
			server.writeActivity("GarleVoServer > standard input closed");
		}
	}
}

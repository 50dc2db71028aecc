package garleVo.observer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

import garleVo.osc.OscClient;
import garleVo.osc.oscUtil.OscPacket;
import garleVo.osc.oscUtil.OscSocket;

/**
 * Observes the message flow: every packet the server routes is copied to the local OSC clients
 * that registered /temp/messageflow and, when a local client sent it, to the linked servers whose
 * topology says MESSAGEFLOW="true". It also holds the connection history.
 */
public class ActivityObserver {

	// Fixed UDP port of the linked servers' OSC listeners.
	private static final int NET_OSC_PORT = 12000;

	private ConnectionHistory connectionHistory = new ConnectionHistory();
	private Vector observers = new Vector();	// local OscClients
	private Vector netObservers = new Vector();	// InetAddresses of linked servers

	public ConnectionHistory getConnectionHistory() {
		return connectionHistory;
	}

	public void addObserver(OscClient client) {
		if (!observers.contains(client))
			observers.add(client);
	}

	public void removeObserver(OscClient client) {
		observers.remove(client);
	}

	/**
	 * True while a local client observes the message flow.
	 */
	public boolean hasObservers() {
		return !observers.isEmpty();
	}

	public void addNetObserver(InetAddress theIP) {
		if (!netObservers.contains(theIP))
			netObservers.add(theIP);
	}

	public void removeNetObserver(InetAddress theIP) {
		netObservers.remove(theIP);
	}

	/**
	 * Copies the packet to the local observers and, if fromLocalClient, to the observing servers.
	 */
	public void distributeMessage(OscPacket packet, boolean fromLocalClient) {
		try (OscSocket socket = new OscSocket()) {
			synchronized (observers) {
				Enumeration e = observers.elements();
				while (e.hasMoreElements()) {
					OscClient client = (OscClient) e.nextElement();
					socket.distribute(packet, client.addr, client.receivingPort);
				}
			}
			if (fromLocalClient) {
				synchronized (netObservers) {
					Enumeration e = netObservers.elements();
					while (e.hasMoreElements()) {
						socket.distributeNet(packet, (InetAddress) e.nextElement(), NET_OSC_PORT);
					}
				}
			}
		} catch (IOException ioe) {
			// a failed send ends this copy, not the routing
		}
	}
}

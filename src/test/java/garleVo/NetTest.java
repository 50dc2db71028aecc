/*
 * Exercises how the server links other servers, using a Peer that speaks the plain-text link
 * protocol on TCP port 14000. Each test opens OSC or XML programs and peers, then checks what
 * those programs receive, what the status command prints and what a topology request on port 12401
 * returns. Every peer connects from its own loopback address. The subscription and query tests
 * also give their programs and message names their own prefix, because all test classes share one
 * server, and a subscriber could otherwise pick up another test's traffic.
 */
package garleVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import garleVo.osc.oscUtil.OscPacket;

/**
 * Linked servers are played over a raw socket, each from its own loopback address. Their OSC port
 * 12000 is this server's own, so a packet passed on to one comes back here as a packet from a
 * linked server.
 */
public class NetTest {

	/**
	 * ServerFixture.start returns at once when the server is already running, so every test class
	 * in the JVM shares the same server and its state.
	 */
	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	/**
	 * Plays a linked server: the constructor performs the whole link handshake, and the two fields
	 * below keep the two lines the server answers with.
	 */
	private static class Peer implements Closeable {
		final Socket socket;
		final PrintWriter out;
		final String ipList;
		final String topology;

		Peer(String address) throws Exception {
			// Binding the local end to the given address with port 0 makes the server see each
			// peer at a distinct IP, which is what the ip lists, /temp/server broadcasts and
			// status checks look for.
			socket = new Socket(OscTestClient.HOST, 14000, InetAddress.getByName(address), 0);
			// Autoflush sends each println at once; the handshake then blocks on the reply, which
			// would never come if the request stayed buffered.
			out = new PrintWriter(socket.getOutputStream(), true);
			out.println("newnetclient");
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The first line lists the already linked servers' IPs, comma separated in link order;
			// the second is this server's topology.
			ipList = in.readLine();
			topology = in.readLine();
		}

		void announce(String id, String messageFlow, String clients) throws Exception {
			// No reply is read, so the sleep gives the server time to take in the announcement
			// before the test checks its effects.
			out.println("<TOPOLOGY SERVERID=\"" + id + "\" ORIGIN=\"NULL\" MESSAGEFLOW=\"" + messageFlow + "\">" + clients
					+ "</TOPOLOGY>");
			Thread.sleep(300);
		}

		/**
		 * The sleep lets the server notice the dropped connection before the caller checks that
		 * the link is gone; failures are ignored.
		 */
		public void close() {
			try {
				socket.close();
				Thread.sleep(300);
			} catch (Exception e) {
				// closed anyway
			}
		}
	}

	private static String client(String name, String msgName) {
		// Builds one CLIENT element with a fixed ID, type and IP, so an announcement can declare a
		// remote program named name that wants msgName.
		return "<CLIENT ID=\"p_1\" TYPE=\"osc\" IP=\"10.9.9.9\" IDNAME=\"" + name + "\"><MSG NAME=\"" + msgName + "\"/></CLIENT>";
	}

	/** The line /temp/topology sent to port 12401. */
	private static String topologyRequest() throws Exception {
		try (Socket socket = new Socket(OscTestClient.HOST, 12401)) {
			// The blank line ends the request; only the first line of the reply, the topology, is
			// read.
			socket.getOutputStream().write("/temp/topology\n\n".getBytes());
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	/** Waits for a /temp/topology whose argument holds the text, or does not when present is false. */
	private static String awaitTopology(OscTestClient client, String text, boolean present) throws Exception {
		OscTestClient.Message message;
		// Messages that don't match are consumed and skipped; receive returns null after five
		// silent seconds, which ends the loop and fails.
		while ((message = client.receive(5000)) != null)
			if (message.name.equals("/temp/topology") && ((String) message.args.get(0)).contains(text) == present)
				return (String) message.args.get(0);
		throw new AssertionError("no topology " + (present ? "with " : "without ") + text);
	}

	/** Waits for a message that starts with the text. */
	private static String await(XmlTestClient client, String text) throws Exception {
		String message;
		// Same skip-until-match loop as awaitTopology, over the XML client's text messages.
		while ((message = client.receive(5000)) != null)
			if (message.startsWith(text))
				return message;
		throw new AssertionError("nothing starting with " + text);
	}

	@Test
	public void linkSendsIpListsAndTopology() throws Exception {
		// Both programs connect before the first peer, so they are present to receive the
		// /temp/server broadcast that the link triggers.
		OscTestClient osc = OscTestClient.connect(null, "/lfreq");
		XmlTestClient xml = XmlTestClient.connect();
		Peer first = new Peer("127.0.0.2");
		assertTrue(first.topology.startsWith("<TOPOLOGY SERVERID=\"" + GarleVoServer.getInstance().getNetManagerID() + "\""));
		assertTrue(osc.expect("/temp/server").args.contains("127.0.0.2"));
		xml.expect("<ARG TYPE=\"s\" VALUE=\"127.0.0.2\"/>");
		Peer second = new Peer("127.0.0.3");
		Peer third = new Peer("127.0.0.4");
		assertTrue(second.ipList, second.ipList.contains("127.0.0.2"));
		assertTrue(third.ipList, third.ipList.contains("127.0.0.2,127.0.0.3"));
		String status = ServerFixture.status();
		// Status prints each linked server's IP on a line of its own.
		assertTrue(status.contains("127.0.0.2\n") && status.contains("127.0.0.4\n"));
		first.close();
		second.close();
		third.close();
		osc.close();
		xml.close();
	}

	@Test
	public void routesAcrossOnceAndOnlyWhatIsWanted() throws Exception {
		Peer peer = new Peer("127.0.0.5");
		// The peer declares a remote nsynth that wants /nfreq; the local sender is also named
		// nsynth and wants /nfreq.
		peer.announce("peerR", "false", client("nsynth", "/nfreq"));
		OscTestClient sender = OscTestClient.connect("nsynth", "/nfreq", "/nlocal");

		// In the OSC routing tests a sender doesn't get its own message back, so the single copy
		// here is the one passed on to the peer and returned through port 12000; expectNothing
		// shows it is delivered once and not passed on again.
		sender.send("/all/nfreq", 1.0f);
		assertEquals(Arrays.asList(1.0f), sender.expect("/nfreq").args);
		sender.expectNothing();
		sender.send("/nsynth/nfreq", 2.0f);
		assertEquals(Arrays.asList(2.0f), sender.expect("/nfreq").args);
		sender.expectNothing();

		// An unknown receiver name and a message nobody remote wants are not passed on, so nothing
		// comes back.
		sender.send("/other/nfreq", 3.0f);
		sender.send("/all/nlocal", 4);
		sender.expectNothing();
		sender.close();
		peer.close();
	}

	@Test
	public void receiversAcross() throws Exception {
		Peer peer = new Peer("127.0.0.6");
		peer.announce("peerQ", "false", client("qsynth", "/qfreq"));
		OscTestClient asker = OscTestClient.connect(null, "/qasker");
		// The answer lists the message name and then the names of its receivers, here only the
		// program the peer announced.
		asker.send("/temp/getreceivers/" + asker.port, "/qfreq");
		assertEquals(Arrays.asList("/qfreq", "qsynth"), asker.expect("/temp/receivers").args);
		asker.close();
		peer.close();
	}

	@Test
	public void unlinkRemovesTheServer() throws Exception {
		OscTestClient osc = OscTestClient.connect(null, "/ufreq");
		Peer peer = new Peer("127.0.0.7");
		// An empty client list is enough for the peer to appear in the topology under its server
		// id.
		peer.announce("peerU", "false", "");
		assertTrue(osc.expect("/temp/server").args.contains("127.0.0.7"));
		assertTrue(topologyRequest().contains("SERVERID=\"peerU\""));

		peer.close();
		// Dropping the link sends another /temp/server broadcast, this time without the peer's IP.
		assertFalse(osc.expect("/temp/server").args.contains("127.0.0.7"));
		assertFalse(topologyRequest().contains("SERVERID=\"peerU\""));
		assertFalse(ServerFixture.status().contains("127.0.0.7\n"));
		osc.close();
	}

	@Test
	public void topologyReachesSubscribers() throws Exception {
		// Three subscribers to /temp/topology, one per form: plain OSC, XML in the default mode
		// and XML in mode 2; the sleep lets them register before anything changes.
		OscTestClient watcher = new OscTestClient();
		watcher.send("/temp/connect/" + watcher.port, "/temp/topology");
		XmlTestClient xmlWatcher = XmlTestClient.connect();
		xmlWatcher.send("<OSCPACKET CONNECT=\"/temp/topology\"/>");
		XmlTestClient listWatcher = XmlTestClient.connect();
		listWatcher.mode(2);
		listWatcher.send("<OSCPACKET CONNECT=\"/temp/topology\"/>");
		Thread.sleep(300);

		OscTestClient member = OscTestClient.connect("tmember", "/tfreq");
		// Several broadcasts may arrive; earlier ones are skipped until one lists tmember with its
		// message.
		String topology = awaitTopology(watcher, "IDNAME=\"tmember\"><MSG NAME=\"/tfreq\"/></CLIENT>", true);
		assertTrue(topology.startsWith("<NETTOPOLOGY><TOPOLOGY SERVERID="));
		// The XML subscriber gets the same text with a NUL byte as terminator.
		assertEquals(topology + "\0", await(xmlWatcher, topology));
		// Mode 2 carries the topology URL-encoded inside a list, so '<' appears as %3C.
		await(listWatcher, "[#msg:[[#msgName:\"/temp/topology\",#msgContent:[\"%3CNETTOPOLOGY%3E");
		assertEquals(topology, topologyRequest());
		xmlWatcher.close();
		listWatcher.close();

		// Renaming, adding a message and disconnecting each send a fresh broadcast, checked in
		// turn on the OSC watcher alone.
		member.send("/temp/changename/" + member.port, "tmember2");
		awaitTopology(watcher, "IDNAME=\"tmember2\"", true);
		member.send("/temp/addmsg/" + member.port, "/tamp");
		awaitTopology(watcher, "<MSG NAME=\"/tamp\"/>", true);
		member.send("/temp/disconnect/" + member.port);
		awaitTopology(watcher, "tmember2", false);

		Peer peer = new Peer("127.0.0.11");
		peer.announce("peerT", "false", client("tpeer", "/tpeerfreq"));
		// A linked peer's announcement shows up as a TOPOLOGY element of its own inside the
		// broadcast.
		awaitTopology(watcher, "<TOPOLOGY SERVERID=\"peerT\"", true);
		peer.close();
		watcher.close();
	}

	/** An empty request gets nothing; an HTTP GET gets a status line, headers and the topology. */
	@Test
	public void topologyOverHttp() throws Exception {
		try (Socket empty = new Socket(OscTestClient.HOST, 12401)) {
			// With the 3 s timeout, a server that keeps the socket open without answering fails
			// the test instead of hanging it; read returning -1 means it closed the connection.
			empty.setSoTimeout(3000);
			empty.getOutputStream().write("\n".getBytes());
			assertEquals(-1, empty.getInputStream().read());
		}
		try (Socket socket = new Socket(OscTestClient.HOST, 12401)) {
			socket.getOutputStream().write("GET /temp/topology HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The reply's status line names HTTP/1.0 even though the request used HTTP/1.1.
			assertEquals("HTTP/1.0 200 OK", in.readLine());
			// Skips header lines up to the blank line that ends them; the body's first line must
			// equal the plain topology answer.
			while (!in.readLine().isEmpty())
				;
			assertEquals(topologyRequest(), in.readLine());
		}
	}

	@Test
	public void messageFlowIsCopiedToObservers() throws Exception {
		// Cuts this server's own TOPOLOGY start tag off just before the MESSAGEFLOW value, which
		// reads true while some program subscribes to /temp/messageflow and false after it
		// unsubscribes.
		String ownLine = GarleVoServer.getInstance().getNetManagerID() + "\" ORIGIN=\"NULL\" MESSAGEFLOW=\"";
		OscTestClient observer = OscTestClient.connect(null, "/temp/messageflow");
		assertTrue(topologyRequest().contains(ownLine + "true\""));

		OscTestClient sender = OscTestClient.connect(null, "/fsender");
		// /fnobody has no subscriber, yet the observer gets it; the next two steps show the same
		// copying for XML input and for a datagram from another address.
		sender.send("/all/fnobody", 1);
		observer.expect("/fnobody");
		XmlTestClient xml = XmlTestClient.connect();
		xml.send("<OSCPACKET><MSG NAME=\"/fxml\"><ARG TYPE=\"i\" VALUE=\"2\"/></MSG></OSCPACKET>");
		observer.expect("/fxml");
		try (DatagramSocket linkedServer = new DatagramSocket(0, InetAddress.getByName("127.0.0.8"))) {
			OscPacket packet = new OscPacket();
			packet.addMessage(OscTestClient.message("/all/fpeer", 3));
			byte[] bytes = packet.getByteArray();
			linkedServer.send(new DatagramPacket(bytes, bytes.length, OscTestClient.HOST, 12000));
		}
		observer.expect("/fpeer");

		Peer peer = new Peer("127.0.0.8");
		peer.announce("peerF", "true", "");
		// Waiting for the /temp/server broadcast makes sure the link exists before sending.
		sender.expect("/temp/server");
		sender.send("/all/fsender", 4);
		// The peer announced MESSAGEFLOW true; the sender gets its own message back exactly once,
		// the copy that went to the peer and returned through port 12000.
		assertEquals(Arrays.asList(4), sender.expect("/fsender").args);
		sender.expectNothing();
		peer.close();

		observer.send("/temp/removemsg/" + observer.port, "/temp/messageflow");
		Thread.sleep(300);
		assertTrue(topologyRequest().contains(ownLine + "false\""));
		observer.close();
		sender.close();
		xml.close();
	}

	@Test
	public void connectionHistoryWritesEachType() throws Exception {
		// Only output written after this mark is searched, so earlier connections can't satisfy
		// the checks.
		int mark = ServerFixture.mark();
		OscTestClient osc = OscTestClient.connect(null, "/hfreq");
		osc.close();
		XmlTestClient xml = XmlTestClient.connect();
		xml.close();
		Peer peer = new Peer("127.0.0.9");
		peer.close();
		// Waits for the last of the six events; the double space is how the server prints the
		// netserver line.
		String output = ServerFixture.waitFor(mark, "netserver client  disconnected");
		for (String line : new String[] { "osc client \\S+ connected", "osc client \\S+ disconnected",
				"tcp client \\S+ connected", "tcp client \\S+ disconnected", "netserver client  connected",
				"netserver client  disconnected" })
			assertTrue(line, output.matches("(?s).*ConnectionHistory > \\w{3} \\w{3} [^\n]* \\d{4} " + line + "\n.*"));
	}

	@Test
	public void statusPrintsClientsServersMessagesAndNames() throws Exception {
		OscTestClient osc = OscTestClient.connect("stosc", "/stfreq");
		XmlTestClient xml = XmlTestClient.connect();
		xml.send("<OSCPACKET IDNAME=\"stxml\"/>");
		Peer peer = new Peer("127.0.0.10");
		peer.announce("peerS", "false", client("stpeer", "/stpeerfreq"));
		String status = ServerFixture.status();
		assertTrue(status, status.matches("(?s).* OSC clients : \n 1\\. /127\\.0\\.0\\.1\n.* TCP clients : \n 1\\. 127\\.0\\.0\\.1\n.*"));
		assertTrue(status.contains("127.0.0.10\n"));
		assertTrue(status.contains(" /stpeerfreq\n"));
		// Named programs appear as the name followed by " [".
		assertTrue(status.contains(" stosc [") && status.contains(" stxml ["));
		osc.close();
		xml.close();
		peer.close();
	}
}

/*
 * Tests XML programs connected over TCP port 13000 through XmlTestClient, where each packet ends
 * with a NUL byte. The server sends the id on connect, and MODE switches the form: 2 a URL-encoded
 * list, 4 text ending in CRLF, 0 text ending in LF. The tests cover routing among XML programs and
 * with OSC programs, subscriptions, names and receiver queries. They also check that a connection
 * closed mid-message or during a flood drops its program, and that malformed text changes nothing.
 */
package garleVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmlClientsTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	/**
	 * TIME="0" is always set; the RECEIVER attribute is left out when receiver is null, which the
	 * server routes to all.
	 */
	private static String message(String name, String receiver, String args) {
		return "<OSCPACKET TIME=\"0\"><MSG NAME=\"" + name + "\"" + (receiver == null ? "" : " RECEIVER=\"" + receiver + "\"")
				+ ">" + args + "</MSG></OSCPACKET>";
	}

	@Test
	public void newConnectionGetsItsId() throws Exception {
		XmlTestClient client = new XmlTestClient();
		// The id arrives unasked right after connecting, with RECEIVER all.
		String id = client.expect("<MSG NAME=\"/temp/id\" RECEIVER=\"all\"><ARG TYPE=\"s\" VALUE=\""
				+ GarleVoServer.getInstance().getNetManagerID() + "_");
		assertTrue(id.endsWith("</OSCPACKET>\0"));
		client.close();
	}

	@Test
	public void modesChangeFormAndEnd() throws Exception {
		XmlTestClient client = XmlTestClient.connect();
		// After MODE 2 the id and server list come again in list form; the server list without
		// arguments ends right after its name. /temp/id and /temp/server then follow once more.
		client.send("<OSCPACKET MODE=\"2\"/>");
		assertTrue(client.expect("[#msg:[[#msgName:\"/temp/id\",#msgContent:[\"").endsWith("]]]]\0"));
		assertEquals("[#msg:[[#msgName:\"/temp/server\",]]]\0", client.receive(3000));
		client.expect("/temp/id");
		client.expect("/temp/server");

		client.send("<OSCPACKET MODE=\"4\"/>");
		// After MODE 4, messages end with CRLF.
		assertTrue(client.expect("<OSCPACKET").endsWith("</OSCPACKET>\r\n"));
		client.expect("/temp/server");
		client.expect("/temp/id");
		client.expect("/temp/server");

		client.send("<OSCPACKET MODE=\"0\"/>");
		String id = client.expect("/temp/id");
		// Mode 0 ends each message with LF alone.
		assertTrue(id.endsWith("</OSCPACKET>\n") && !id.endsWith("\r\n"));
		client.close();
	}

	@Test
	public void routesXmlToXmlByReceiverName() throws Exception {
		XmlTestClient max = XmlTestClient.connect();
		// The sleep below lets these subscriptions and the name register before anything is sent.
		max.send("<OSCPACKET CONNECT=\"/xfreq\"/>");
		max.send("<OSCPACKET IDNAME=\"xmax\"/>");
		XmlTestClient listMode = XmlTestClient.connect();
		listMode.send("<OSCPACKET CONNECT=\"/xfreq\"/>");
		listMode.mode(2);
		XmlTestClient sender = XmlTestClient.connect();
		sender.send("<OSCPACKET CONNECT=\"/xfreq\"/>");
		Thread.sleep(300);

		String toMax = message("/xfreq", "xmax", "<ARG TYPE=\"f\" VALUE=\"1.5\"/>");
		sender.send(toMax);
		// The named receiver gets the packet unchanged plus NUL; the list-mode program, not named,
		// gets nothing.
		assertEquals(toMax + "\0", max.receive(3000));
		listMode.expectNothing();

		String toAll = message("/xfreq", null, "<ARG TYPE=\"f\" VALUE=\"2.5\"/>");
		// Without RECEIVER both subscribers get it, one as text and one as a list, and the sender
		// nothing.
		sender.send(toAll);
		assertEquals(toAll + "\0", max.receive(3000));
		assertEquals("[#msg:[[#msgName:\"/xfreq\",#msgContent:[2.5]]]]\0", listMode.receive(3000));
		sender.expectNothing();
		max.close();
		listMode.close();
		sender.close();
	}

	@Test
	public void routesBothWaysWithOsc() throws Exception {
		OscTestClient osc = OscTestClient.connect(null, "/bfreq");
		XmlTestClient xml = XmlTestClient.connect();
		xml.send("<OSCPACKET CONNECT=\"/bfreq2\"/>");
		XmlTestClient listMode = XmlTestClient.connect();
		listMode.send("<OSCPACKET CONNECT=\"/bfreq2\"/>");
		listMode.mode(2);

		xml.send(message("/bfreq", null, "<ARG TYPE=\"s\" VALUE=\"a%20b\"/><ARG TYPE=\"i\" VALUE=\"3\"/>"));
		// %20 in a string argument arrives as a space, and "i" as an Integer.
		assertEquals(Arrays.asList("a b", 3), osc.expect("/bfreq").args);

		osc.send("/all/bfreq2", 440.0f);
		// An OSC float reaches XML programs with RECEIVER "all" and the value written as 440.0.
		assertEquals(message("/bfreq2", "all", "<ARG TYPE=\"f\" VALUE=\"440.0\"/>") + "\0", xml.receive(3000));
		assertEquals("[#msg:[[#msgName:\"/bfreq2\",#msgContent:[440.0]]]]\0", listMode.receive(3000));
		osc.close();
		xml.close();
		listMode.close();
	}

	@Test
	public void subscriptionsNamesAndReceivers() throws Exception {
		XmlTestClient client = XmlTestClient.connect();
		client.send("<OSCPACKET IDNAME=\"cname1\"/>");
		client.send("<OSCPACKET ADDMSG=\"/cx\"/>");
		Thread.sleep(300);
		OscTestClient sender = OscTestClient.connect("csender", "/cx");
		sender.send("/all/cx", 1);
		client.expect("<MSG NAME=\"/cx\"");

		client.send("<OSCPACKET REMOVEMSG=\"/cx\"/>");
		Thread.sleep(300);
		sender.send("/all/cx", 2);
		client.expectNothing();

		// Renaming goes through a TEMP element inside the packet, unlike IDNAME, which is an
		// attribute.
		client.send("<OSCPACKET><TEMP CHANGENAME=\"cname2\"/></OSCPACKET>");
		client.send("<OSCPACKET ADDMSG=\"/cy\"/>");
		Thread.sleep(300);
		String status = ServerFixture.status();
		assertTrue(status.contains(" cname2 ["));
		assertFalse(status.contains(" cname1 ["));
		sender.send("/cname2/cy", 3);
		client.expect("<MSG NAME=\"/cy\" RECEIVER=\"cname2\">");

		client.send("<OSCPACKET><TEMP GETRECEIVERS=\"/cx\"/></OSCPACKET>");
		// After REMOVEMSG only the OSC sender remains a receiver of /cx.
		client.expect("<MSG NAME=\"/temp/receivers\" RECEIVER=\"all\"><ARG TYPE=\"s\" VALUE=\"/cx\"/>"
				+ "<ARG TYPE=\"s\" VALUE=\"csender\"/></MSG>");
		client.close();
		sender.close();
	}

	@Test
	public void closingDropsTheProgram() throws Exception {
		XmlTestClient client = XmlTestClient.connect();
		client.send("<OSCPACKET IDNAME=\"closer\"/>");
		client.send("<OSCPACKET CONNECT=\"/closefreq\"/>");
		// this one's connection ends in the middle of a message
		Socket cut = new Socket(OscTestClient.HOST, 13000);
		// Two NUL-terminated packets and a third without its terminator; reading until a zero byte
		// waits for the server's first message, showing the connection was taken.
		cut.getOutputStream().write("<OSCPACKET IDNAME=\"cutter\"/>\0<OSCPACKET CONNECT=\"/closefreq\"/>\0<OSCPACKET MODE=\"2\"".getBytes());
		while (cut.getInputStream().read() != 0)
			;
		OscTestClient asker = OscTestClient.connect(null, "/closeasker");
		Thread.sleep(300);
		asker.send("/temp/getreceivers/" + asker.port, "/closefreq");
		// The complete packets took effect: cutter is registered under its name.
		assertEquals(Arrays.asList("/closefreq", "closer", "cutter"), asker.expect("/temp/receivers").args);

		client.close();
		// Ending the stream in mid-packet must still drop cutter, as closing drops closer.
		cut.shutdownOutput();
		Thread.sleep(300);
		asker.send("/temp/getreceivers/" + asker.port, "/closefreq");
		assertEquals(Arrays.asList("/closefreq"), asker.expect("/temp/receivers").args);
		assertFalse(ServerFixture.status().contains(" closer ["));
		asker.close();
		cut.close();
	}

	/** Programs that subscribe and close, one after another, while an OSC program floods them. */
	@Test
	public void closingWhileMessagesArriveKeepsRouting() throws Exception {
		OscTestClient sender = OscTestClient.connect(null, "/racesender");
		// Sends until interrupted; a failed send also ends the loop.
		Thread flood = new Thread(() -> {
			try {
				while (!Thread.interrupted())
					sender.send("/all/racefreq", 1);
			} catch (Exception e) {
				// stopped
			}
		});
		flood.start();
		// Twenty connections, one at a time, each subscribe, wait 600 ms while the flood arrives,
		// and close.
		for (int i = 0; i < 20; i++) {
			Socket client = new Socket(OscTestClient.HOST, 13000);
			client.getOutputStream().write("<OSCPACKET CONNECT=\"/racefreq\"/>\0".getBytes());
			Thread.sleep(600);
			client.close();
		}
		flood.interrupt();
		flood.join();
		Thread.sleep(300);
		sender.send("/temp/getreceivers/" + sender.port, "/racefreq");
		// No receiver of /racefreq is left, and a new XML connection still gets its id.
		assertEquals(Arrays.asList("/racefreq"), sender.expect("/temp/receivers").args);
		XmlTestClient.connect().close();
		sender.close();
	}

	@Test
	public void harmlessMistakesChangeNothing() throws Exception {
		XmlTestClient client = XmlTestClient.connect();
		// Neither plain text nor a non-numeric MODE stops the next CONNECT from working; the NUL
		// ending shows the mode is unchanged.
		client.send("hello");
		client.send("<OSCPACKET MODE=\"two\"/>");
		client.send("<OSCPACKET CONNECT=\"/mfreq\"/>");
		OscTestClient sender = OscTestClient.connect(null, "/msender");
		Thread.sleep(300);
		sender.send("/all/mfreq", 1);
		assertTrue(client.expect("<MSG NAME=\"/mfreq\"").endsWith("\0"));
		client.close();
		sender.close();
	}
}

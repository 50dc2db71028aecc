/*
 * Tests OSC programs that talk to the server over UDP port 12000 through OscTestClient. They cover
 * registration, routing by receiver name and in bundles, subscription changes, receiver queries,
 * the ping timeout, malformed input and socket use. Counts and names are read from the printed
 * status, so each test uses its own names and message names on the shared server.
 */
package garleVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import garleVo.osc.oscUtil.OscPacket;

public class OscClientsTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	private static int oscClientCount() throws Exception {
		String status = ServerFixture.status();
		String list = status.substring(status.indexOf(" OSC clients"), status.indexOf(" TCP clients"));
		return list.split("\n").length - 1;
	}

	@Test
	public void registerGetsIdAndServerList() throws Exception {
		OscTestClient client = new OscTestClient();
		// The trailing path part names the program; the arguments are the messages it subscribes
		// to.
		client.send("/temp/connect/" + client.port + "/registered", "/regfreq", "/regamp");
		String id = (String) client.expect("/temp/id").args.get(0);
		// Ids are the server's net manager id, an underscore and digits.
		assertTrue(id, id.matches(GarleVoServer.getInstance().getNetManagerID() + "_\\d+"));
		// An empty type tag string means the server list carried no addresses.
		assertEquals("", client.expect("/temp/server").types);
		assertTrue(ServerFixture.status().contains(" registered [" + id + "]"));
		client.close();

		// a control message with no type tags at all
		OscTestClient bare = new OscTestClient();
		// Pads the name with NULs to the next multiple of 4, always adding at least one: 18 bytes
		// become 20 and 20 become 24. No type tag string follows.
		byte[] name = ("/temp/connect/" + bare.port).getBytes();
		bare.sendBytes(Arrays.copyOf(name, (name.length / 4 + 1) * 4));
		bare.expect("/temp/id");
		bare.close();
	}

	@Test
	public void routesByReceiverName() throws Exception {
		OscTestClient synth = OscTestClient.connect("rsynth", "/rfreq");
		OscTestClient unnamed = OscTestClient.connect(null, "/rfreq");
		OscTestClient sender = OscTestClient.connect("rsender", "/rfreq");

		// /all reaches both subscribers, named or not, but not the sender, although it subscribes
		// to /rfreq too.
		sender.send("/all/rfreq", 440.0f);
		assertEquals(Arrays.asList(440.0f), synth.expect("/rfreq").args);
		assertEquals(Arrays.asList(440.0f), unnamed.expect("/rfreq").args);
		sender.expectNothing();

		sender.send("/rsynth/rfreq", 1.5f);
		assertEquals(Arrays.asList(1.5f), synth.expect("/rfreq").args);
		unnamed.expectNothing();

		// An unknown receiver name and a message nobody subscribes to reach no one.
		sender.send("/nobody/rfreq", 2.5f);
		sender.send("/all/unwanted", 2.5f);
		synth.expectNothing();
		unnamed.expectNothing();

		// The synth gets /ramp although it subscribed only to /rfreq, so the bundle reaches it
		// whole; both messages carry the bundle flag.
		OscPacket bundle = new OscPacket();
		bundle.addMessage(OscTestClient.message("/all/rfreq", 3.0f));
		bundle.addMessage(OscTestClient.message("/ramp", 4));
		sender.sendBytes(bundle.getByteArray());
		OscTestClient.Message first = synth.expect("/rfreq");
		OscTestClient.Message second = synth.expect("/ramp");
		assertTrue(first.bundle && second.bundle);
		assertEquals(Arrays.asList(4), second.args);

		synth.close();
		unnamed.close();
		sender.close();
	}

	/** Routing, the answers to a program and passing on to linked servers leave no socket open. */
	@Test
	public void sendingKeepsNoSocketOpen() throws Exception {
		OscTestClient receiver = OscTestClient.connect(null, "/sockfreq");
		OscTestClient sender = OscTestClient.connect(null, "/socksender");
		// Counts this JVM's open file descriptors on Linux; the server runs in the same JVM, so
		// its sockets are counted too.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			sender.send("/all/sockfreq", i);
			receiver.expect("/sockfreq");
			sender.send("/temp/getreceivers/" + sender.port, "/sockfreq");
			sender.expect("/temp/receivers");
		}
		// 50 rounds of routing plus a receivers answer; a rise under 20 shows no socket is kept
		// per message.
		assertTrue(new File("/proc/self/fd").list().length - before < 20);
		receiver.close();
		sender.close();
	}

	@Test
	public void subscriptionsChange() throws Exception {
		OscTestClient client = OscTestClient.connect("subA", "/subfreq");
		OscTestClient sender = OscTestClient.connect(null, "/subsender");

		client.send("/temp/addmsg/" + client.port, "/subx");
		sender.send("/all/subx", 1);
		client.expect("/subx");
		client.send("/temp/removemsg/" + client.port, "/subx");
		sender.send("/all/subx", 2);
		client.expectNothing();

		// After the rename only the new name routes; the old one reaches nobody.
		client.send("/temp/changename/" + client.port, "subB");
		sender.send("/subB/subfreq", 3);
		client.expect("/subfreq");
		sender.send("/subA/subfreq", 4);
		client.expectNothing();

		int before = oscClientCount();
		// Disconnecting drops the program's subscriptions, its status entry and one line of the
		// OSC client list.
		client.send("/temp/disconnect/" + client.port);
		sender.send("/all/subfreq", 5);
		client.expectNothing();
		assertEquals(before - 1, oscClientCount());
		assertFalse(ServerFixture.status().contains(" subB ["));
		sender.close();
	}

	@Test
	public void receiversAreTheOtherPrograms() throws Exception {
		OscTestClient asker = OscTestClient.connect("recvA", "/recvfreq");
		OscTestClient other = OscTestClient.connect("recvB", "/recvfreq");
		XmlTestClient xml = XmlTestClient.connect();
		xml.send("<OSCPACKET IDNAME=\"recvX\"/>");
		xml.send("<OSCPACKET CONNECT=\"/recvfreq\"/>");
		Thread.sleep(300);

		asker.send("/temp/getreceivers/" + asker.port, "/recvfreq");
		// The asker is left out; the other OSC program and the XML program both appear.
		assertEquals(Arrays.asList("/recvfreq", "recvB", "recvX"), asker.expect("/temp/receivers").args);
		asker.close();
		other.close();
		xml.close();
	}

	@Test
	public void unansweredPingsDropTheProgram() throws Exception {
		OscTestClient answering = OscTestClient.connect("pingA", "/pingfreq");
		OscTestClient silent = OscTestClient.connect("pingB", "/pingfreq");
		// Only the silent client stops answering; the loop waits up to 30 s, in 100 ms steps,
		// until it has seen four pings.
		silent.answerPings = false;
		for (int i = 0; i < 300 && silent.pings < 4; i++)
			Thread.sleep(100);
		Thread.sleep(300);
		String status = ServerFixture.status();
		assertTrue(answering.pings >= 4);
		// The answering program stays listed while the silent one has been dropped.
		assertTrue(status.contains(" pingA ["));
		assertFalse(status.contains(" pingB ["));
		answering.close();
		silent.close();
	}

	@Test
	public void harmlessMistakesAreDropped() throws Exception {
		OscTestClient client = OscTestClient.connect("mistA", "/mistfreq");
		OscTestClient sender = OscTestClient.connect(null, "/mistsender");
		int mark = ServerFixture.mark();
		// Six bytes, not a multiple of 4, then an addmsg whose port is not a number; both are only
		// logged, and routing afterwards still works.
		sender.sendBytes(new byte[] { '/', 'a', 0, 0, 0, 0 });
		sender.send("/temp/addmsg/notanumber", "/mistx");
		sender.send("/all/mistfreq", 1);
		client.expect("/mistfreq");
		String output = ServerFixture.since(mark);
		assertTrue(output.contains("(6) not a multiple of 4 bytes"));
		assertTrue(output.contains("number expected"));
		client.close();
		sender.close();
	}
}

/*
 * Checks that packets survive OscPacket encoding: bytes read back by OscServer.parseOscPacket, a
 * bundle with its time tag, and the XML form sent through the running server to an OSC client and
 * a mode 2 XML client. ServerFixture must start the server once before any test.
 */
package garleVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import garleVo.osc.OscServer;
import garleVo.osc.oscUtil.OscMessage;
import garleVo.osc.oscUtil.OscPacket;

public class CodecTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	/**
	 * Encodes, then parses with the first-name flag set; the tests show the first name then splits
	 * into receiver and name, e.g. /synth/codec gives synth and /codec.
	 */
	private static OscPacket parse(OscPacket sent) throws Exception {
		byte[] bytes = sent.getByteArray();
		OscPacket parsed = new OscPacket();
		OscServer.getInstance().setFirstNameFlag(true);
		assertTrue(OscServer.getInstance().parseOscPacket(bytes, bytes.length, parsed));
		return parsed;
	}

	@Test
	public void messageReadBackByTheOscServer() throws Exception {
		OscMessage message = new OscMessage("/synth/codec");
		// Ten types but seven values: T, [ and ] take none; 1L << 40 reads back as 1099511627776
		// and the space in a b as %20.
		message.setTypesAndArgs(new Vector(Arrays.asList('i', 'f', 's', 'h', 'd', 'T', '[', 'i', 'i', ']')),
				new Vector(Arrays.asList(7, 440.5f, "a b", 1L << 40, 0.25, 1, 2)));
		OscPacket sent = new OscPacket();
		sent.addMessage(message);
		OscPacket parsed = parse(sent);
		assertEquals("/codec", parsed.msgName);
		assertEquals("synth", parsed.msgReceiver);
		assertEquals("<OSCPACKET TIME=\"0\"><MSG NAME=\"/codec\" RECEIVER=\"synth\"><ARG TYPE=\"i\" VALUE=\"7\"/>"
				+ "<ARG TYPE=\"f\" VALUE=\"440.5\"/><ARG TYPE=\"s\" VALUE=\"a%20b\"/><ARG TYPE=\"h\" VALUE=\"1099511627776\"/>"
				+ "<ARG TYPE=\"d\" VALUE=\"0.25\"/><ARG TYPE=\"T\"/><ARRAY><ARG TYPE=\"i\" VALUE=\"1\"/><ARG TYPE=\"i\" VALUE=\"2\"/>"
				+ "</ARRAY></MSG></OSCPACKET>", parsed.getListXml().get(0));
	}

	@Test
	public void bundleReadBackWithItsTimeTag() throws Exception {
		OscPacket sent = new OscPacket();
		sent.setTime(12345L);
		// Only the first message loses its receiver: /all/one becomes /one, while /two stays and
		// still shows RECEIVER all.
		sent.addMessage(OscTestClient.message("/all/one", 1));
		sent.addMessage(OscTestClient.message("/two", "x"));
		assertEquals("<OSCPACKET TIME=\"12345\"><MSG NAME=\"/one\" RECEIVER=\"all\"><ARG TYPE=\"i\" VALUE=\"1\"/></MSG>"
				+ "<MSG NAME=\"/two\" RECEIVER=\"all\"><ARG TYPE=\"s\" VALUE=\"x\"/></MSG></OSCPACKET>",
				parse(sent).getListXml().get(0));
	}

	/** An XML program sends the XML form; the OSC program gets the values, a mode 2 program the list form. */
	@Test
	public void xmlFormReadBackByTheXmlParser() throws Exception {
		OscTestClient osc = OscTestClient.connect(null, "/codecxml");
		XmlTestClient listener = XmlTestClient.connect();
		listener.send("<OSCPACKET CONNECT=\"/codecxml\"/>");
		listener.mode(2);
		XmlTestClient sender = XmlTestClient.connect();

		// Holds every character the escape covers, so both forms are %XX-escaped while the OSC
		// client must get the text unchanged.
		String text = "a b=c<d>e\"f%g";
		OscMessage message = OscTestClient.message("/codecxml", 3, 1.5f, 1L << 40, 0.25, text);
		message.addBracket('[');
		message.addArg('i', 4);
		message.addBracket(']');
		OscPacket packet = new OscPacket();
		packet.addMessage(message);
		Vector forms = packet.getListXml();
		sender.send((String) forms.get(0));

		OscTestClient.Message received = osc.expect("/codecxml");
		assertEquals("ifhds[i]", received.types);
		assertEquals(Arrays.asList(3, 1.5f, 1L << 40, 0.25, text, 4), received.args);
		// The mode 2 listener gets the list form ended by a NUL.
		assertEquals(forms.get(1) + "\0", listener.receive(3000));
		osc.close();
		listener.close();
		sender.close();
	}
}

package garleVo;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import garleVo.osc.oscUtil.OscMessage;
import garleVo.osc.oscUtil.OscPacket;

/**
 * An OSC program on loopback: one UDP socket to send and receive, which answers the server's
 * pings unless told not to. Received datagrams are decoded here, apart from the server's codec.
 */
public class OscTestClient implements Closeable {

	public static final InetAddress HOST = InetAddress.getLoopbackAddress();

	/** One received message; bundle is true when it came in a bundle. */
	public static class Message {
		public String name;
		public String types = "";
		public List<Object> args = new ArrayList<Object>();
		public boolean bundle;
	}

	public final DatagramSocket socket;
	public final int port;
	public volatile boolean answerPings = true;
	public volatile int pings = 0;
	private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

	public OscTestClient() throws Exception {
		socket = new DatagramSocket(0, HOST);
		port = socket.getLocalPort();
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends /temp/connect/<port>[/<name>] with the message names and waits for the id. */
	public static OscTestClient connect(String name, String... msgNames) throws Exception {
		OscTestClient client = new OscTestClient();
		client.send("/temp/connect/" + client.port + (name == null ? "" : "/" + name), (Object[]) msgNames);
		client.expect("/temp/id");
		client.expect("/temp/server");
		return client;
	}

	/** Sends one message; Integer, Float, Long, Double and String give i, f, h, d and s. */
	public void send(String name, Object... args) throws Exception {
		OscPacket packet = new OscPacket();
		packet.addMessage(message(name, args));
		sendBytes(packet.getByteArray());
	}

	public static OscMessage message(String name, Object... args) {
		OscMessage message = new OscMessage(name);
		for (Object arg : args) {
			char type = arg instanceof Integer ? 'i' : arg instanceof Float ? 'f' : arg instanceof Long ? 'h'
					: arg instanceof Double ? 'd' : 's';
			message.addArg(Character.valueOf(type), arg);
		}
		return message;
	}

	public void sendBytes(byte[] bytes) throws Exception {
		socket.send(new DatagramPacket(bytes, bytes.length, HOST, 12000));
	}

	/** The next message, or null after the timeout. */
	public Message receive(long millis) throws InterruptedException {
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** The next message, which must have this name. */
	public Message expect(String name) throws InterruptedException {
		Message message = receive(3000);
		if (message == null || !message.name.equals(name))
			throw new AssertionError("expected " + name + ", got " + (message == null ? "nothing" : message.name));
		return message;
	}

	/** Fails if a message arrives within half a second. */
	public void expectNothing() throws InterruptedException {
		Message message = receive(500);
		if (message != null)
			throw new AssertionError("expected nothing, got " + message.name + " " + message.args);
	}

	public void close() {
		try {
			send("/temp/disconnect/" + port);
		} catch (Exception e) {
			// closing anyway
		}
		socket.close();
	}

	private void read() {
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				for (Message message : decode(ByteBuffer.wrap(buffer, 0, packet.getLength()), false)) {
					if (message.name.equals("/temp/ping")) {
						pings++;
						if (answerPings)
							send("/temp/pingreturn/" + port);
					} else {
						received.add(message);
					}
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	private static List<Message> decode(ByteBuffer data, boolean inBundle) {
		List<Message> messages = new ArrayList<Message>();
		String name = string(data);
		if (name.equals("#bundle")) {
			data.getLong();
			while (data.remaining() > 0) {
				int size = data.getInt();
				ByteBuffer element = data.slice();
				element.limit(size);
				messages.addAll(decode(element, true));
				data.position(data.position() + size);
			}
			return messages;
		}
		Message message = new Message();
		message.name = name;
		message.bundle = inBundle;
		message.types = string(data).substring(1);
		for (char type : message.types.toCharArray()) {
			switch (type) {
			case 'i': message.args.add(data.getInt()); break;
			case 'f': message.args.add(data.getFloat()); break;
			case 'h': message.args.add(data.getLong()); break;
			case 'd': message.args.add(data.getDouble()); break;
			case 's': message.args.add(string(data)); break;
			default: // no value
			}
		}
		messages.add(message);
		return messages;
	}

	private static String string(ByteBuffer data) {
		StringBuilder s = new StringBuilder();
		byte b;
		while ((b = data.get()) != 0)
			s.append((char) b);
		while (data.position() % 4 != 0)
			data.get();
		return s.toString();
	}
}

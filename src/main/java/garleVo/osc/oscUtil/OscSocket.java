package garleVo.osc.oscUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A UDP socket that sends OscPackets.
 */
public class OscSocket extends DatagramSocket {

  public OscSocket() throws SocketException {
    super();
  }

  /**
   * Sends the packet's bytes to the address and port.
   */
  public void distribute(OscPacket packet, InetAddress addr, int port) throws IOException {
    send(packet.getByteArray(), addr, port);
  }

  /**
   * Sends the packet to a linked server's OSC port with the first message's name given back its
   * receiver, e.g. /synth/freq or /all/freq, so that the linked server routes it again.
   */
  public void distributeNet(OscPacket packet, InetAddress addr, int port) throws IOException {
    send(packet.getByteArray("/" + packet.msgReceiver), addr, port);
  }

  private void send(byte[] bytes, InetAddress addr, int port) throws IOException {
    send(new DatagramPacket(bytes, bytes.length, addr, port));
  }
}

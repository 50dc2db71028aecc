package garleVo.osc.oscUtil;

import garleVo.osc.OscServer;

/**
 * Pings every OSC client every 5 seconds with /temp/ping. A client answers
 * /temp/pingreturn/<receiving port>; OscClient.checkPing drops one that missed four pings.
 */
public class OscPing implements Runnable {

  private static final long INTERVAL = 5000;

  public OscPing() {
    Thread thread = new Thread(this, "OscPing");
    thread.setDaemon(true);
    thread.start();
  }

  public void run() {
    while (true) {
      try {
        Thread.sleep(INTERVAL);
      } catch (InterruptedException e) {
        return;
      }
      OscPacket packet = new OscPacket();
      packet.addMessage(new OscMessage("/temp/ping"));
      OscServer.getInstance().sendSystemPacket(packet);
    }
  }
}

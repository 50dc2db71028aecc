package garleVo.osc.oscUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads OSC numbers (big-endian) from byte arrays and cuts byte arrays.
 */
public class Bytes {

  public static int toInt(byte[] b) {
    return ByteBuffer.wrap(b, 0, 4).getInt();
  }

  public static long toLong(byte[] b) {
    return ByteBuffer.wrap(b, 0, 8).getLong();
  }

  public static float toFloat(byte[] b) {
    return ByteBuffer.wrap(b, 0, 4).getFloat();
  }

  public static double toDouble(byte[] b) {
    return ByteBuffer.wrap(b, 0, 8).getDouble();
  }

  /**
   * Returns the bytes from index from up to, but not including, index to.
   */
  public static byte[] copy(byte[] src, int from, int to) {
    return Arrays.copyOfRange(src, from, to);
  }

  /**
   * Returns the bytes from index from to the end.
   */
  public static byte[] copy(byte[] src, int from) {
    return Arrays.copyOfRange(src, from, src.length);
  }
}

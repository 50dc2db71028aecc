package garleVo.osc.oscUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * One OSC packet: a message or a bundle of messages, with where it came from and whom it is for.
 * It writes itself as OSC 1.0 bytes (big-endian), as XML and in list form.
 */
public class OscPacket {

  public InetAddress address; // sender's address
  public int port; // sender's port
  public String msgName = ""; // name of the first message, without its receiver
  public String msgReceiver = "all"; // IDname of the receiver, or "all"
  public String msgSenderID = null; // set only when a registered client sent the packet
  public String msgSenderName = null;

  private Long time = new Long(0);
  private Vector messages = new Vector();

  public void setName(String name) {
    msgName = name;
  }

  public void setReceiver(String receiver) {
    msgReceiver = receiver;
  }

  public void setMsgSenderID(String id) {
    msgSenderID = id;
  }

  public void setMsgSenderName(String name) {
    msgSenderName = name;
  }

  public void setTime(Long time) {
    this.time = time;
  }

  public void addMessage(OscMessage message) {
    messages.addElement(message);
  }

  /**
   * One message is written as an OSC message, several as a #bundle with the time tag.
   */
  public byte[] getByteArray() throws IOException {
    return getByteArray("");
  }

  /**
   * As getByteArray, with the prefix put in front of the first message's name.
   */
  byte[] getByteArray(String prefix) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    if (messages.size() == 1) {
      OscMessage message = (OscMessage) messages.firstElement();
      out.write(messageBytes(message, prefix + message.name));
    } else {
      writeString(out, "#bundle");
      out.writeLong(time.longValue());
      for (int i = 0; i < messages.size(); i++) {
        OscMessage message = (OscMessage) messages.elementAt(i);
        byte[] element = messageBytes(message, (i == 0) ? prefix + message.name : message.name);
        out.writeInt(element.length);
        out.write(element);
      }
    }
    return bytes.toByteArray();
  }

  private static byte[] messageBytes(OscMessage message, String name) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    writeString(out, name);
    StringBuffer tags = new StringBuffer(",");
    for (int i = 0; i < message.types.size(); i++) {
      tags.append(message.types.elementAt(i));
    }
    writeString(out, tags.toString());
    int a = 0;
    for (int i = 0; i < message.types.size(); i++) {
      char type = ((Character) message.types.elementAt(i)).charValue();
      switch (type) {
        case 'i':
        case 'c':
        case 'r':
        case 'm':
          out.writeInt(((Number) message.args.elementAt(a++)).intValue());
          break;
        case 'f':
          out.writeFloat(((Number) message.args.elementAt(a++)).floatValue());
          break;
        case 'h':
        case 't':
          out.writeLong(((Number) message.args.elementAt(a++)).longValue());
          break;
        case 'd':
          out.writeDouble(((Number) message.args.elementAt(a++)).doubleValue());
          break;
        case 's':
        case 'S':
          writeString(out, message.args.elementAt(a++).toString());
          break;
        default:
          // T, F, N, [ and ] carry no bytes.
      }
    }
    return bytes.toByteArray();
  }

  /**
   * Writes the string, ended by NUL and padded with NULs to a multiple of 4 bytes.
   */
  private static void writeString(DataOutputStream out, String s) throws IOException {
    byte[] b = s.getBytes();
    out.write(b);
    out.write(new byte[4 - b.length % 4]);
  }

  public static void printBytes(byte[] bytes) {
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      line.append(String.format("%02x ", bytes[i]));
      if (i % 16 == 15 || i == bytes.length - 1) {
        System.out.println(line);
        line = new StringBuffer();
      }
    }
  }

  /**
   * Returns [XML form, list form, msgName]. The XML form is what XmlParser.handleXmlOsc reads, the
   * list form is the summary that it builds for it. For example /a with the ints 1 and 2 gives
   * [#msg:[[#msgName:"/a",#msgContent:[1,2]]]]; several messages stand side by side in the #msg
   * list. String values are %XX-escaped in both forms.
   */
  public Vector getListXml() {
    StringBuffer xml = new StringBuffer().append("<OSCPACKET TIME=\"").append(time).append("\">");
    StringBuffer list = new StringBuffer("[#msg:[");
    for (int m = 0; m < messages.size(); m++) {
      OscMessage message = (OscMessage) messages.elementAt(m);
      xml.append("<MSG NAME=\"").append(message.name).append("\" RECEIVER=\"").append(msgReceiver).append("\">");
      if (m > 0) list.append(",");
      list.append("[#msgName:\"").append(message.name).append("\",");
      boolean argFlag = false;
      int a = 0;
      for (int i = 0; i < message.types.size(); i++) {
        char type = ((Character) message.types.elementAt(i)).charValue();
        if (type == '[') {
          xml.append("<ARRAY>");
          list.append("[");
        } else if (type == ']') {
          xml.append("</ARRAY>");
          list.deleteCharAt(list.length() - 1);
          list.append("],");
        } else {
          if (!argFlag) {
            list.append("#msgContent:[");
            argFlag = true;
          }
          if ("icrmfhtdsS".indexOf(type) >= 0) {
            String value = message.args.elementAt(a++).toString();
            if (type == 's' || type == 'S') {
              value = escape(value);
              list.append("\"").append(value).append("\",");
            } else {
              list.append(value).append(",");
            }
            xml.append("<ARG TYPE=\"").append(type).append("\" VALUE=\"").append(value).append("\"/>");
          } else {
            xml.append("<ARG TYPE=\"").append(type).append("\"/>");
          }
        }
      }
      if (argFlag) {
        list.deleteCharAt(list.length() - 1);
        list.append("]");
      }
      list.append("]");
      xml.append("</MSG>");
    }
    xml.append("</OSCPACKET>");
    list.append("]]");

    Vector listXml = new Vector();
    listXml.addElement(xml.toString());
    listXml.addElement(list.toString());
    listXml.addElement(msgName);
    return listXml;
  }

  /**
   * %XX-escapes the characters that XmlParser splits on, and % itself.
   */
  private static String escape(String s) {
    StringBuffer escaped = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (" =<>\"%".indexOf(c) >= 0) {
        escaped.append(String.format("%%%02X", (int) c));
      } else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }
}

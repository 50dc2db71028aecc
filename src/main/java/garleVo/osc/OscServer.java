package garleVo.osc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import garleVo.GarleVoServer;
import garleVo.observer.ActivityObserver;
import garleVo.observer.ConnectionHistory;
import garleVo.osc.oscUtil.Bytes;
import garleVo.osc.oscUtil.OscMessage;
import garleVo.osc.oscUtil.OscPacket;
import garleVo.osc.oscUtil.OscPing;
import garleVo.osc.oscUtil.OscSocket;
import garleVo.util.XmlGenerator;
import garleVo.util.oscHandlerElement;

/**
 * Handles OSC input/output. Parses input, sends output and keeps track of the osc clients.
 */
public class OscServer extends Thread {

  private DatagramSocket oscSocket; //UDP socket for incoming osc messages
  private int port; //port on which it is waiting for incoming messages
  private GarleVoServer garleVoServer;
  /**
   * Most access is guarded by synchronizing on this Vector.
   */
  public Vector oscClients = new Vector(); //contains all the osc clients.
  private OscPing oscPing;
  private boolean firstNameFlag = true;
  private boolean activityFlag = false;
  private boolean errorFlag = false;
  private boolean oscFlag = false;
  private boolean observerFlag = false;


  private XmlGenerator xmlGenerator = new XmlGenerator();
  private Thread thrThis = null;
  //Activity observer
  private ActivityObserver activityObserver = null;
  private ConnectionHistory connectionHistory = null;
  private static OscServer instance = null;

  public static OscServer getInstance() {

    if (instance == null) {
      instance = new OscServer();
      instance.init();

    }

    return instance;
  }

  /**
   * Sets up the server, gets needed references
   */
  private void init() {
    // Fixed UDP port for incoming OSC datagrams.
    port = 12000;
    garleVoServer = GarleVoServer.getInstance();
    garleVoServer.writeActivity("OscServer created...");
    garleVoServer.writeActivity("---------------------------------------------------");
    oscPing = new OscPing();
    checkOutput();
    // checkOutput() runs first so that observerFlag reflects the server's settings.
    if (observerFlag) getActivityObserver();
  }

  /**
   * Asks the server about output settings
   */
  public void checkOutput() {
    // These flags gate writeActivity, writeError, start() and the observer calls. Call again to
    // pick up changed settings.
    activityFlag = garleVoServer.checkActivity();
    errorFlag = garleVoServer.checkError();
    oscFlag = garleVoServer.checkOsc();
    observerFlag = garleVoServer.checkObserver();
  }

  /**
   * gets activity observer  iff observerFlag on
   */
  public void getActivityObserver() {
    if (observerFlag) {
      activityObserver = garleVoServer.provideActivityObserver();
      connectionHistory = activityObserver.getConnectionHistory();
    }
  }

  /**
   * starts the thread
   */
  public void start() {
    // Only a call while no listener thread runs creates one, when oscFlag is set. killServer()
    // clears thrThis. This object's own Thread.start() is never called.
    if ((thrThis == null) && oscFlag) {
      thrThis = new Thread(this);
      try {
        // Thread.sleep pauses the calling thread, not the listener.
        sleep(500);
      } catch (InterruptedException i) {
        writeError("oscServer sleep interuption");
      }
      thrThis.start();
    }
  }

  /**
   * this is the OSC server that listens for incoming UDP connections of OscClients
   *
   */
  public void run() {
    // The loop runs only on the thread created in start(). killServer() clears thrThis in the
    // finally block, so after the socket fails the loop ends instead of rebinding.
    while (Thread.currentThread() == thrThis) {
      try {
        oscSocket = new DatagramSocket(port);
        garleVoServer.writeActivity("OSC Server started on port: " + port);
        garleVoServer.writeActivity("---------------------------------------------------");
        while (true) {
          // A fresh buffer per datagram. DatagramSocket.receive truncates datagrams longer than
          // 2048 bytes.
          byte[] datagram = new byte[2048];
          DatagramPacket packet = new DatagramPacket(datagram, datagram.length);
          oscSocket.receive(packet);

          //now we have the packet, we have the byte array

          OscPacket oscp = new OscPacket();
          oscp.address = packet.getAddress();
          oscp.port = packet.getPort();

          // Matches the sender by address and port. An unknown sender leaves the packet's sender
          // ID and name unset.
          synchronized (oscClients) {
            Enumeration theOscClients = oscClients.elements();
            while (theOscClients.hasMoreElements()) {
              OscClient oscClient = (OscClient) theOscClients.nextElement();
              if (oscClient.checkSender(oscp.address, oscp.port)) {
                oscp.setMsgSenderID(oscClient.getID());
                oscp.setMsgSenderName(oscClient.getIDname());
                break;
              }
            }
          }

          // Reset for every datagram so that only the first message of a bundle names the packet.
          firstNameFlag = true; //so in a bundle we just take the first name.

          boolean parsed;
          // Any RuntimeException thrown while parsing or handling a control message is caught
          // here. That way one bad datagram does not end the receive loop.
          try {
            parsed = parseOscPacket(datagram, packet.getLength(), oscp);
          } catch (RuntimeException re) {
            writeError(" run() malformed OSC packet dropped: " + re);
            parsed = false;
          }

          if (parsed) {    //parse packet and broadcast

            garleVoServer.broadcastMessage(oscp.getListXml(), oscp); //to xml clients

            sendPacketOscClients(oscp); /* to osc clients iff there is a registered OSCHandler for that */
          }

        }
      } catch (IOException ioe) {
        writeError(" run() Server error...Stopping OSC server");
      }
      finally {
        writeError(" run() OSC server crashed.");
        killServer();
      }
    }
  }

  private void debugRun(OscPacket oscp, byte[] datagram) {
    try {
      System.out.println("OSC SERVER----------------------------------");
      System.out.println("** raw packet **");
      OscPacket.printBytes(datagram);
      System.out.println("** constructed packet **");
      OscPacket.printBytes(oscp.getByteArray());
      System.out.println("OSC SERVER-------------------------------END");
    } catch (IOException ioe) {
      writeError(" debugRun() problems debuging");
    }
  }

  /**
   * Returns a String containing a list of all connected clients.
   *
   * @return String with all connected clients
   */
  public String getClients() {
    String returnString = "";
    int tmpNum = 1;
    synchronized (oscClients) {
      Enumeration theOscClients = oscClients.elements();
      while (theOscClients.hasMoreElements()) {
        OscClient oscClient = (OscClient) theOscClients.nextElement();
        // Produces one numbered line per client, e.g. " 1. <ip>\n".
        returnString = returnString + " " + tmpNum + ". " + oscClient.getIP() + "\n";
        tmpNum++;
      }
    }
    return returnString;
  }

  /**
   * Returns a String containing for each client a line of XML representing the data of the client
   *
   * @return String with xml representing the data of all clients
   */
  public String getOscClientsData() {
    StringBuffer returnString = new StringBuffer();
    synchronized (oscClients) {
      Enumeration theOscClients = oscClients.elements();
      while (theOscClients.hasMoreElements()) {
        OscClient oscClient = (OscClient) theOscClients.nextElement();
        returnString.append(xmlGenerator.getOscClientData(oscClient));
      }
    }
    return returnString.toString();
  }

  //todo: for moment checks on ip address + receivingPort
  public boolean newClient(InetAddress addr, int sendingPort, int receivingPort) {
    // Returns true only if no client has this address and receiving port. A match only gets its
    // sending port updated and yields false.
    boolean registered = true;
    synchronized (oscClients) {
      Enumeration theOscClients = oscClients.elements();
      while (theOscClients.hasMoreElements()) {
        OscClient oscClient = (OscClient) theOscClients.nextElement();
        if (oscClient.addr.equals(addr) && (oscClient.receivingPort == receivingPort)) {
          oscClient.sendingPort = sendingPort; // known client, only its sending port is updated
          writeActivity(" newClient() IP and receiving Port already registered. updated sending port");
          registered = false;
          break;
        }
      }
    }
    return registered;
  }

  /**
   * before parsing each msg,  set flag to true.
   */
  public void setFirstNameFlag(boolean theFlag) {
    firstNameFlag = theFlag;
  }

  public boolean parseOscPacket(byte[] datagram, int n, OscPacket packet) {
    boolean returnFlag = true; //to avoid to send empty packets
    StringBuffer packetName = new StringBuffer(""); // name of first message in bundle
    StringBuffer packetReceiver = new StringBuffer("all"); // receiver of first message in bundle

 /*
   PART 1 GETTING THE SIZE AND GO FOR THE SPECIFIC METHOD
 */
    if (n % 4 != 0) {
      writeError(" parseOscPacket() SynthControl packet size (" + n + ") not a multiple of 4 bytes, dropped it.");
      returnFlag = false;
      return false;
    }

    // we should now have an array of bytes containing the packet. packet can have any size at least 4 bytes.
    // we don't know if it is a message or bundle yet.

    String dataString = new String(datagram);

    // A bundle starts with the 8-byte "#bundle" header and an 8-byte time tag, so elements begin
    // at byte 16. The n >= 8 test keeps shorter packets on the single-message path.
    if ((n >= 8) && (dataString.startsWith("#bundle"))) {            // BUNDLE OSC packet received
      /*
    PART 2 BUNDLE
  */
      if (n < 16) {
        writeError(" parseOscPacket() Bundle message too small (" + n + " bytes) for time tag, dropped it.");
        returnFlag = false;
        return false;
      }
      // then we should have an time tag at 9th byte
      Long time = new Long(Bytes.toLong(Bytes.copy(datagram, 8, 16)));
      packet.setTime(time);

      // Get elements of the bundle
      for (int i = 16; i < n; ) {
        if (i + 4 > n) {
          writeError(" parseOscPacket() Bundle element header truncated, dropped it.");
          returnFlag = false;
          return false;
        }
        int size = Bytes.toInt(Bytes.copy(datagram, i, (i + 4)));
        if (size < 0 || size % 4 != 0) {
          writeError(" parseOscPacket() Bad size count" + size + "in bundle (not a multiple of 4)");
          returnFlag = false;
          return false;
        }
        if (size + i + 4 > n) {
          writeError(" parseOscPacket() Bad size count" + size + "in bundle(only" + (n - i - 4) + "bytes left in entire bundle)");
          returnFlag = false;
          return false;
        }
        byte[] remaining = Bytes.copy(datagram, i + 4);

        // recursive until  message is reached
        if (parseOscPacket(remaining, size, packet)) {
          returnFlag = true;
        } else {
          returnFlag = false;
        }
        i += 4 + size;
      }
    } else {     // try for single message
      /*
    PART 3 SINGLE MESSAGE
  */
      //return a vector with the message (we don't know the size yet) and the array from which it is the size.

      Vector nameAndData = getStringAndData(datagram, n);

      if (nameAndData.size() > 1) {
        StringBuffer name = new StringBuffer((String) nameAndData.firstElement());

        //---INTERNAL MESSAGE TEMP!!
        if (name.toString().startsWith("/temp/")) {
          StringBuffer initArgs = new StringBuffer();
          byte[] dataInit = (byte[]) nameAndData.lastElement();
          Vector[] typesAndArgsInit = getTypesAndArgs(dataInit);
          // now we copy the args into a single stringB; without type tags there are none
          if (typesAndArgsInit[1] != null)
          for (Enumeration enumeration = typesAndArgsInit[1].elements(); enumeration.hasMoreElements();) {
            // Arguments are joined with a trailing comma, e.g. args "a" and "b" give "a,b,".
            // Receivers of initArgs get this form.
            initArgs.append(enumeration.nextElement() + ",");
          }
          try {
            handleInternalMsg(packet.address, packet.port, name.toString(), initArgs.toString());
          } catch (UnknownHostException e) {
            writeError("   () unknownHostException, problems while initializing");
          }
          returnFlag = false;
          //-- INTERNAL MESSAGE TEMP!!!

        } else {
          if (firstNameFlag) {
            packetName = new StringBuffer(name.toString());

            // Only the first message of a packet sets the name and receiver. "/all/foo" keeps
            // receiver "all" and becomes "/foo" after removing 4 chars. "/synth/freq" gives
            // receiver "synth" and loses 5 + 1 chars, leaving "/freq".
            if (packetName.toString().startsWith("/all/")) { // if the first 5 chars equal "/all/", set reveiver to "all" and delete "/all" of the name;
              packetReceiver = new StringBuffer("all");
              packetName.delete(0, 4);
              name.delete(0, 4);
            } else {
              packetReceiver = getReceiver(packetName);

              packetName.delete(0, packetReceiver.length() + 1);
              name.delete(0, packetReceiver.length() + 1);
            }


            packet.setName(packetName.toString());
            packet.setReceiver(packetReceiver.toString());
            firstNameFlag = false;
          }

          OscMessage message = new OscMessage(name.toString());
          byte data[] = (byte[]) nameAndData.lastElement();
          Vector typesAndArgs[] = getTypesAndArgs(data);
          message.setTypesAndArgs(typesAndArgs[0], typesAndArgs[1]);
          packet.addMessage(message);
        }
      } else {
        returnFlag = false;  // to avoid to send empty packets
      }
    }
    return returnFlag;
  }

  /**
   * Returns the receiverID of a message.
   *
   * @param thePacketName packet name of message
   * @return recevierID
   */
  public StringBuffer getReceiver(StringBuffer thePacketName) {
    // tokens will be separated by '/' and we want the first one
    StringTokenizer st = new StringTokenizer(thePacketName.toString(), "/", false);
    StringBuffer tmpReceiver = new StringBuffer();
    if (st.hasMoreTokens()) {
      tmpReceiver.append(st.nextToken());
    }

    return tmpReceiver;
  }

  /**
   * Distributes a list of IPs that all TEMPServers are connected to.
   *
   * @param theNetManagerIPlist list of IP that net managers are connected to.
   */
  public void distributeNetManagerIPlist(List theNetManagerIPlist) {
    synchronized (oscClients) {
      for (Iterator i = oscClients.iterator(); i.hasNext();) {
        OscClient oscClient = (OscClient) i.next();
        oscClient.sendNetManagerList(theNetManagerIPlist);
      }
    }
  }

  public OscClient getClient(InetAddress packetAddr, String port) {
    OscClient tmpClient = null;
    try {
      synchronized (oscClients) {
        Enumeration theOscClients = oscClients.elements();
        while (theOscClients.hasMoreElements()) {
          OscClient oscClient = (OscClient) theOscClients.nextElement();
          // A non-numeric port is logged and null is returned, so commands for it are ignored.
          if (oscClient.checkClient(packetAddr, Integer.parseInt(port))) {
            tmpClient = oscClient;
            break;
          }
        }
      }
    } catch (NumberFormatException e) {
      writeError(" getClient() number expected");
    }
    return tmpClient;
  }

  /**
   * Handles the interal messages send between client and server.  These are the first messages received by the server.
   * /temp/+
   * /temp/getreceivers <port> && arg1,arg2,arg3, ...
   * /temp/connect <port> (&& senderID)
   * /temp/disconnect <port> ;
   * /temp/addmsg <port> && msgname.
   * /temp/removemsg <port>  && msgname.
   * /temp/changename <port> && newName
   * /temp/pingreturn <port>
   */
  public void handleInternalMsg(InetAddress packetAddr, int packetPort, String name, String initArgs) throws UnknownHostException {
    OscClient tmpClient;
    // tokens will be separated by '/' and we want the name of the msg
    String token;
    // Splits on '/' and space. The token after each command is the client's receiving port, which
    // together with the sender address finds the client. For connect an optional further token is
    // the ID name.
    StringTokenizer st = new StringTokenizer(name, "/ ", false); // no delim returned and different delims / and
    while (st.hasMoreTokens()) {
      if ((token = st.nextToken()).equals("getreceivers")) {
        writeActivity("OSC Server got a getreceivers " + initArgs);
        token = st.nextToken();
        tmpClient = getClient(packetAddr, token);
        if (tmpClient != null) tmpClient.getReceivers(initArgs);
      } else {
        if (token.equals("connect")) {
          token = st.nextToken();
          String IDname = null;
          if (st.hasMoreTokens()) {
            IDname = st.nextToken();
          }
          try {
            // The client is added only if newClient reports it unknown. It is initialised with
            // initArgs after it is in the list.
            if (newClient(packetAddr, packetPort, Integer.parseInt(token))) {
              OscClient tmpOscClient = new OscClient(packetAddr, packetPort, Integer.parseInt(token), IDname);
              oscClients.addElement(tmpOscClient);
              tmpOscClient.initOSC(initArgs);
              if (observerFlag)
                connectionHistory.clientConnecting(tmpOscClient.getID(), "osc");
            } else {
              writeActivity(" handleInternalMsg() OSC Client already registered");
            }
          } catch (NumberFormatException e) {
            writeError(" handleInternalMsg() number expected");
          }
        } else if (token.equals("disconnect")) {
          token = st.nextToken();
          tmpClient = getClient(packetAddr, token);
          if (tmpClient != null) tmpClient.disconnect();
        } else if (token.equals("addmsg")) {
          token = st.nextToken();
          tmpClient = getClient(packetAddr, token);
          if (tmpClient != null) tmpClient.addMsg(initArgs);
        } else if (token.equals("removemsg")) {
          token = st.nextToken();
          tmpClient = getClient(packetAddr, token);
          if (tmpClient != null) tmpClient.removeMsg(initArgs);
        } else if (token.equals("changename")) {
          token = st.nextToken();
          tmpClient = getClient(packetAddr, token);
          if (tmpClient != null) tmpClient.changeIDname(initArgs);
        } else if (token.equals("pingreturn")) {
          token = st.nextToken();
          tmpClient = getClient(packetAddr, token);
          if (tmpClient != null) tmpClient.checkPing(-1); // no ping time so -1
        }
      }

    }
  }

  public void removeClient(OscClient oscClient) {
    if (observerFlag)
      connectionHistory.clientDisconnecting(oscClient.getID(), "osc");
    writeActivity(" removeClient() OSC client has disconnected from the server.");
    // Handlers are removed before the client leaves the list.
    garleVoServer.removeOscHandlers(oscClient);
    oscClients.remove(oscClient);
    System.gc();
  }

  /**
   * Returns [name, Integer offset of the data after padding, remaining bytes]. On error it returns
   * fewer than three elements, which is why callers test size() > 1.
   */
  public Vector getStringAndData(byte[] block, int stringLength) {
    Vector v = new Vector();
    // Find the next four-byte boundary (assumes that the string was correctly padded in the first place)
    int i;
    if (stringLength % 4 != 0) {
      writeError(" getStringAndData() printNameAndArgs: bad boundary");
      return v;
    }
    //Look for the null character, without going too far.
    for (i = 0; i < block.length && block[i] != 0; i++) {
      if (i >= stringLength) {
        writeError(" getStringAndData() printNameAndArgs: Unreasonably long string");
        return v;
      }
    }
    if (i >= block.length) {
      writeError(" getStringAndData() printNameAndArgs: Unreasonably long string");
      return v;
    }
    v.addElement(new String(Bytes.copy(block, 0, i)));
    // Skip padding up to the next four-byte boundary.

    for (i++; i % 4 != 0; i++) {
      if (i >= stringLength || i >= block.length) {
        writeError(" getStringAndData() printNameAndArgs: Unreasonably long string");
        return v;
      }
      if (block[i] != 0) {
        writeError(" getStringAndData() printNameAndArgs: Incorrectly padded string.");
        return v;
      }
    }
    v.addElement(new Integer(i));
    v.addElement(Bytes.copy(block, i)); // remaining
    return v;
  }

  public Vector[] getTypesAndArgs(byte[] block)
  {
    int n = block.length;
    Vector[] va = new Vector[2];
    if (n == 0) return va;
    // With no data, or with no leading type-tag string, both array slots stay null. The caller
    // must allow for that.
    if (block[0] == ',') //may be type-tagged or could be heuristically guessed types.
    {
      if (n > 1 && block[1] != ',') { // Definitely type-tagged
        va = getTypeTaggedArgs(block);
      } else { //Two commas in a row definitely mark a heuristically typed string.
        va = getHeuristicallyTypeGuessedArgs(block);
      }
    } else { //Definitely heuristically typed()!
      va = getHeuristicallyTypeGuessedArgs(block);
    }
    return va;
  }


  //Not checking for extra comma or heuristic typing
  public Vector[] getTypeTaggedArgs(byte[] block)
  {
    Vector typeVector = new Vector();
    Vector argVector = new Vector();

    int p = 0;
    byte[] secondPart;

    Vector v = getStringAndData(block, block.length);
    if (v.size() > 1) {
      secondPart = (byte[]) v.lastElement();

      // Skip the comma: First type is symbol after comma
      for (int i = 1; i < block.length && block[i] != 0; i++) {
        switch (block[i]) {
          // 'c', 'r' and 'm' are stored as 32-bit ints typed 'i'. 't' below is stored as a 64-bit
          // long typed 'h'.
          case 'i':
          case 'c':
          case 'r':
          case 'm':
            // When data is too short, this break only leaves the switch. The tag is skipped and
            // later tags are still read at the same offset.
            if (!hasBytes(secondPart, p, 4)) {
              writeError(" getTypeTaggedArgs() argument data too short");
              break;
            }
            typeVector.addElement(new Character('i'));
            argVector.addElement(new Integer(Bytes.toInt(Bytes.copy(secondPart, p, p + 4))));
            p += 4;
            break;
          case 'h': //64-bit big-endian two's complement integer
          case 't': //OSC-timetag
            if (!hasBytes(secondPart, p, 8)) {
              writeError(" getTypeTaggedArgs() argument data too short");
              break;
            }
            typeVector.addElement(new Character('h'));
            argVector.addElement(new Long(Bytes.toLong(Bytes.copy(secondPart, p, p + 8))));
            p += 8;
            break;
          case 'f':
            if (!hasBytes(secondPart, p, 4)) {
              writeError(" getTypeTaggedArgs() argument data too short");
              break;
            }
            typeVector.addElement(new Character('f'));
            argVector.addElement(new Float(Bytes.toFloat(Bytes.copy(secondPart, p, p + 4))));
            p += 4;
            break;
          case 'd':
            if (!hasBytes(secondPart, p, 8)) {
              writeError(" getTypeTaggedArgs() argument data too short");
              break;
            }
            typeVector.addElement(new Character('d'));
            argVector.addElement(new Double(Bytes.toDouble(Bytes.copy(secondPart, p, p + 8))));
            p += 8;
            break;
          case 's':
          case 'S':
            // A count of 0 only checks that p is still inside the data.
            if (!hasBytes(secondPart, p, 0)) {
              writeError(" getTypeTaggedArgs() argument data too short");
              break;
            }
            typeVector.addElement(new Character('s'));
            byte[] remaining = Bytes.copy(secondPart, p);
            // p moves past the string and its padding, using the offset reported by
            // getStringAndData.
            v = getStringAndData(remaining, remaining.length);
            if (v.size() > 1) {
              argVector.addElement(v.firstElement());
              p += ((Integer) v.elementAt(1)).intValue();
            }
            break;
          // 'T', 'F', 'N', '[' and ']' carry no argument bytes, so p is not advanced.
          case 'T':
            typeVector.addElement(new Character('T'));
            break;
          case 'F':
            typeVector.addElement(new Character('F'));
            break;
          case 'N':
            typeVector.addElement(new Character('N'));
            break;
          case '[':
            typeVector.addElement(new Character('['));
            break;
          case ']':
            typeVector.addElement(new Character(']'));
            break;
          default:
            writeActivity(" getTypeTaggedArgs() [Unrecognized type tag " + block[i] + "]");
        }
      }
    }

    Vector returnValue[] = new Vector[2];
    returnValue[0] = typeVector;
    returnValue[1] = argVector;
    return returnValue;
  }

  private boolean hasBytes(byte[] data, int offset, int count) {
    return offset >= 0 && offset + count <= data.length;
  }

  public Vector[] getHeuristicallyTypeGuessedArgs(byte[] block)
  {
    // heuristic typing is not supported
    writeActivity(" getHeuristicallyTypeGuessedArgs() Bad OSC packet: No type tags");
    return new Vector[2];
  }


  /**
   * sends the OSC packet to all OscClients that have registered an OscHandler that handles it.
   *
   */
  public void sendPacket(OscPacket packet) {
    writeActivity("sending message to osc " + packet.msgName);
    // get the vector with oscHandlers

    oscHandlerElement tmpHandler = (oscHandlerElement) garleVoServer.oscHandlers.get(packet.msgName);
    if (tmpHandler != null) {
      try {
        tmpHandler.sendClientTcp(packet, packet.msgReceiver);
      } catch (NullPointerException e) {
        writeError(" broadcastMessage() [boradcastMessage]" + packet.msgName + " : " + e);
      }
    }
  }

  public void sendPacketOscClients(OscPacket packet) {
    // get the vector with oscHandlers

    oscHandlerElement tmpHandler = (oscHandlerElement) garleVoServer.oscHandlers.get(packet.msgName);
    if (tmpHandler != null) {
      try {
        tmpHandler.sendClient(packet, packet.msgReceiver);
      } catch (NullPointerException e) {
        writeError(" broadcastMessage() [boradcastMessage]" + packet.msgName + " : " + e);
      }
    }
  }

  public void sendSystemPacket(OscPacket packet) {
    synchronized (oscClients) {
      Enumeration theOscClients = oscClients.elements();
      while (theOscClients.hasMoreElements()) {

        try (OscSocket tmpSocket = new OscSocket()) {
          OscClient oscClient = (OscClient) theOscClients.nextElement();
          // Each client is pinged before the system packet is sent to its receiving port. An
          // IOException for one client is logged and the loop continues.
          oscClient.checkPing(1);
          tmpSocket.distribute(packet, oscClient.addr, oscClient.receivingPort);
        } catch (IOException ioe) {
          writeError(" sendSystemPacket() io exception, sendPacket error...Stopping OSC server");
        }
      }
    }
  }

  public void killServer() {
    // Closing the socket makes a blocked receive() throw, which ends the listener. The socket is
    // missing if opening the port failed.
    if (oscSocket != null)
      oscSocket.close();
    thrThis = null;
    writeError(" killServer() ... stopped");
    // The owning server is told so it can react to the stopped OSC server.
    garleVoServer.oscServerCrashed();
  }

  public void writeActivity(String theActivity) {
    // Output only when the activity flag is set.
    if (activityFlag)
      garleVoServer.writeActivity("OscServer > " + theActivity);
  }

  public void writeError(String theError) {
    // Output only when the error flag is set.
    if (errorFlag)
      garleVoServer.writeActivity("OscServer > ERROR " + theError);
  }
}

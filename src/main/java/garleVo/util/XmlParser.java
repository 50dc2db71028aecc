/*
 * Turns one XML-like OSC packet string from a TCP client into an OscPacket and a bracketed list
 * string, in a single pass over the tokens in handleXmlOsc. Keywords outside a MSG element change
 * client state on the TcpClient and the server: mode, name, and message subscriptions. Keywords
 * inside a MSG element build the OscMessage and its arguments. The packet is sent through the
 * server only when no control keyword marked the result, and a Vector summary goes back to the
 * caller. Logging goes through writeActivity and writeError, gated by flags that checkOutput
 * copies from the server.
 */
package garleVo.util;

import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import garleVo.GarleVoServer;
import garleVo.osc.oscUtil.OscMessage;
import garleVo.osc.oscUtil.OscPacket;
import garleVo.tcp.TcpClient;

public class XmlParser {

    private GarleVoServer garleVoServer;
	private boolean activityFlag = false;
	private boolean errorFlag = false;
	@SuppressWarnings("unused")
	private boolean observerFlag = false;

	public XmlParser(GarleVoServer garleVoServer){
	    this.garleVoServer = garleVoServer;
	    checkOutput();
	}

    /**
     * The flags are copies, so a server switch changed after construction takes effect here only
     * when checkOutput is called again.
     */
    public void checkOutput(){
		activityFlag = garleVoServer.checkActivity();
		errorFlag = garleVoServer.checkError();
		observerFlag = garleVoServer.checkObserver();
	}

	/**
	 * Returns null when the first token is not OSCPACKET; otherwise a Vector of message name,
	 * Integer result code, list string and receiver. The code stays 0 unless MODE sets it or
	 * CONNECT, TEMP, ADDMSG or REMOVEMSG turn a value of 0 or below into -1, and only a code of 0
	 * sends the packet.
	 */
	public Vector handleXmlOsc(String oscxml, TcpClient theClient) throws UnknownHostException{
		// Spaces, equals signs, angle brackets and quotes are dropped as delimiters, so <OSCPACKET
		// TIME="5"> reads as OSCPACKET, TIME, 5, and closing tags read as /MSG or /ARRAY; string
		// values and handler names pass through unescape, so such characters can be sent as %XX
		// escapes.
		StringTokenizer st = new StringTokenizer(oscxml, " =<>\"", false);
		OscPacket packet = new OscPacket();
		Vector returnVector = new Vector();
		int returnInt = 0;
		StringBuffer returnString = new StringBuffer();
		// These defaults remain when no MSG element sets a receiver or name.
		String msgReceiver = "all";
		String msgName = "/error";
		boolean validOSC = false;
		boolean inMessage = false;
		boolean argFlag = false;
		String tmpToken = "";
		OscMessage message = new OscMessage("/ERROR");
		returnString.append("[");
		packet.setName(msgName);
		packet.setReceiver(msgReceiver);
		packet.setMsgSenderID(theClient.getID());
		packet.setMsgSenderName(theClient.getIDname());
		packet.setTime(Long.parseLong("0"));
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if(token.compareTo("OSCPACKET")==0){
				validOSC = true;
			}
			if(token.compareTo("TIME")==0 && st.hasMoreTokens()){
				tmpToken = st.nextToken();
				try {
					// A non-numeric TIME leaves the time at 0.
					packet.setTime(Long.parseLong(tmpToken));
				}
				catch (NumberFormatException nfe) {
					writeError(" handleXmlOsc() parse error" );
				}
			}
			// ID is accepted anywhere, even inside MSG, and is only echoed into the list string,
			// e.g. ID="3" adds  #id:"3", .
			if(token.compareTo("ID")==0){
				tmpToken = st.nextToken();
				returnString.append(" #id:\"" + tmpToken + "\", ");
			}
			// MODE="0" leaves the code at 0, so the packet is still sent; a positive mode also
			// survives the later -1 markers, which only replace values of 0 or below.
			if(token.compareTo("MODE")==0 && !inMessage){
				try {
					returnInt = Integer.parseInt(st.nextToken());
					theClient.changeMode(returnInt);
				}
				catch (NumberFormatException nfe) {
					writeError(" handleXmlOsc() parse error" );
					returnInt = -1;
				}
			}
			if(token.compareTo("IDNAME")==0 && !inMessage){
				theClient.setIDname(st.nextToken());
			}
			if(token.compareTo("CONNECT")==0 && !inMessage){
				if (returnInt <= 0) {
					returnInt = -1;
				}
				try {
					// A bad %XX escape makes unescape throw NumberFormatException, which the catch
					// below turns into a logged error and code -1.
					tmpToken = unescape(st.nextToken());
					writeActivity(" handleXmlOsc() ... client initialized with : " + tmpToken);
                    theClient.addHandlers(tmpToken);
                    garleVoServer.addTcpHandlers(tmpToken, theClient);
                    writeActivity("initializing messages ... " + tmpToken);
				}
				catch (NumberFormatException nfe) {
					writeError(" handleXmlOsc() parse error" );
					returnInt = -1;
				}
			}
			if(token.compareTo("TEMP")==0){
				tmpToken = st.nextToken();
				writeActivity(tmpToken);
                // GETRECEIVERS and CHANGENAME hand their next token to the client; any other TEMP
                // subcommand is only logged, and either way the code becomes -1.
                if(tmpToken.compareTo("GETRECEIVERS")==0){
                	if (st.hasMoreTokens()) {
                		tmpToken = st.nextToken();
						theClient.getReceivers(tmpToken);
					}
                }else if(tmpToken.compareTo("CHANGENAME")==0){
                	if (st.hasMoreTokens()) {
						tmpToken = st.nextToken();
						theClient.changeIDname(tmpToken);
					}
                }
				if(returnInt <= 0){
					returnInt = -1;
				}
			}
			if(token.compareTo("ADDMSG")==0 && !inMessage){
				if(returnInt <= 0){
					returnInt = -1;
				}
				try {
					tmpToken = unescape(st.nextToken());
					garleVoServer.addTcpHandlers(tmpToken,theClient);
					theClient.addHandlers(tmpToken);
				}
				catch (NumberFormatException nfe) {
					writeError(" handleXmlOsc() parse error" );
					returnInt = -1;
				}
			}
			if(token.compareTo("REMOVEMSG")==0 && !inMessage){
				if(returnInt <= 0){
					returnInt = -1;
				}
				try {
					tmpToken = unescape(st.nextToken());
					garleVoServer.removeTcpHandler(tmpToken, theClient);
					theClient.removeHandler(tmpToken);
				}
				catch (NumberFormatException nfe) {
					writeError(" handleXmlOsc() parse error" );
					returnInt = -1;
				}
			}
			// The token is advanced at once, so the attribute right after MSG, such as RECEIVER or
			// NAME, is handled by the block below in this same iteration.
			if(token.compareTo("MSG")==0){
				inMessage = true;
				token = st.nextToken();
			}
			if(inMessage){
				if(token.compareTo("RECEIVER")==0){
					token = st.nextToken();
					msgReceiver = token;
					packet.setReceiver(msgReceiver);
				}
				if(token.compareTo("NAME")==0){
					token = st.nextToken();
					// Each NAME starts a fresh OscMessage; arguments added before it that had not
					// yet reached /MSG are not kept.
					message = new OscMessage(token);
					// For ID="3", NAME="/a" and one ARG VALUE="5", the finished list string is [
					// #id:"3", #msg:[[#msgName:"/a",#msgContent:[5]]]] .
					returnString.append("#msg:[[#msgName:\""+token+"\",");
					msgName = token;
					packet.setName(msgName);
				}
				if(token.compareTo("ARRAY")==0){
					returnString.append("[");
					// The bracket is stored in the message in argument order and mirrored in the
					// list string; /ARRAY below closes both.
					message.addBracket(new Character('['));
				}
				if(token.compareTo("ARG")==0){
					// #msgContent:[ is written only before the first ARG of the whole call,
					// because argFlag stays set afterward.
					if(!argFlag){
						returnString.append("#msgContent:[");
						argFlag = true;
					}
					token = st.nextToken();
					// arguments default to int when no TYPE is given
					char tchar = 'i';
					if(token.compareTo("TYPE")==0){
						// Only the first character of the TYPE token counts, so TYPE="float"
						// selects 'f'.
						tchar  = st.nextToken().charAt(0);
						token = st.nextToken();
					}
					Character type = new Character(tchar);
					if(token.compareTo("VALUE")==0){
						String value = st.nextToken();
						// Each numeric case falls back to zero of its own type when the value does
						// not parse, so a bad value still fills its argument slot. A type letter
						// not listed here adds nothing to the message or to the list string.
						switch(tchar){
						case 's':
						case 'S':
							String tmpString;
							try{
								// The message gets the unescaped text, while the list string below
								// keeps the raw, still-escaped value.
								tmpString = unescape(value);
							}
							catch (NumberFormatException e){
								tmpString = value;
							}
							message.addArg(type, tmpString);
							returnString.append("\""+value+"\",");
							break;
						case 'f':
							try{
								Float f = Float.valueOf(value);
								message.addArg(type, f);
								returnString.append(f + ",");
							}
							catch (NumberFormatException e){
								Float f = Float.valueOf("0.0");
								message.addArg(type, f);
								returnString.append(f + ",");
							}
							break;
						case 'c':
						case 'r':
						case 'm':
						case 'i':
							try{
								Integer i = Integer.valueOf(value);
								message.addArg(type, i);
								returnString.append(i + ",");
							}
							catch (NumberFormatException e){
								Integer i = Integer.valueOf("0");
								message.addArg(type, i);
								returnString.append(i + ",");
							}
							break;
						case 'h':
						case 't':
							Long l;
							try{
								l = Long.valueOf(value);
							}
							catch (NumberFormatException e){
								l = Long.valueOf("0");
							}
							message.addArg(type, l);
							returnString.append(l+",");
							break;
						case 'd':
							Double d;
							try{
								d = Double.valueOf(value);
							}
							catch (NumberFormatException e){
								d = Double.valueOf("0.0");
							}
							message.addArg(type, d);
							returnString.append(d+",");
							break;
						}
                    }
                    
				}
			}
			// Dropping the last character removes the trailing comma before closing, e.g. [1,2,
			// becomes [1,2],.
			if(token.compareTo("/ARRAY")==0){
				message.addBracket(new Character(']'));
				if(returnString.length()>0)
					returnString.deleteCharAt(returnString.length()-1);
				returnString.append("],");
			}
			if(token.compareTo("/MSG")==0){
				// A message joins the packet only here, so a MSG element without /MSG never
				// reaches the packet.
				packet.addMessage(message);
				if(argFlag){
					if(returnString.length()>0)
						returnString.deleteCharAt(returnString.length()-1);
					returnString.append("]");
				}
				returnString.append("]]]");
				inMessage = false;
			}
			// This runs after the very first token, so input that does not start with OSCPACKET
			// stops parsing at once.
			if(!validOSC){
				writeError(" handleXmlOsc() Parse error: data outside OSCPACKET element");
				returnVector = null;
				break;
			}
		}
		if(validOSC){
			returnVector.addElement(msgName);
			returnVector.addElement(new Integer(returnInt));
			returnVector.addElement(returnString.toString());
			returnVector.addElement(msgReceiver);
			if(returnInt == 0){
				garleVoServer.sendPacket(packet);
			}
		}
		return returnVector;
	}

	// decodes %XX hex escapes
	public String unescape(String s)
	{
		String retval = "";
		for (int i = 0; i < s.length(); ++i)
		{
			switch (s.charAt(i))
			{
			case '%':
				// Every '%' must be followed by two hex digits, or NumberFormatException is thrown.
				// For example, "a%20b" gives "a b", and i then skips the two digits just consumed.
				if (i + 3 > s.length())
					throw new NumberFormatException("incomplete escape in " + s);
				String hexCode = s.substring(i+1, i+3);
				// A non-hex pair such as "zz" also makes parseInt throw NumberFormatException,
				// which is why the callers in handleXmlOsc catch that exception around unescape.
				int hexValue = Integer.parseInt(hexCode, 16);
				retval += (char) hexValue;
				i += 2;
				break;
			default:
				retval += s.charAt(i);
			break;
			}
		}
		return retval;
	}

	public void writeActivity(String theActivity) {
		if (activityFlag) {
			garleVoServer.writeActivity("xmlParser  > " + theActivity);
		}
	}

	/**
	 * Errors use the server's activity output with an ERROR prefix but are gated by errorFlag, not
	 * activityFlag.
	 */
	public void writeError(String theError) {
		if (errorFlag) {
			garleVoServer.writeActivity("xmlParser  > " + "ERROR " + theError);
		}
	}
}

package garleVo.util;

import java.util.Iterator;
import java.util.List;

import garleVo.osc.OscClient;
import garleVo.osc.oscUtil.OscMessage;
import garleVo.osc.oscUtil.OscPacket;
import garleVo.tcp.TcpClient;

/**
 * Builds the system messages for XML clients and the CLIENT elements of the topology.
 */
public class XmlGenerator {

	/**
	 * The /temp/id message in XML form.
	 */
	public String systemID(String theID) {
		return (String) idPacket(theID).getListXml().get(0);
	}

	/**
	 * The /temp/id message in list form.
	 */
	public String systemIDdir(String theID) {
		return (String) idPacket(theID).getListXml().get(1);
	}

	/**
	 * The /temp/server message, one string per IP: list form for a mode 2 client, else XML form.
	 */
	public String netManagerList(List theNetManagerList, TcpClient theClient) {
		OscMessage message = new OscMessage("/temp/server");
		Iterator i = theNetManagerList.iterator();
		while (i.hasNext()) {
			message.addArg(new Character('s'), i.next());
		}
		OscPacket packet = new OscPacket();
		packet.setName("/temp/server");
		packet.addMessage(message);
		return (String) packet.getListXml().get(theClient.getMode() == 2 ? 1 : 0);
	}

	public String getOscClientData(OscClient theClient) {
		return clientData(theClient.getID(), "osc", theClient.ip, theClient.getName(), theClient.msgList);
	}

	public String getTcpClientData(TcpClient theClient) {
		return clientData(theClient.getID(), "tcp", theClient.getIP(), theClient.IDname, theClient.msgList);
	}

	private OscPacket idPacket(String theID) {
		OscMessage message = new OscMessage("/temp/id");
		message.addArg(new Character('s'), theID);
		OscPacket packet = new OscPacket();
		packet.setName("/temp/id");
		packet.addMessage(message);
		return packet;
	}

	/**
	 * One <CLIENT ...><MSG NAME=".."/>..</CLIENT>; IDNAME is left out when the client has none.
	 */
	private String clientData(String theID, String theType, String theIP, String theIDname, List theMsgList) {
		StringBuffer data = new StringBuffer();
		data.append("<CLIENT ID=\"" + theID + "\" TYPE=\"" + theType + "\" IP=\"" + theIP + "\"");
		if (theIDname != null)
			data.append(" IDNAME=\"" + theIDname + "\"");
		data.append(">");
		Iterator i = theMsgList.iterator();
		while (i.hasNext()) {
			data.append("<MSG NAME=\"" + i.next() + "\"/>");
		}
		data.append("</CLIENT>");
		return data.toString();
	}
}

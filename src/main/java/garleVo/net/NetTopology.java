package garleVo.net;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the TOPOLOGY line of this server and of each linked server, by server id.
 */
public class NetTopology {

	private Map topologies = new LinkedHashMap();

	// singleton instance
	private static NetTopology instance;

	public static synchronized NetTopology getInstance() {
		if (instance == null) {
			instance = new NetTopology();
		}
		return instance;
	}

	public synchronized void setTopology(String theID, String theLine) {
		topologies.put(theID, theLine);
	}

	public synchronized void removeTopology(String theID) {
		topologies.remove(theID);
	}

	/**
	 * Returns <NETTOPOLOGY>, every TOPOLOGY line, </NETTOPOLOGY>.
	 */
	public synchronized String generateXML() {
		StringBuffer xml = new StringBuffer("<NETTOPOLOGY>");
		Iterator i = topologies.values().iterator();
		while (i.hasNext()) {
			xml.append(i.next());
		}
		xml.append("</NETTOPOLOGY>");
		return xml.toString();
	}
}

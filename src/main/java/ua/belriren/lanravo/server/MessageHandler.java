/*
 * Turns incoming MMI lifecycle elements into state-machine events. The constructor fills a static
 * Bloom filter with the event names listed in eventslist.txt, so it must run before startRequest,
 * as Server.main ensures. startRequest reads the JSON payload and joins its recognized tokens into
 * a bracketed key. It triggers the session's state machine only when the filter reports that key
 * as known; otherwise it returns false so the caller can forward the message. The other handlers
 * only copy MMI attributes into a map local to each call.
 */
package ua.belriren.lanravo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.skjegstad.utils.BloomFilter;

import lanravo.scxml.jsoncommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ua.belriren.lanravo.statemachine.SCXMLStateMachine;

public class MessageHandler {
	
	
	/**
	 * Static, yet created in every constructor call, so a second MessageHandler replaces the
	 * filter and reloads the list.
	 */
	private static BloomFilter<String> bloomFilter;
	public MessageHandler() {
		// Sized for about 100 names at a 1% false-positive rate, so the filter can wrongly report
		// a name as present but never misses one that was added.
		bloomFilter = new BloomFilter<String>(0.01, 100);
		// The empty key is always accepted, so a payload with no recognized tokens still triggers
		// an event.
		bloomFilter.add("");
        
		File f = new File("eventslist.txt");
        Scanner s = null;
        try {
            s = new Scanner(f);
        } catch (FileNotFoundException ex) {
            // When the file is missing, the filter holds only the empty key.
            Logger.getLogger(MessageHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        while (s != null && s.hasNextLine()) {
            // Lines are trimmed, so stray spaces in the file do not change the stored key.
            bloomFilter.add(s.nextLine().trim());
            
        }
        if (s != null) s.close();
	}

	public static boolean startRequest(Element el, SCXMLStateMachine stMachine) {
		
		HashMap payloadData = new HashMap();
		Element data = (Element) el.getElementsByTagName("mmi:data").item(0);

		Node n = null;
		// The last emma:emma element in document order wins, because each match overwrites n.
		for(int i = 0; i < el.getElementsByTagName("emma:emma").getLength(); i++) {
			if (el.getElementsByTagName("emma:emma").item(i).getNodeType() == Node.ELEMENT_NODE)
				n = el.getElementsByTagName("emma:emma").item(i);
		}

		if(n != null) payloadData.put("data", n);
		else payloadData.put("data", data);

		Gson gson = new GsonBuilder().create();
		// The JSON comes from the emma element when one exists, and otherwise from the text of the
		// whole mmi:data element.
		jsoncommand jo = gson.fromJson((n != null ? n : data).getTextContent().trim(), jsoncommand.class);

		String event = "";
		// Tokens are bracketed and concatenated, so recognized tokens A and B give the key [A][B].
		for (String ev : jo.getRecognized())
			event += "["+ev+"]";

		// Lookup uses that exact string, so a change in token order or case gives a different key.
		if(bloomFilter.contains(event))
        {
        	stMachine.TriggerEvent(event, 1, payloadData);
        	return true;
        }
        else
        {
        	System.out.println("SKIPED: "+ event + " / " + jo.getText());
        	return false;
        }
	}

	public static void newContextRequestH(Element el) {
		
		HashMap payloadData = new HashMap();

		payloadData.put("sourceMC", el.getAttribute("mmi:source"));
		payloadData.put("target", el.getAttribute("mmi:target"));
		payloadData.put("requestID", el.getAttribute("mmi:requestId"));
		payloadData.put("context", el.getAttribute("mmi:context"));
	}

	public static void extensionNotification(Element el) {
		
		HashMap payloadData = new HashMap();

		payloadData.put("sourceMC", el.getAttribute("mmi:source"));
		payloadData.put("name", el.getAttribute("mmi:name"));
		Element data = (Element) el.getElementsByTagName("mmi:data").item(0);
		// Stores the first child node when it is an element and the text otherwise; when mmi:data
		// has no children, no data entry is set.
		if (data.getChildNodes().getLength() > 0) {
			if (data.getChildNodes().item(0).getNodeType() == Node.ELEMENT_NODE)
				payloadData.put("data", data.getChildNodes().item(0));
			else
				payloadData.put("data", data.getTextContent());
		}
		payloadData.put("target", el.getAttribute("mmi:target"));
		payloadData.put("requestID", el.getAttribute("mmi:requestId"));
		payloadData.put("context", el.getAttribute("mmi:context"));
	}

	public static void doneNotification(Element el) {
		
		HashMap payloadData = new HashMap();
		payloadData.put("sourceMC", el.getAttribute("mmi:source"));
		payloadData.put("target", el.getAttribute("mmi:target"));
		payloadData.put("requestID", el.getAttribute("mmi:requestId"));
		payloadData.put("context", el.getAttribute("mmi:context"));
	}
}

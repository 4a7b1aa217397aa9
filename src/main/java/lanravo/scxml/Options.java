/*
 * Holds the endpoint addresses of the connected components as mutable static strings that any
 * caller can read. loadOp replaces only imAdd, using the text of the first imAdd element in
 * options.xml in the working directory; the other addresses keep their defaults.
 */
package lanravo.scxml;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Options {
	
	public static String imAdd = "http://192.168.0.101:8000/IM";
	public static String ttsAdd = "http://localhost:8001/TTS";
	public static String guiAdd = "http://localhost:8002/GUI";
	public static String extAdd = "http://localhost:8003/extcom";
	public static String picMod = "http://localhost:8881/PICMOD";
	
	public static void loadOp() {
		try {
	      File optionsFile = new File("options.xml");
	
	      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	      Document doc = dBuilder.parse(optionsFile);
	      doc.getDocumentElement().normalize();
	      
	      imAdd = doc.getDocumentElement().getElementsByTagName("imAdd").item(0).getTextContent();
	      
		} catch (Exception ex) {
			// A missing file or a missing imAdd element also ends up here, which prints the trace
			// and leaves imAdd unchanged.
			ex.printStackTrace();
		}
	}
}

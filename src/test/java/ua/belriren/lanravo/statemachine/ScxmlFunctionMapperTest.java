/*
 * Evaluates EL expressions through ExtELEvaluator with ScxmlFunctionMapper against an EMMA input
 * and a JSON string held as variables. Results of the MMI builders are serialized with
 * MMIEventDispatcher.ConvertToString and then parsed back with namespaces on, so the tests check
 * messages as they would be sent. Other tests cover the id counters, DATA's XPath reads and
 * JsonParse's path lookups.
 */
package ua.belriren.lanravo.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.scxml.env.jsp.ELContext;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** The functions that SCXML expressions call, resolved as the state machine's evaluator does. */
public class ScxmlFunctionMapperTest {

	private static final String MMI = "http://www.w3.org/2008/04/mmi-arch";
	private static final String EMMA = "http://www.w3.org/2003/04/emma";
	/**
	 * A single interpretation whose command element holds JSON text, the shape the builders and
	 * DATA read.
	 */
	private static final String INPUT = "<emma:emma xmlns:emma=\"" + EMMA + "\" emma:version=\"1.0\">"
			+ "<emma:interpretation emma:id=\"speech-1\" emma:mode=\"speech\">"
			+ "<command>{\"recognized\":[\"RIGHT\"],\"text\":\"go right\"}</command>"
			+ "</emma:interpretation></emma:emma>";

	private final ELContext variables = new ELContext();

	private static Document parse(String xml, boolean namespaceAware) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** Evaluated in a state's context: the evaluator reads the variables of its parent. */
	private Object eval(String expr) throws Exception {
		// Both variables are set again on every call, so each expression sees a freshly parsed
		// input element.
		variables.setLocal("input", parse(INPUT, true).getDocumentElement());
		variables.setLocal("json", "{\"recognized\":[\"a\",\"b\"],\"text\":\"go\"}");
		// The expression is wrapped in ${...} here, so callers pass bare EL.
		return new ExtELEvaluator(new ScxmlFunctionMapper()).eval(new ELContext(variables), "${" + expr + "}");
	}

	/** The message as MMIEventDispatcher sends it to the IM, read back with its namespaces. */
	private Document sent(String expr) throws Exception {
		// Both constructor arguments are null, since only ConvertToString is used; the cast throws
		// if a builder returns anything but a Node.
		return parse(new MMIEventDispatcher(null, null).ConvertToString((Node) eval(expr)), true);
	}

	private static int count(Document doc, String namespace, String name) {
		return doc.getElementsByTagNameNS(namespace, name).getLength();
	}

	@Test
	public void mmiBuildersGiveMessagesThatSerializeWhole() throws Exception {
		// Each pair is a builder call and the MMI element it must yield exactly once under a root
		// named mmi; the ExtensionNotification builders use a capital E.
		String[][] cases = {
			{"mmi:newContextRequest('ctx-1','FUSION','IM','r1')", "newContextRequest"},
			{"mmi:newContextResponse('ctx-1','FUSION','IM','r1')", "newContextResponse"},
			{"mmi:newStartRequest('ctx-1','FUSION','IM','r1','',input)", "startRequest"},
			{"mmi:newStartRequestF('ctx-1','FUSION','IM','r1','',input,input,'[SWIPE2]')", "startRequest"},
			{"mmi:newStartRequestF2('ctx-1','FUSION','IM','r1','',input,'[RIGHT]')", "startRequest"},
			{"mmi:newStartResponse('ctx-1','FUSION','IM','r1')", "startResponse"},
			{"mmi:newExtensionNotification('ctx-1','FUSION','IM','r1','speech',input)", "ExtensionNotification"},
			{"mmi:newExtensionNotificationF('ctx-1','FUSION','IM','r1','',input,input,'[SWIPE2]')", "ExtensionNotification"},
			{"mmi:newExtensionNotificationF2('ctx-1','FUSION','IM','r1','',input,'[RIGHT]')", "ExtensionNotification"},
		};
		for (String[] c : cases) {
			Document doc = sent(c[0]);
			assertEquals(c[0], "mmi", doc.getDocumentElement().getLocalName());
			assertEquals(c[0], 1, count(doc, MMI, c[1]));
		}
		// With a null input, the name argument itself becomes the text of mmi:data.
		Document named = sent("mmi:newExtensionNotification('ctx-1','FUSION','IM','r1','speech',null)");
		assertEquals("speech", named.getElementsByTagNameNS(MMI, "data").item(0).getTextContent());
	}

	@Test
	public void fusedMessagesCarryTheOutputAndEachInput() throws Exception {
		// The F builders read the recognized list as bracketed groups, so [a][b] becomes the array
		// "a","b" in the command's JSON.
		Document two = sent("mmi:newExtensionNotificationF('ctx-1','FUSION','IM','r1','',input,input,'[a][b]')");
		assertEquals("{\"recognized\" : [\"a\",\"b\"]}", two.getElementsByTagName("command").item(0).getTextContent());
		// Three interpretations: the fused output plus each of the two inputs.
		assertEquals(3, count(two, EMMA, "interpretation"));
		// An empty content URL adds no mmi:contentURL element, while the non-empty one below adds
		// exactly one.
		assertEquals(0, count(two, MMI, "contentURL"));

		Document one = sent("mmi:newExtensionNotificationF2('ctx-1','FUSION','IM','r1','http://localhost/page',input,'[RIGHT]')");
		assertEquals("{\"recognized\" : [\"RIGHT\"]}", one.getElementsByTagName("command").item(0).getTextContent());
		// F2 fuses one input, giving two interpretations: the output and that input.
		assertEquals(2, count(one, EMMA, "interpretation"));
		assertEquals(1, count(one, MMI, "contentURL"));
	}

	@Test
	public void idsClimbWithEachCall() throws Exception {
		// The counters persist across evaluations, so only the step of one between calls is
		// asserted, not the start value; newContextId gives ctx-N and newRequestId gives fusion-N.
		int context = Integer.parseInt(((String) eval("mmi:newContextId()")).substring("ctx-".length()));
		assertEquals("ctx-" + (context + 1), eval("mmi:newContextId()"));
		int request = Integer.parseInt(((String) eval("mmi:newRequestId('ctx-1')")).substring("fusion-".length()));
		assertEquals("fusion-" + (request + 1), eval("mmi:newRequestId('ctx-1')"));
	}

	@Test
	public void dataReadsTextOrAttributeWithTheEmmaPrefix() throws Exception {
		// The XPath may use the emma prefix and may end on an attribute, whose value is returned.
		assertEquals("speech", eval("DATA(input, '//emma:interpretation/@emma:mode')"));
		assertEquals("{\"recognized\":[\"RIGHT\"],\"text\":\"go right\"}", eval("DATA(input, '//command')"));
		// A path that matches nothing gives null.
		assertNull(eval("DATA(input, '//emma:lattice')"));
	}

	@Test
	public void jsonParseReadsAnItemOrTheTextAndElseGivesNull() throws Exception {
		// The path names JSON keys and array indices separated by slashes, with index 1 being the
		// second item.
		assertEquals("b", eval("JsonParse(json, 'recognized/1')"));
		assertEquals("go", eval("JsonParse(json, 'text')"));
		// An index past the end and unparsable JSON both give the string null, not a null
		// reference.
		assertEquals("null", eval("JsonParse(json, 'recognized/2')"));
		assertEquals("null", eval("JsonParse('{recognized', 'text')"));
	}
}

/*
 * Supplies the functions that expressions in an SCXML state machine call by prefix and name.
 * resolveFunction maps "mmi"-prefixed names, plus two unprefixed helpers, to static methods of
 * this class through reflection. Each mmi builder creates a fresh DOM document, adds an mmi root
 * with a version attribute and one lifecycle event element carrying context, request, source and
 * target attributes, and returns the root element. The fusion variants also wrap a JSON command
 * and interpretations copied from incoming EMMA documents in an EMMA group. DATA and JsonParse
 * work the other way, pulling a single string out of an incoming XML node or JSON text.
 */
package ua.belriren.lanravo.statemachine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import lanravo.scxml.jsoncommand;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javanet.staxutils.SimpleNamespaceContext;

import javax.servlet.jsp.el.FunctionMapper;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the JSP EL FunctionMapper contract, so the expression evaluator asks it for a Method
 * and then invokes that method statically with the evaluated arguments.
 */
public class ScxmlFunctionMapper implements FunctionMapper{		


	private static int ctxId = 1;
	/**
	 * Shared by every caller of newRequestId and never reset, so request ids keep climbing for the
	 * life of the class, starting at 1.
	 */
	private static int reqId = 1;
	
	/**
	 * Both prefix and localName are dereferenced directly, so neither may be null. The
	 * parameter-type arrays must match a declared overload exactly, or getMethod throws
	 * NoSuchMethodException, which is logged before null is returned.
	 */
	@Override
	public Method resolveFunction(String prefix, String localName) {
		
		try {
			// Only the exact, case-sensitive prefix "mmi" reaches the lifecycle builders. Every
			// other prefix, including an empty one, is checked only against DATA and JsonParse.
			if(prefix.equals("mmi")){
				if(localName.equals("newContextId")){
					return ScxmlFunctionMapper.class.getMethod("newContextId");
				}else if(localName.equals("newContextResponse")){
					return ScxmlFunctionMapper.class.getMethod("newContextResponse",
							new Class[] {String.class ,String.class, String.class, String.class});
				}else if(localName.equals("newContextRequest")){
					return ScxmlFunctionMapper.class.getMethod("newContextRequest",
							new Class[] {String.class ,String.class, String.class, String.class});
				}else if(localName.equals("newExtensionNotification")){
					return ScxmlFunctionMapper.class.getMethod("newExtensionNotification",
							new Class[] {String.class ,String.class, String.class, String.class, String.class,Object.class});
				}else if(localName.equals("newExtensionNotificationF")) {
					return ScxmlFunctionMapper.class.getMethod("newExtensionNotificationF",
							new Class[] { String.class, String.class, String.class, String.class, String.class, Object.class, Object.class, String.class });
				}else if(localName.equals("newExtensionNotificationF2")) {
					// Chooses the seven-argument overload of newExtensionNotificationF, whose
					// signature has no second Object.
					return ScxmlFunctionMapper.class.getMethod("newExtensionNotificationF",
							new Class[] { String.class, String.class, String.class, String.class, String.class, Object.class, String.class });
				}else if(localName.equals("newRequestId")){
					return ScxmlFunctionMapper.class.getMethod("newRequestId", new Class[] {String.class} );
				}else if(localName.equals("newStartRequest")){
					
					return ScxmlFunctionMapper.class.getMethod("newStartRequest",new Class[] {String.class ,String.class, String.class, String.class, String.class,Object.class});
				}else if(localName.equals("newStartRequestF")){
					
					// Same two-input versus one-input split as the extension notification names,
					// here selecting between the newStartRequestF overloads.
					return ScxmlFunctionMapper.class.getMethod("newStartRequestF",new Class[] {String.class ,String.class, String.class, String.class, String.class,Object.class,Object.class, String.class});
				}else if(localName.equals("newStartRequestF2")){
					
					return ScxmlFunctionMapper.class.getMethod("newStartRequestF",new Class[] {String.class ,String.class, String.class, String.class, String.class,Object.class,String.class});
				}else if(localName.equals("newStartResponse")){
					return ScxmlFunctionMapper.class.getMethod("newStartResponse",
							new Class[] {String.class ,String.class, String.class, String.class});
				}else if(localName.equals("isSucess")){
				}			
				
			}else{
				// DATA and JsonParse are looked up regardless of which non-"mmi" prefix was used,
				// so a caller's prefix is not checked here.
				if(localName.equals("DATA")){
					return ScxmlFunctionMapper.class.getMethod("DATA",new Class[] {Node.class, String.class});
				}
				
				if(localName.equals("JsonParse")){
					return ScxmlFunctionMapper.class.getMethod("JsonParse",new Class[] {String.class, String.class});
				}
			}
		} catch (NoSuchMethodException ex) {
			System.out.println("fail2"+localName);
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SecurityException ex) {
			System.out.println("fail3");
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Reached both after a caught reflection failure and when no name matched. A null return
		// tells the EL evaluator the function is undefined.
		System.out.println("fail1");
		return null;
	}
       
    
    /**
     * Ids come from the shared counter, e.g. the first call gives "ctx-1" and the next "ctx-2".
     */
    public static String newContextId(){
    	return "ctx-" + (ctxId++);
    }
    
    /**
     * The contextId argument is not used. Ids come only from the shared counter, e.g. the first
     * call gives "fusion-1" and the next "fusion-2".
     */
    public static String newRequestId(String contextId){
    	return "fusion-" + (reqId++);
    }
	    
    /**
     * Builds a success reply to a new-context request. The caller's sourceMC becomes the target
     * attribute, so the reply is addressed back to whoever sent the request.
     */
    public static Object newContextResponse(String contextId, String source, String sourceMC, String requestId){
		
		DocumentBuilderFactory docFactory;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			
			// The element is namespaced, but attributes below are set with the non-namespace
			// setAttribute, so each is a plain attribute whose name literally contains the "mmi:"
			// prefix.
			Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");	
			rootElement.setAttribute("mmi:version", "1.0");
			doc.appendChild(rootElement);
			
			Element newContextResponse = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:newContextResponse");
			newContextResponse.setAttribute("mmi:contextId", contextId);
			newContextResponse.setAttribute("mmi:requestId", requestId);
			newContextResponse.setAttribute("mmi:target", sourceMC);
			newContextResponse.setAttribute("mmi:source", source);
			newContextResponse.setAttribute("mmi:status", "success");
			rootElement.appendChild(newContextResponse);
			// The root element is returned rather than the Document; the Document can still be
			// reached through its owner document.
			return rootElement;

		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
			// A parser configuration failure is logged and surfaces to the state machine as a null
			// value instead of an exception.
			return null;
		}
	}
    
    /**
     * Same envelope as newContextResponse but without a status attribute, since this message is a
     * request rather than a reply.
     */
    public static Object newContextRequest(String contextId, String source, String sourceMC, String requestId){
		
		DocumentBuilderFactory docFactory;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			
			Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");	
			rootElement.setAttribute("mmi:version", "1.0");
			doc.appendChild(rootElement);
			
			Element newContextRequest = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:newContextRequest");
			newContextRequest.setAttribute("mmi:contextId", contextId);
			newContextRequest.setAttribute("mmi:requestId", requestId);
			newContextRequest.setAttribute("mmi:target", sourceMC);
			newContextRequest.setAttribute("mmi:source", source);
			rootElement.appendChild(newContextRequest);
			return rootElement;

		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
    
    /**
     * The txt payload, when given, must be a DOM Node, because it is cast before import. The name
     * argument is applied to the data element after the optional payload.
     */
    public static Object newExtensionNotification(String contextId, String source, String target, String reqId, String name, Object txt){
		
		DocumentBuilderFactory docFactory;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			
			Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");	
			rootElement.setAttribute("mmi:version", "1.0");
			doc.appendChild(rootElement);
			
			Element extensionNotification = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:ExtensionNotification");
			extensionNotification.setAttribute("mmi:contextId", contextId);
			extensionNotification.setAttribute("mmi:requestId", reqId);
			extensionNotification.setAttribute("mmi:target", target);
			extensionNotification.setAttribute("mmi:source", source);
			rootElement.appendChild(extensionNotification);
			
			Element data = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:data");
			
			// the payload is optional here
			if(txt != null) {
				// importNode deep-copies the node into this document. A node owned by another
				// document cannot be appended directly, and the copy leaves the caller's tree
				// untouched.
				Node xml = doc.importNode((Node)txt, true);
				data.appendChild(xml);
				extensionNotification.appendChild(data);
			}
			
			data.appendChild(doc.createTextNode(name));
			// Re-appending the same data element moves it rather than duplicating it, so the event
			// ends up with exactly one data child whether or not a payload was added.
			extensionNotification.appendChild(data);
			
			return rootElement;

		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
    
    /**
     * Builds an extension notification carrying fused results from two inputs. Output must be a
     * bracketed list such as "[a][b]", and first and second must both be DOM elements whose trees
     * hold an emma:interpretation element.
     */
    public static Object newExtensionNotificationF(String contextId, String source, String target, String reqId, String URL, Object first, Object second, String Output){		
		DocumentBuilderFactory docFactory;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			
			Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");	
			rootElement.setAttribute("mmi:version", "1.0");
			doc.appendChild(rootElement);
			
			Element extensionNotification = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:ExtensionNotification");
			extensionNotification.setAttribute("mmi:contextId", contextId);
			extensionNotification.setAttribute("mmi:requestId", reqId);
			extensionNotification.setAttribute("mmi:target", target);
			extensionNotification.setAttribute("mmi:source", source);
			rootElement.appendChild(extensionNotification);
			
			// A contentURL child is added only for a non-null, non-empty URL, so an empty string
			// behaves like no URL at all.
			if(URL != null && !URL.equals("")){
					Element _contentURL = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:contentURL");
					_contentURL.setAttribute("mmi:href", URL);
					extensionNotification.appendChild(_contentURL);
			}
				
			Element data = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:data");
			// When first is null, no data element is attached and the message carries only its
			// attributes and optional URL, so second and Output are never read.
			if(first != null){
				
				Element emmaNode = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:emma");
				emmaNode.setAttribute("emma:version", "1.0");
				
				Element emmaGroup = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:group");
				emmaGroup.setAttribute("emma:id", "fusionGroup-"); //FIXME: ids
				
				Element emmaInterpretation = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:interpretation");
				emmaInterpretation.setAttribute("emma:id", "fusion-"); //FIXME: ids
				emmaInterpretation.setAttribute("emma:mode", "FUSION");
				
				// Created with the non-namespace method, so the command element has no namespace
				// even though it sits inside EMMA elements.
				Element com = doc.createElement("command");
				// Worked trace: Output "[a][b]" gives "a][b" after the brackets are stripped,
				// splits on "][" into a and b, becomes "a","b" once the trailing comma is cut, and
				// is stored as {"recognized" : ["a","b"]}. An Output shorter than two characters
				// makes substring throw, and that exception is not caught here.
				String v = Output.substring(1, Output.length()-1);
				String[] sv = v.split("\\]\\[");
				v = "";
				for(String sv1 : sv){
					v += "\"" +sv1+"\",";
				}
				// Removes the comma appended after the last item. The loop always runs at least
				// once, because split returns one element even for "[]", so v is never empty at
				// this point.
				v= v.substring(0, v.length()-1);
				com.setTextContent("{\"recognized\" : ["+v+"]}");

				System.out.println("----------------------------------------------------------------------------------------" + first.getClass());
				data.appendChild(emmaNode);
				emmaNode.appendChild(emmaGroup);
				emmaGroup.appendChild(emmaInterpretation);
				emmaInterpretation.appendChild(com);
				
				// Only the last emma:interpretation found inside each imported input is kept.
				// Appending it to the group moves it out of the imported copy into the fused
				// group, alongside the new fusion interpretation.
				Node xml1 = getEmmaInterpretation((Element)doc.importNode((Node)first, true));
				emmaGroup.appendChild(xml1);
				Node xml2 = getEmmaInterpretation((Element)doc.importNode((Node)second, true));
				emmaGroup.appendChild(xml2);
				
				extensionNotification.appendChild(data);
			}
			
			return rootElement;

		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
    
    
    /**
     * One-input form of the fused extension notification: identical to the two-input form except
     * that only first's interpretation is added to the group.
     */
    public static Object newExtensionNotificationF(String contextId, String source, String target, String reqId, String URL, Object first, String Output){	
			
		DocumentBuilderFactory docFactory;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			
			Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");	
			rootElement.setAttribute("mmi:version", "1.0");
			doc.appendChild(rootElement);
			
			Element extensionNotification = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:ExtensionNotification");
			extensionNotification.setAttribute("mmi:contextId", contextId);
			extensionNotification.setAttribute("mmi:requestId", reqId);
			extensionNotification.setAttribute("mmi:target", target);
			extensionNotification.setAttribute("mmi:source", source);
			rootElement.appendChild(extensionNotification);
			
			if(URL != null && !URL.equals("")){
					Element _contentURL = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:contentURL");
					_contentURL.setAttribute("mmi:href", URL);
					extensionNotification.appendChild(_contentURL);
			}
				
			Element data = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:data");
			if(first != null){
				
				Element emmaNode = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:emma");
				emmaNode.setAttribute("emma:version", "1.0");
				
				Element emmaGroup = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:group");
				emmaGroup.setAttribute("emma:id", "fusionGroup-"); //FIXME: ids
				
				Element emmaInterpretation = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:interpretation");
				emmaInterpretation.setAttribute("emma:id", "fusion-"); //FIXME: ids
				emmaInterpretation.setAttribute("emma:mode", "FUSION");
				
				Element com = doc.createElement("command");
				// Same bracket parsing as in the two-input version, e.g. "[x]" becomes
				// {"recognized" : ["x"]}.
				String v = Output.substring(1, Output.length()-1);
				String[] sv = v.split("\\]\\[");
				v = "";
				for(String sv1 : sv){
					v += "\"" +sv1+"\",";
				}
				v= v.substring(0, v.length()-1);
				com.setTextContent("{\"recognized\" : ["+v+"]}");

				System.out.println("----------------------------------------------------------------------------------------" + first.getClass());
				
				data.appendChild(emmaNode);
				emmaNode.appendChild(emmaGroup);
				emmaGroup.appendChild(emmaInterpretation);
				emmaInterpretation.appendChild(com);
				
				// The interpretation taken from first becomes the group's second child, after the
				// fusion interpretation built above.
				Node xml1 = getEmmaInterpretation((Element)doc.importNode((Node)first, true));
				emmaGroup.appendChild(xml1);
				
				extensionNotification.appendChild(data);
			}
			
			return rootElement;

		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
    
	/**
	 * Unlike the other builders, element and attribute names here are unprefixed local names
	 * created with namespace-aware calls. The elements and attributes therefore carry the
	 * namespace URI with no prefix, and the serialized form depends on how the serializer assigns
	 * one.
	 */
	public static Object newStartRequest(String contextId, String source, String target, String reqId, String URL,Object content){
			
			DocumentBuilderFactory docFactory;
			try {
				docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

				// root elements
				Document doc = docBuilder.newDocument();
				
				Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi");	
				// setAttributeNS puts the attribute in the mmi namespace, in contrast to the plain
				// prefixed attribute names used by the other builders.
				rootElement.setAttributeNS("http://www.w3.org/2008/04/mmi-arch", "version", "1.0");
				doc.appendChild(rootElement);
				
				Element startRequest = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "startRequest");
				startRequest.setAttributeNS("http://www.w3.org/2008/04/mmi-arch", "contextId", contextId);
				startRequest.setAttributeNS("http://www.w3.org/2008/04/mmi-arch", "requestId", reqId);
				startRequest.setAttributeNS("http://www.w3.org/2008/04/mmi-arch", "target", target);
				startRequest.setAttributeNS("http://www.w3.org/2008/04/mmi-arch", "source", source);
				rootElement.appendChild(startRequest);
				
				if(URL != null && !URL.equals("")){
						Element _contentURL = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "contentURL");
						_contentURL.setAttributeNS("http://www.w3.org/2008/04/mmi-arch", "href", URL);
						startRequest.appendChild(_contentURL);
				}
					
				Element data = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "data");
				// Any non-null content must be a DOM Node. It is deep-copied into this document
				// under data, and with no content the data element is simply left out.
				if(content != null){

					System.out.println("----------------------------------------------------------------------------------------" + content.getClass());

					Node xml = doc.importNode((Node)content, true);
					data.appendChild(xml);
					startRequest.appendChild(data);
				}
				
				return rootElement;

			} catch (ParserConfigurationException ex) {
				Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
				return null;
			}
		}
	
	   /**
     * For use with Multimodal Fusion
     * 
     * @param contextId
     * @param source
     * @param target
     * @param reqId
     * @param URL
     * @param first
     * @param second
     * @param Output
     * @return
     */
    public static Object newStartRequestF(String contextId, String source, String target, String reqId, String URL, Object first, Object second, String Output){		
		DocumentBuilderFactory docFactory;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			
			Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");	
			rootElement.setAttribute("mmi:version", "1.0");
			doc.appendChild(rootElement);
			
			Element startRequest = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:startRequest");
			startRequest.setAttribute("mmi:contextId", contextId);
			startRequest.setAttribute("mmi:requestId", reqId);
			startRequest.setAttribute("mmi:target", target);
			startRequest.setAttribute("mmi:source", source);
			rootElement.appendChild(startRequest);
			
			if(URL != null && !URL.equals("")){
					Element _contentURL = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:contentURL");
					_contentURL.setAttribute("mmi:href", URL);
					startRequest.appendChild(_contentURL);
			}
				
			Element data = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:data");
			if(first != null){
				
				Element emmaNode = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:emma");
				emmaNode.setAttribute("emma:version", "1.0");
				
				Element emmaGroup = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:group");
				emmaGroup.setAttribute("emma:id", "fusionGroup-"); //FIXME: ids
				
				Element emmaInterpretation = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:interpretation");
				emmaInterpretation.setAttribute("emma:id", "fusion-"); //FIXME: ids
				emmaInterpretation.setAttribute("emma:mode", "FUSION");
				
				Element com = doc.createElement("command");
				// Output "[left][open]" becomes the command text {"recognized" : ["left","open"]}.
				// Items are not escaped, so a quote inside an item goes into the JSON text as is.
				String v = Output.substring(1, Output.length()-1);
				String[] sv = v.split("\\]\\[");
				v = "";
				for(String sv1 : sv){
					v += "\"" +sv1+"\",";
				}
				v= v.substring(0, v.length()-1);
				com.setTextContent("{\"recognized\" : ["+v+"]}");

				System.out.println("----------------------------------------------------------------------------------------" + first.getClass());
				data.appendChild(emmaNode);
				emmaNode.appendChild(emmaGroup);
				emmaGroup.appendChild(emmaInterpretation);
				emmaInterpretation.appendChild(com);
				
				// The imported copy of first is searched and its last interpretation is moved into
				// the group. The copy's remaining nodes are not attached anywhere in the message.
				Node xml1 = getEmmaInterpretation((Element)doc.importNode((Node)first, true));
				emmaGroup.appendChild(xml1);
				Node xml2 = getEmmaInterpretation((Element)doc.importNode((Node)second, true));
				emmaGroup.appendChild(xml2);
				
				startRequest.appendChild(data);
			}
			
			return rootElement;

		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
    
    /**
     * One-input startRequest variant, reached through the "newStartRequestF2" name. It mirrors the
     * seven-argument extension notification builder.
     */
    public static Object newStartRequestF(String contextId, String source, String target, String reqId, String URL, Object first, String Output){	
			
		DocumentBuilderFactory docFactory;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			
			Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");	
			rootElement.setAttribute("mmi:version", "1.0");
			doc.appendChild(rootElement);
			
			Element startRequest = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:startRequest");
			startRequest.setAttribute("mmi:contextId", contextId);
			startRequest.setAttribute("mmi:requestId", reqId);
			startRequest.setAttribute("mmi:target", target);
			startRequest.setAttribute("mmi:source", source);
			rootElement.appendChild(startRequest);
			
			if(URL != null && !URL.equals("")){
					Element _contentURL = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:contentURL");
					_contentURL.setAttribute("mmi:href", URL);
					startRequest.appendChild(_contentURL);
			}
				
			Element data = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:data");
			if(first != null){
				
				Element emmaNode = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:emma");
				emmaNode.setAttribute("emma:version", "1.0");
				
				Element emmaGroup = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:group");
				emmaGroup.setAttribute("emma:id", "fusionGroup-"); //FIXME: ids
				
				Element emmaInterpretation = doc.createElementNS("http://www.w3.org/2003/04/emma", "emma:interpretation");
				emmaInterpretation.setAttribute("emma:id", "fusion-"); //FIXME: ids
				emmaInterpretation.setAttribute("emma:mode", "FUSION");
				
				Element com = doc.createElement("command");
				String v = Output.substring(1, Output.length()-1);
				String[] sv = v.split("\\]\\[");
				v = "";
				for(String sv1 : sv){
					v += "\"" +sv1+"\",";
				}
				v= v.substring(0, v.length()-1);
				com.setTextContent("{\"recognized\" : ["+v+"]}");

				System.out.println("----------------------------------------------------------------------------------------" + first.getClass());
				
				data.appendChild(emmaNode);
				emmaNode.appendChild(emmaGroup);
				emmaGroup.appendChild(emmaInterpretation);
				emmaInterpretation.appendChild(com);
				
				Node xml1 = getEmmaInterpretation((Element)doc.importNode((Node)first, true));
				emmaGroup.appendChild(xml1);
				
				startRequest.appendChild(data);
			}
			
			return rootElement;

		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
    
    /**
     * Matches descendants by the literal tag name "emma:interpretation", so inputs must use
     * exactly that prefix. When several match, the last one in document order wins, and null is
     * returned when there are none.
     */
    private static Node getEmmaInterpretation(Element emma){
    	Node n = null;
    	// getElementsByTagName is called again on every pass. The returned list is live, and its
    	// results follow the current tree, which is not changed inside the loop.
    	for(int i = 0; i<emma.getElementsByTagName("emma:interpretation").getLength(); i++){
			if(emma.getElementsByTagName("emma:interpretation").item(i).getNodeType() == Node.ELEMENT_NODE){
				n = emma.getElementsByTagName("emma:interpretation").item(i);
			}
		}
    	
    	return n;
    }
    
    /**
     * Builds a success startResponse with the same envelope and plain prefixed attributes as
     * newContextResponse.
     */
    public static Object newStartResponse(String contextId, String source, String target, String reqId){
		
		DocumentBuilderFactory docFactory;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			
			Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");			
			rootElement.setAttribute("mmi:version", "1.0");
			doc.appendChild(rootElement);
			
			Element startResponse = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:startResponse");
			startResponse.setAttribute("mmi:contextId", contextId);
			startResponse.setAttribute("mmi:requestId", reqId);
			startResponse.setAttribute("mmi:target", target);
			startResponse.setAttribute("mmi:source", source);
			startResponse.setAttribute("mmi:status", "success");
			rootElement.appendChild(startResponse);
			return rootElement;

		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}
	
	
	/**
	 * Evaluates an XPath expression in which the prefix "emma" is bound to the EMMA namespace and
	 * returns the first match as a string. Element matches give their full text content, attribute
	 * matches give their value, any other node type gives the empty string, and any failure gives
	 * null.
	 */
	public static String DATA(Node n, String xpath){

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			// The node is copied into a new document so that the expression is evaluated against a
			// standalone tree. A relative expression starts from that copied node.
			Node emma = doc.importNode(n,true);		
			
			doc.appendChild(emma);
			XPathFactory factory = XPathFactory.newInstance();
			XPath _xpath = factory.newXPath();
		
			// A double-brace initializer creates an anonymous HashMap subclass holding the single
			// emma prefix binding. Other prefixes used in the expression are not bound by this
			// map.
			HashMap<String, String> prefMap = new HashMap<String,String>() {{
				
				put("emma", "http://www.w3.org/2003/04/emma");
			}};
	
			SimpleNamespaceContext namespaces = new SimpleNamespaceContext(prefMap);
			_xpath.setNamespaceContext(namespaces);
			XPathExpression expr = _xpath.compile(xpath);
			
			// With no match, evaluate returns null and the getNodeType call below throws. The
			// broad catch then prints the trace and the method returns null.
			Node result = (Node) expr.evaluate(
					emma, XPathConstants.NODE);
			
			String resultString = "";
			
			if(result.getNodeType() == Node.ELEMENT_NODE){
				resultString = result.getTextContent();
			}else if(result.getNodeType() == Node.ATTRIBUTE_NODE){
				resultString = result.getNodeValue();
			}
			
			return resultString;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses jsonString into a jsoncommand with Gson. A path with a slash, such as "recognized/1",
	 * returns element 1 of getRecognized(), while a path without a slash returns getText().
	 */
	public static String JsonParse(String jsonString, String path){
		try{
			Gson gson = new GsonBuilder().create();		
			jsoncommand jo = gson.fromJson(jsonString, jsoncommand.class);
	
	
	
			// Only the segment after the first slash is used, and it must be a decimal index. For
			// example, "x/0/9" reads index 0, and the text before the slash is never checked.
			String[] parts = path.split("/");
			if(parts.length >1){
				int index = Integer.parseInt(path.split("/")[1]);
				return jo.getRecognized().get(index);
				
			}else{
				return jo.getText();
			}
		}catch (Exception e) {
			// Any failure, whether malformed JSON, a non-numeric index, an index out of range or a
			// non-String item, returns the four-character string "null" rather than a Java null.
			return "null";
		}
	}
	
	
	/**
	 * Serializes a node to indented XML text without an XML declaration and returns null if the
	 * transformer cannot be created or the transform fails.
	 */
	public static String elemToString(Node el) {
	    // Set up the output transformer
	    StreamResult result = new StreamResult();
	    DOMSource domSource = new DOMSource(el);
		TransformerFactory tf = TransformerFactory.newInstance();
		try {
			
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// The text goes to a StringWriter, so this setting changes only the encoding the
			// transformer reports, not any bytes produced here.
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter sw = new StringWriter();
	
			// The identity transform copies the DOM subtree into the writer. Passing a Document
			// gives the whole tree, while passing an Element gives just that element and its
			// descendants.
			transformer.transform(domSource, new StreamResult(sw));
			return sw.toString();
		} catch (TransformerConfigurationException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (TransformerException ex) {
			Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null; 
	}

}

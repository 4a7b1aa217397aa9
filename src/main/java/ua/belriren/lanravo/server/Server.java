/*
 * Runs an HTTPS endpoint under /IM that holds long-poll GETs from modalities and accepts MMI XML
 * that they post, per session. The last two segments of the request URI name the session and the
 * modality; a SessionContext with its own state machine is created on first use and kept in
 * sessions. A GET is registered in its session and suspended for five seconds, finishing through
 * ResponseHandlerS or, on timeout, TimeoutHandlerS. A POST is acknowledged at once, then handled
 * on a new thread that passes start requests and extension notifications to MessageHandler and
 * forwards unmatched ones with SendToIM.
 */
package ua.belriren.lanravo.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ua.Wlogger;

public class Server {
    
    /**
     * Maps session name to context. Each Hashtable method is synchronized on its own, and the only
     * write happens inside the synchronized service method.
     */
    final Hashtable<String,SessionContext> sessions;

    
    /**
     * Builds, configures and starts the server, then blocks on standard input, so the constructor
     * returns only after input arrives or startup fails.
     */
    public Server(int port) {
        this.sessions = new Hashtable<String,SessionContext>();
        
        SSLContextConfigurator sslContext = new SSLContextConfigurator();
             
        // set up security context
        sslContext.setKeyStoreFile("keys/keystore2.jks"); // contains server keypair
        sslContext.setKeyStorePass("KEYSTORE_PASSWORD");
        sslContext.setTrustStoreFile("keys/truststore_client"); // contains client certificate
        sslContext.setTrustStorePass("TRUSTSTORE_PASSWORD");
        
        // Server mode, so this side presents its certificate during the TLS handshake.
        SSLEngineConfigurator sslConf = new SSLEngineConfigurator(sslContext).setClientMode(false);
        
        HttpServer server = new HttpServer();

        String protocol = "https", host = "0.0.0.0";

        System.out.println("Listening to " + protocol + "://" + host + ":" + port);

        NetworkListener listener = new NetworkListener("grizzly", host, port);
        listener.getFileCache().setEnabled(false);
        if ("https".equalsIgnoreCase(protocol)) {
            listener.setSecure(true);
            listener.setSSLEngineConfig(sslConf);
        }
        server.addListener(listener);

        server.getServerConfiguration().addHttpHandler(new HttpHandler() {
            
            @Override
            public synchronized void service(final Request request, final Response response) throws Exception {
                // Each request gets its own pair of handlers; the timeout handler flags the
                // completion handler so that it answers RENEW.
                final ResponseHandlerS r = new ResponseHandlerS();
                final TimeoutHandlerS to = new TimeoutHandlerS(r);
                
                // URI ends with .../<session>/<modality>
                String[] urlsplit = request.getRequestURI().split("[/]+");
                
                // Example: /IM/s1/voice splits into an empty string, IM, s1 and voice, giving
                // session s1 and modality voice; repeated slashes collapse because the pattern
                // matches one or more.
                String sessionName = urlsplit[urlsplit.length-2];
                String modalityName = urlsplit[urlsplit.length-1];
                
                // The first request for a name creates its context, which also loads that
                // session's state machine.
                if( !sessions.containsKey(sessionName)){
                    SessionContext ss = new SessionContext(sessionName);
                    sessions.put(sessionName, ss);
                }
                
                System.out.println(request.getMethod()+"\\"+modalityName);
                
                // Lets browser pages from any origin read the reply.
                response.setHeader("Access-Control-Allow-Origin", "*");
                if (request.getMethod().matchesMethod("GET")) {
                    // The handler keeps the returned Modality entry so that completed can later
                    // remove exactly this registration.
                    r.setModality(sessions.get(sessionName).addResponse(modalityName, response, r));
                    r.setSessionContext(sessions.get(sessionName));
                    // Holds the reply open for up to 5000 ms; r completes it when it is resumed,
                    // and on expiry to resumes it so that r writes RENEW.
                    response.suspend(5000, TimeUnit.MILLISECONDS, r, to);
                    
                } else if(request.getMethod().matchesMethod("POST")){
                    
                        // Retornar rapidamente para não bloquear a modalidade:
                        String retResponse = "event_done";
                        // Written before any parsing or event handling, so the poster's reply does
                        // not wait on the state machine.
                        response.setContentType("text/plain");
                        response.setContentLength(retResponse.length());
                        try {
			    response.getWriter().write(retResponse);
			} catch (IOException ex) {
			} 
                    
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // External entities and external DTD loading are switched off, so the parser
                    // does not pull in content that the body references.
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    dbFactory.setExpandEntityReferences(false);
                    // A malformed body throws out of service here, before any handling thread
                    // starts.
                    final Document xmlDoc = dbFactory.newDocumentBuilder().parse(request.createInputStream());

                    final TransformerFactory transfac = TransformerFactory.newInstance();
                    // Prints only the root element, with no XML declaration and a two-space
                    // indent; the thread below reuses this transformer for the rewritten copy.
                    final Transformer trans = transfac.newTransformer();
                    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    trans.setOutputProperty(OutputKeys.METHOD, "xml");
                    trans.setOutputProperty(OutputKeys.INDENT, "yes");
                    trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(2));

                    StringWriter sw = new StringWriter();
                    StreamResult result = new StreamResult(sw);
                    DOMSource source = new DOMSource(xmlDoc.getDocumentElement());
                    trans.transform(source, result);
                    // This copy shows the message as received, before its source and target are
                    // rewritten.
                    final String xmlString = sw.toString();

                    // Each POST gets a new thread, so triggering events and forwarding do not hold
                    // the service lock.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            
                            
                            try {
                                
                                // last element child of mmi:mmi is the lifecycle event
                                Node n = null;
                                for(int i = 0; i < xmlDoc.getElementsByTagName("mmi:mmi").item(0).getChildNodes().getLength(); i++) 
                                {
                                    // The node-type check skips text and whitespace children, and
                                    // each later element overwrites n.
                                    if (xmlDoc.getElementsByTagName("mmi:mmi").item(0).getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) 
                                            n = xmlDoc.getElementsByTagName("mmi:mmi").item(0).getChildNodes().item(i);
                                }

                                Element el = (Element) n;
                                String origem = el.getAttribute("mmi:source");
                                String destination = el.getAttribute("mmi:target");
                                // The node name, prefix included, names the lifecycle event, e.g.
                                // mmi:startRequest.
                                String mmiEvent = el.getNodeName();

                                System.out.println("--------------------------RECEIVED--------------------------------");
                                System.out.println(xmlString);
                                System.out.println("MMI Lifecycle: " + mmiEvent + "; SOURCE: " + origem + "; TARGET: " + destination);

                                Wlogger.send(mmiEvent, origem, destination);

                                // Changes the parsed DOM in place, so the copy serialized below
                                // names FUSION as source and IM as target.
                                el.setAttribute("mmi:source", "FUSION");
                                el.setAttribute("mmi:target", "IM");

                                StringWriter sw = new StringWriter();
                                StreamResult result = new StreamResult(sw);
                                DOMSource source = new DOMSource(xmlDoc.getDocumentElement());
                                trans.transform(source, result);
                                // Shadows the outer string; this one carries the rewritten
                                // attributes and is the one that gets forwarded.
                                String xmlString = sw.toString();

                                // The comparison ignores case, so mmi:startRequest and
                                // MMI:StartRequest both match.
                                if (mmiEvent.equalsIgnoreCase("MMI:STARTREQUEST")) {
                                	// startRequest returns false when the recognized key is not in
                                	// the filter, and only then is the message forwarded.
                                	if (!MessageHandler.startRequest(el, sessions.get(sessionName).ssm)) {
		                                try {
												SendToIM(xmlString, sessionName, modalityName);
											} catch (IOException ex) {
												Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
											}
                                	}
                                }
                                // Extension notifications take the same startRequest path, not
                                // MessageHandler.extensionNotification.
                                if (mmiEvent.equalsIgnoreCase("MMI:EXTENSIONNOTIFICATION"))
                                	if (!MessageHandler.startRequest(el, sessions.get(sessionName).ssm)) {
		                                try {
											SendToIM(xmlString, sessionName, modalityName);
										} catch (IOException ex) {
											Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
										}
                                	}

                            } catch (TransformerException ex) {
                                // Only serialization failures are caught here; any other exception
                                // ends the thread.
                                Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }).start();
                    
                }

                
            }
            
            
            
            
        }, "/IM");
        try {
            server.start();
            System.out.println("Press any key to stop the server...");
            // Blocks until standard input delivers a byte, which keeps the constructor from
            // returning while the server runs.
            System.in.read();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Expects the port as the first argument. MessageHandler is built first so its static filter
     * is loaded before the server accepts requests.
     */
    public static void main(String[] args) {
        new MessageHandler();
        new Server(Integer.parseInt(args[0]));
    }

    /**
     * Posts msg to the local IM endpoint under the same session and modality path, then reads the
     * reply to its end and discards it.
     */
    public void SendToIM(String msg, String sessionName, String modalityName) throws MalformedURLException, IOException {
        URLConnection conn = new URL("https://localhost:8000/IM/"+sessionName+"/"+modalityName).openConnection();
        conn.setConnectTimeout(1000);
        // Enabling output makes the HTTP request a POST once the output stream is opened.
        conn.setDoOutput(true);

        Writer wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(msg);
        wr.flush();

        // Reading the response completes the exchange; its content is ignored.
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;

	while ((line = rd.readLine()) != null) {
        }
        wr.close();
    }

    
    
}

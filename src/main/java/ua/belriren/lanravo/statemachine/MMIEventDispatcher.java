package ua.belriren.lanravo.statemachine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.scxml.EventDispatcher;
import org.apache.commons.scxml.TriggerEvent;
import org.w3c.dom.Node;

import ua.belriren.lanravo.server.SessionContext;

/**
 * Forwards SCXML send events to the IM over HTTP and turns sends whose event name starts with
 * "timeout" into delayed SIGNAL events on the state machine.
 */
public class MMIEventDispatcher implements EventDispatcher {
    private final SCXMLStateMachine stateMachine;
    private SessionContext      sc;
    /**
     * Maps each sendId to its timer thread. A repeated sendId replaces the earlier entry, so
     * cancel only reaches the latest thread for that id.
     */
    private Map<String, Thread> threads;

    /**
     * Constructor
     * @param stateMachine state machine reference
     * @param sc session context
     */
    public MMIEventDispatcher(SCXMLStateMachine stateMachine, SessionContext sc) {
        this.stateMachine = stateMachine;
        this.sc = sc;
        threads = new HashMap<>();
    }

    /**
     * Called on cancel event.
     * @param sendId The send identifier
     */
    @Override
    public void cancel(String sendId) {
        System.out.println("EV DISP CANCEL");
        // Interrupting a sleeping timer thread ends it through the InterruptedException path,
        // without triggering the event.
        if(threads.containsKey(sendId) && threads.get(sendId) != null)
            threads.get(sendId).interrupt();
    }

    /**
     * Called on send event
     * @param sendId The send identifier
     * @param target The destination specifier
     * @param source The source specifier
     * @param event The event
     * @param p The merged parameter map of params and namelist parameters
     * @param payload The data
     * @param delay The delay in milliseconds
     * @param extras The list of extras
     */
    @Override
    public void send(String sendId, String target, String source, String event,
            Map p, Object payload, long delay, List extras) {
        //Special case to handle timeouts
        if(event.startsWith("timeout")){
            // Each timer fires on its own unless cancel interrupts it, so one timer firing does
            // not disarm another.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                        stateMachine.TriggerEvent(event, TriggerEvent.SIGNAL_EVENT);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(MMIEventDispatcher.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            // Registered before start so that a cancel arriving right away can find the thread.
            threads.put(sendId, t);
            t.start();
            return;
        }


        Node xml = (Node) p.get("newExtensionNotification");
        if(xml == null){
            // If there is no newExtensionNotification entry, the first map value is sent instead.
            // An empty map throws ArrayIndexOutOfBoundsException here, and a non-Node value throws
            // ClassCastException.
            xml = (Node) p.values().toArray()[0];
        }

        System.out.println(ConvertToString(xml));
        try {
            SendToIM(ConvertToString(xml));
        } catch (IOException ex) {
            System.err.println("MESSAGE NOT SENT");
        }

        System.out.println("-----------------------------------------------------------");
    }

    /**
     * Send a notification to the IM
     * @param msg Notification message
     * @throws MalformedURLException URL Submission fails
     * @throws IOException Writting fails
     */
    public void SendToIM(String msg) throws MalformedURLException, IOException{
        URLConnection conn;
        // The target path is built from the session name, for example session "s1" gives
        // .../IM/s1/FUSION.
        conn = new URL("https://localhost:8000/IM/"+sc.sessionName+"/FUSION").openConnection();
        // Only connecting is limited to 1000 ms. Reading the response has no timeout set here.
        conn.setConnectTimeout(1000);
        conn.setDoOutput(true);
        Writer wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(msg);
        wr.flush();
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        // The response is read to the end and thrown away. Requesting the input stream is what
        // sends the request and waits for the reply.
        while ((line=rd.readLine())!=null) {
        }
        wr.close();
    }

    /**
     * Convert the XML Node to String
     *
     * @param xml XML Document
     * @return The String representing the XML document
     */
    public String ConvertToString(Node xml)
    {
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output property is specific to the Xalan-based JDK transformer. It sets 2-space
            // indentation in addition to INDENT=yes.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource dSource = new DOMSource(xml);
            t.transform(dSource, result);
        } catch (Exception ex) {
            Logger.getLogger(MMIEventDispatcher.class.getName()).log(Level.SEVERE, null, ex);
        }
        // If the transform fails, whatever was written so far is returned, which may be an empty
        // string.
        return sw.toString();
    }
}

/*
 * Per-session state: the SCXML state machine, loaded from fusion.scxml in the working directory
 * and given this context, and the list of open long-poll GET responses. Each open response is
 * wrapped in a Modality holding its name, response and completion handler. Every method that
 * touches the list is synchronized, since request handling and completion callbacks both change
 * it.
 */
package ua.belriren.lanravo.server;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.glassfish.grizzly.http.server.Response;
import org.w3c.dom.Element;

import ua.belriren.lanravo.statemachine.SCXMLStateMachine;

public class SessionContext {
    
    ArrayList<Modality> modalities;
    SCXMLStateMachine ssm;
    public String sessionName;
    
    
    public SessionContext(String sessionName){
        this.sessionName = sessionName;
        this.modalities = new ArrayList<Modality>();
        this.ssm = new SCXMLStateMachine("file:///"+Paths.get(System.getProperty("user.dir"),"fusion.scxml").toAbsolutePath().toString(), this);
        
    }
    public synchronized boolean isModalityAvailable(String modalityName){
        
        for(int i=0; i<modalities.size(); i++)
            if( modalities.get(i).modalityName.equals(modalityName) )
                return true;
        return false;
    }
    
    /**
     * Returns a new list, so callers can iterate it while entries are added or removed.
     */
    public synchronized ArrayList<Modality> getResponseForModality(String modalityName) {
        ArrayList<Modality> r = new ArrayList<Modality>();
        for(int i=0; i<modalities.size(); i++)
            if( modalities.get(i).modalityName.equals(modalityName) )
                r.add(modalities.get(i));
        return r;
    }

    
    
    /**
     * Appends without checking for an existing name, so one modality can have several waiting
     * responses.
     */
    public synchronized Modality addResponse(String modalityName, Response resp, ResponseHandlerS resphand) {
        	Modality m = new Modality();
        	m.modalityName = modalityName;
        	m.modResponse = resp;
        	m.respHandler = resphand;
        	modalities.add(m);
		return m;
    }
    
    // remove given Modality object
    public synchronized void removeModality(Modality m) {
    	// Object identity decides the match, since Modality does not override equals.
    	modalities.remove(m);
    }

    // remove modalities with given name
    public synchronized void removeResponse(String modalityName) {
        for(int i=0; i<modalities.size(); i++)
            if( modalities.get(i).modalityName.equals(modalityName) )
                modalities.remove(i--);
        
    }
    
    public void Trigger(String mmiEvent, Element el){
    }
    
    public class Modality {
    
    	public String modalityName;
        public Response modResponse;
        public ResponseHandlerS respHandler;
    }
}

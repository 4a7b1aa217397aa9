package ua.belriren.lanravo.statemachine;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.scxml.SCXMLExecutor;
import org.apache.commons.scxml.TriggerEvent;
import org.apache.commons.scxml.env.SimpleErrorHandler;
import org.apache.commons.scxml.env.SimpleErrorReporter;
import org.apache.commons.scxml.env.jsp.ELContext;
import org.apache.commons.scxml.io.SCXMLParser;
import org.apache.commons.scxml.model.ModelException;
import org.apache.commons.scxml.model.SCXML;
import org.xml.sax.SAXException;

import ua.belriren.lanravo.server.SessionContext;

/**
 * This class is responsable for managing the state machine process
 */
public class SCXMLStateMachine {
	private SCXML 				doc  = null;
	private SCXMLExecutor       exec = null;
        /**
         * This machine's own dispatcher, so sessions started at once keep their own.
         */
        private MMIEventDispatcher    med;
	
	/**
	 * Constructor
	 * @param path Path to the SCXML file
	 * @param sc Session Context
	 */
	public SCXMLStateMachine(String path, SessionContext sc){
		try {
			// If parsing fails, the error is only logged and doc stays null, which is then handed
			// to the executor below.
			doc = SCXMLParser.parse(path, new SimpleErrorHandler(), null);
		} catch (IOException ex) {
			Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SAXException ex) {
			Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ModelException ex) {
			Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		// The dispatcher needs this instance so that timeout threads can trigger events back into
		// this machine.
		med = new MMIEventDispatcher(this, sc);
		exec = new SCXMLExecutor(new ExtELEvaluator(new ScxmlFunctionMapper()), med, new SimpleErrorReporter());
		exec.setStateMachine(doc);
		// Super-step mode runs all eventless transitions after each event until the configuration
		// becomes stable.
		exec.setSuperStep(true);
		
		ELContext rootContext = new ELContext();
                exec.setRootContext(rootContext);
		try {
			// Enters the initial state and runs its onentry actions. Events sent there go to the
			// dispatcher created above.
			exec.go();
		} catch (ModelException ex) {
			Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	/**
	 * Trigger an event in the state machine
	 * @param evtName Event name
	 * @param type Trigger type
	 * @param payloadData Substitution data
	 */
	public void TriggerEvent(String evtName, int type, Object payloadData){
		TriggerEvent te = new TriggerEvent(evtName, type, payloadData);
		try {
			exec.triggerEvent(te);
		} catch (ModelException ex) {
			Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
        
        /**
         * Trigger an Event in the state machine
         * @param evtName Event name
         * @param type Trigger type
         */
        public void TriggerEvent(String evtName, int type){
            TriggerEvent te = new TriggerEvent(evtName, type);
            try {
			exec.triggerEvent(te);
            } catch (ModelException ex) {
			Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

	/**
	 * Obtain the initial state
	 * @return The name of the initial state
	 */
	public String getInitial(){
		// Throws NullPointerException if the SCXML document failed to parse.
		return doc.getInitial();
	}
	
	/**
	 * Reset the state machine to its initial state
	 */
	public void reset(){
		// Forces the initial state to "init" before the reset, so the reset always starts from the
		// "init" state, whatever initial state the document declared.
		doc.setInitial("init");
		try {
			exec.reset();
		} catch (ModelException ex) {
			Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}

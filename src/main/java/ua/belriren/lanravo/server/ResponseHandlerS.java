/*
 * Finishes a suspended long-poll GET. It writes the text set with setResponse as plain text, or
 * RENEW once the timeout handler has marked it canceled. It then removes the waiting Modality
 * entry from its session, so setSessionContext is needed whenever setModality was given a value.
 */
package ua.belriren.lanravo.server;

import java.io.IOException;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.http.server.Response;

public class ResponseHandlerS implements CompletionHandler<Response> {
	public void setWasCanceled(boolean wasCanceled) {
		this.wasCanceled = wasCanceled;
	}

	private boolean wasCanceled;
	private String response = ""; 
	private SessionContext.Modality modality;
	private SessionContext sc;
	
	public void setResponse(String response) {
		this.response = response;
	}

	public void setModality(SessionContext.Modality modality) {
		this.modality = modality;
	}
	
	public void setSessionContext(SessionContext sc){
		this.sc = sc;
	}

	public ResponseHandlerS() {
		this.wasCanceled = false;
	}

	@Override
	public void cancelled() {
	}

	@Override
	public void failed(Throwable thrwbl) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void completed(Response e) {
		if (wasCanceled) {
			response = "RENEW";
		} 
		e.setContentType("text/plain");
		e.setContentLength(response.length());
		try {
			e.getWriter().write(response);
		} catch (IOException ex) {
		}
		// Removing the entry keeps later lookups by modality name from finding this finished
		// response.
		if (modality != null)
			sc.removeModality(modality);
	}

	@Override
	public void updated(Response e) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
}

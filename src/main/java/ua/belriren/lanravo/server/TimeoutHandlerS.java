/*
 * Runs when a suspended GET outlives its wait: it flags the paired ResponseHandlerS as canceled
 * and resumes the response, so the client receives RENEW.
 */
package ua.belriren.lanravo.server;

import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.server.TimeoutHandler;

public class TimeoutHandlerS implements TimeoutHandler{

    ResponseHandlerS rh;

    public TimeoutHandlerS(ResponseHandlerS rh){
        this.rh = rh;
    }
    @Override
    public boolean onTimeout(Response rspns) {
        rh.setWasCanceled(true);
        rspns.resume();
        return true;
    }
    
}

/*
 * Holds a constructor taking a long and an event string, storing neither.
 */
package Ideas;

public class Timers {

    Timers(long t, String evento){
    
    
    }
    
    
    
}

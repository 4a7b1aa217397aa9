/*
 * Wraps a single long value, set once by the package-private constructor.
 */
package Ideas;

public class Timestamp {

    private long ts;
    
    Timestamp(long v){
        ts  = v;
    }
}

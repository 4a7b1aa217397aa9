/**
 * Holds three event names. toString prints a static counter that all instances share and that goes
 * up on each call, then ev1, e.g. state 0event X.
 */
public class Redundancy {

    private String ev1, ev2, outev;
    private static int num = 0;

    Redundancy(String ev1, String ev2, String outev) {
        this.ev1 = ev1;
        this.ev2 = ev2;
        this.outev = outev;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("state ");
        sb.append(num++);
        sb.append("event "+ev1);
        return  sb.toString();
    }
}

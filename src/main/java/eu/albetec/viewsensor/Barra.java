package eu.albetec.viewsensor;

/**
 * The values of one head in one capture frame: the signal (0 to 255), the head's LED, the alarm
 * LED, the integration flag, the and-time marks and, in tech test, the integral.
 */
public class Barra {
    public int valore;
    public boolean Led;
    public boolean LAll;
    public boolean integ;
    public boolean IniTempoAnd;
    public boolean EndTempoAnd;
    public int integrale;

    public Barra() {
    }

    public Barra(Barra b) {
        valore = b.valore;
        Led = b.Led;
        LAll = b.LAll;
        integ = b.integ;
        IniTempoAnd = b.IniTempoAnd;
        EndTempoAnd = b.EndTempoAnd;
        integrale = b.integrale;
    }
}

package screensecurity;

/** Thrown when the keep-screen-on flag is asked for or set while no activity is set. */
public final class e_2 extends RuntimeException {
    public e_2() {
        super("No activity is set");
    }
}

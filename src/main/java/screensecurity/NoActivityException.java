package screensecurity;

/** Thrown when the keep-screen-on flag is asked for or set while no activity is set. */
public final class NoActivityException extends RuntimeException {
    public NoActivityException() {
        super("No activity is set");
    }
}

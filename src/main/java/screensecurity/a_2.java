package screensecurity;

/** The messages of the keep-screen-on channel. */
public final class a_2 {
    private a_2() {
    }

    /** The reply: the keep-screen-on flag's state. */
    public static final class a_3 {
        private Boolean enabled;

        public Boolean a() {
            return enabled;
        }

        public void b(Boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** The request: the wanted keep-screen-on state. */
    public static final class b_2 {
        private Boolean enabled;

        public void a(Boolean enabled) {
            this.enabled = enabled;
        }

        public Boolean b() {
            return enabled;
        }
    }
}

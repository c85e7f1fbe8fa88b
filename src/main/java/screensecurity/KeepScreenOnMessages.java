package screensecurity;

/** The messages of the keep-screen-on channel. */
public final class KeepScreenOnMessages {
    private KeepScreenOnMessages() {
    }

    /** The reply: the keep-screen-on flag's state. */
    public static final class State {
        private Boolean enabled;

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** The request: the wanted keep-screen-on state. */
    public static final class Request {
        private Boolean enabled;

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public Boolean getEnabled() {
            return enabled;
        }
    }
}

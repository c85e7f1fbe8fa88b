package api;

/**
 * An error of the access SDK. type tells what failed (1: the device answered with a non-zero status,
 * 2: the exchange itself failed), interfaceCode the interface it happened on (0 when none) and
 * status the device's status or the failure's code.
 */
public class ApiException extends Exception {
    private final int type;
    private final int interfaceCode;
    private final int status;

    public ApiException(Throwable cause, int type, int interfaceCode, int status) {
        this(describe(type, interfaceCode, status), cause, type, interfaceCode, status);
    }

    public ApiException(int type, int interfaceCode, int status) {
        this(describe(type, interfaceCode, status), null, type, interfaceCode, status);
    }

    /**
     * For errors found on this side outside any interface exchange: type 2, interface code 0,
     * status 0.
     */
    protected ApiException(String message, Throwable cause) {
        this(message, cause, 2, 0, 0);
    }

    protected ApiException(String message, Throwable cause, int type, int interfaceCode, int status) {
        super(message, cause);
        this.type = type;
        this.interfaceCode = interfaceCode;
        this.status = status;
    }

    private static String describe(int type, int interfaceCode, int status) {
        return "Interface " + interfaceCode + " failed with type " + type + ", status " + status;
    }

    public int getType() {
        return type;
    }

    public int getInterfaceCode() {
        return interfaceCode;
    }

    public int getStatus() {
        return status;
    }
}

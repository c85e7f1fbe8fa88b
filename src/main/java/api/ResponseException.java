package api;

/**
 * A response from the device that cannot be used.
 */
public class ResponseException extends ApiException {
    public ResponseException(String message) {
        super(message, null);
    }
}

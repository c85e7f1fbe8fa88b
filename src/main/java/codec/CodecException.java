package codec;

import api.ApiException;

/**
 * Data that cannot be encoded or decoded.
 */
public class CodecException extends ApiException {
    public CodecException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}

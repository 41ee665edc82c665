/*
 * Unchecked exception type for the mod's errors, with an optional cause.
 */
package sviluppatore.ic2.core;

public class IC2Exception extends RuntimeException {

    public IC2Exception(String message) {
        super(message);
    }

    public IC2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}

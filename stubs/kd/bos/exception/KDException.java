/* Stand-in for the host platform's exception: the error code's message, %s filled with the arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}

// Stand-in for the host platform's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        return msg != null && args != null && args.length > 0 ? String.format(msg, args) : msg;
    }
}

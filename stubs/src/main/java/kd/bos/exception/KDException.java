// Stand-in for the host platform's base exception: its message is the error code's pattern with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    protected KDException(String message) {
        super(message);
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code.getMessage();
        return args == null || args.length == 0 || msg == null ? msg : String.format(msg.replaceAll("\\{\\d+}", "%s"), args);
    }
}

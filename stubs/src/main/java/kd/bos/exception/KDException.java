// Stand-in for the host platform's base exception: an error code with message arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code.getMessage();
        return args == null || args.length == 0 || msg == null ? msg : String.format(msg.replaceAll("\\{\\d+}", "%s"), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

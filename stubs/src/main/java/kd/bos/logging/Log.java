// Stand-in for the host platform's log interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    /** The message followed by the arguments. */
    default void error(String msg, Object... args) {
        error(msg + " " + java.util.Arrays.toString(args));
    }
}

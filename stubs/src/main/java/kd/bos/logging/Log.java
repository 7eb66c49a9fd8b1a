// Stand-in for the host platform's log interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    boolean isInfoEnabled();
}

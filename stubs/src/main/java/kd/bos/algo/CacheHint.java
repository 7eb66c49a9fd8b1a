/*
 * Stand-in for the host platform's kd.bos.algo.CacheHint, written from the callers in this
 * repository: options of DataSet.cache, here the time-to-live in milliseconds (0 = no expiry).
 */
package kd.bos.algo;

public class CacheHint {

    private long timeout;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}

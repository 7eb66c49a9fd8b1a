// Stand-in for the host platform's distributed cache: one region of a process-wide map of string
// values; a value put with a timeout (seconds, > 0) is gone once the timeout has passed.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private static final Map<String, Object[]> VALUES = new ConcurrentHashMap<>();
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region + "/";
    }

    public void put(String key, String value) {
        put(key, value, 0);
    }

    public void put(String key, String value, int timeoutSeconds) {
        VALUES.put(region + key, new Object[] {value, timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE});
    }

    public Object get(String key) {
        Object[] v = VALUES.get(region + key);
        if (v != null && (Long) v[1] < System.currentTimeMillis()) {
            VALUES.remove(region + key, v);
            v = null;
        }
        return v == null ? null : v[0];
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public void remove(String... keys) {
        for (String key : keys) {
            VALUES.remove(region + key);
        }
    }
}

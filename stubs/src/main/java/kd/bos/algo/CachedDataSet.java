/*
 * Stand-in for the host platform's kd.bos.algo.CachedDataSet, written from the callers in this
 * repository: the rows of a DataSet kept in a process-wide registry under a cache id until closed or
 * expired, read back by page (Algo.getCacheDataSet, getList).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {

    private static final Map<String, CachedDataSet> REGISTRY = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final long expireAt;

    public CachedDataSet(RowMeta meta, List<Object[]> rows, CacheHint hint) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
        long timeout = hint == null ? 0 : hint.getTimeout();
        this.expireAt = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        REGISTRY.put(cacheId, this);
    }

    static CachedDataSet get(String cacheId) {
        CachedDataSet c = cacheId == null ? null : REGISTRY.get(cacheId);
        if (c != null && System.currentTimeMillis() > c.expireAt) {
            REGISTRY.remove(cacheId);
            c = null;
        }
        if (c == null) {
            throw new IllegalStateException("cached DataSet '" + cacheId + "' does not exist or has expired");
        }
        return c;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to count rows starting at index from; fewer at the end of the data. */
    public List<Row> getList(int from, int count) {
        List<Row> out = new ArrayList<>();
        for (int i = Math.max(from, 0); i < rows.size() && out.size() < count; i++) {
            out.add(new Row(meta, rows.get(i)));
        }
        return out;
    }

    public void close() {
        REGISTRY.remove(cacheId);
    }
}

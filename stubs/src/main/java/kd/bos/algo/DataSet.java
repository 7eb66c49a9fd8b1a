/*
 * Stand-in for the host platform's kd.bos.algo.DataSet, written from the callers in this repository:
 * rows with a RowMeta, read with hasNext/next or for-each, and the operations the code chains on
 * them. Every operation returns a new DataSet over all rows of this one (whatever has been read),
 * which stays usable after this one is closed. hasNext() and isEmpty() never consume a row.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** Iterates with this DataSet's own cursor. */
    @Override
    Iterator<Row> iterator();

    /** True when the DataSet has no rows. */
    boolean isEmpty();

    @Override
    void close();

    DataSet copy();

    /** "expr [as] alias, ..."; a column is named by its alias, else by its expression text. */
    DataSet select(String fields);

    DataSet filter(String expr);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    /** Each item "field [asc|desc]", or a comma list of them. */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    /** This DataSet's rows followed by the others' rows, columns matched by position. */
    DataSet union(DataSet... others);

    DataSet top(int n);

    DataSet map(MapFunction fn);

    CachedDataSet cache(CacheHint hint);
}

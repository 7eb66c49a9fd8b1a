// Stand-in for the master-data module's data-stream row collector: receives the rows a stream function emits.
package kd.bd.mpdm.business.datastream;

public interface RowCollector {

    void collect(Object[] values);
}

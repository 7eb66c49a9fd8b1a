// Stand-in for the host platform's transaction handle. The stand-in runs each statement on its
// own (auto-commit), so a rollback mark undoes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}

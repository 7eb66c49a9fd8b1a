// Stand-in for the host platform's transaction handle. The stand-in runs each statement on its
// own (auto-commit); a rollback mark is kept but undoes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}

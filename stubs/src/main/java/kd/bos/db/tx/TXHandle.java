// Stand-in for the host platform's transaction handle (commits on close unless marked for rollback).
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {
    private final Object token;
    private boolean rollback;
    private boolean closed;

    TXHandle(Object token) {
        this.token = token;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            Store.rollbackTransaction(token);
        } else {
            Store.commitTransaction(token);
        }
    }
}

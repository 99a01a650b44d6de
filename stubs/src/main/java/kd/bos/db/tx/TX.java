// Stand-in for the host platform's transaction control.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TX {
    /** A new transaction whose committed work survives a rollback of the surrounding one. */
    public static TXHandle requiresNew() {
        return new TXHandle(Store.beginRequiresNew());
    }
}

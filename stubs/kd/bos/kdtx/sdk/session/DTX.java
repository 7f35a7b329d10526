/*
 * Stand-in for the platform's distributed transaction: opens a handle that runs its registered
 * services when it closes.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;

public final class DTX {

    private DTX() {
    }

    public static DTXHandle requiresNew(String name, DBRoute route) {
        return new DTXHandle();
    }
}

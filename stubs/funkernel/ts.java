// Stand-in for androidx.room.SharedSQLiteStatement under the obfuscated name the generated Room code
// of com.galvovik.dapp.data uses: one compiled statement (query b) shared between uses, a = acquire,
// c = release; a second user while it is taken gets a statement of its own.
package funkernel;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ts {
    private final jr database;
    private final AtomicBoolean lock = new AtomicBoolean(false);
    private volatile jf statement;

    public ts(jr database) {
        this.database = database;
    }

    public abstract String b();

    public ju a() {
        if (!lock.compareAndSet(false, true)) {
            return database.compileStatement(b());
        }
        if (statement == null) {
            statement = database.compileStatement(b());
        }
        return statement;
    }

    public void c(ju released) {
        if (released == statement) {
            lock.set(false);
        }
    }
}

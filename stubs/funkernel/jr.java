// Stand-in for androidx.room.RoomDatabase under the obfuscated name the generated Room code of
// com.galvovik.dapp.data uses (Room 2.0 internals the served Room cannot take): the database behind a
// generated _Impl, on android.database.sqlite.
package funkernel;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.room.RoomDatabase;

import java.util.concurrent.Executor;

public abstract class jr {
    private SQLiteOpenHelper openHelper;
    private Executor queryExecutor;
    private final si invalidationTracker = new si();
    // Set by setTransactionSuccessful, read when the outermost transaction ends.
    private boolean transactionSuccessful;

    /** The generated _Impl's open helper: opens the database file and creates its tables. */
    protected abstract SQLiteOpenHelper createOpenHelper(c9 configuration);

    public void init(c9 configuration) {
        openHelper = createOpenHelper(configuration);
        // journalMode 3 is WRITE_AHEAD_LOGGING, 2 TRUNCATE.
        openHelper.setWriteAheadLoggingEnabled(configuration.journalMode == 3);
        queryExecutor = configuration.queryExecutor;
    }

    private SQLiteDatabase database() {
        return openHelper.getWritableDatabase();
    }

    public Executor getQueryExecutor() {
        return queryExecutor;
    }

    public si getInvalidationTracker() {
        return invalidationTracker;
    }

    public jf compileStatement(String sql) {
        return new jf(database().compileStatement(sql));
    }

    /** Runs the query with its arguments bound by type, as the framework helper of androidx.sqlite does. */
    public Cursor query(final iu query) {
        return database().rawQueryWithFactory((db, driver, editTable, program) -> {
            query.bindTo(new if_(program));
            return new SQLiteCursor(driver, editTable, program);
        }, query.getSql(), new String[0], null);
    }

    public void beginTransaction() {
        database().beginTransaction();
    }

    public void setTransactionSuccessful() {
        database().setTransactionSuccessful();
        transactionSuccessful = true;
    }

    /** A committed outermost transaction tells the invalidation tracker's observers. */
    public void endTransaction() {
        SQLiteDatabase db = database();
        db.endTransaction();
        if (!db.inTransaction()) {
            boolean committed = transactionSuccessful;
            transactionSuccessful = false;
            if (committed) {
                invalidationTracker.b();
            }
        }
    }

    /** Stands for RoomDatabase.MigrationContainer. */
    public static class b extends RoomDatabase.MigrationContainer {
    }
}

// Stand-in for androidx.room.DatabaseConfiguration (Room 2.0's 10-argument form) under the obfuscated
// name the generated Room code of com.galvovik.dapp.data uses. journalMode is the JournalMode
// ordinal + 1: 1 AUTOMATIC, 2 TRUNCATE, 3 WRITE_AHEAD_LOGGING.
package funkernel;

import android.content.Context;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class c9 {
    public final Context context;
    public final String name;
    public final hf sqliteOpenHelperFactory;
    public final int journalMode;
    public final Executor queryExecutor;

    public c9(Context context, String name, hf sqliteOpenHelperFactory, jr.b migrationContainer,
            List<Object> callbacks, boolean allowMainThreadQueries, int journalMode,
            Executor queryExecutor, boolean requireMigration, Set<Integer> migrationNotRequiredFrom) {
        this.context = context;
        this.name = name;
        this.sqliteOpenHelperFactory = sqliteOpenHelperFactory;
        this.journalMode = journalMode;
        this.queryExecutor = queryExecutor;
    }
}

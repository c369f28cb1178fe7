// Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory under the obfuscated
// name the generated Room code of com.galvovik.dapp.data uses: makes the android.database.sqlite
// open helper of a database file.
package funkernel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class hf {
    public SQLiteOpenHelper create(Context context, String name, int version,
            final Callback callback) {
        return new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Creates the tables of a new database file. */
    public interface Callback {
        void onCreate(SQLiteDatabase db);
    }
}

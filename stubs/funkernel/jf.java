// Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteStatement under the obfuscated name the
// generated Room code of com.galvovik.dapp.data uses: the served SupportSQLiteStatement over
// android.database.sqlite.SQLiteStatement e (a = executeUpdateDelete).
package funkernel;

import android.database.sqlite.SQLiteStatement;

public class jf extends if_ implements ju {
    public final SQLiteStatement e;

    public jf(SQLiteStatement delegate) {
        super(delegate);
        this.e = delegate;
    }

    public int a() {
        return e.executeUpdateDelete();
    }

    @Override
    public void execute() {
        e.execute();
    }

    @Override
    public int executeUpdateDelete() {
        return a();
    }

    @Override
    public long executeInsert() {
        return e.executeInsert();
    }

    @Override
    public long simpleQueryForLong() {
        return e.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return e.simpleQueryForString();
    }
}

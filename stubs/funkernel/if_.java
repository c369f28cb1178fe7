// Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteProgram (obfuscated name "if", a Java
// keyword, hence if_) used by the generated Room code of com.galvovik.dapp.data: the served
// SupportSQLiteProgram over android.database.sqlite.SQLiteProgram d.
package funkernel;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

public class if_ implements SupportSQLiteProgram {
    public final SQLiteProgram d;

    public if_(SQLiteProgram delegate) {
        this.d = delegate;
    }

    @Override
    public void bindNull(int index) {
        d.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        d.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        d.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        d.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        d.bindBlob(index, value);
    }

    @Override
    public void clearBindings() {
        d.clearBindings();
    }

    @Override
    public void close() {
        d.close();
    }
}

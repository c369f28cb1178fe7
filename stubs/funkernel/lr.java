// Stand-in for androidx.room.RoomSQLiteQuery under the obfuscated name the generated Room code of
// com.galvovik.dapp.data uses: a query and its arguments (c = acquire, d/e/f = bindLong/Null/String,
// g = release), bound by the served SimpleSQLiteQuery.bind.
package funkernel;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteProgram;

public final class lr implements iu {
    private final String sql;
    private final Object[] args;

    private lr(String sql, int argCount) {
        this.sql = sql;
        this.args = new Object[argCount];
    }

    public static lr c(String sql, int argCount) {
        return new lr(sql, argCount);
    }

    public void d(int index, long value) {
        args[index - 1] = value;
    }

    public void e(int index) {
        args[index - 1] = null;
    }

    public void f(int index, String value) {
        args[index - 1] = value;
    }

    /** Room pools its queries; nothing is pooled here. */
    public void g() {
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        SimpleSQLiteQuery.bind(statement, args);
    }

    @Override
    public int getArgCount() {
        return args.length;
    }
}

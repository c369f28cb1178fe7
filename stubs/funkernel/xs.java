// Stand-in for androidx.sqlite.db.SimpleSQLiteQuery under the obfuscated name the code of
// com.galvovik.dapp.data uses: hands on to the served (final) class.
package funkernel;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteProgram;

public class xs implements iu {
    private final SimpleSQLiteQuery query;

    public xs(String sql) {
        query = new SimpleSQLiteQuery(sql);
    }

    @Override
    public String getSql() {
        return query.getSql();
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        query.bindTo(statement);
    }

    @Override
    public int getArgCount() {
        return query.getArgCount();
    }
}

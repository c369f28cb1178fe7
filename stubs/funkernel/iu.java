// Stand-in for androidx.sqlite.db.SupportSQLiteQuery under the obfuscated name the generated Room
// code of com.galvovik.dapp.data uses: the served interface.
package funkernel;

import androidx.sqlite.db.SupportSQLiteQuery;

public interface iu extends SupportSQLiteQuery {
}

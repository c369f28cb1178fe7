// Stand-in for androidx.sqlite.db.SupportSQLiteStatement under the obfuscated name the generated Room
// code of com.galvovik.dapp.data uses: the served interface.
package funkernel;

import androidx.sqlite.db.SupportSQLiteStatement;

public interface ju extends SupportSQLiteStatement {
}

// Stand-in for androidx.room.EntityInsertionAdapter under the obfuscated name the generated Room code
// of com.galvovik.dapp.data uses: a shared insert statement and its binder d (insert is inlined into
// the DAO).
package funkernel;

public abstract class mc extends ts {
    public mc(jr database) {
        super(database);
    }

    public abstract void d(ju statement, Object entity);
}

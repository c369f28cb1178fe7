// Stand-in for androidx.lifecycle.ComputableLiveData (raw, Room 2.0 form) under the obfuscated name the
// generated Room code of com.galvovik.dapp.data uses: the served ComputableLiveData, a = compute,
// b = its LiveData.
package funkernel;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;

import java.util.concurrent.Executor;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class c7 extends ComputableLiveData {
    public final LiveData b;

    public c7(Executor executor) {
        super(executor);
        b = getLiveData();
    }

    public abstract Object a();

    @Override
    protected Object compute() {
        return a();
    }
}

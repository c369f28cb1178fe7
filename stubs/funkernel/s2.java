// Stand-in for androidx.arch.core.executor.ArchTaskExecutor's statics under the obfuscated name the
// code of com.galvovik.dapp.data uses: c is the served ArchTaskExecutor's I/O executor.
package funkernel;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

public class s2 {
    public static final Executor c = ArchTaskExecutor.getIOThreadExecutor();
}

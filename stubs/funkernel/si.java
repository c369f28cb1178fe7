// Stand-in for androidx.room.InvalidationTracker under the obfuscated name the generated Room code of
// com.galvovik.dapp.data uses: a = addObserver; without Room's triggers, b tells every observer its
// tables changed when a write transaction commits.
package funkernel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class si {
    private final List<c> observers = new CopyOnWriteArrayList<>();

    public void a(c observer) {
        observers.add(observer);
    }

    void b() {
        for (c observer : observers) {
            observer.a(observer.tables);
        }
    }

    /** Stands for InvalidationTracker.Observer; a = onInvalidated. */
    public abstract static class c {
        final Set<String> tables;

        public c(String firstTable, String... rest) {
            Set<String> names = new HashSet<>(Arrays.asList(rest));
            names.add(firstTable);
            tables = Collections.unmodifiableSet(names);
        }

        public abstract void a(Set<String> tables);
    }
}

/*
 * Exercises LocalDbManager's app list by adding apps, reordering all or some of them and deleting
 * one, seen both through direct reads and through a LiveData observer. setUp makes the
 * architecture components' executor run disk and main-thread work inline. Each write and its
 * notification therefore finish before the call returns, and the observer's history can be
 * compared exactly. The manager is a singleton, so the second test first deletes whatever rows are
 * present.
 */
package com.galvovik.dapp.data;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalDbManagerTest {
    /**
     * A tiny 4x4 bitmap serves as the icon for every added app.
     */
    private final Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    private LocalDbManager manager;

    @Before
    public void setUp() {
        // The query executor and LiveData's main-thread posts run at once, on the test's thread.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public boolean isMainThread() {
                return true;
            }
        });
        manager = LocalDbManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Passing null restores the default executor, so other tests don't keep running work
        // inline.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    private static List<String> names(List<LocalDbBean> beans) {
        List<String> names = new ArrayList<>();
        for (LocalDbBean bean : beans) {
            names.add(bean.aName);
        }
        return names;
    }

    private void add(String name) {
        // Every app uses uId 0 and the package com.example.<name>, which deleteOne below matches.
        manager.addApp("com.example." + name, 0, name, icon, "app", "/data/" + name + ".apk", null);
    }

    @Test
    public void addsOrdersAndDeletesAppsWhileAnObserverSeesTheChanges() {
        List<List<String>> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner, and its first delivery is the list as it
        // stands, here empty.
        manager.getAllObserve(null).observeForever(list -> seen.add(names(list)));

        add("A");
        add("B");
        List<LocalDbBean> all = manager.getAppAll();
        assertEquals(Arrays.asList("A", "B"), names(all));

        // Passes the two rows in swapped order, which becomes their stored order.
        manager.updateOrder(Arrays.asList(all.get(1), all.get(0)));
        assertEquals(Arrays.asList("B", "A"), names(manager.getAppAll()));

        manager.deleteOne(0, "com.example.A");
        assertEquals(Collections.singletonList("B"), names(manager.getAppAll()));
        // The order update runs outside a transaction, so (as with Room) observers hear of it with
        // the next write.
        assertEquals(Arrays.asList(Collections.emptyList(), Arrays.asList("A"), Arrays.asList("A", "B"),
                Arrays.asList("B")), seen);
    }

    @Test
    public void reorderingSomeAppsLeavesTheOthersInTheirPlace() {
        // Clears any rows left in the singleton's database, so the order below starts from A, B,
        // C.
        for (LocalDbBean bean : manager.getAppAll()) {
            manager.deleteOne(bean.uId, bean.pName);
        }
        add("A");
        add("B");
        add("C");
        List<LocalDbBean> all = manager.getAppAll();

        // Only A and B are reordered; C, not in the list, keeps its third place.
        manager.updateOrder(Arrays.asList(all.get(1), all.get(0)));
        // An empty list reorders nothing and leaves B, A, C as they are.
        manager.updateOrder(Collections.emptyList());
        assertEquals(Arrays.asList("B", "A", "C"), names(manager.getAppAll()));
    }
}

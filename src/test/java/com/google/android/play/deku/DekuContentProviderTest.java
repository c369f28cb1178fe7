/*
 * Checks that the content provider registered as Process0 answers a query with the experiment data
 * last handed to the lifecycle manager's controller callback, and answers null for any other path.
 * setUp registers the provider under the authority before each test, so queries through the
 * application's resolver reach it.
 */
package com.google.android.play.deku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DekuContentProviderTest {
    private static final String AUTHORITY = "com.alletia.cyriren.gpdeku.contentprovider0";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Queries to this authority reach the provider only after this registration, and it is
        // repeated before each test.
        Robolectric.setupContentProvider(DekuContentProvider.Process0.class, AUTHORITY);
    }

    @Test
    public void answersTheExperimentDataTheControllerGave() {
        Bundle info = new Bundle();
        info.putString("sidekick_flag", "on");
        // The data goes in through the controller callback, not through the provider, so the test
        // passes only if the provider reads what the callback stored.
        new DekuLifecycleManager(app).getDekuControllerCallbackForTesting().onExperimentInfoUpdated(info);

        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/sidekickexperimentdata"),
                new String[] {"sidekick_flag"}, null, null, null)) {
            // A single row is expected, with column 0 holding the value of the projected
            // sidekick_flag column.
            assertTrue(cursor.moveToFirst());
            assertEquals("on", cursor.getString(0));
        }
    }

    @Test
    public void otherPathsAnswerNothing() {
        assertNull(app.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/other"), null, null, null, null));
    }
}

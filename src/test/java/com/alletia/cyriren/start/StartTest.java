package com.alletia.cyriren.start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensTheManifestsLauncher() throws Exception {
        Activity activity = Start.launch(new PrintStream(new ByteArrayOutputStream()));
        assertEquals("com.epicgames.ue4.GameActivity", activity.getClass().getName());
    }
}

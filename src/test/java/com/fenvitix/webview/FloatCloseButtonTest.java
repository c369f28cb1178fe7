/*
 * Checks that FloatCloseButton, once added to a root layout, becomes that layout's visible child,
 * reports itself available and calls its callback once per click.
 */
package com.fenvitix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatCloseButtonTest {

    @Test
    public void buttonShowsInTheRootAndCallsBackOnClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // A one-element array lets the lambda count clicks while the variable it captures stays
        // effectively final.
        int[] clicks = {0};
        FloatCloseButton button = new FloatCloseButton(activity, () -> clicks[0]++);
        button.addToRoot(root);

        assertTrue(button.isAvailable());
        assertSame(root, button.getParent());
        assertEquals(View.VISIBLE, button.getVisibility());
        // performClick runs the click listener synchronously, so the count is already 1 on the
        // next line.
        button.performClick();
        assertEquals(1, clicks[0]);
    }
}

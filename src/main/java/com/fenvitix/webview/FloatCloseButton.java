/*
 * An image button that looks up its icon by drawable resource name when built, hides itself if
 * none is found, and passes clicks to a Callback. The constructor sets mAvailable once, and
 * addToRoot checks it before placing the button in the bottom-end corner of a root layout, with a
 * margin scaled by screen density.
 */
package com.fenvitix.webview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.fenvitix.foundation.INTLLog;

/**
 * Self-built close button widget.
 */
public class FloatCloseButton extends ImageButton {

    private static final String TAG = "FloatCloseButton";
    private static final String RES_NAME_PREFERRED = "js_float_close";
    private static final String RES_NAME_FALLBACK = "intl_webview_btn_close";
    private static final int MARGIN_DP = 20;

    public interface Callback {
        void onClick();
    }

    private final Callback mCallback;
    /**
     * True only when a drawable was found; addToRoot and isAvailable read it.
     */
    private final boolean mAvailable;

    public FloatCloseButton(Context context, Callback callback) {
        super(context);
        mCallback = callback;

        // Try preferred resource first, fall back to built-in, then hide if neither exists.
        int resId = context.getResources().getIdentifier(RES_NAME_PREFERRED, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name, so 0 starts the fallback lookup.
        if (resId == 0) {
            resId = context.getResources().getIdentifier(RES_NAME_FALLBACK, "drawable", context.getPackageName());
        }
        if (resId == 0) {
            INTLLog.w("FloatCloseButton no drawable found for '" + RES_NAME_PREFERRED + "' or '" + RES_NAME_FALLBACK + "', button will be hidden");
            setVisibility(GONE);
            mAvailable = false;
        } else {
            setImageResource(resId);
            // Make the default button background fully transparent.
            if (getBackground() != null) {
                getBackground().setAlpha(0);
            }
            setOnClickListener(v -> {
                // A null callback is accepted, and clicks are then ignored.
                if (mCallback != null) {
                    mCallback.onClick();
                }
            });
            mAvailable = true;
        }
    }

    /**
     * Add this widget to the bottom-end corner of rootLayout.
     * Does nothing if the drawable resource was missing.
     */
    public void addToRoot(ViewGroup rootLayout) {
        if (!mAvailable) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels and truncates the result, e.g. density 2.75 times 20 gives 55 px.
        int marginPx = (int) (density * MARGIN_DP);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        // Only the right and bottom margins are set, which keeps the button off those edges.
        lp.setMargins(0, 0, marginPx, marginPx);
        rootLayout.addView(this, lp);
    }

    public boolean isAvailable() {
        return mAvailable;
    }
}

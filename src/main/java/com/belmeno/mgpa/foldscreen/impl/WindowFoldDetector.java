/*
 * Derives fold status from the hinge angle sensor. isSupported() looks up the sensor once, caches
 * the answer and registers a listener that keeps the latest angle in a static field.
 * getFoldStatus() only reads that angle, so it gives UNKNOWN until isSupported() has run on a
 * device with the sensor and a first reading has arrived.
 */
package com.belmeno.mgpa.foldscreen.impl;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

/**
 * Fold state from the hinge angle sensor: listened to from the first isSupported() call on; the
 * last angle read gives the state.
 */
public class WindowFoldDetector {
    private static final float FOLDED_MAX = 15f;
    private static final float FLAT_MIN = 165f;
    /**
     * -1 marks that no reading has arrived yet.
     */
    private static volatile float sHingeAngle = -1f;
    private static Boolean sSupported;

    /**
     * Synchronized so two first calls cannot both register a listener.
     */
    public static synchronized boolean isSupported() {
        if (sSupported == null) {
            Context context = FoldScreenHelper.getInstance().getAppContext();
            SensorManager sm = context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor hinge = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
            // A missing context, sensor service or sensor caches false for good; later calls never
            // retry.
            sSupported = hinge != null;
            if (hinge != null) {
                sm.registerListener(new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        sHingeAngle = event.values[0];
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                }, hinge, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return sSupported;
    }

    public static int getFoldStatus(Activity activity) {
        float angle = sHingeAngle;
        if (angle < 0) {
            return FoldScreenHelper.UNKNOWN;
        }
        // Thresholds are in degrees. For example, 10 gives FOLD, 90 HALF_FOLD and 170 FLAT;
        // exactly 15 counts as FOLD and exactly 165 as FLAT.
        if (angle <= FOLDED_MAX) {
            return FoldScreenHelper.STATUS_FOLD;
        }
        return angle >= FLAT_MIN ? FoldScreenHelper.STATUS_FLAT : FoldScreenHelper.STATUS_HALF_FOLD;
    }
}

/*
 * Wraps the JNI calls that get a SurfaceControl for a View, make a mirror SurfaceControl and
 * release one. initialize must run first: it loads the native library and runs native setup, and
 * the other public methods throw IllegalStateException until it has.
 */
package com.google.android.play.deku.screencapture;

import android.view.SurfaceControl;
import android.view.View;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

/** Helper class for jni native calls. */
class NativeBridge {
  /**
   * Set only after the library load and native setup both return, so if either throws this stays
   * false and a later initialize tries again.
   */
  private final AtomicBoolean initialized = new AtomicBoolean(false);

  public NativeBridge() {}

  public final void initialize() {
    if (initialized.get()) {
      return;
    }

    LibraryLoader.load();

    nativeInitialize();

    initialized.set(true);
  }

  public final SurfaceControl getSurfaceControl(View renderView) {
    checkInitialized();
    return nativeGetSurfaceControl(renderView);
  }

  public final SurfaceControl getMirrorSurfaceControl(SurfaceControl sc) {
    checkInitialized();
    return nativeGetMirrorSurfaceControl(sc);
  }

  public final void releaseSurfaceControl(SurfaceControl sc) {
    checkInitialized();
    nativeReleaseSurfaceControl(sc);
  }

  @Keep
  private static native void nativeInitialize();

  @Keep
  private static native SurfaceControl nativeGetSurfaceControl(View renderView);

  @Keep
  private static native SurfaceControl nativeGetMirrorSurfaceControl(SurfaceControl sc);

  @Keep
  private static native void nativeReleaseSurfaceControl(SurfaceControl sc);

  private void checkInitialized() {
    if (!initialized.get()) {
      throw new IllegalStateException("Native library is not initialized");
    }
  }
}

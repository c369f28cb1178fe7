// Stand-in for kk_image's JNI bitmap helper (AndroidBitmap_lockPixels, native library not here): copies the bitmap's
// RGBA pixels into native memory (sun.misc.Unsafe) and gives that address, as Dart reads it through FFI.
package com.cyriren.kk_image.util;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class NativeBitmapUtil {
    private NativeBitmapUtil() {
    }

    public static long address(Bitmap bitmap) {
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        byte[] bytes = pixels.array();
        long addr = NativeMemory.UNSAFE.allocateMemory(Math.max(1, bytes.length));
        for (int i = 0; i < bytes.length; i++) {
            NativeMemory.UNSAFE.putByte(addr + i, bytes[i]);
        }
        return addr;
    }

    /** Reads and writes native memory in place of JNI. */
    public static final class NativeMemory {
        public static final sun.misc.Unsafe UNSAFE;

        static {
            try {
                java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                UNSAFE = (sun.misc.Unsafe) f.get(null);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        public static byte[] read(long addr, int length) {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = UNSAFE.getByte(addr + i);
            }
            return bytes;
        }
    }
}

// Stand-in for the Deku SDK's loader of its native screen-capture library, which is not here:
// loading fails as it does on a device without the library.
package com.google.android.play.deku.screencapture;

final class LibraryLoader {
    static void load() {
        throw new UnsatisfiedLinkError("Deku native screen-capture library is not here");
    }
}

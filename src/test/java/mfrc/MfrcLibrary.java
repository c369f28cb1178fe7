// Loads the stand-in MFRC native library (stubs/mfrc/mfrc.c, found from the working folder: the repo or app/) as the
// game does at its start: builds it with the machine's gcc for this JVM once (into java.io.tmpdir), then loads it.
package mfrc;

import java.io.File;
import java.nio.file.Files;

public final class MfrcLibrary {
    /**
     * Guarded by the lock on load; set only after a successful System.load, so a failed build is
     * tried again on the next call.
     */
    private static boolean loaded;

    public static synchronized void load() throws Exception {
        if (loaded) {
            return;
        }
        File dir = Files.createTempDirectory("mfrc").toFile();
        File source = new File(System.getProperty("user.dir"), "stubs/mfrc/mfrc.c");
        if (!source.isFile()) {
            source = new File(System.getProperty("user.dir"), "../stubs/mfrc/mfrc.c");
        }
        File library = new File(dir, "libmfrc.so");
        String javaHome = System.getProperty("java.home");
        // JNI headers come from the running JVM's java.home, with include/linux added for the
        // platform header.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I", javaHome + "/include",
                "-I", javaHome + "/include/linux", "-o", library.getPath(), source.getPath())
                .redirectErrorStream(true).start();
        // Output is read in full before waitFor, so a chatty compiler can't fill the pipe and
        // stall; stderr is merged in for the error message.
        String output = new String(gcc.getInputStream().readAllBytes());
        if (gcc.waitFor() != 0) {
            throw new IllegalStateException("gcc failed: " + output);
        }
        System.load(library.getAbsolutePath());
        loaded = true;
    }
}

// Stand-in for com.alletia.mmkv.MMKV, a renamed MMKV key/value store whose native library can't load here.
// A small file-backed store: one file per mmapID under the root directory, written on every change and, in
// multi-process mode (2), read again when another process has changed the file. It has the members MMKVUtil and
// ParcelableMMKV call; there is no ashmem here.
package com.alletia.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MMKV {
    /** Loads the store's native library (there is none in this stand-in). */
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    public static final int MULTI_PROCESS_MODE = 2;
    private static final Map<String, MMKV> opened = new HashMap<>();
    private static String rootDir;

    private final String mmapID;
    private final File file;
    private final boolean multiProcess;
    /**
     * Only returned by cryptKey(): values are written unencrypted, where MMKV encrypts the file
     * with this key.
     */
    private final String cryptKey;
    private HashMap<String, Object> values = new HashMap<>();
    private long loadedStamp = -1;

    private MMKV(String mmapID, int mode, String cryptKey) {
        this.mmapID = mmapID;
        this.file = new File(rootDir, mmapID);
        this.multiProcess = mode == MULTI_PROCESS_MODE;
        this.cryptKey = cryptKey;
        load();
    }

    /**
     * Returns the root directory. As in a new process, stores opened after it are read afresh from their files.
     */
    public static synchronized String initialize(Context context, String root, LibLoader loader, MMKVLogLevel level) {
        // context, loader and level are ignored, whereas MMKV loads its native library through
        // loader; clearing opened also drops earlier instances.
        new File(root).mkdirs();
        rootDir = root;
        opened.clear();
        return root;
    }

    public static MMKV defaultMMKV(int mode, String cryptKey) {
        return open("mmkv.default", mode, cryptKey);
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        return open(mmapID, mode, null);
    }

    /**
     * fd and metaFD are ignored, and the store is the file named mmapID, not an ashmem region.
     */
    public static MMKV mmkvWithAshmemFD(String mmapID, int fd, int metaFD, String cryptKey) {
        return open(mmapID, MULTI_PROCESS_MODE, cryptKey);
    }

    private static synchronized MMKV open(String mmapID, int mode, String cryptKey) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        String key = rootDir + "/" + mmapID;
        MMKV kv = opened.get(key);
        if (kv == null) {
            kv = new MMKV(mmapID, mode, cryptKey);
            opened.put(key, kv);
        }
        return kv;
    }

    public String mmapID() {
        return mmapID;
    }

    /**
     * Always -1, where MMKV returns the ashmem file descriptor.
     */
    public int ashmemFD() {
        return -1;
    }

    public int ashmemMetaFD() {
        return -1;
    }

    public String cryptKey() {
        return cryptKey;
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : new HashSet<>(value));
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean decodeBool(String key, boolean def) {
        return get(key, def, Boolean.class);
    }

    public long decodeLong(String key, long def) {
        return get(key, def, Long.class);
    }

    public int decodeInt(String key, int def) {
        return get(key, def, Integer.class);
    }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> def) {
        return get(key, def, Set.class);
    }

    public String decodeString(String key, String def) {
        return get(key, def, String.class);
    }

    public synchronized void removeValueForKey(String key) {
        load();
        if (values.remove(key) != null) {
            save();
        }
    }

    public synchronized boolean containsKey(String key) {
        load();
        return values.containsKey(key);
    }

    public synchronized String[] allKeys() {
        load();
        return values.keySet().toArray(new String[0]);
    }

    private synchronized boolean put(String key, Object value) {
        load();
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return save();
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T get(String key, T def, Class<?> type) {
        load();
        Object value = values.get(key);
        return type.isInstance(value) ? (T) value : def;
    }

    /** Reads the file when it changed since the last read (only the first time unless multi-process). */
    @SuppressWarnings("unchecked")
    private void load() {
        long stamp = file.exists() ? file.lastModified() ^ file.length() : 0;
        if (loadedStamp != -1 && (!multiProcess || stamp == loadedStamp)) {
            return;
        }
        loadedStamp = stamp;
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            values = (HashMap<String, Object>) in.readObject();
        } catch (Exception e) {
            values = new HashMap<>();
        }
    }

    private boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(values);
        } catch (Exception e) {
            return false;
        }
        boolean ok = tmp.renameTo(file);
        loadedStamp = file.lastModified() ^ file.length();
        return ok;
    }
}

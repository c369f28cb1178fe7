/*
 * Setters fill one image's fields and build copies them into a new map on each call; unset fields
 * stay 0 or null.
 */
package imagecache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Builds the image reply Dart reads: {address, format, width, height, id}; each builder gets a new id. */
public final class ImageInfoBuilder {
    /**
     * Shared across threads, so concurrent builders still get distinct ids: 1, 2, 3 and so on in
     * creation order.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /**
     * Fixed when the builder is created, so repeated build calls report the same id.
     */
    private final long id = NEXT_ID.getAndIncrement();
    private long address;
    private String format;
    private int width;
    private int height;

    public void setAddress(long address) {
        this.address = address;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getId() {
        return id;
    }

    public Map<String, Object> build() {
        Map<String, Object> info = new HashMap<>();
        info.put("address", address);
        info.put("format", format);
        info.put("width", width);
        info.put("height", height);
        info.put("id", id);
        return info;
    }
}

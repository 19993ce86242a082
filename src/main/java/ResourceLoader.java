import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One resource per id, shipped in the jar as "/" + id. A PNG loads as an Image, any other file
 * as an int[] of its big-endian ints. Kept objects are found by id until they are released.
 */
public final class ResourceLoader {
    private static Hashtable kept = new Hashtable();
    private static Vector requested = new Vector();

    /**
     * Mode 2 keeps what was loaded, so that getImage finds it.
     */
    public static Object get(int id, int mode) throws IOException {
        byte[] data = getData(id);
        Object result;
        if (data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            result = Image.createImage(data, 0, data.length);
        } else {
            int[] values = new int[data.length / 4];
            for (int i = 0; i < values.length; i++) {
                values[i] = (data[4 * i] & 255) << 24 | (data[4 * i + 1] & 255) << 16 | (data[4 * i + 2] & 255) << 8 | data[4 * i + 3] & 255;
            }
            result = values;
        }
        if (mode == 2) {
            put(id, result);
        }
        return result;
    }

    public static Image getImage(int id) {
        return (Image) kept.get(new Integer(id));
    }

    public static void put(int id, Object object) {
        kept.put(new Integer(id), object);
    }

    /**
     * The bytes that loadRequested read ahead, or else the resource read now.
     */
    public static byte[] getData(int id) throws IOException {
        Object data = kept.get(new Integer(id));
        if (data instanceof byte[]) {
            return (byte[]) data;
        }
        InputStream in = ResourceLoader.class.getResourceAsStream("/" + id);
        if (in == null) {
            throw new IOException("No resource " + id);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    public static void request(int id, int mode) {
        requested.addElement(new Integer(id));
    }

    public static void loadRequested() throws IOException {
        for (int i = 0; i < requested.size(); i++) {
            int id = ((Integer) requested.elementAt(i)).intValue();
            put(id, getData(id));
        }
        requested.removeAllElements();
    }

    public static void release(int id, int mode) {
        kept.remove(new Integer(id));
    }
}

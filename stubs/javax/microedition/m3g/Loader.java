// Stand-in for JSR 184's Loader, which no registry serves. It reads the Group and World records
// of an uncompressed M3G file, with each Group's children; other records load as nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;

public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final int GROUP = 9;
    private static final int WORLD = 22;
    private final byte[] data;
    private int pos;

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    /**
     * Returns the Groups and Worlds of the file in file order.
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        Loader reader = new Loader(data, offset);
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (reader.readByte() != (IDENTIFIER[i] & 0xFF)) {
                throw new IOException("Not an M3G file");
            }
        }
        // Object index 0 is the null reference; the file's objects count from 1.
        Vector objects = new Vector();
        objects.addElement(null);
        Vector loaded = new Vector();
        while (reader.pos < data.length) {
            int sectionStart = reader.pos;
            if (reader.readByte() != 0) {
                throw new IOException("Compressed M3G sections are not supported");
            }
            int sectionEnd = sectionStart + reader.readInt();
            reader.readInt();
            // The section ends with a four byte checksum.
            while (reader.pos < sectionEnd - 4) {
                int type = reader.readByte();
                int end = reader.readInt();
                end += reader.pos;
                Group group = null;
                if (type == GROUP || type == WORLD) {
                    group = type == GROUP ? new Group() : new World();
                    reader.readGroup(group, objects);
                    loaded.addElement(group);
                }
                objects.addElement(group);
                reader.pos = end;
            }
            reader.pos = sectionEnd;
        }
        Object3D[] result = new Object3D[loaded.size()];
        loaded.copyInto(result);
        return result;
    }

    // Skips the Object3D, Transformable and Node fields, then reads the children.
    private void readGroup(Group group, Vector objects) throws IOException {
        readInt();
        int skip = 4 * readInt();
        pos += skip;
        for (int parameters = readInt(); parameters > 0; parameters--) {
            readInt();
            skip = readInt();
            pos += skip;
        }
        if (readByte() != 0) {
            pos += 40;
        }
        if (readByte() != 0) {
            pos += 64;
        }
        pos += 7;
        if (readByte() != 0) {
            pos += 10;
        }
        for (int children = readInt(); children > 0; children--) {
            int index = readInt();
            if (index <= 0 || index >= objects.size()) {
                throw new IOException("Bad child reference: " + index);
            }
            if (objects.elementAt(index) != null) {
                group.addChild((Node) objects.elementAt(index));
            }
        }
    }

    private int readByte() throws IOException {
        if (pos < 0 || pos >= data.length) {
            throw new IOException("Unexpected end of M3G data");
        }
        return data[pos++] & 0xFF;
    }

    // Little-endian, as all M3G numbers are.
    private int readInt() throws IOException {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }
}

/*
 * Holds one preloaded 3D piece per entry of Screen.SEGMENT_IDS, each built from two consecutive
 * resources: a table of float transforms and offsets, and an M3G scene whose World yields the
 * Group to copy. init must run first to fill the static table. byId then finds a segment by id,
 * and nextGroup hands out copies of its Group, reusing cached copies until reset rewinds every
 * segment's counter.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class Segment implements Screen, ImageIds {
    public Group group;
    /**
     * Per transform, three rows of x, y, z each followed by 1.0, packed into 12 floats; null when
     * the data resource is empty.
     */
    public float[][] transforms;
    /**
     * Float pairs read after the transforms; null when the data resource is empty.
     */
    public float[][] offsets;
    /**
     * Parallel to Screen.SEGMENT_IDS: segments[i] serves id SEGMENT_IDS[i].
     */
    private static Segment[] segments = new Segment[Screen.SEGMENT_IDS.length];
    /**
     * Copies of group made by nextGroup, kept for reuse after reset.
     */
    private Vector pages = new Vector();
    /**
     * Number of copies handed out since the last reset.
     */
    private int nextIndex;

    private Segment(int resourceId) throws IOException {
        byte[] data = ResourceLoader.getData(resourceId);
        ResourceLoader.release(resourceId, 3);
        if (data.length > 0) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            int transformCount = stream.readInt();
            float[][] transforms = new float[transformCount][12];

            for(int i = 0; i < transformCount; ++i) {
                for(int j = 0; j < 3; ++j) {
                    transforms[i][(j << 2) + 0] = stream.readFloat();
                    transforms[i][(j << 2) + 1] = stream.readFloat();
                    transforms[i][(j << 2) + 2] = stream.readFloat();
                    transforms[i][(j << 2) + 3] = 1.0F;
                }
            }

            this.transforms = transforms;
            int offsetCount = stream.readInt();
            float[][] offsets = new float[offsetCount][2];

            for(int i = 0; i < offsetCount; ++i) {
                offsets[i][0] = stream.readFloat();
                offsets[i][1] = stream.readFloat();
            }

            this.offsets = offsets;
            stream.close();
        }

        this.group = findRootGroup(Loader.load(ResourceLoader.getData(resourceId + 1), 0));
        ResourceLoader.release(resourceId + 1, 3);
        this.nextIndex = 0;
    }

    public static void init () throws Exception {
        ResourceLoader.request(5177545, 3);
        ResourceLoader.loadRequested();

        for(int i = 0; i < Screen.SEGMENT_IDS.length; ++i) {
            // Each segment uses two resource ids, its data at base + 2i and its scene at base + 2i
            // + 1, so entry i starts at 5177545 + i * 2.
            segments[i] = new Segment(5177545 + i * 2);
        }
    }

    // Returns the last child group of the last World among the loaded objects.
    private static Group findRootGroup(Object3D[] objects) {
        // Counted once per scene loaded, whether or not a World is found.
        GameState.loadProgress++;
        int i = objects.length;

        while(true) {
            --i;
            if (i < 0) {
                return null;
            }

            if (objects[i] instanceof World) {
                return findChildGroup((World)objects[i]);
            }
        }
    }

    private static Group findChildGroup(Group parent) {
        int i = parent.getChildCount();

        Node child;
        do {
            if (--i < 0) {
                return null;
            }
        } while(!((child = parent.getChild(i)) instanceof Group));

        return (Group)child;
    }

    public static Segment byId(int id) throws Exception {
        for(int i = Screen.SEGMENT_IDS.length; --i >= 0; ) {
            if (Screen.SEGMENT_IDS[i] == id) {
                return segments[i];
            }
        }

        // Ids not in Screen.SEGMENT_IDS raise an IOException rather than returning null.
        throw new IOException(new StringBuffer().append("Can't find segment: ").append(id).toString());
    }

    // Hands out the cached copies in turn, making a new copy once all are in use.
    public final Group nextGroup() {
        Group result;
        if (this.nextIndex < this.pages.size()) {
            result = (Group)this.pages.elementAt(this.nextIndex);
        } else {
            result = GroupFactory.duplicate(this.group);
            this.pages.addElement(result);
        }

        ++this.nextIndex;
        return result;
    }

    /**
     * Rewinds each segment so later nextGroup calls hand out the cached copies again from the
     * first.
     */
    public static void reset() {
        int i = segments.length;

        while(true) {
            --i;
            if (i < 0) {
                return;
            }

            if (segments[i] != null) {
                segments[i].nextIndex = 0;
            }
        }
    }
}

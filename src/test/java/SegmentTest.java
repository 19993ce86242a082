/*
 * Loads every segment once before the tests and checks the results. The tests cover progress
 * counting, each segment's tables and scene, the error for an unknown id, and the pool of group
 * copies that reset rewinds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import javax.microedition.m3g.Group;

import org.junit.BeforeClass;
import org.junit.Test;

public class SegmentTest {
    @BeforeClass
    public static void loadSegments() throws Exception {
        Segment.init();
    }

    @Test
    public void loadsEachSegmentWithItsTableAndScene() throws Exception {
        // init counts loadProgress up once per segment, reaching the length of the id list.
        assertEquals(Screen.SEGMENT_IDS.length, GameState.loadProgress);
        Segment first = Segment.byId(Screen.SEGMENT_IDS[0]);
        // Rows of three floats become rows of four ending in 1.
        assertEquals(1, first.transforms.length);
        assertEquals(1F, first.transforms[0][0], 0F);
        assertEquals(1F, first.transforms[0][3], 0F);
        assertEquals(1F, first.transforms[0][5], 0F);
        assertEquals(10F, first.offsets[0][1], 0F);
        // Its scene group has no children.
        assertEquals(0, first.group.getChildCount());
        Segment last = Segment.byId(Screen.SEGMENT_IDS[2]);
        // A segment with no tables keeps both arrays null.
        assertNull(last.transforms);
        assertNull(last.offsets);
    }

    @Test(expected = IOException.class)
    public void anUnknownIdThrows() throws Exception {
        Segment.byId(-1);
    }

    @Test
    public void nextGroupHandsOutCopiesAndReusesThemAfterReset() throws Exception {
        Segment segment = Segment.byId(Screen.SEGMENT_IDS[1]);
        Group first = segment.nextGroup();
        Group second = segment.nextGroup();
        // Each nextGroup returns a new copy, never the segment's own group.
        assertNotSame(segment.group, first);
        assertNotSame(first, second);
        Segment.reset();
        // After reset, the same copies come back in the order they were first handed out, instead
        // of new duplicates.
        assertSame(first, segment.nextGroup());
        assertSame(second, segment.nextGroup());
    }
}

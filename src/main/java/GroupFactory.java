import javax.microedition.m3g.Group;

/**
 * Makes the copies of a segment's group that Segment.nextGroup hands out.
 */
public final class GroupFactory {
    public static Group duplicate(Group group) {
        return (Group) group.duplicate();
    }
}

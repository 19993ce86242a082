/**
 * The track segments, by id; Segment keeps each at its index here and reads its resources from
 * 5177545 + 2 * index.
 */
public interface Screen {
    int[] SEGMENT_IDS = {0, 1, 2};
}

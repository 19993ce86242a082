/**
 * Ids under which MenuScreen.loadImages keeps the images it composes in ResourceLoader, apart
 * from the ids of the resources shipped in the jar.
 */
public interface ImageIds {
    int ITEM_BG = 25;
    int LABEL_BG = 26;
    int SELECTED_BG = 27;
    int BAND_TOP = 28;
    int BAND_BOTTOM = 29;
    int BAND_LINE = 30;
    int SIDE_SHADE = 31;
}

// Stand-in for JSR 184's World, which no registry serves: the root Group of a scene.
package javax.microedition.m3g;

public class World extends Group {
    public Object3D duplicate() {
        return copyChildrenTo(new World());
    }
}

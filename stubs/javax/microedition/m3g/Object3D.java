// Stand-in for JSR 184's Object3D, which no registry serves: only the members the project calls.
package javax.microedition.m3g;

public abstract class Object3D {
    /**
     * A copy of this object and, for a Group, of all its descendants.
     */
    public abstract Object3D duplicate();
}

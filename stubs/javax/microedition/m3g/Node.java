// Stand-in for JSR 184's Node, which no registry serves. It renders nothing.
package javax.microedition.m3g;

public abstract class Node extends Object3D {
}

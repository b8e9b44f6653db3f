/**
 * A displayable that can take part in animations.
 */
public abstract class Element extends Displayable {
  /** Moves the animation on; true when a repaint is needed. */
  public boolean advance() {
    boolean moved = false;
    // Every child is advanced even after one has moved, so none is left behind.
    for (int i = 0; i < getChildCount(); i++) {
      Displayable d = getChild(i);
      if (d instanceof Element && ((Element) d).advance()) {
        moved = true;
      }
    }
    return moved;
  }
}

/*
 * Calls the listeners in the order they were added, on the calling thread; a listener added twice
 * is called twice.
 */
import java.util.Vector;

/**
 * Hands an event to every listener added.
 */
public final class Broadcaster {
  private final Vector listeners = new Vector();

  public final void add(ActionListener l) {
    listeners.addElement(l);
  }

  public final void fire(ActionEvent evt) {
    for (int i = 0; i < listeners.size(); i++) {
      ((ActionListener) listeners.elementAt(i)).actionPerformed(evt);
    }
  }
}

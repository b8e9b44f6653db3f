/**
 * List screen whose content, when it is an IndexListener, gets index changes only while the screen
 * is shown; onHide removes the listener that onShow added.
 */
public final class PlaylistScreen extends ListBox {

  public PlaylistScreen(Component panel) {
    setContent(panel);
    setAnimated(false);
    setSelectionMode(1);
  }

  protected final void onShow() {
    super.onShow();
    if (getContent() instanceof IndexListener) {
      addIndexListener((IndexListener) getContent());
    }
  }

  protected final void onHide() {
    super.onHide();
    if (getContent() instanceof IndexListener) {
      removeIndexListener((IndexListener) getContent());
    }
  }

  public final void setContent(Component content) {
    if (content instanceof SimpleRenderer) {
      setScrollable(false);
    }
    super.setContent(content);
  }

  public final boolean advance() {
    boolean advanced = super.advance();
    // The content's advance runs only when the list itself had nothing to animate.
    if (!advanced) {
      return ((Element) super.getContent()).advance();
    }
    return advanced;
  }
}

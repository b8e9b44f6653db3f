/**
 * Paints a widget in its current state.
 */
public class Renderer {
  private final Widget widget;

  Renderer(Widget widget) {
    this.widget = widget;
  }

  void paint(Font g) {
    // Painting is left wholly to the widget.
    widget.render(g);
  }
}

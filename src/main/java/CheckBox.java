/**
 * A <code>CheckBox</code> is a standard widget which can be either checked
 * or unchecked.
 */
public class CheckBox extends Widget {

  private boolean checked = false;

  public CheckBox(String text) {
    this(text, null);
  }

  public CheckBox() {
    this("");
  }

  /**
   * Creates a new <code>CheckBox</code> with specified text and image.
   *
   * @param text      the text for this <code>CheckBox</code>
   * @param thumbnail the thumbnail for this <code>CheckBox</code>
   * @see #setChecked
   */
  private CheckBox(String text, Image thumbnail) {
    // The thumbnail argument is not passed on, so a CheckBox never has an image.
    super(text, null);
  }

  protected final String getTypeName() {
    return "CheckBox";
  }

  /**
   * Returns the checked state of this <code>CheckBox</code>.
   *
   * @return <code>true</code> if this <code>CheckBox</code> is checked.
   * @see #setChecked
   */
  public final boolean isChecked() {
    return checked;
  }

  /**
   * Sets the checked state of this <code>CheckBox</code>.
   *
   * @param checked a boolean indicating the checked state of this widget
   * @see #isChecked
   */
  public final void setChecked(boolean checked) {
    this.checked = checked;
    repaint();
  }

  /**
   * The default action associated to a <code>CheckBox</code> is to toggle the
   * checked state if it is enabled.
   */
  final void toggleOnAction() {
    // A disabled box keeps its state, but the superclass action still runs in either case.
    if (isEnabled()) {
      // Unlike setChecked, toggling does not call repaint itself.
      checked = !checked;
    }
    super.toggleOnAction();
  }

  public final void render(Font g) {
    StyleManager.getInstance().getPainter().paintCheckBox(g, this);
  }

  protected final Renderer createRenderer() {
    return StyleManager.getInstance().getPainter().createCheckBoxRenderer(this);
  }

  protected final String describe() {
    return super.describe() + ", selected = " + checked;
  }
}

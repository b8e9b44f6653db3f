/*
 * Holds the text of a one-line input and draws it inside a box. When the constraints include
 * PASSWORD, the text is masked with one asterisk per character. Fire, while the field is enabled,
 * opens a device TextBox with OK and Cancel. commandAction switches back to the canvas and, only
 * for OK, posts the text update and the listener call to the UI thread, because device commands
 * arrive on another thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;

/**
 * A one-line text input; fire opens the device's text editor.
 */
public class CheckBox2 extends Element implements CommandListener {
  private String text;
  private int constraints;
  private boolean enabled = true;
  private ActionListener listener;
  private TextBox editor;
  /**
   * OK is kept in a field so commandAction can recognise it by identity; the Cancel command is
   * created anew each time and is only ever compared against OK.
   */
  private final javax.microedition.lcdui.Command ok = new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1);

  public CheckBox2() {
    this("");
  }

  public CheckBox2(String text) {
    this.text = text;
    setFocusable(true);
  }

  protected String getTypeName() {
    return "TextField";
  }

  public final String getText() {
    return text;
  }

  public final void setText(String t) {
    text = t;
    repaint();
  }

  public final void setConstraints(int c) {
    constraints = c;
  }

  public final void setEnabled(boolean e) {
    enabled = e;
  }

  public final void setListener(ActionListener l) {
    listener = l;
  }

  int getContentWidth() {
    // The preferred width is twelve 'x' characters, whatever the length of the text.
    return getStyle().getTypeface().charWidth('x') * 12;
  }

  public boolean keyPressed(int action) {
    if (action != Canvas.FIRE || !enabled) {
      return false;
    }
    // The editor starts with the current text, holds up to 256 characters and uses the constraints
    // set on this field.
    editor = new TextBox("", text, 256, constraints);
    editor.addCommand(ok);
    editor.addCommand(new javax.microedition.lcdui.Command("Cancel", javax.microedition.lcdui.Command.CANCEL, 1));
    editor.setCommandListener(this);
    AppConfig.getInstance().showNative(editor);
    return true;
  }

  public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
    // The typed text is read before the canvas comes back; on Cancel it is read too but then
    // discarded.
    final String typed = editor.getString();
    AppConfig.getInstance().showNative(null);
    if (c == ok) {
      AppConfig.getInstance().post(new Runnable() {
        public void run() {
          setText(typed);
          if (listener != null) {
            listener.actionPerformed(new ActionEvent(CheckBox2.this));
          }
        }
      });
    }
  }

  public void paint(Font g) {
    super.paint(g);
    String shown = text;
    // Masks only when the PASSWORD modifier bit is set; there is one asterisk for each character
    // of the text.
    if ((constraints & javax.microedition.lcdui.TextField.PASSWORD) != 0) {
      shown = "";
      for (int i = 0; i < text.length(); i++) {
        shown += "*";
      }
    }
    // A disabled field is drawn in grey.
    g.setColor(enabled ? textColor() : 0x808080);
    g.getGraphics().drawRect(contentX() - 1, contentY() - 1, contentWidth() + 1, contentHeight() + 1);
    g.drawString(shown, contentX() + 1, contentY(), getStyle().getTypeface());
  }
}

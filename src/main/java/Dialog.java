/**
 * A window over the current screen. Shown modally it returns the command chosen, which closes it;
 * shown with modal false it stays until dispose() closes it.
 */
public class Dialog extends Screen {
  Screen previous;
  /**
   * True from show until close; close does nothing while it is false, so a second close or dispose
   * has no effect.
   */
  private boolean showing;
  /**
   * The command that closed the dialog, or null when dispose or the Close key closed it.
   */
  private Command result;
  /**
   * Read by area: "North" puts the window at the top, "South" at the bottom, and any other value
   * centres it.
   */
  private String position = "Center";
  private TransitionEffect showEffect;
  private TransitionEffect hideEffect;
  /**
   * When true, a dialog without commands offers Close on the right soft key.
   */
  private boolean cancelable = true;

  public Dialog() {
    this("");
  }

  public Dialog(String title) {
    super(title);
  }

  protected String getTypeName() {
    return "Dialog";
  }

  public static void show(String title, String text, String ok, String cancel) {
    alert(title, text, ok, cancel);
  }

  /** True when the first (ok) command was chosen. */
  public static boolean alert(String title, String text, String ok, String cancel) {
    Dialog d = new Dialog(title);
    d.add(new TextField(text, 1, 20));
    Command okCommand = new Command(ok);
    d.addCommand(okCommand);
    if (cancel != null && cancel.length() > 0) {
      d.addCommand(new Command(cancel));
    }
    // Compared by identity, so this is true only when okCommand itself closed the dialog, and
    // false for the cancel command or a close with no command.
    return d.show("Center", true) == okCommand;
  }

  public static boolean confirm(String title, String text, String ok, String cancel) {
    return alert(title, text, ok, cancel);
  }

  public static void showMessage(String title, String text, String ok, String cancel) {
    alert(title, text, ok, cancel);
  }

  public static Command choose(String title, BorderPanel body, Command[] commands) {
    Dialog d = new Dialog(title);
    d.add(body);
    for (int i = 0; i < commands.length; i++) {
      d.addCommand(commands[i]);
    }
    return d.show("Center", true);
  }

  public static Command showChoice(String title, BorderPanel body, Command[] commands) {
    return choose(title, body, commands);
  }

  /** Shows the dialog modally, or lays it out again when it is already shown. */
  public void show() {
    if (showing) {
      revalidate();
    } else {
      show(position, true);
    }
  }

  /**
   * Pushes the dialog on the AppConfig stack. A non-modal call returns null at once; a modal call
   * waits in waitWhileShown and then returns the command that close stored.
   */
  public final Command show(String pos, boolean modal) {
    position = pos;
    // Cleared so that a dialog shown again does not return an earlier choice.
    result = null;
    showing = true;
    AppConfig.getInstance().push(this);
    if (showEffect != null) {
      showEffect.start(this);
    }
    if (!modal) {
      return null;
    }
    AppConfig.getInstance().waitWhileShown(this);
    return result;
  }

  public final Command showCenter(String pos, boolean modal) {
    return show(pos, modal);
  }

  public final Command showDialog(String pos, boolean modal) {
    return show(pos, modal);
  }

  public final void showModal() {
    show("Center", true);
  }

  /** Closes a dialog shown without waiting. */
  public final void dispose() {
    close(null);
  }

  final boolean isShowing() {
    return showing;
  }

  final void close(Command c) {
    if (!showing) {
      return;
    }
    // The result is stored before the flag is cleared and waiters are notified, so the waiting
    // show returns this command.
    result = c;
    showing = false;
    AppConfig.getInstance().pop(this);
    if (hideEffect != null) {
      AppConfig.getInstance().leave(this, hideEffect);
    }
    // Wakes the threads waiting on this dialog's monitor.
    synchronized (this) {
      notifyAll();
    }
  }

  public final CellStyle getDialogStyle() {
    return getStyle();
  }

  public final BorderPanel getPanel() {
    return this;
  }

  public final void setShowTransition(TransitionEffect t) {
    showEffect = t;
  }

  public final void setHideTransition(TransitionEffect t) {
    hideEffect = t;
  }

  public final void setShowAnimation(TransitionEffect t) {
    showEffect = t;
  }

  public final void setHideAnimation(TransitionEffect t) {
    hideEffect = t;
  }

  public final void setCloseable(boolean b) {
    cancelable = b;
  }

  public final void setCancelable(boolean b) {
    cancelable = b;
  }

  public final void append(Element e) {
    add(e);
  }

  /**
   * Closes first, so the result is stored and the dialog is off the stack before the command's own
   * handling runs.
   */
  void fire(Command c) {
    close(c);
    super.fire(c);
  }

  /**
   * With one or two commands the left key shows the first command's label; with three or more it
   * opens a menu.
   */
  String leftLabel() {
    return size() == 0 ? "" : size() <= 2 ? getCommand(0).getLabel() : "Menu";
  }

  /**
   * Two or more commands put the last one on the right key, and no commands give Close when
   * cancelable; exactly one command leaves the right key empty.
   */
  String rightLabel() {
    return size() >= 2 ? getCommand(size() - 1).getLabel() : size() == 0 && cancelable ? "Close" : "";
  }

  void leftSoft() {
    if (size() > 2) {
      super.leftSoft();
    } else if (size() > 0) {
      fire(getCommand(0));
    }
  }

  void rightSoft() {
    if (size() >= 2) {
      fire(getCommand(size() - 1));
    } else if (size() == 0 && cancelable) {
      close(null);
    }
  }

  /**
   * Example: on a 240x320 screen with a bar height of 20, max is 272; a preferred height of 100
   * makes h 120, and a centred top is (272-120)/2+4 = 80, giving a window 232 wide at x 4.
   */
  int[] area() {
    AppConfig app = AppConfig.getInstance();
    int sw = app.getScreenWidth();
    int max = app.getScreenHeight() - 2 * barHeight() - 8;
    int h = Math.min(max, getPreferredHeight() + barHeight());
    int top = "North".equals(position) ? 4 : "South".equals(position) ? max + 4 - h : (max - h) / 2 + 4;
    return new int[] {4, top, sw - 8, h};
  }
}

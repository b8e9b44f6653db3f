/**
 * Registration dialog: the typed activation code goes to AdManager.tryActivate; a code that
 * does not decode changes nothing.
 */
final class ActivationListener implements ActionListener {
    private final AdManager mgr;
    private final CheckBox2 code;
    private final BorderPanel panel;

    ActivationListener(AdManager mgr, CheckBox2 code, BorderPanel panel) {
        this.mgr = mgr;
        this.code = code;
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent evt) {
        // The field and the panel go along with the text, so the handler can update the dialog
        // after the attempt.
        AdManager.tryActivate(mgr, code.getText(), panel, code);
    }
}

/**
 * Stores the finger-touch setting each time the check box is toggled; it takes effect when a theme
 * is applied.
 */
final class TouchListener implements ActionListener {
    private final CheckBox checkBox;

    TouchListener(SettingsScreen settings, CheckBox cb) {
        this.checkBox = cb;
    }
    /**
     * Reads the box when the event fires, so the stored value matches what is shown.
     */
    public final void actionPerformed(ActionEvent arg) {
        SettingsScreen.setTouchEnabled(checkBox.isChecked());
    }
}

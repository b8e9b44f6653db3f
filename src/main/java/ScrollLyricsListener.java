/**
 * Stores the auto-scroll lyrics setting each time the check box is toggled.
 */
final class ScrollLyricsListener implements ActionListener {
    private final CheckBox checkBox;

    ScrollLyricsListener(SettingsScreen settings, CheckBox cb) {
        this.checkBox = cb;
    }
    /**
     * Reads the box when the event fires, so the stored value matches what is shown.
     */
    public final void actionPerformed(ActionEvent arg) {
        SettingsScreen.setAutoScrollLyrics(checkBox.isChecked());
    }
}

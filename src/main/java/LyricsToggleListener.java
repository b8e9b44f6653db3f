/**
 * Checkbox listener that writes the checkbox's checked state to the auto-download-lyrics setting
 * on each action.
 */
final class LyricsToggleListener implements ActionListener {
    private final CheckBox checkBox;
    
    LyricsToggleListener(SettingsScreen settings, CheckBox cb) {
        this.checkBox = cb;
    }
    public final void actionPerformed(ActionEvent arg)
    {
        SettingsScreen.setAutoDownloadLyrics(this.checkBox.isChecked());
    }
}

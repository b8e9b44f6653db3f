import java.util.Vector;

/**
 * Deletes the downloaded theme chosen in Settings; when it is the theme in use, the first
 * built-in theme is applied instead. Built-in themes have no stored entry and stay.
 */
final class DeleteThemeCommand extends Command {
    private final SettingsScreen settings;

    DeleteThemeCommand(SettingsScreen settings, String label) {
        super(label);
        this.settings = settings;
    }
    public final void actionPerformed(ActionEvent evt) {
        int i = SettingsScreen.getThemeSelector(settings).selectedIndex();
        // No theme chosen: nothing is deleted.
        if (i < 0) {
            return;
        }
        Vector names = SettingsScreen.getThemeNames(settings);
        String name = (String) names.elementAt(i);
        SettingsScreen.removeThemeRecords(settings, name);
        // Deleting the theme in use falls back to the first listed theme, so a theme stays
        // applied.
        if (name.equals(SettingsScreen.getSelectedTheme())) {
            SettingsScreen.applySelectedTheme(settings, (String) names.elementAt(0));
        }
        // Rebuilt, laid out and painted again so the choice no longer offers the deleted theme.
        SettingsScreen.rebuildLayout(settings);
        settings.revalidate();
        settings.repaint();
    }
}

/**
 * Applies the theme picked in the Settings theme choice.
 */
final class DoClickListener implements ActionListener {
    private final SettingsScreen settings;
    private final ChoiceGroup choice;

    DoClickListener(SettingsScreen settings, ChoiceGroup choice) {
        this.settings = settings;
        this.choice = choice;
    }
    public final void actionPerformed(ActionEvent arg) {
        // The choice index is used as an index into the theme names, so the rows of the choice
        // must be in the same order as that Vector.
        SettingsScreen.applySelectedTheme(settings,
                (String) SettingsScreen.getThemeNames(settings).elementAt(choice.getSelectedIndex()));
    }
}

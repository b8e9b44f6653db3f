/**
 * Opens the More Themes screen and loads the server's theme list into it.
 */
final class MoreThemesCommand extends Command {
    private final SettingsScreen settings;
    private ThemeHost screen;

    MoreThemesCommand(SettingsScreen settings, String label) {
        super(label);
        this.settings = settings;
    }

    public final void actionPerformed(ActionEvent evt) {
        // One screen is made lazily and reused; each activation shows it and loads the theme list
        // again.
        if (screen == null) {
            screen = new ThemeHost(settings, this);
        }
        screen.show();
        screen.reload.actionPerformed(evt);
    }

    static Screen getScreen(MoreThemesCommand cmd) {
        return cmd.screen;
    }
}

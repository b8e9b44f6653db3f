/**
 * The "More Themes..." screen: the server's themes, a preview of the selected one, Download
 * (ThemeLoader off the UI thread, then back to Settings where the theme is offered) and Refresh;
 * Back returns to Settings.
 */
final class ThemeHost extends Screen implements ActionListener {
    private final SettingsScreen settings;
    private final Theme themes = new Theme();
    private final Label preview = new Label("");
    private final Command download = new Command("Download", MajiPlayerMidlet.getIcon("download_cover.png"));
    private final Command back = new Command("Back", MajiPlayerMidlet.getIcon("bck.png"));
    final NavigateCommand reload;

    ThemeHost(SettingsScreen settings, MoreThemesCommand owner) {
        super("More Themes");
        this.settings = settings;
        setBody(new BorderLayout());
        ListBox list = new ListBox(themes);
        list.setSelectionListener(this);
        add("Center", list);
        add("East", preview);
        reload = new NavigateCommand(owner, "Refresh", MajiPlayerMidlet.getIcon("search.png"), list);
        addCommand(download);
        addCommand(reload);
        setBackCommand(back);
        setCommandListener(this);
    }

    /**
     * Shows the preview of the selected theme, or none when it cannot be fetched.
     */
    public void refresh() {
        Image img = null;
        try {
            if (themes.selectedIndex() >= 0) {
                // A failed fetch leaves img null, which clears the preview.
                img = AdManager.getInstance().fetchThemePreview("majimob", themes.getName(), 48, 64);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        preview.setIcon(img);
        super.refresh();
    }

    public void actionPerformed(ActionEvent evt) {
        // Commands are told apart by identity with this screen's own objects.
        if (evt.getCommand() == back) {
            settings.show();
        } else if (evt.getCommand() == download) {
            download();
        } else if (evt.getCommand() == null) {
            refresh();
        }
    }

    private void download() {
        // Nothing is selected, so there is nothing to download.
        if (themes.selectedIndex() < 0) {
            return;
        }
        String name = (String) themes.get(themes.selectedIndex());
        // Loads only when Settings does not already offer this theme.
        if (!SettingsScreen.getThemeNames(settings).contains(name)) {
            AppConfig.getInstance().execute(new ThemeLoader(this, themes));
            SettingsScreen.rebuildLayout(settings);
        }
        // Checked again after the load: Settings is shown only when it now offers the theme;
        // otherwise an error appears.
        if (SettingsScreen.getThemeNames(settings).contains(name)) {
            settings.show();
        } else {
            Dialog.show("Error", "Could not download " + name, "Ok", "");
        }
    }
}

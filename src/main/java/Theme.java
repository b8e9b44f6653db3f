import java.io.IOException;

/**
 * The themes offered by the theme server, as the item list of the More Themes screen; the
 * selected entry is the theme ThemeLoader downloads.
 */
class Theme extends ChoiceList implements Refreshable {

    /**
     * Re-reads the names from the server; on failure the user is told and the list is kept.
     */
    public void refresh() {
        String[] names;
        try {
            names = AdManager.getInstance().fetchThemeList("majimob");
        } catch (Exception e) {
            e.printStackTrace();
            Dialog.show("Error", "Could not get the theme list", "Ok", "");
            return;
        }
        // The old entries are cleared only after the new names have arrived.
        while (size() > 0) {
            remove(size() - 1);
        }
        for (int i = 0; i < names.length; i++) {
            add(names[i]);
        }
        // Selects the first theme, or none (-1) when the server sends no names.
        setSelectedIndex(names.length > 0 ? 0 : -1);
    }

    String getName() throws IOException {
        return (String) get(selectedIndex());
    }
}

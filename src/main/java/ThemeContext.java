/**
 * Resolves a layout ad's style names against the current theme.
 */
final class ThemeContext extends Theme2 {

    ThemeContext(AdManager mgr) {
    }

    /**
     * Each call builds a fresh style from the current theme.
     */
    final CellStyle resolve(String name) {
        return StyleManager.getInstance().getStyle(name);
    }
}

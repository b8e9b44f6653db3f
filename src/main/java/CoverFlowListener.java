/**
 * Stores the 3D album view setting each time the check box is toggled.
 */
final class CoverFlowListener implements ActionListener {
    private final CheckBox checkBox;

    /**
     * The settings screen is not kept; only the check box state is read.
     */
    CoverFlowListener(SettingsScreen settings, CheckBox cb) {
        this.checkBox = cb;
    }
    public final void actionPerformed(ActionEvent arg) {
        SettingsScreen.setCoverFlow(checkBox.isChecked());
    }
}

/**
 * Stores the "Menu Fx" choice as the one-byte "menuTransition" setting read by
 * SettingsScreen.getTransitionEffects.
 */
final class TransitionListener implements ActionListener {
    private final ChoiceGroup choice;

    TransitionListener(SettingsScreen settings, ChoiceGroup choice) {
        this.choice = choice;
    }
    public final void actionPerformed(ActionEvent arg) {
        // Replaces the whole record with a single byte: the index of the chosen effect.
        SettingsScreen.writeRecordData(new byte[] { (byte) choice.getSelectedIndex() }, "menuTransition");
    }
}

/**
 * Ad Log list: FIRE on an entry shows its text in the text area below the list.
 */
final class AdBrowserListener implements ActionListener {
    private final TextField text;
    private final ListBox list;

    AdBrowserListener(AdManager mgr, TextField text, ListBox list) {
        this.text = text;
        this.list = list;
    }

    public final void actionPerformed(ActionEvent evt) {
        Object entry = list.getSelectedItem();
        // With nothing selected, the text area keeps what it shows.
        if(entry != null) {
            text.setText(entry.toString());
        }
    }
}

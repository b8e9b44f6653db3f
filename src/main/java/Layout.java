/**
 * Draws a layout ad (ad type 3): its text, word-wrapped, in the style its root element names,
 * sized as a banner (screen width by a quarter of it).
 */
final class Layout extends Element {
    private final String text;

    Layout(Theme2 theme, Object node) {
        // node is a pair of strings: the style name of the root element, then the text.
        String[] n = (String[]) node;
        getStyle().copyFrom(theme.resolve(n[0]));
        text = n[1];
    }

    public int getPreferredWidth() {
        return AppConfig.getInstance().getScreenWidth();
    }

    public int getPreferredHeight() {
        // A quarter of the width: a 240 px screen gives 60.
        return getPreferredWidth() / 4;
    }

    /** Paints into g: the background and border when asked, then the text. */
    final void paint(Font g, boolean background) {
        if(background) {
            paint(g);
        }
        Typeface tf = getStyle().getTypeface();
        g.setColor(textColor());
        int y = contentY();
        String line = "";
        int i = 0;
        // <= so the word after the last space is taken too; without a space e is the text length.
        while(i <= text.length()) {
            int e = text.indexOf(' ', i);
            if(e < 0) {
                e = text.length();
            }
            String word = text.substring(i, e);
            String t = (line.length() == 0) ? word : line + " " + word;
            // Only a non-empty line is broken, so a word wider than the line still gets a line of
            // its own.
            if((tf.stringWidth(t) > contentWidth()) && (line.length() > 0)) {
                g.drawString(line, contentX(), y, tf);
                y += tf.getHeight();
                line = word;
            } else {
                line = t;
            }
            i = e + 1;
        }
        // The last line is drawn after the loop.
        g.drawString(line, contentX(), y, tf);
    }
}

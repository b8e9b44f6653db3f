/**
 * Styles for a layout ad: findStyle reads the ad's XML into its style name (the root element)
 * and its text (tags stripped, white space collapsed); the subclass resolves style names.
 */
abstract class Theme2 {

    abstract CellStyle resolve(String name);

    public Object findStyle(String xml) {
        // The name starts after the first '<', or at 0 when there is none. "<banner a='1'>" gives
        // "banner".
        int start = xml.indexOf('<') + 1;
        int end = start;
        // The name ends at white space, '/' or '>'.
        while((end < xml.length()) && (" \t\r\n/>".indexOf(xml.charAt(end)) < 0)) {
            end++;
        }
        StringBuffer text = new StringBuffer();
        boolean inTag = false;
        boolean space = true;
        for(int i = 0; i < xml.length(); i++) {
            char c = xml.charAt(i);
            if(c == '<') {
                inTag = true;
            } else if(c == '>') {
                inTag = false;
                // '>' becomes a space, so the text of neighbouring elements does not run together.
                c = ' ';
            }
            if(!inTag) {
                // Any character up to ' ' is white space. Runs of it collapse to one space, and
                // leading runs vanish because space starts true.
                boolean ws = (c <= ' ');
                if(!ws || !space) {
                    text.append(ws ? ' ' : c);
                }
                space = ws;
            }
        }
        // Element 0 is the style name, element 1 the text.
        return new String[] { xml.substring(start, end), text.toString().trim() };
    }
}

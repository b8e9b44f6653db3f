import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Fetches an album cover from the cover server and saves it under the cover key; runs while
 * showWaitAndRun shows its wait dialog, which closes when this returns.
 */
final class ThemeDownloadTask implements Runnable {
    private final AdManager mgr;
    private final String artist;
    private final String album;
    private final String coverKey;

    ThemeDownloadTask(AdManager mgr, String artist, String album, Dialog waitDialog, String coverKey) {
        this.mgr = mgr;
        this.artist = artist;
        this.album = album;
        this.coverKey = coverKey;
    }

    public final void run() {
        InputStream in = null;
        try {
            // The auth parameter is sent only when registered.
            String auth = mgr.isRegistered() ? "&auth=" + mgr.getRegistrationKey() : "";
            in = Connector.openInputStream("http://service.example/AppServer/CoverServer?artist=" + AdManager.urlEncode(artist) +
                    "&album=" + AdManager.urlEncode(album) + "&appVersion=" + 7 + auth);
            // Both the decoded image and its raw bytes go to saveCover.
            byte[] data = JpegImage.readAll(in);
            mgr.saveCover(coverKey, Image.create(data, 0, data.length), data);
        } catch(Exception ex) {
            ex.printStackTrace();
            Dialog.alert("Cover Download", "No cover found", "OK", null);
        } finally {
            // Runs on every path; in is still null when opening failed.
            AdManager.closeQuietly(in);
        }
    }
}

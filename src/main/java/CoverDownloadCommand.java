/**
 * Albums view: "All Covers" fetches a cover for every album that still shows the placeholder.
 */
final class CoverDownloadCommand extends Command {
    private final MusicLibraryScreen screen;

    CoverDownloadCommand(MusicLibraryScreen screen) {
        super("All Covers", MajiPlayerMidlet.getIcon("download_cover.png"));
        this.screen = screen;
    }

    public final void actionPerformed(ActionEvent evt) {
        // The cast assumes the screen's album list is an AlbumsList, whose getChild gives the
        // tracks of each album.
        AlbumsList albums = (AlbumsList) MusicLibraryScreen.getAlbumsOf(screen);
        AdManager mgr = AdManager.getInstance();
        for(int i = 0; i < albums.size(); i++) {
            ItemList tracks = albums.getChild(i);
            if(tracks.size() > 0) {
                // The first track stands for its album, and albums without tracks are skipped; a
                // cover request is made only while the album still shows the default cover.
                Track t = (Track) tracks.get(0);
                if(mgr.isDefaultCover(t.getAlbum())) {
                    mgr.showWaitAndRun(t.getAuthor(), t.getAlbum(), t.getAlbum());
                }
            }
        }
    }
}

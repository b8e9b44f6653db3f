import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The main screen: the player. My Music hands it a playlist and the index to start after
 * (savePlaylist); flush plays from there through the device's Manager and shows the current
 * track. Its menu opens My Music, Settings, the sync manager and Exit.
 */
public final class PropertyStore extends Screen implements ActionListener, PlayerListener {

  private final Command music = new Command("My Music");
  private final Command settings = new Command("Settings");
  private final Command sync = new Command("Sync");
  private final Command exit = new Command("Exit");
  private final Command back = new Command("Back", MajiPlayerMidlet.getIcon("bck.png"));

  private final Label title = new Label("No track");
  private final Label artist = new Label("");
  private final Label status = new Label("Stopped");
  private final Label cover = new Label((Image) null);

  private Playlist playlist;
  /**
   * -1, so the first flush with no playlist starts at track 0 and stops at once.
   */
  private int index = -1;
  private Track current;
  private Player player;

  public PropertyStore() {
    super("MajiPlayer");
    setPalette(new Palette(2));
    addComponent(title);
    addComponent(artist);
    addComponent(status);
    addComponent(cover);
    addCommand(music);
    addCommand(settings);
    addCommand(sync);
    addCommand(exit);
    setCommandListener(this);
    AdManager.getInstance().addAdMenuItems(this);
    // Created with null arguments; it only listens for sync events.
    CincopaSyncManager.getInstance().addListener(new LibraryLoader(null, null));
  }

  public final void actionPerformed(ActionEvent evt) {
    Command command = evt.getCommand();
    if (command == music) {
      // Each My Music opens a new library screen.
      MusicLibraryScreen library = new MusicLibraryScreen(this);
      library.showMenu(4);
      library.show();
    } else if (command == settings) {
      SettingsScreen screen = new SettingsScreen();
      // Back on Settings comes here and shows the player again.
      screen.setBackCommand(back);
      screen.setCommandListener(this);
      screen.show();
    } else if (command == sync) {
      CincopaSyncManager.getInstance().showManager();
    } else if (command == back) {
      show();
    } else if (command == exit) {
      // The player is closed before the midlet ends.
      closePlayer();
      MajiPlayerMidlet.getInstance().notifyDestroyed();
    }
  }

  /**
   * Keeps the playlist and the index to start after.
   */
  public final void savePlaylist(Playlist list) {
    playlist = list;
    // E.g. selected index 2 makes flush play track 3; -1 plays from track 0.
    index = list.getSelectedIndex();
  }

  /**
   * Hands the saved playlist to the player and shows this screen.
   */
  public final void flush() {
    show();
    play(index + 1);
  }

  /**
   * Plays track i of the playlist; a track the device refuses is disabled.
   */
  private void play(int i) {
    closePlayer();
    index = i;
    // Past the last track playback stops and no track is current.
    if (playlist == null || i >= playlist.getTracks().size()) {
      current = null;
      status.setText("Stopped");
      return;
    }
    current = (Track) playlist.getTracks().get(i);
    title.setText(current.getTitle());
    artist.setText(current.getAuthor());
    cover.setIcon(current.getAlbumArt());
    try {
      player = Manager.createPlayer(current.getPath());
      if (player != null) {
        player.addPlayerListener(this);
        player.start();
      }
    } catch (Exception err) {
      closePlayer();
    }
    if (player == null) {
      status.setText("Not playable");
      // Only the refused track is disabled; playback does not go on to the next one.
      current.disable();
    } else {
      status.setText("Playing");
      repaint();
    }
  }

  private void closePlayer() {
    if (player != null) {
      player.close();
      player = null;
    }
  }

  /**
   * @return whether the row is the playlist or the track being played
   */
  final boolean isPlaying(Object row) {
    // Rows are marked only while a player exists, so a refused or finished track is not.
    return player != null && (row == playlist || row == current);
  }

  /**
   * At the end of a track the next one plays.
   */
  public final void playerUpdate(Player source, String event, Object data) {
    if (PlayerListener.END_OF_MEDIA.equals(event)) {
      // Player events come from the media thread; the next track starts on the UI queue.
      AppConfig.getInstance().post(new Runnable() {
        public void run() {
          play(index + 1);
        }
      });
    }
  }
}

/*
 * Builds the library's main screen, with three tabs: Music, Video and Playlists. Unless
 * RESOURCE_EDITOR is set, the constructor reads every record of the "tracks" store, putting marked
 * tracks in the video list and all others in allTracks, and then reads the "playlists" store. Tab
 * changes run onIndexChanged, which picks a number for showMenu; showMenu rebuilds the command
 * set, and actionPerformed dispatches on the numeric ids of those commands. The Music and
 * Playlists panels each hold one centre component, which is swapped between a list and a
 * drill-down view. The static accessors let listener classes set albumsView and artistTracksView
 * and read the other private fields.
 */
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The main screen of the application that shows the music tracks, the videos and the
 * playlists stored into the RecordStore.
 */
public final class MusicLibraryScreen extends Screen implements ActionListener, IndexListener 
{
    /**
     * Holds Playlist items. Index 0 is the playlist named Default when one is stored, and command
     * 10 refuses to delete index 0.
     */
    private ListBox playlistsView;
    private ListBox videosView;    
    /**
     * Null until setAlbumsView is called from outside; showMenu, actionPerformed and
     * releaseResources all allow for that.
     */
    private ListBox albumsView;
    private ListBox musicTabs;
    /**
     * Set through setArtistTracksView. showMenu(2) offers the delete and add commands only when
     * this list is non-null and non-empty.
     */
    private ListBox artistTracksView;
    
    /**
     * Holds the unmarked tracks from the "tracks" store; the albums and artists groupings are
     * built over this list after loading.
     */
    private ItemList allTracks;
    private ItemList albums;
    private ItemList artists;
     private BorderPanel musicPanel;
    
    private BorderPanel playlistsPanel;
            
    /**
     * Receives a playlist to play through savePlaylist followed by flush (commands 12 and 2).
     */
    private PropertyStore playerListener;
    
    private CommandBar commandBar;

    /**
     * Read and written only through setFlag and isFlag in this class.
     */
    private boolean flag = false;
    
    private TabbedPanel tabbedPanel;
    
    // the screen's own back command, looked up on the first menu update
    private Command backCommand;
    
    /**
     * Constructor
     * 
     * @param playerListener the handler of the events
     */
    public MusicLibraryScreen(final PropertyStore playerListener) {
        super("My Music");
    	// Created before loading because the loader adds unmarked tracks straight into it.
    	allTracks = new ChoiceList();
    	musicPanel = new BorderPanel(new BorderLayout());
        // Must exist before the loading loop, which appends marked tracks to it.
        videosView = new PlaylistScreen(new VideoScreenListener(this));
        tabbedPanel = new TabbedPanel();
    	
        this.playerListener = playerListener;
        
        // don't load anything if this is the resource editor screen
        if (!MajiPlayerMidlet.RESOURCE_EDITOR) 
        {
            // load all items inside the tracks record store
	        RecordStore store = null;
	        RecordEnumeration enumerator = null;
	        try {
	            // With createIfNecessary true, a first run gets an empty store instead of an
	            // exception; AUTHMODE_ANY with writable true opens it to other suites.
	            store = RecordStore.openRecordStore("tracks", true, RecordStore.AUTHMODE_ANY, true);
	            // With no filter and no comparator, the order of the records depends on the
	            // implementation.
	            enumerator = store.enumerateRecords(null, null, true /* keep updated */);
	        	while (enumerator.hasNextElement()) {
	        		int id = enumerator.nextRecordId();
	        		Track track = new Track();
	        		// The record bytes are decoded with the platform's default encoding before
	        		// Track parses them.
	        		String record = new String(store.getRecord(id));
	        		track.deserialize(record);
	        		// Keeps the store id so that later delete or save calls act on this record.
	        		track.setRecordId(id);
	        		if (track.isMarked()) {
	        			videosView.append(track);	        			
	        		}
	        		else {
	        			allTracks.add(track);	
	        		}	        		
	        	}
	        	// Nulling the store after closing it stops the finally block from closing it a
	        	// second time; the enumerator is still open here and is closed there.
	        	store.closeRecordStore();
	        	store = null;
	        } 
	        catch (Exception err) {
	        	// Any failure stops loading, and the tracks read so far stay in the lists.
	        	err.printStackTrace();
	        }
	        finally {
	        	AdManager.closeQuietly(enumerator);
	        	AdManager.closeQuietly(store);
	        }
        }
        
        // Built only after allTracks is filled, so both groupings see every loaded track.
        albums = new AlbumsList("albums", allTracks);
        artists = new AlbumsList("artists", allTracks);
        
        playlistsView = new PlaylistScreen(new PlaylistScreenListener(this));
        // If nothing is stored, or loading is skipped, a Default playlist is added so index 0
        // always exists for the selection-based commands.
        loadPlaylists();
        if (playlistsView.getItems().size() == 0) {            
            playlistsView.append(new Playlist("Default"));
        }
        
        // create the command bar
        commandBar = new CommandBar(this);
        
        // Commands on this screen are delivered to actionPerformed below.
        setCommandListener(this); 

        setBody(new BorderLayout());        
        
        setBusy(false);
        
        // disable the first style entry of the TabbedPanel and listen to its tab changes
        tabbedPanel.getStyle().setEnabled(0, false);
        // Each tab switch calls onIndexChanged, which rebuilds the menu.
        tabbedPanel.setIndexListener(this);
        
        // add the playlists panel
        playlistsPanel = new BorderPanel(new BorderLayout());
        // The playlists panel starts by showing the list of playlists; onIndexChanged checks for
        // this to choose menu 1 or menu 0.
        playlistsPanel.add("Center", playlistsView);
        
        playlistsView.setListener(new PlaylistsListener(this));

        // add the back command to the command bar
        BackCommand backCommand = new BackCommand(this, "Back", MajiPlayerMidlet.getIcon("bck.png"));
        // Appended after any commands the bar already holds.
        commandBar.insertCommand(backCommand, commandBar.getCommandCount());
        commandBar.setBackCommand(backCommand);
        
        // create the music tabs
        musicTabs = new ListBox(new String[] {"All", "Albums", "Artists"});
        musicTabs.setWrap(false);
        musicTabs.setItemListener(new TabSelectListener(this));
        musicTabs.setListener(new MusicTabsListener(this));
        // The music panel starts on the tab list, so entering the Music tab gives menu 4.
        musicPanel.add("Center", musicTabs);
        
        // add the tabs to the TabbedPanel
        tabbedPanel.addTab("Music", musicPanel);
        videosView.setListener(new VideosListener(this));
        tabbedPanel.addTab("Video", videosView);
        tabbedPanel.addTab("Playlists", playlistsPanel);
        add("Center", tabbedPanel);
    }
    
    /**
     * Sets the title shown in the command bar.
     * 
     * @param newTitle the new title of this screen
     */
    public final void setHeader(final String newTitle) {
    	commandBar.setTitle(newTitle);
    }    
    
    /**
     * Loads all playlists from the underlying record store.
     */
    private void loadPlaylists() 
    {
        // In resource-editor mode no store is opened, so the constructor falls back to a lone
        // Default playlist.
        if (MajiPlayerMidlet.RESOURCE_EDITOR) {
            return;
        }

        RecordStore store = null;
        RecordEnumeration enumerator = null;
        try {
            // The store is created if absent, so the first run simply finds no records.
            store = RecordStore.openRecordStore("playlists", true, RecordStore.AUTHMODE_ANY, true);
            enumerator = store.enumerateRecords(null, null, true /* keep RecordStore updated */);
            while (enumerator.hasNextElement()) {
                int id = enumerator.nextRecordId();
                String record = new String(store.getRecord(id));

                Playlist playlist = new Playlist();
                playlist.deserialize(record);
                playlist.setRecordId(id);
                // add playlist items into the ListBox, the default playlist always first

                if (playlist.getName().equals("Default")) {
                    ((ChoiceList)playlistsView.getItems()).insert(playlist, 0);
                    // Skips the append below so the Default playlist is not listed twice.
                    continue;
                }
                playlistsView.append(playlist);
            }
            // Both handles are nulled once closed, so the finally block only closes what an
            // exception left open.
            enumerator.destroy();
            store.closeRecordStore();
            store = null;
            enumerator = null;
        } catch (Exception err) {
            // On failure, the playlists read so far stay in the view.
            err.printStackTrace();
        } finally {
            AdManager.closeQuietly(enumerator);
            AdManager.closeQuietly(store);
        }
    }
    
    /**
     * Activates and reloads the music tabs and the playlists view.
     */
    protected final void restoreFocus() 
    {
        // Reactivates both lists and redraws them from their current items.
        musicTabs.setActive(true);
        musicTabs.reload();
        playlistsView.setActive(true);
        playlistsView.reload();
    }
        
    /**
     * Reloads the focused list or the tabs for some actions, then passes the key on
     * to the base class.
     * 
     * @param keycode the key code
     */
    public final void handleKey(final int keycode) 
    {        
        // Maps the raw key code to a game action through the application settings.
        int action = AppConfig.getInstance().getAction(keycode);
        
        // Gets the component of the current tab, either a ListBox or a BorderPanel that wraps one.
        Displayable selection = tabbedPanel.getTab(tabbedPanel.getCurrentIndex());
        ListBox listWithFocus = null;
        
        // deduce the current focused ListBox
        if (selection instanceof ListBox) {
        	listWithFocus = (ListBox)selection;
        }
        else if (selection instanceof BorderPanel) { //tabbedPanel.getTab(0) is always a BorderPanel
        	BorderPanel panel = (BorderPanel)selection;
        	// Only a ListBox in slot 0 counts, so a drill-down view of another type leaves
        	// listWithFocus null and skips both reloads.
        	if (panel.getComponent(0) instanceof ListBox) {
        		listWithFocus = (ListBox)panel.getComponent(0);
        	}
        }
        
        // update the tabs
        if (action == Canvas.DOWN || action == Canvas.UP || action == Canvas.FIRE) {
        	// Up, down and fire redraw the list, but only when it is not already focused.
        	if (listWithFocus != null) {
        		if (!listWithFocus.isFocused()) {
        			listWithFocus.reload();
        		}
        	}
        }
        else  {
	        // For right and left the tab strip reloads instead, and only while a list is found in
	        // the current tab.
	        if (action == Canvas.RIGHT || action == Canvas.LEFT ) {
	            if (listWithFocus != null) {
	                // Left and right redraw the tab strip instead, unless the strip already has
	                // focus.
	                if (!tabbedPanel.isFocused()) {
	                    tabbedPanel.reload();    
	                }           
	            }         
	        }
        }
        // The key always reaches the base class, after any reload above.
        super.handleKey(keycode);
    }
    
    /**
     * The menu depends on the tab entered and on which view its panel now shows.
     */
    public final void onIndexChanged(final int previousIndex, final int newIndex) 
    {
    	// Playlists tab: menu 1 while the list of playlists is shown, otherwise menu 0 for the
    	// tracks of one playlist.
    	if (newIndex == 2) {
    		if (playlistsPanel.contains(playlistsView)) {
    			showMenu(1);
    			return;
    		}
    		showMenu(0);
    		return;
    	}
    	
    	// Music tab: menu 4 for the tab list, menu 5 for the album view, otherwise menu 2 for an
    	// artist's tracks. The Video tab gives menu 3, and any other index leaves the menu as it
    	// is.
    	if (newIndex == 0) {
    		if (musicPanel.contains(musicTabs)) {
    			showMenu(4);
    			return;
    		}
    		if (musicPanel.contains(albumsView)) {
    			showMenu(5);
    			return;
    		}
    		showMenu(2);
    		return;
    	}   	
    	
    	if (newIndex == 1) {
    		showMenu(3);
    		return;
    	}
    }
    
    /**
     * Updates the screen menu. Replace all menu items with the ones surrounding the display specified
     * 
     * @param display index of the view whose commands are shown
     */
    public final void showMenu(int display) 
    {        
        // keep an eye for the back command
        if (backCommand == null) {
            // On the first call, finds the command labelled "Back" or "MajiPlayer" and caches it.
            // Later calls reuse the cached command even after clearCommands removes it; if none is
            // found, the search runs again on the next call.
            for (int index = 0; index < getCommandCount(); index++){
                Command c = getCommand(index);   
                String commandLabel = c.getLabel();
                if (commandLabel.equalsIgnoreCase("Back") || commandLabel.equalsIgnoreCase("MajiPlayer")) {
                    backCommand = getCommand(index);
                    break;
                }
            }
        }        
    
        // Every call starts from an empty command set, so only the commands of the chosen view
        // remain.
        clearCommands();
        
        if (display == 0) 
        {
            // tracks of the selected playlist
            addCommand(new Command("Back", MajiPlayerMidlet.getIcon("bck.png"), 52));
            addCommand(new Command("Remove track", MajiPlayerMidlet.getIcon("delete.png"), 1));
            addCommand(new Command("Play", MajiPlayerMidlet.getIcon("playtrack.png"), 2));
            setBackCommand(backCommand);
        }
        else if (display == 5)
        {
        	// Menu 5 uses its own Back (id 50), which returns from the album view to the tab list.
        	Command menuItemBack = new Command("Back", MajiPlayerMidlet.getIcon("bck.png"), 50);
        	addCommand(menuItemBack);
        	
        	addCommand(new Command("Cover Download", MajiPlayerMidlet.getIcon("download_cover.png"), 51));
            addCommand(new CoverDownloadCommand(this));
    		setBackCommand(menuItemBack);
        }
        else if (display == 2)
        {
            // Menu 2 uses id 22 for Back, 20 for delete and 21 for add.
            Command menuItemBack = new Command("Back", MajiPlayerMidlet.getIcon("bck.png"), 22);
            addCommand(menuItemBack);
            
        	if (artistTracksView != null && artistTracksView.getItems().size() > 0) {
        		addCommand(new Command("Delete track", MajiPlayerMidlet.getIcon("cd_delete.png"), 20));
        		// The label names the selected playlist, for example "add to [Default]"; this
        		// needs a Playlist selected in playlistsView.
        		addCommand(new Command("add to [" + ((Playlist)playlistsView.getSelectedItem()).getName() + "]",
    	            		MajiPlayerMidlet.getIcon("cd_add.png"),
    	            		21));
        	}
        	setBackCommand(menuItemBack);
        }
        else 
        {    	        	
        	// Menus 1, 3 and 4 share the cached back command and the Find Media command (id 3).
        	addCommand(backCommand);
            setBackCommand(backCommand);
            
        	addCommand(new Command("Find Media...", MajiPlayerMidlet.getIcon("search.png"), 3));
        	
	        if (display == 1) 
	        {
	            addCommand(new Command("Delete playList", MajiPlayerMidlet.getIcon("cd_delete.png"), 10));
	            addCommand(new Command("New playList", MajiPlayerMidlet.getIcon("cd_add.png"), 11));
	            addCommand(new Command("Play", MajiPlayerMidlet.getIcon("playtrack.png"), 12));
	        }
	        else if (display == 3)
	        {
	        	// The delete command is offered only while at least one video is listed.
	        	if (videosView.getItems().size() > 0) {
	        		addCommand(new Command("Delete video", MajiPlayerMidlet.getIcon("cd_delete.png"), 30));
	        	}
	        }
	        else if (display == 4) 
	        {
	        	allTracks.size();
	        }
        }
        
        // Ad menu items are appended after each rebuild, after the view's own commands.
        AdManager.getInstance().addAdMenuItems(this);
    }
    
    /**
     * Command handler
     * 
     * @param evt the ActionEvent relative to the callback 
     */    
    public final void actionPerformed(ActionEvent evt) 
    {
        // The ids come from the commands created in showMenu.
        switch (evt.getCommand().getId()) 
        {
            case 22: {
                // check if we are viewing the album view
                if (albumsView == null) {
                    // With no album view set, Back from an artist's tracks goes straight to the
                    // tab list.
                    musicPanel.replace(musicPanel.getComponent(0), 
                            musicTabs, 
                            Animation.create(0, true, 500, false));
                    showMenu(4);
                    break;
                }
                
                // show the group view 
                Displayable container = albumsView;
                // Climbs at most one level, so a wrapper placed between the album view and
                // musicPanel is shown instead of the bare list.
                if (container.getParent() != musicPanel && container.getParent() != null) {
                    container = container.getParent();
                }
                
                musicPanel.replace(musicPanel.getComponent(0), 
                        container, 
                        Animation.create(0, true, 500, false));
                showMenu(5);
                break;
            }
            case 51: {
                
                AdManager.getInstance().isRegistered();

                // get the selected Track
                AlbumsList albums = (AlbumsList)albumsView.getItems();
                // The first track of the selected album group fills in the artist and album
                // fields.
                Track selection = (Track)albums.getChild(albums.selectedIndex()).get(0);
                final CheckBox2 artistTextField = new CheckBox2(selection.getAuthor());
                final CheckBox2 albumTextField = new CheckBox2(selection.getAlbum());
                Dialog coverDialog = new Dialog("Download Cover");
                coverDialog.setPalette(new Palette(2));
                BorderPanel artistPanel = new BorderPanel(new BorderLayout());
                artistPanel.add("West", new Label("Artist"));
                artistPanel.add("Center", artistTextField);
                coverDialog.setContent(artistPanel);
                BorderPanel albumPanel = new BorderPanel(new BorderLayout());
                albumPanel.add("West", new Label("Album"));
                albumPanel.add("Center", albumTextField);
                coverDialog.setContent(albumPanel);
                Command searchCommand = new Command("Search", MajiPlayerMidlet.getIcon("search.png"));
                Command cancelCommand = new Command("Cancel", MajiPlayerMidlet.getIcon("cancel.png"));
        
                coverDialog.addCommand(searchCommand);
                coverDialog.addCommand(cancelCommand);
        
                // The dialog returns the chosen command; only Search starts the download.
                if (coverDialog.show("Center", true) == searchCommand) {
                    // Passes the edited artist and album text together with the track's stored
                    // album name.
                    AdManager.getInstance().showWaitAndRun(artistTextField.getText(), 
                            albumTextField.getText(), 
                            selection.getAlbum());
                }
                break;
            }
            case 50: 
            {
                // show the group view 
                Displayable container = albumsView;
                if (container.getParent() != musicPanel && container.getParent() != null) {
                    container = container.getParent();
                }
                
                // Replaces the album view, or its wrapper found as in case 22, with the tab list.
                musicPanel.replace(container, 
                        musicTabs, 
                        Animation.create(0, true, 500, false));
                
                showMenu(4);
                break;
            }
            case 52: 
            {
                // Returns from a playlist's tracks to the list of playlists.
                playlistsPanel.replace(playlistsPanel.getComponent(0), 
                        playlistsView, 
                        Animation.create(0, true, 500, false));
                
                showMenu(1);
                break;
            }
            case 3: 
            {                                
            	// Clears the command bar, then refreshRoots fills it with the current file system
            	// roots.
            	commandBar.reset();
            	refreshRoots();
                break;
            }
            case 20: {
            	// Nothing is done when no track is selected.
            	Track selection = (Track)artistTracksView.getSelectedItem();
            	if (selection == null) {
            		break;
            	}
            	
            	// The stored record is deleted first, then the row in the artist view, then the
            	// first equal entry in allTracks.
            	selection.delete();
            	artistTracksView.getItems().remove(artistTracksView.getSelectedIndex());
            	for (int index = 0; index < allTracks.size(); index++) {
            		if (allTracks.get(index).equals(selection)) {
            			allTracks.remove(index);
            			break;
            		}
            	}
            	
            	// Rebuilding the menu removes the track commands once the artist list is empty.
            	showMenu(2);
            	break;
            }
            case 30: {
            	Track selection = (Track)videosView.getSelectedItem();
            	if (selection == null) {
            		break;
            	}
            	
            	// Deletes the stored video record and then its row in the view.
            	selection.delete();
            	videosView.getItems().remove(videosView.getSelectedIndex());
            	showMenu(3);
            	break;
            }
            case 21: {
            	// show the playlists view again when the selected playlist is empty
            	if (((Playlist)playlistsView.getSelectedItem()).getTracks().size() == 0) {
        			// When the target playlist is empty and its panel shows another component, the
        			// panel is reset to the list of playlists.
        			if (!playlistsPanel.contains(playlistsView)) {
        				playlistsPanel.removeAll();
        				playlistsPanel.add("Center", playlistsView);   					
        			}        			
        		}

            	// A new Track is built from the selected one and added to the selected playlist.
            	Track track = new Track((Track)artistTracksView.getSelectedItem());
            	((Playlist)playlistsView.getSelectedItem()).addTrack(track);
            	break;
            }
            case 10: 
            {
            	// Index 0 is kept for Default by loadPlaylists and the constructor, so it cannot
            	// be deleted.
            	if (playlistsView.getSelectedIndex() == 0) {
            		Dialog.showMessage("Error", "[Default] playlist cannot be deleted", "Ok", null);
            		break;
            	}
            	
            	ItemList items = playlistsView.getItems();
            	
                int index = items.selectedIndex(); 
                Playlist playlist = (Playlist)items.get(index);
                // Deletes the stored record before removing the entry from the list.
                playlist.delete();
                items.remove(index);
            	
                break;
            }
            case 11: 
            {
                CheckBox2 nameField = new CheckBox2();
                BorderPanel borderPanel = new BorderPanel(new Palette(2));
                borderPanel.setContent(nameField);                
                
                Command pick = Dialog.showChoice("Create PlayList", borderPanel, new Command[] {
                        new Command("Ok", MajiPlayerMidlet.getIcon("ok.png")),
                        new Command("Cancel", MajiPlayerMidlet.getIcon("cancel.png"))
                });
                
                // The chosen command is identified by its label, so only "Ok" creates the
                // playlist.
                if (pick.getLabel().equals("Ok")) {
                    playlistsView.append(new Playlist(nameField.getText()));
                }                
            	
                break;
            }
            case 12: 
            {
                Playlist playlist = (Playlist)playlistsView.getSelectedItem();
                // An empty playlist is not sent to the player.
                if (playlist.getTracks().size() == 0) {
                    break;
                }
                // The selected index is set to -1 before the playlist is saved to playerListener
                // and flushed.
                playlist.setSelectedIndex(-1); 
                playerListener.savePlaylist(playlist);
                playerListener.flush();
                break;
            }
            case 1: 
            {
                // remove the selected track from the selected playlist
                Playlist playlist = (Playlist)playlistsView.getSelectedItem();
                ItemList tracks = playlist.getTracks();
                if (tracks.size() > 0) {
                    int index = tracks.selectedIndex();
                    tracks.get(index);
                    // Deletes the playlist's stored record, removes the selected track, then saves
                    // the playlist again.
                    playlist.delete();
                    tracks.remove(index);
                    playlist.save();
                }
                break;
            }
        	case 2: 
        	{
        		Playlist playlist = (Playlist)playlistsView.getSelectedItem();
        		if (playlist.getTracks().size() == 0) {
        			break;
        		}
        		// Sets the playlist's index to one before the selected track; selecting index 3
        		// stores 2, and selecting index 0 stores -1, the same value case 12 uses.
        		playlist.setSelectedIndex(playlist.getTracks().selectedIndex() - 1);        		        		
        		playerListener.savePlaylist(playlist);
                playerListener.flush();
                break;
        	}
        }
    }
    
    public final ItemList getAllTracks() {
		return allTracks;
	}
    
    public final ListBox getVideos() {
		return videosView;
	}
    
    /**
     * Releases the resources held by this screen, its lists and its command bar.
     */
    public final void releaseResources()
    {
        // Releases the base class first; albumsView and artistTracksView may never have been set,
        // hence the null checks.
        super.releaseResources();
        
        if (musicTabs != null) {
            musicTabs.releaseResources();
        }
        if (albumsView != null) {
        	albumsView.releaseResources();
        }
        if (artistTracksView != null) {
        	artistTracksView.releaseResources();
        }
        if (playlistsView != null) {
        	playlistsView.releaseResources();
        }
    	commandBar.releaseResources();
   }
        
    /**
     * Rebuilds the drive list used by this application
     */
    public final void refreshRoots()
    {
        // The transition is saved and cleared so the rebuild is not animated, then restored after
        // commit.
        TransitionEffect old = commandBar.getTransition();
        commandBar.setTransition(null);
        commandBar.reset();
        for (Enumeration enumList = FileSystemRegistry.listRoots(); enumList.hasMoreElements(); ) {
            commandBar.addRoot("file:///" + enumList.nextElement());
        }
        commandBar.commit();
        commandBar.setTransition(old);
    }
    
    /**
     * Sets the flag of this screen.
     * 
     * @param aFlag the new flag value
     */
    public final void setFlag(final boolean aFlag) {
    	this.flag = aFlag;
    } 
    
    /**
     * @see #setFlag(boolean)
     * @return the flag value
     */
    public final boolean isFlag() {
    	return flag;
    }

    /**
     * These package-level accessors give helper classes access to the screen's private fields.
     */
    static ListBox getPlaylistsViewOf(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.playlistsView;
    }

    static PropertyStore getPlayerListener(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.playerListener;
    }

    static BorderPanel getPlaylistsPanel(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.playlistsPanel;
    }

    static ListBox getTabs(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.musicTabs;
    }

    static ListBox setAlbumsView(MusicLibraryScreen musicLibraryScreen, ListBox listBox) {
        // Stores the view and returns the same reference.
        return musicLibraryScreen.albumsView = listBox;
    }

    static ListBox setArtistTracksView(MusicLibraryScreen musicLibraryScreen, ListBox listBox) {
        return musicLibraryScreen.artistTracksView = listBox;
    }

    static ItemList getAllTracksOf(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.allTracks;
    }

    static ListBox getArtistTracksOf(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.artistTracksView;
    }

    static BorderPanel getMusicPanel(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.musicPanel;
    }

    static ItemList getAlbumsOf(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.albums;
    }

    static ListBox getAlbumsViewOf(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.albumsView;
    }

    static ItemList getArtistsOf(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.artists;
    }

    static ListBox getVideosOf(MusicLibraryScreen musicLibraryScreen) {
        return musicLibraryScreen.videosView;
    }
}

/*
 * Runs a background thread that keeps each configured local folder in step with a remote media
 * account. On each pass it asks a servlet for the account's file list, drops names already present
 * in the local directory, and downloads the rest over HTTP. The folder list is loaded from and
 * saved to a persistent store under one key, and both the sync thread and the dialogs that add,
 * edit and delete entries use it. Before each download the target path is saved as the folder's
 * temp URL, so a partial file left by an interrupted run is deleted at the next start. Adding or
 * editing a folder checks the credentials by fetching providers, then has the user pick a local
 * directory and a remote folder from a tree read off a binary stream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Singleton whose run method is the body of the sync thread; that method never returns, and it
 * waits between passes until a timeout or a notify on this object.
 */
public final class CincopaSyncManager
    implements Runnable
{
    private static final int tableA[] = {
        0, 4, 4, 7, 4, 4, 0, 1
    };
    private static final int tableB[] = {
        1, 2, 0, 3, 6, 4, 5, 3
    };
    /**
     * Set on the first call to getInstance and returned on every later call.
     */
    private static CincopaSyncManager instance;
    /**
     * Sends an ActionEvent carrying the full local path of each file that downloads completely;
     * listeners join through addListener.
     */
    private Broadcaster broadcaster;
    /**
     * SyncFolder entries used by both the sync thread and the UI dialogs; saveFolders persists the
     * list after each change.
     */
    private Vector folders;
    /**
     * Text for the manager dialog's status row: "Downloading <name>" during a transfer and "Idle"
     * while the thread waits.
     */
    private String status;

    /**
     * Clears leftover partial files once, then loops forever; each pass syncs every folder that is
     * due and then waits, and a throwable escaping a pass is printed while the loop carries on.
     */
    public final void run()
    {
        // Delete partial downloads left over from an interrupted run
        for(int i = 0; i < folders.size(); i++)
        {
            // A non-null temp URL marks a download that was started but never reached the line
            // that clears it after each file attempt.
            SyncFolder folder = (SyncFolder)folders.elementAt(i);
            if(SyncFolder.getTempUrl(folder) == null)
                continue;
            try
            {
                // Read-write mode is needed for delete; an IOException here only skips the cleanup
                // for this folder.
                FileConnection connection = (FileConnection)Connector.open(SyncFolder.getTempUrl(folder), Connector.READ_WRITE);
                if(connection.exists())
                    connection.delete();
                connection.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        do
            try
            {
                // Upper bound on the sleep in minutes, one day; each eligible folder below can
                // lower it to its own interval.
                long waitMinutes = 1440L;
                if(folders.size() > 0)
                {
                    for(int i = 0; i < folders.size(); i++)
                    {
                        SyncFolder folder = (SyncFolder)folders.elementAt(i);
                        // A folder set to "Never" (stored as -1) or with an empty login or
                        // password is skipped entirely, so it also does not shorten the wait.
                        if(SyncFolder.getInterval(folder) <= 0 || SyncFolder.getLogin(folder) == null || SyncFolder.getLogin(folder).length() <= 0 || SyncFolder.getPassword(folder) == null || SyncFolder.getPassword(folder).length() <= 0)
                            continue;
                        // The refresh interval is given in minutes
                        if(System.currentTimeMillis() - SyncFolder.getLastRun(folder) > (long)SyncFolder.getInterval(folder) * 60L * 1000L)
                        {
                            // Both are declared outside the try so the catch below can close
                            // whichever one was opened before a failure.
                            FileConnection directory = null;
                            DataInputStream stream = null;
                            try
                            {
                                // Makes the folder URL end with a slash, so appending a file name
                                // gives a path inside it; appendToFolder changes the stored folder
                                // value itself.
                                if(!SyncFolder.getFolder(folder).endsWith("/"))
                                    SyncFolder.appendToFolder(folder, "/");
                                directory = (FileConnection)Connector.open(SyncFolder.getFolder(folder), Connector.READ_WRITE);
                                // A missing, unreadable or read-only directory is only closed; the
                                // last-run time is still stamped below, so the folder is retried
                                // after its next interval.
                                if(directory.exists() && directory.canRead() && directory.canWrite())
                                {
                                    // The local listing is taken before the request, so it can be
                                    // compared with the server's names once the reply is parsed.
                                    Enumeration enumeration = directory.list();
                                    // The query carries login, password, image scale, video
                                    // format, audio format and remote reference; all string values
                                    // are URL-encoded except the two formats.
                                    StringBuffer url = new StringBuffer();
                                    url.append("http://media-sync.example/SyncServer/CincopaServlet?m=f&u=");
                                    url.append(AdManager.urlEncode(SyncFolder.getLogin(folder)));
                                    url.append("&p=");
                                    url.append(AdManager.urlEncode(SyncFolder.getPassword(folder)));
                                    url.append("&id=");
                                    url.append(AdManager.urlEncode(SyncFolder.getImageScale(folder)));
                                    url.append("&ve=");
                                    url.append(SyncFolder.getVideoFormat(folder));
                                    url.append("&ae=");
                                    url.append(SyncFolder.getAudioFormat(folder));
                                    url.append("&de=");
                                    url.append(AdManager.urlEncode(SyncFolder.getRemoteReference(folder)));
                                    // The reply is a count of files, each a count of key/value pairs
                                    stream = Connector.openDataInputStream(url.toString());
                                    short fileCount = stream.readShort();
                                    Vector files;
                                    Hashtable file;
                                    // Each parsed Hashtable is added after its pairs are read; a
                                    // file count of zero or less gives an empty list and no
                                    // downloads.
                                    for(files = new Vector(); fileCount > 0; files.addElement(file))
                                    {
                                        fileCount--;
                                        short fieldCount = stream.readShort();
                                        file = new Hashtable();
                                        do
                                        {
                                            if(fieldCount <= 0)
                                                break;
                                            fieldCount--;
                                            // Java evaluates arguments left to right, so the key
                                            // is read before its value; a repeated key keeps the
                                            // last value read.
                                            file.put(stream.readUTF(), stream.readUTF());
                                        } while(true);
                                    }

                                    stream.close();
                                    // A refresh is requested once per successfully fetched
                                    // listing, before any download starts.
                                    AdManager.getInstance().requestRefresh();
                                    // Skip the files that already exist locally
                                    while(enumeration.hasMoreElements()) 
                                    {
                                        String localName = (String)enumeration.nextElement();
                                        // Each local name removes at most the first server entry
                                        // whose "filename" equals it exactly; matching is
                                        // case-sensitive.
                                        for(int j = 0; j < files.size(); j++)
                                            if(localName.equals(((Hashtable)files.elementAt(j)).get("filename")))
                                            {
                                                files.removeElementAt(j);
                                                break;
                                            }

                                    }
                                    // The directory connection is closed before downloading,
                                    // because each file opens its own connection.
                                    directory.close();
                                    if(files.size() > 0)
                                    {
                                        for(int j = 0; j < files.size(); j++)
                                        {
                                            Hashtable entry = (Hashtable)files.elementAt(j);
                                            String fileName = (String)entry.get("filename");
                                            String contentUrl = (String)entry.get("content");
                                            // Names containing a slash, backslash, their
                                            // percent-encoded forms, or made only of dots are
                                            // skipped, so the target path is always a single entry
                                            // directly under the folder.
                                            if(!isPlainFileName(fileName))
                                                continue;
                                            status = "Downloading " + fileName;
                                            System.out.println("Requesting content URL: " + contentUrl);
                                            // The target path is recorded and saved before
                                            // anything is opened, so if the process stops
                                            // mid-transfer, run deletes the partial file on its
                                            // next start.
                                            SyncFolder.setTempUrl(folder, SyncFolder.getFolder(folder) + fileName);
                                            saveFolders();
                                            FileConnection target = null;
                                            InputStream input = null;
                                            OutputStream output = null;
                                            HttpConnection http = null;
                                            try
                                            {
                                                target = (FileConnection)Connector.open(SyncFolder.getFolder(folder) + fileName, Connector.READ_WRITE);
                                                http = (HttpConnection)Connector.open(contentUrl, Connector.READ);
                                                // Content length from the HTTP header;
                                                // HttpConnection gives -1 when it is unknown, and
                                                // then the completeness check below always passes.
                                                long expectedLength = http.getLength();
                                                input = http.openDataInputStream();
                                                byte buffer[] = new byte[4096];
                                                target.create();
                                                output = target.openOutputStream();
                                                long written = 0L;
                                                boolean outOfSpace = false;
                                                int read;
                                                // A chunk is written only while the free space is
                                                // larger than it; e.g. a 4096-byte read with 4000
                                                // bytes free ends the copy and marks the file out of
                                                // space.
                                                while((read = input.read(buffer)) > -1) 
                                                    if(target.availableSize() > read)
                                                    {
                                                        written += read;
                                                        output.write(buffer, 0, read);
                                                    } else
                                                    {
                                                        outOfSpace = true;
                                                        break;
                                                    }
                                                http.close();
                                                output.close();
                                                input.close();
                                                // Out of space removes the partial file and tells
                                                // the user; fewer bytes than the header promised
                                                // removes it silently; otherwise listeners receive
                                                // the file's full path.
                                                if(outOfSpace)
                                                {
                                                    target.delete();
                                                    AdManager.closeQuietly(target);
                                                    Dialog.confirm("Out Of Space", "Device is out of space for file: " + fileName, "OK", null);
                                                } else
                                                if(expectedLength > written)
                                                {
                                                    target.delete();
                                                    target.close();
                                                } else
                                                {
                                                    target.close();
                                                    broadcaster.fire(new ActionEvent(SyncFolder.getFolder(folder) + fileName));
                                                }
                                            }
                                            catch(IOException e)
                                            {
                                                // On an IO failure every stream and connection is
                                                // closed and any created file is removed; the loop
                                                // then moves on to the next file.
                                                e.printStackTrace();
                                                AdManager.closeQuietly(http);
                                                AdManager.closeQuietly(output);
                                                AdManager.closeQuietly(input);
                                                if(target != null && target.exists())
                                                    target.delete();
                                                AdManager.closeQuietly(target);
                                            }
                                            // Clearing and saving the temp URL marks this file's
                                            // attempt as finished, whatever its outcome.
                                            SyncFolder.setTempUrl(folder, null);
                                            saveFolders();
                                        }

                                    }
                                } else
                                {
                                    directory.close();
                                }
                            }
                            catch(Throwable throwable)
                            {
                                // A failure while listing, fetching or parsing abandons this
                                // folder for the current pass; its last-run time is still stamped
                                // just below.
                                throwable.printStackTrace();
                                AdManager.closeQuietly(stream);
                                AdManager.closeQuietly(directory);
                            }
                            // The stamp is taken after the attempt, so the next check counts from
                            // its end; e.g. an interval of 15 makes the folder due again once more
                            // than 900000 ms have passed.
                            SyncFolder.setLastRun(folder, System.currentTimeMillis());
                        }
                        // Example: eligible folders with intervals 60 and 15 give a 15-minute
                        // wait; with no eligible folder the wait stays 1440 minutes.
                        waitMinutes = Math.min(waitMinutes, SyncFolder.getInterval(folder));
                    }

                    status = "Idle";
                    synchronized(this)
                    {
                        try
                        {
                            // Waits on this object's monitor; the notify at the end of editFolder
                            // cuts the wait short, so changed settings are seen without waiting
                            // out the full interval.
                            this.wait(waitMinutes * 60L * 1000L);
                        }
                        catch(InterruptedException e) { }
                    }
                } else
                {
                    status = "Idle";
                    synchronized(this)
                    {
                        try
                        {
                            // With no folders configured there is nothing to schedule, so the
                            // thread waits with no timeout until it is notified.
                            this.wait();
                        }
                        catch(InterruptedException e) { }
                    }
                }
            }
            catch(Throwable throwable)
            {
                System.out.println("Entire loop exception, this shouldn't happen!");
                throwable.printStackTrace();
            }
        while(true);
    }

    /**
     * Builds the manager and starts its sync thread on the first call only.
     */
    public static CincopaSyncManager getInstance()
    {
        if(instance == null)
            instance = createInstance();
        return instance;
    }

    private static CincopaSyncManager createInstance()
    {
        CincopaSyncManager manager = new CincopaSyncManager();
        // The folder list is loaded before the thread starts, so run's cleanup pass sees any temp
        // URLs that were saved.
        manager.folders = PersistentStore.getInstance().load("CincopaManager", SyncFolder.class);
        new Thread(manager).start();
        synchronized(manager)
        {
            manager.notify();
        }
        return manager;
    }

    /**
     * With no folders it shows an introduction and goes straight to adding one; otherwise it lists
     * the folders, and after Add, Edit or Delete it reopens itself while any folder remains.
     */
    public final void showManager()
    {
        Dialog dialog = new Dialog("Cincopa");
        if(folders.size() == 0)
        {
            Dialog.confirm("Cincopa", "Cincopa allows you to seamlessly syncrhonize/transcode media from  your PC over the internet, for more information please go to http://media-sync.example/cincopa", "OK", "Cancel");
            // A null argument makes editFolder add a new entry instead of editing one.
            editFolder(null);
            return;
        }
        ListBox listbox = new ListBox(folders);
        listbox.setCommandListener(new ManagerCommandListener(this, false));
        listbox.setHeader("XXXXXXXXXXXX");
        listbox.setVisibleRows(5);
        dialog.setCancelable(false);
        dialog.setLayout(new BorderLayout());
        dialog.add("Center", listbox);
        dialog.add("South", new StatusItem(this, "Status: " + status));
        dialog.addCommand(new Command("Finish"));
        Command addCommand = new Command("Add");
        dialog.addCommand(addCommand);
        Command editCommand = new Command("Edit");
        dialog.addCommand(editCommand);
        Command deleteCommand = new Command("Delete");
        dialog.addCommand(deleteCommand);
        // showDialog blocks until a command is chosen and returns it; Finish matches no branch
        // below, so the method just ends.
        Command selected = dialog.showDialog("North", true);
        if(selected == addCommand || selected == editCommand)
        {
            if(selected == editCommand)
                editFolder((SyncFolder)folders.elementAt(listbox.getSelectedIndex()));
            else
                editFolder(null);
            // After an add or edit the manager reopens itself recursively, unless the list is
            // still empty.
            if(folders.size() > 0)
                showManager();
            return;
        }
        if(selected == deleteCommand)
        {
            // A row is removed only when one is selected, but the list is saved in either case.
            if(folders.size() > 0 && listbox.getSelectedIndex() > -1)
                folders.removeElementAt(listbox.getSelectedIndex());
            saveFolders();
            if(folders.size() > 0)
                showManager();
        }
    }

    /**
     * A null folder means add: defaults are 15 minutes, "3gp_lowres" and "medium", with login and
     * password taken from the first existing folder; input that fails the checks reopens this
     * form.
     */
    private void editFolder(SyncFolder folder)
    {
        String title = "Add Folder";
        String login = "";
        String password = "";
        int interval = 15;
        String videoTranscoding = "3gp_lowres";
        String imageScale = "medium";
        if(folder != null)
        {
            title = "Edit Folder";
            login = SyncFolder.getLogin(folder);
            password = SyncFolder.getPassword(folder);
            interval = SyncFolder.getInterval(folder);
            videoTranscoding = SyncFolder.getVideoFormat(folder);
            imageScale = SyncFolder.getImageScale(folder);
        } else
        if(folders.size() > 0)
        {
            SyncFolder first = (SyncFolder)folders.elementAt(0);
            login = SyncFolder.getLogin(first);
            password = SyncFolder.getPassword(first);
        }
        Dialog dialog = new Dialog(title);
        dialog.setLayout(new RowLayout(5, 2));
        CheckBox2 loginField = new CheckBox2(login);
        CheckBox2 passwordField = new CheckBox2(password);
        ChoiceGroup intervalChoice = new ChoiceGroup(new String[] {
            "Never", "15 Minutes", "30 Minutes", "1 Hour", "6 hours", "Daily"
        });
        // Minute values that pair by index with the labels above; "Never" is -1, which the sync
        // loop treats as disabled. A stored interval not in this table leaves the choice at its
        // default selection.
        int intervals[] = {
            -1, 15, 30, 60, 360, 1440
        };
        for(int j = 0; j < intervals.length; j++)
            if(interval == intervals[j])
            {
                intervalChoice.setSelectedIndex(j);
                break;
            }

        // Stored codes that pair by index with the display labels of the choices below; the same
        // holds for imageValues.
        String videoValues[] = {
            "3gp_lowres", "original"
        };
        String imageValues[] = {
            "small", "medium", "large", "original"
        };
        ChoiceGroup videoChoice = new ChoiceGroup(new Object[] {
            "3GP", "Original Video"
        });
        ChoiceGroup imageChoice = new ChoiceGroup(new Object[] {
            "Small", "Medium", "Large", "Original Size"
        });
        for(int j = 0; j < videoValues.length; j++)
            if(videoValues[j].equals(videoTranscoding))
            {
                videoChoice.setSelectedIndex(j);
                break;
            }

        for(int j = 0; j < imageValues.length; j++)
            if(imageValues[j].equals(imageScale))
            {
                imageChoice.setSelectedIndex(j);
                break;
            }

        // Masks the password field's input.
        passwordField.setConstraints(javax.microedition.lcdui.TextField.PASSWORD);
        dialog.append(new Label("Login"));
        dialog.append(loginField);
        dialog.append(new Label("Password"));
        dialog.append(passwordField);
        dialog.append(new Label("Refresh"));
        dialog.append(intervalChoice);
        dialog.append(new Label("Video Transcoding"));
        dialog.append(videoChoice);
        dialog.append(new Label("Image Scaling"));
        dialog.append(imageChoice);
        Command nextCommand = new Command("Next");
        Command cancelCommand = new Command("Cancel");
        dialog.addCommand(nextCommand);
        dialog.addCommand(cancelCommand);
        if(dialog.showDialog("North", true) == nextCommand)
        {
            // An existing folder is changed in place right away; a new one joins the list only
            // once a remote reference has been chosen.
            SyncFolder entry = folder;
            if(folder == null)
                entry = new SyncFolder();
            SyncFolder.setLogin(entry, loginField.getText());
            SyncFolder.setPassword(entry, passwordField.getText());
            SyncFolder.setInterval(entry, intervals[intervalChoice.getSelectedIndex()]);
            SyncFolder.setVideoTranscoding(entry, videoValues[videoChoice.getSelectedIndex()]);
            SyncFolder.setImageScale(entry, imageValues[imageChoice.getSelectedIndex()]);
            SyncFolder.setVideoFormat(entry, videoValues[videoChoice.getSelectedIndex()]);
            // An empty login or password, or "Never" (-1), reopens the form with the original
            // argument, so an add stays an add.
            if(SyncFolder.getLogin(entry).length() <= 0 || SyncFolder.getPassword(entry).length() <= 0 || SyncFolder.getInterval(entry) <= 0)
            {
                editFolder(folder);
            } else
            {
                Dialog progress = new Dialog("Checking...");
                progress.append(new Label("Testing Connection"));
                progress.showDialog("Center", false);
                Vector providers = new Vector();
                String checkLogin = SyncFolder.getLogin(entry);
                String checkPassword = SyncFolder.getPassword(entry);
                // The task fills the providers vector; once execute returns, an empty vector is
                // treated as a failed connection.
                AppConfig.getInstance().execute(new ProviderFetchTask(this, checkLogin, checkPassword, providers));
                progress.dispose();
                if(providers.size() == 0)
                {
                    // Retry here reopens the manager, and only when folders exist, rather than
                    // this form; editFolder then returns without the notify at its end.
                    if(Dialog.confirm("Failed", "Server Connection failed, please go to cincopa.com and make sure your account works as expected", "Retry", "Cancel") && folders.size() > 0)
                        showManager();
                    return;
                } else
                {
                    // The local directory is chosen first; null means the user cancelled or
                    // refused a duplicate, and nothing is saved.
                    String localPath = chooseLocalDirectory();
                    if(localPath != null)
                    {
                        String remoteLogin = SyncFolder.getLogin(entry);
                        String remotePassword = SyncFolder.getPassword(entry);
                        String reference;
                        // With a single provider its id is used directly; with several the user
                        // picks one, and Cancel leaves the reference null.
                        if(providers.size() == 1)
                            reference = chooseRemoteFolder(remoteLogin, remotePassword, (String)((Hashtable)providers.elementAt(0)).get("id"), null);
                        else
                        {
                            Dialog providerDialog = new Dialog("Select a Provider");
                            providerDialog.setLayout(new BorderLayout());
                            providerDialog.setCancelable(false);
                            ListBox listbox = new ListBox(providers);
                            listbox.setSelectionListener(new SelectionListener(this));
                            listbox.setHeader("XXXXXXXXXXXXXXXXXXXXXXXXX");
                            listbox.setVisibleRows(5);
                            providerDialog.add("Center", listbox);
                            Command okCommand = new Command("OK");
                            Command providerCancelCommand = new Command("Cancel");
                            providerDialog.addCommand(okCommand);
                            providerDialog.addCommand(providerCancelCommand);
                            String chosen = null;
                            if(providerDialog.showDialog("Center", true) == okCommand)
                                chosen = chooseRemoteFolder(remoteLogin, remotePassword, (String)((Hashtable)listbox.getSelectedItem()).get("id"), null);
                            reference = chosen;
                        }
                        if(reference != null)
                        {
                            if(folder == null)
                                folders.addElement(entry);
                            // Path and remote reference are set together and saved only after both
                            // choices succeed.
                            SyncFolder.setFolder(entry, localPath);
                            SyncFolder.setRemoteReference(entry, reference);
                            saveFolders();
                        }
                    }
                }
            }
        }
        // Wakes the sync thread so its next pass uses the new settings.
        synchronized(this)
        {
            notify();
        }
    }

    /**
     * Fetches the provider's folder tree through a task and lets the user pick a node, returning
     * that node's "reference" string. An empty tree offers Retry, which calls this method again,
     * or returns null.
     */
    private String chooseRemoteFolder(String login, String password, String providerId, Hashtable root)
    {
        Dialog progress = new Dialog("Connecting");
        progress.append(new Label("Fetching Directories..."));
        progress.showDialog("North", false);
        Hashtable tree = new Hashtable();
        AppConfig.getInstance().execute(new TreeFetchTask(this, login, password, providerId, tree));
        progress.dispose();
        if(tree.size() == 0)
        {
            if(Dialog.confirm("Error", "Connection error to remote server", "Retry", "Cancel"))
                return chooseRemoteFolder(login, password, providerId, null);
            return null;
        }
        Dialog dialog = new Dialog("Select Remote Folder");
        dialog.setLayout(new BorderLayout());
        dialog.setCancelable(false);
        // The choices shown are the root node's "children" list, each a node Hashtable; the tree
        // listener also gets the root, for moving through the tree.
        ListBox listbox = new ListBox((Vector)tree.get("children"));
        listbox.setTreeSelectionListener(new TreeSelectionListener(this, listbox, tree));
        listbox.setSelectionListener(new SelectionListener(this));
        listbox.setHeader("XXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        listbox.setVisibleRows(5);
        dialog.add("Center", listbox);
        Command okCommand = new Command("OK");
        Command cancelCommand = new Command("Cancel");
        dialog.addCommand(okCommand);
        dialog.addCommand(cancelCommand);
        String reference = null;
        if(dialog.showDialog("Center", true) == okCommand)
        {
            // Null is returned when Cancel is pressed.
            reference = (String)((Hashtable)listbox.getSelectedItem()).get("reference");
        }
        return reference;
    }

    /**
     * Returns the URL of the chosen directory, the URL of a newly created subfolder, or null on
     * Cancel; a directory that another entry already syncs is refused, with a Retry offer.
     */
    private String chooseLocalDirectory()
    {
        Dialog dialog = new Dialog("Select a Directory");
        dialog.setLayout(new BorderLayout());
        dialog.setCancelable(false);
        DirectoryBrowser browser = new DirectoryBrowser();
        browser.setCancelable(false);
        browser.setSelectDirectoriesOnly(true);
        dialog.add("Center", browser);
        Command cancelCommand = new Command("Cancel");
        dialog.addCommand(cancelCommand);
        Command newFolderCommand = new Command("New folder");
        dialog.addCommand(newFolderCommand);
        Command okCommand = new Command("OK");
        dialog.addCommand(okCommand);
        Command selected = dialog.showDialog("Center", true);
        if(selected == okCommand)
        {
            String path = browser.getSelectedPath();
            // Duplicates are found by exact string comparison of the stored folder URLs.
            for(int i = 0; i < folders.size(); i++)
            {
                if(!SyncFolder.getFolder((SyncFolder)folders.elementAt(i)).equals(path))
                    continue;
                if(Dialog.confirm("Duplicate Entry", "A folder can only be synchronized with one remote source, eithr create a new directory or remove synchronization source", "Retry", "Cancel"))
                    return chooseLocalDirectory();
                return null;
            }

            return path;
        }
        if(selected == newFolderCommand)
        {
            Dialog nameDialog = new Dialog("New Folder");
            // Text field pre-filled with a default name for the new folder.
            CheckBox2 nameField = new CheckBox2("FolderName");
            nameDialog.append(nameField);
            // The outer dialog's command objects are reused, so the identity comparison with
            // okCommand below still works.
            nameDialog.addCommand(okCommand);
            nameDialog.addCommand(cancelCommand);
            if(nameDialog.showDialog("North", true) == okCommand)
                try
                {
                    // The new folder's URL is the selected path followed by the typed name; if
                    // creating it fails, the error is shown and directory selection starts again.
                    String path = browser.getSelectedPath() + nameField.getText();
                    FileConnection connection = (FileConnection)Connector.open(path, Connector.READ_WRITE);
                    connection.mkdir();
                    connection.close();
                    return path;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    Dialog.confirm("IO Error", "Error Creating Folder: " + e.toString(), "OK", null);
                    return chooseLocalDirectory();
                }
            // Cancel in the name dialog returns to the directory browser instead of ending the
            // selection.
            return chooseLocalDirectory();
        } else
        {
            return null;
        }
    }

    // Value types: 1 is a string, 2 a nested node, 3 a list of child nodes
    private Hashtable readTree(DataInputStream stream)
        throws IOException
    {
        // Node layout: a short entry count, then for each entry a UTF key, a type byte and the
        // value. A type 3 list is always stored under "children" whatever its key; e.g. key "sub",
        // type 3, child count 2 reads two nested nodes into "children".
        short count = stream.readShort();
        Hashtable node;
        String key;
        byte type;
        for(node = new Hashtable(); count > 0;)
        {
            count--;
            key = stream.readUTF();
            switch(type = stream.readByte())
            {
            case 1:
                node.put(key, stream.readUTF());
                break;

            case 2:
                node.put(key, readTree(stream));
                break;

            case 3:
                short childCount = stream.readShort();
                Vector children;
                Hashtable child;
                // Each child gets a "parent" entry pointing back at this node, so the tree can be
                // walked upward; the resulting maps therefore refer to each other in cycles.
                for(children = new Vector(); childCount > 0; children.addElement(child))
                {
                    childCount--;
                    (child = readTree(stream)).put("parent", node);
                }

                node.put("children", children);
                break;

            default:
                // An unknown type byte stops parsing, because the size of its value cannot be
                // known from the stream.
                throw new IllegalStateException("Tree value illegal " + type + " for key " + key);
            }
        }

        return node;
    }

    /**
     * Writes the whole folder list under the same key that createInstance loads from.
     */
    private void saveFolders()
    {
        PersistentStore.getInstance().store("CincopaManager", folders);
    }

    // A name of a single entry inside the folder, without separators or dot segments
    private static boolean isPlainFileName(String name)
    {
        if(name == null || name.length() == 0)
            return false;
        String lower = name.toLowerCase();
        // The checks run on the lowercased name, so upper-case encodings such as "%2F" and "%5C"
        // are caught as well.
        if(lower.indexOf('/') >= 0 || lower.indexOf('\\') >= 0 || lower.indexOf("%2f") >= 0 || lower.indexOf("%5c") >= 0)
            return false;
        // Returns true at the first character that is neither a dot nor an encoded dot; e.g. ".",
        // ".." and "%2E%2e" are rejected, while ".a" and "a.b" pass.
        int i = 0;
        while(i < lower.length())
        {
            if(lower.charAt(i) == '.')
                i++;
            else
            if(lower.startsWith("%2e", i))
                i += 3;
            else
                return true;
        }
        return false;
    }

    /**
     * Listeners receive an event for each file that completes downloading.
     */
    public final void addListener(ActionListener listener)
    {
        broadcaster.add(listener);
    }

    static int[] getTableA()
    {
        return tableA;
    }

    static int[] getTableB()
    {
        return tableB;
    }

    static String getStatus(CincopaSyncManager manager)
    {
        return manager.status;
    }

    /**
     * Requests the account's providers; the reply is a short count, then for each provider a short
     * pair count and that many UTF key/value pairs. Each provider Hashtable is added to the list
     * before its pairs are read.
     */
    static Vector fetchProviders(CincopaSyncManager manager, String login, String password)
    {
        try
        {
            StringBuffer url = new StringBuffer();
            url.append("http://media-sync.example/SyncServer/CincopaServlet?m=p&u=");
            url.append(AdManager.urlEncode(login));
            url.append("&p=");
            url.append(AdManager.urlEncode(password));
            Vector providers = new Vector();
            DataInputStream stream = Connector.openDataInputStream(url.toString());
            for(short count = stream.readShort(); count > 0; count--)
            {
                short fieldCount = stream.readShort();
                Hashtable provider = new Hashtable();
                providers.addElement(provider);
                for(; fieldCount > 0; fieldCount--)
                    provider.put(stream.readUTF(), stream.readUTF());
            }

            stream.close();
            return providers;
        }
        catch(Throwable throwable)
        {
            // sneakyThrow always throws, so this statement never completes normally; its return
            // type only lets the compiler accept the line as a throw.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Requests one provider's folder tree and parses it with readTree; any failure, checked or
     * not, propagates unchecked through sneakyThrow.
     */
    static Hashtable fetchRemoteTree(CincopaSyncManager manager, String login, String password, String providerId)
    {
        try
        {
            StringBuffer url = new StringBuffer();
            url.append("http://media-sync.example/SyncServer/CincopaServlet?m=t&u=");
            url.append(AdManager.urlEncode(login));
            url.append("&p=");
            url.append(AdManager.urlEncode(password));
            url.append("&id=");
            url.append(AdManager.urlEncode(providerId));
            DataInputStream stream = Connector.openDataInputStream(url.toString());
            Hashtable tree = manager.readTree(stream);
            stream.close();
            return tree;
        }
        catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        // The cast to T is unchecked and erased at run time, so a checked exception passes through
        // without any call site having to declare it.
        throw (T)thrown;
    }

    /**
     * Only createInstance builds one, and it then replaces this empty folder list with the stored
     * one.
     */
    private CincopaSyncManager()
    {
        broadcaster = new Broadcaster();
        folders = new Vector();
        status = "idle";
    }
}

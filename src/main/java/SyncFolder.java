/*
 * Holds one sync folder's settings, with static accessors that take the record as their first
 * argument. write stores nine optional strings, each as a presence flag followed by UTF text, then
 * the interval and the last-run time. read consumes exactly that sequence, so the two methods must
 * change in step. The flag lets a null string come back as null, not as an empty string.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sync folder: the local folder, the remote folder it mirrors, the account and the refresh
 * interval (minutes); kept by PersistentStore.
 */
public final class SyncFolder {
  private String tempUrl;
  private int interval;
  private String login;
  private String password;
  private long lastRun;
  private String folder;
  private String imageScale;
  private String videoFormat;
  private String audioFormat;
  private String remoteReference;
  private String videoTranscoding;

  public SyncFolder() {
  }

  static String getTempUrl(SyncFolder d) {
    return d.tempUrl;
  }

  static void setTempUrl(SyncFolder d, String s) {
    d.tempUrl = s;
  }

  static int getInterval(SyncFolder d) {
    return d.interval;
  }

  static void setInterval(SyncFolder d, int i) {
    d.interval = i;
  }

  static String getLogin(SyncFolder d) {
    return d.login;
  }

  static void setLogin(SyncFolder d, String s) {
    d.login = s;
  }

  static String getPassword(SyncFolder d) {
    return d.password;
  }

  static void setPassword(SyncFolder d, String s) {
    d.password = s;
  }

  static long getLastRun(SyncFolder d) {
    return d.lastRun;
  }

  static void setLastRun(SyncFolder d, long t) {
    d.lastRun = t;
  }

  static String getFolder(SyncFolder d) {
    return d.folder;
  }

  static void setFolder(SyncFolder d, String s) {
    d.folder = s;
  }

  static void appendToFolder(SyncFolder d, String s) {
    d.folder = d.folder + s;
  }

  static String getImageScale(SyncFolder d) {
    return d.imageScale;
  }

  static void setImageScale(SyncFolder d, String s) {
    d.imageScale = s;
  }

  static String getVideoFormat(SyncFolder d) {
    return d.videoFormat;
  }

  static void setVideoFormat(SyncFolder d, String s) {
    d.videoFormat = s;
  }

  static String getAudioFormat(SyncFolder d) {
    return d.audioFormat;
  }

  static String getRemoteReference(SyncFolder d) {
    return d.remoteReference;
  }

  static void setRemoteReference(SyncFolder d, String s) {
    d.remoteReference = s;
  }

  static void setVideoTranscoding(SyncFolder d, String s) {
    d.videoTranscoding = s;
  }

  final void write(DataOutputStream out) throws IOException {
    // This array order is the stored layout; read assigns its slots in the same order.
    String[] s = {tempUrl, login, password, folder, imageScale, videoFormat, audioFormat, remoteReference, videoTranscoding};
    for (int i = 0; i < s.length; i++) {
      // writeUTF cannot take null, so the flag records absence, and an empty string is written in
      // its place.
      out.writeBoolean(s[i] != null);
      out.writeUTF(s[i] == null ? "" : s[i]);
    }
    out.writeInt(interval);
    out.writeLong(lastRun);
  }

  final void read(DataInputStream in) throws IOException {
    // Nine slots, matching the nine strings that write emits.
    String[] s = new String[9];
    for (int i = 0; i < s.length; i++) {
      boolean set = in.readBoolean();
      String v = in.readUTF();
      s[i] = set ? v : null;
    }
    tempUrl = s[0];
    login = s[1];
    password = s[2];
    folder = s[3];
    imageScale = s[4];
    videoFormat = s[5];
    audioFormat = s[6];
    remoteReference = s[7];
    videoTranscoding = s[8];
    // The numbers follow the strings, as in write.
    interval = in.readInt();
    lastRun = in.readLong();
  }

  /** The row shown in the manager's folder list. */
  public String toString() {
    // The folder path is the list row text; it is null until a folder is set.
    return folder;
  }
}

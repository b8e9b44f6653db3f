import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TrackRecord {

  private int id;
  private boolean enabled;
  private String path;
  private long lastModified;
  private String album;
  private byte flags;
  private boolean hidden;

  public TrackRecord(int id, boolean enabled, String path, long lastModified, String album, boolean hidden, byte flags) {
    this.id = id;
    this.enabled = enabled;
    this.path = path;
    this.lastModified = lastModified;
    this.album = album;
    this.hidden = hidden;
    this.flags = flags;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final int getId() {
    return id;
  }

  public final byte getFlags() {
    return flags;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final String getPath() {
    return path;
  }

  public final long getLastModified() {
    return lastModified;
  }

  public final String getAlbum() {
    return album;
  }

  public final boolean isHidden() {
    return hidden;
  }

  public final void write(DataOutputStream dos) throws IOException {
    // A format version byte comes first; read skips it, so the fields after it must keep this
    // exact order and types.
    dos.writeByte(1);
    dos.writeInt(id);
    dos.writeBoolean(enabled);
    AdEntry.writeString(dos, path);
    dos.writeLong(lastModified);
    AdEntry.writeString(dos, album);
    dos.writeBoolean(hidden);
    dos.writeByte(flags);
  }

  public static TrackRecord read(DataInputStream dis) throws IOException {
    // format version, skipped
    dis.readByte();
    int id = dis.readInt();
    // The second field is stored as enabled, so this value becomes the enabled flag of the record.
    boolean hasTags = dis.readBoolean();
    String path = AdEntry.readString(dis);
    long lastModified = dis.readLong();
    String related = AdEntry.readString(dis);
    boolean hidden = dis.readBoolean();
    byte flags = dis.readByte();
    // Argument order differs from the stream order: hidden precedes flags in the constructor as
    // well as in the stream.
    return new TrackRecord(id, hasTags, path, lastModified, related, hidden, flags);
  }
}

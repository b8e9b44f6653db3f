/*
 * Holds one record made of an id, a banner flag, an ad id, a time, an ad code, a view flag and an
 * ad type, and writes it to or reads it from a data stream in a fixed binary layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TrackRecord {

  private int id;
  private boolean banner;
  private String adId;
  private long time;
  private String adCode;
  private byte adType;
  private boolean view;

  public TrackRecord(int id, boolean banner, String adId, long time, String adCode, boolean view, byte adType) {
    this.id = id;
    this.banner = banner;
    this.adId = adId;
    this.time = time;
    this.adCode = adCode;
    this.view = view;
    this.adType = adType;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final int getId() {
    return id;
  }

  public final byte getAdType() {
    return adType;
  }

  public final boolean isBanner() {
    return banner;
  }

  public final String getAdId() {
    return adId;
  }

  public final long getTime() {
    return time;
  }

  public final String getAdCode() {
    return adCode;
  }

  public final boolean isView() {
    return view;
  }

  public final void write(DataOutputStream dos) throws IOException {
    // A leading format byte of 1 comes first, then the fields in this exact order; read takes them
    // in the same order, so the two methods must change together.
    dos.writeByte(1);
    dos.writeInt(id);
    dos.writeBoolean(banner);
    // Strings go through AdEntry's helpers, which read must match.
    AdEntry.writeString(dos, adId);
    dos.writeLong(time);
    AdEntry.writeString(dos, adCode);
    dos.writeBoolean(view);
    dos.writeByte(adType);
  }

  public static TrackRecord read(DataInputStream dis) throws IOException {
    // format version, skipped
    dis.readByte();
    int id = dis.readInt();
    boolean banner = dis.readBoolean();
    String adId = AdEntry.readString(dis);
    long time = dis.readLong();
    String adCode = AdEntry.readString(dis);
    boolean view = dis.readBoolean();
    byte adType = dis.readByte();
    return new TrackRecord(id, banner, adId, time, adCode, view, adType);
  }
}

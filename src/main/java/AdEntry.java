/*
 * Holds one ad record and turns it to and from bytes. readFrom and writeTo use the same field
 * order, so a record from writeTo or toBytes reads back with readFrom. Strings go through
 * writeString and readString, which put a boolean flag before each one so that a null string
 * survives the round trip. The data array is written after its length.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An ad as the ad server sends it and the ad caches keep it: type (2 image, 3 layout XML), link,
 * data, size, validity window, ad id and ad code.
 */
final class AdEntry {
    private byte type;
    private String url;
    private byte[] data;
    private int width;
    private int height;
    private long startTime;
    private long endTime;
    private String adId;
    private String adCode;

    public final void readFrom(DataInputStream dis) throws IOException {
        type = dis.readByte();
        url = readString(dis);
        // The length prefix sizes the array before readFully fills it; a negative length makes the
        // allocation throw, and a short stream makes readFully throw.
        data = new byte[dis.readInt()];
        dis.readFully(data);
        width = dis.readInt();
        height = dis.readInt();
        startTime = dis.readLong();
        endTime = dis.readLong();
        adId = readString(dis);
        adCode = readString(dis);
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeByte(type);
        writeString(dos, url);
        // The data array must be set before writing; a null array fails here.
        dos.writeInt(data.length);
        dos.write(data);
        dos.writeInt(width);
        dos.writeInt(height);
        dos.writeLong(startTime);
        dos.writeLong(endTime);
        writeString(dos, adId);
        writeString(dos, adCode);
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        writeTo(dos);
        // Closing flushes the DataOutputStream, so all bytes are in the buffer before it is copied
        // out.
        dos.close();
        return baos.toByteArray();
    }

    public static void writeString(DataOutputStream dos, String s) throws IOException {
        // The flag separates null from text. Null writes false with nothing after it, and a string
        // writes true followed by writeUTF's form, so "" and null stay distinct. writeUTF throws
        // for text over 65535 encoded bytes.
        dos.writeBoolean(s != null);
        if(s != null) {
            dos.writeUTF(s);
        }
    }

    public static String readString(DataInputStream dis) throws IOException {
        return dis.readBoolean() ? dis.readUTF() : null;
    }

    public final byte[] getData() {
        return data;
    }

    public final byte getType() {
        return type;
    }

    public final void setType(byte type) {
        this.type = type;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final String getAdId() {
        return adId;
    }

    public final String getAdCode() {
        return adCode;
    }
}

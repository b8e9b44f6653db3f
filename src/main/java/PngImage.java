/*
 * Turns an Image's pixels into PNG file bytes and keeps those bytes next to the image. Each row
 * gets a leading zero filter byte followed by three bytes per pixel. The rows are wrapped in a
 * zlib stream of stored blocks without compression. That stream, with a header chunk and an end
 * chunk, is written as PNG chunks, each with a length and a CRC. Any failure along the way returns
 * the original image.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An image that keeps its PNG bytes. asPng encodes an image as an uncompressed (stored
 * deflate) RGB PNG; an image it cannot encode comes back unchanged.
 */
final class PngImage extends Image {
    /**
     * These bytes describe the same pixels as the native image passed to the constructor.
     */
    private final byte[] data;

    private PngImage(javax.microedition.lcdui.Image img, byte[] data) {
        super(img);
        this.data = data;
    }

    static Image fromBytes(byte[] data) {
        return new PngImage(javax.microedition.lcdui.Image.createImage(data, 0, data.length), data);
    }

    static Image asPng(Image img) {
        try {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] rgb = img.getRgb();
            // Each row takes three bytes per pixel plus one filter byte. A 100 by 100 image gives
            // (300 + 1) * 100 = 30100 bytes.
            byte[] raw = new byte[(w * 3 + 1) * h];
            int p = 0;
            for(int i = 0; i < rgb.length; i++) {
                // A new row starts whenever i is a multiple of the width, so its filter byte comes
                // before its first pixel.
                if(i % w == 0) {
                    raw[p++] = 0;
                }
                // Only the low 24 bits are kept, so alpha is dropped.
                raw[p++] = (byte) (rgb[i] >> 16);
                raw[p++] = (byte) (rgb[i] >> 8);
                raw[p++] = (byte) rgb[i];
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DataOutputStream zd = new DataOutputStream(z);
            zd.writeShort(0x7801);
            int a = 1;
            int b = 0;
            // Stored blocks hold at most 65535 bytes each. The 30100-byte example fits in one
            // block, which is also the last.
            for(int off = 0; off < raw.length; off += 65535) {
                int n = Math.min(65535, raw.length - off);
                zd.writeByte((off + n >= raw.length) ? 1 : 0);
                // The length is written low byte first, then its ones' complement, also low byte
                // first.
                zd.writeByte(n);
                zd.writeByte(n >> 8);
                zd.writeByte(~n);
                zd.writeByte(~n >> 8);
                zd.write(raw, off, n);
            }
            // Computes the Adler-32 checksum of the uncompressed bytes, which closes the zlib
            // stream.
            for(int i = 0; i < raw.length; i++) {
                a = (a + (raw[i] & 0xff)) % 65521;
                b = (b + a) % 65521;
            }
            zd.writeInt((b << 16) | a);

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(png);
            dos.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[] { 8, 2, 0, 0, 0 });
            chunk(dos, "IHDR", ihdr.toByteArray());
            chunk(dos, "IDAT", z.toByteArray());
            chunk(dos, "IEND", new byte[0]);
            // The native image is reused as it is; only the PNG bytes are new.
            return new PngImage(img.getNative(), png.toByteArray());
        } catch(Throwable t) {
            return img;
        }
    }

    private static void chunk(DataOutputStream dos, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes();
        dos.writeInt(body.length);
        dos.write(t);
        dos.write(body);
        // The CRC covers the type and then the body as one run: it starts from -1, continues from
        // the type's value, and is inverted at the end.
        int c = crc(-1, t);
        dos.writeInt(~crc(c, body));
    }

    private static int crc(int c, byte[] b) {
        for(int i = 0; i < b.length; i++) {
            c ^= b[i] & 0xff;
            for(int k = 0; k < 8; k++) {
                // Each bit shifts right and XORs in the constant when the low bit was 1. The mask
                // -(c & 1) is either all ones or zero.
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return c;
    }

    byte[] getData() {
        return data;
    }
}

/*
 * Turns encoded image bytes, given as an array or read fully from a stream, into a toolkit Image
 * decoded by the device.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Images from encoded bytes (JPEG, or any format the device decodes).
 */
final class JpegImage {

    static Image fromBytes(byte[] data) {
        return Image.create(data, 0, data.length);
    }

    static Image read(InputStream in) throws IOException {
        return fromBytes(readAll(in));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Stops when read returns 0 or -1; the stream is left open.
        while((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

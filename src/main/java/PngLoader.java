/*
 * Rebuilds PNG images from resource bytes. The constructor reads one resource whole into the
 * static paletteChunk, so it must run before loadImage. loadImage then writes the 8-byte PNG
 * signature, copies another resource, splices paletteChunk in after that resource's 25th byte, and
 * decodes the result. A failure there prints the exception and returns null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngLoader {
    private ByteArrayOutputStream buffer;
    public static byte[] paletteChunk;

    public PngLoader(String resourceName) {
        try {
            buffer = new ByteArrayOutputStream();
            copyResource(resourceName, true);
            paletteChunk = buffer.toByteArray();
            buffer.close();
        } catch (Exception ex) {
        }
    }

    public Image loadImage(String resourceName) {
        buffer = new ByteArrayOutputStream();

        try {
            copyResource(resourceName, false);
            byte[] data = buffer.toByteArray();
            Image img = Image.createImage(data, 0, buffer.size());
            buffer.close();
            return img;
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }

    /**
     * Copies a resource into the buffer. Unless firstRead is set, the PNG
     * signature is written first and paletteChunk is inserted after the first
     * 25 bytes of the resource.
     */
    private void copyResource(String resourceName, boolean firstRead) {
        int len;
        // The countdown hits 0 on the 25th byte, where the chunk is written once. Setting
        // firstRead stops a second insertion, and a resource shorter than 25 bytes gets none.
        int injectCountdown = 25;

        try {
            // A missing resource gives a null stream. The resulting exception is not an
            // IOException, so it reaches the caller's catch.
            InputStream in = getClass().getResourceAsStream(resourceName);
            if (firstRead == false)
                buffer.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});

            while ((len = in.read()) >= 0) {
                buffer.write(len);
                if (injectCountdown >= 0)
                    injectCountdown--;

                if (injectCountdown == 0 && firstRead == false) {
                    buffer.write(paletteChunk, 0, paletteChunk.length);
                    firstRead = true;
                }
            }

            in.close();
        } catch (IOException e) {
            System.out.println(e);
        }
    }
}

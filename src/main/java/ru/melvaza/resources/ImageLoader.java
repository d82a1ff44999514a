/*
 * Reads packed images from JAR resources. Each resource starts with a signed byte count and that
 * many unsigned-short segment sizes, followed by the segment bytes back to back. The sizes are
 * summed into end offsets, so segment i spans offsets[i-1]..offsets[i]. loadImageTable decodes
 * "/img" straight into RunesMidlet.images, loadImage extracts one segment of "/dat_out", and
 * loadImageArray decodes "/dat_b" in order. For "/data", readOffsets must fill the shared offsets
 * before run reopens the stream and copies the payload into buffer.
 */
package ru.melvaza.resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import ru.melvaza.foretell_runes.RunesMidlet;

public class ImageLoader
implements Runnable {
    public static ImageLoader instance;
    /**
     * run adds one for each segment it copies and never resets it.
     */
    public static byte progress = 0;
    public static byte segmentCount = 0;
    public static byte[] buffer;
    /**
     * Holds end offsets rather than sizes. Example: sizes 100, 50, 200 become 100, 150, 350, so
     * the last entry is the payload length.
     */
    public static int[] offsets;

    public static final void loadImageTable() {
        DataInputStream stream = null;
        instance = new ImageLoader();
        stream = ImageLoader.openImageStream();
        try {
            int total = 0;
            byte count = stream.readByte();
            offsets = new int[count];
            for (int i = 0; i < count; ++i) {
                ImageLoader.offsets[i] = stream.readUnsignedShort();
                // Adds the running total so each size becomes the end position of its segment.
                ImageLoader.offsets[i] = ImageLoader.offsets[i] + total;
                total = offsets[i];
            }
            buffer = new byte[ImageLoader.offsets[ImageLoader.offsets.length - 1]];
            // The first segment goes at position 0 and each later one starts where the previous
            // one ended, which fills the buffer contiguously.
            stream.readFully(buffer, 0, ImageLoader.offsets[0]);
            for (int i = 1; i < offsets.length; ++i) {
                stream.readFully(buffer, offsets[i - 1], offsets[i] - offsets[i - 1]);
            }
            int start = 0;
            int index = 0;
            // Decodes only as many images as both the offsets and RunesMidlet.images allow; any
            // extra segments are ignored.
            while (index < Math.min(offsets.length, RunesMidlet.images.length)) {
                RunesMidlet.images[index] = Image.createImage(buffer, start, offsets[index] - start);
                start = offsets[index];
                ++index;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            stream = null;
        }
        // Both arrays are released here, so readOffsets must run after this method and before run
        // uses offsets.
        ImageLoader.offsets = null;
        buffer = null;
    }

    /*
     * Reads the header of the data resource: an entry count followed by
     * unsigned-short sizes, accumulated into end offsets.
     */
    public static final void readOffsets() {
        DataInputStream stream = ImageLoader.openDataStream();
        try {
            int total = 0;
            // segmentCount is shared and is also overwritten by loadImage and loadImageArray.
            ImageLoader.segmentCount = stream.readByte();
            ImageLoader.offsets = new int[ImageLoader.segmentCount];
            for (int i = 0; i < ImageLoader.segmentCount; ++i) {
                ImageLoader.offsets[i] = stream.readUnsignedShort();
                ImageLoader.offsets[i] = ImageLoader.offsets[i] + total;
                total = offsets[i];
            }
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            stream = null;
        }
    }

    public static final DataInputStream openImageStream() {
        // Each opener resolves its resource through the class of RunesMidlet.instance, so that
        // instance must already be set.
        Class owner = RunesMidlet.instance.getClass();
        InputStream inputStream = owner.getResourceAsStream("/img");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }

    public static final DataInputStream openDataStream() {
        Class owner = RunesMidlet.instance.getClass();
        InputStream inputStream = owner.getResourceAsStream("/data");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }

    public static final DataInputStream openOutStream() {
        Class owner = RunesMidlet.instance.getClass();
        InputStream inputStream = owner.getResourceAsStream("/dat_out");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }

    public static final DataInputStream openBStream() {
        Class owner = RunesMidlet.instance.getClass();
        InputStream inputStream = owner.getResourceAsStream("/dat_b");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }

    /**
     * Returns null when index is not below the count. Example: sizes 100, 50, 200 with index 2
     * skip 150 payload bytes and read 200.
     */
    public static final Image loadImage(byte index) {
        DataInputStream stream = ImageLoader.openOutStream();
        byte[] data = null;
        try {
            int offset = 0;
            ImageLoader.segmentCount = stream.readByte();
            int[] ends = new int[ImageLoader.segmentCount];
            for (int i = 0; i < ImageLoader.segmentCount; ++i) {
                ends[i] = stream.readUnsignedShort();
                ends[i] = ends[i] + offset;
                offset = ends[i];
            }
            if (index < ImageLoader.segmentCount) {
                if (index == 0) {
                    offset = 0;
                    data = new byte[ends[0]];
                } else {
                    offset = ends[index - 1];
                    data = new byte[ends[index] - ends[index - 1]];
                }
                // The header has already been consumed, so this skip counts from the first payload
                // byte.
                ImageLoader.skipFully(stream, offset);
                stream.readFully(data);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            stream = null;
        }
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The sizes stay unsummed because segments are read one after another from the start;
     * images.length must not exceed the resource's count.
     */
    public static final void loadImageArray(Image[] images) {
        DataInputStream stream = ImageLoader.openBStream();
        try {
            byte[] data = null;
            ImageLoader.segmentCount = stream.readByte();
            int[] sizes = new int[ImageLoader.segmentCount];
            for (int i = 0; i < ImageLoader.segmentCount; ++i) {
                sizes[i] = stream.readUnsignedShort();
            }
            for (int i = 0; i < images.length; ++i) {
                data = new byte[sizes[i]];
                stream.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
                data = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            stream = null;
        }
    }

    // Skips ahead by reading and discarding in chunks of at most 1024 bytes.
    private static void skipFully(DataInputStream stream, int count) {
        // A zero or negative count skips nothing.
        while (count > 0) {
            try {
                if (count > 1024) {
                    stream.readFully(new byte[1024]);
                    count -= 1024;
                    continue;
                }
                stream.readFully(new byte[count]);
                count = 0;
            }
            catch (IOException e) {
                // Stops quietly on a read failure, leaving the stream wherever that read ended.
                return;
            }
        }
    }

    /**
     * Needs the offsets from readOffsets. It reopens "/data" and skips the header of 1 count byte
     * plus 2 bytes per entry, e.g. 3 entries give 7 bytes.
     */
    public void run() {
        DataInputStream stream = ImageLoader.openDataStream();
        int headerSize = 1 + 2 * ImageLoader.offsets.length;
        // A new buffer is allocated on every run, sized to the total payload.
        buffer = new byte[ImageLoader.offsets[ImageLoader.offsets.length - 1]];
        try {
            ImageLoader.skipFully(stream, headerSize);
            stream.readFully(buffer, 0, ImageLoader.offsets[0]);
            ++progress;
            int i = 1;
            while (i < offsets.length) {
                stream.readFully(buffer, offsets[i - 1], offsets[i] - offsets[i - 1]);
                ++progress;
                RunesMidlet.initialized = true;
                try {
                    // Pauses 30 ms between segments; an interrupt only cuts the pause short.
                    Thread.sleep(30);
                }
                catch (InterruptedException e) {
                }
                ++i;
            }
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }
}

package app.core.reading;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An index over a ZIP file (the voice pack): each entry by its full name, with where its data
 * starts in the file, so a stored (uncompressed) entry can be played in place.
 */
public class AudioArchive {

    static final int LOCAL_HEADER = 0x04034b50;
    static final int CENTRAL_HEADER = 0x02014b50;
    static final int END_OF_DIRECTORY = 0x06054b50;

    public final Map<String, Entry> entries = new HashMap<>();

    public static class Entry {
        public File file;
        /** 0 is stored, 8 deflated. */
        public int compressionMethod;
        /** Where the entry's data starts in the file. */
        public long offset;
        /** Uncompressed size. */
        public long length;
    }

    public AudioArchive(String zipPath) throws IOException {
        File file = new File(zipPath);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The end record is the last 22 bytes, followed by a comment of up to 65535 bytes.
            long fileLength = raf.length();
            int tailLength = (int) Math.min(fileLength, 22 + 65535);
            byte[] tail = new byte[tailLength];
            raf.seek(fileLength - tailLength);
            raf.readFully(tail);
            int end = -1;
            for (int i = tailLength - 22; i >= 0; i--) {
                if (readInt(tail, i) == END_OF_DIRECTORY) {
                    end = i;
                    break;
                }
            }
            if (end < 0) {
                throw new IOException("No ZIP end record in " + zipPath);
            }
            int count = readShort(tail, end + 10);
            long directorySize = readInt(tail, end + 12) & 0xffffffffL;
            long directoryOffset = readInt(tail, end + 16) & 0xffffffffL;

            byte[] directory = new byte[(int) directorySize];
            raf.seek(directoryOffset);
            raf.readFully(directory);

            byte[] local = new byte[30];
            int at = 0;
            for (int n = 0; n < count; n++) {
                if (readInt(directory, at) != CENTRAL_HEADER) {
                    throw new IOException("Bad central directory entry " + n + " in " + zipPath);
                }
                int nameLength = readShort(directory, at + 28);
                long localOffset = readInt(directory, at + 42) & 0xffffffffL;

                Entry entry = new Entry();
                entry.file = file;
                entry.compressionMethod = readShort(directory, at + 10);
                entry.length = readInt(directory, at + 24) & 0xffffffffL;

                // The data follows the local header, whose name and extra field lengths may differ
                // from the central directory's.
                raf.seek(localOffset);
                raf.readFully(local);
                if (readInt(local, 0) != LOCAL_HEADER) {
                    throw new IOException("Bad local header at " + localOffset + " in " + zipPath);
                }
                entry.offset = localOffset + 30 + readShort(local, 26) + readShort(local, 28);

                entries.put(new String(directory, at + 46, nameLength, StandardCharsets.UTF_8), entry);
                at += 46 + nameLength + readShort(directory, at + 30) + readShort(directory, at + 32);
            }
        }
    }

    static int readShort(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    static int readInt(byte[] b, int at) {
        return readShort(b, at) | readShort(b, at + 2) << 16;
    }
}

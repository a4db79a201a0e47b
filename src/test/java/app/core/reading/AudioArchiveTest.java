/*
 * Builds a two-entry zip on disk: a deflated text entry, then a stored clip whose local header
 * carries an extra field. It opens the zip with AudioArchive and checks that the clip's parsed
 * entry points at exactly the bytes written, so the clip can be read by seeking to offset and
 * reading length bytes from the file.
 */
package app.core.reading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class AudioArchiveTest {

    @Test
    public void findsStoredEntryDataAfterADeflatedOne() throws Exception {
        File zip = File.createTempFile("pack", ".obb");
        zip.deleteOnExit();
        byte[] clip = "the stored clip".getBytes(StandardCharsets.US_ASCII);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("cities/en/11.txt"));
            // The first entry is deflated, so the space it takes in the file differs from its
            // 5000-byte content, and the stored entry's offset has to come from the archive's own
            // records.
            out.write(new byte[5000]);
            out.closeEntry();
            ZipEntry stored = new ZipEntry("cities/he/12.mp3");
            // ZipOutputStream writes a STORED entry's size and CRC into its local header, so both
            // must be set before putNextEntry.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(clip.length);
            CRC32 crc = new CRC32();
            crc.update(clip);
            stored.setCrc(crc.getValue());
            // An extra field in the local header moves the data further on.
            stored.setExtra(new byte[] {(byte) 0xfe, (byte) 0xca, 2, 0, 7, 7});
            out.putNextEntry(stored);
            out.write(clip);
            out.closeEntry();
            // The comment lengthens the end record, so the end of the central directory is not the
            // file's last 22 bytes.
            out.setComment("voice pack");
        }

        AudioArchive archive = new AudioArchive(zip.getPath());

        assertEquals(2, archive.entries.size());
        // 8 is the zip format's code for deflate and 0 for stored.
        assertEquals(8, archive.entries.get("cities/en/11.txt").compressionMethod);
        AudioArchive.Entry entry = archive.entries.get("cities/he/12.mp3");
        assertEquals(0, entry.compressionMethod);
        assertEquals(clip.length, entry.length);
        byte[] read = new byte[(int) entry.length];
        // The raw file is read at the recorded offset with no zip library involved, so that offset
        // must already skip the local header and its extra field.
        try (RandomAccessFile raf = new RandomAccessFile(entry.file, "r")) {
            raf.seek(entry.offset);
            raf.readFully(read);
        }
        assertArrayEquals(clip, read);
    }
}

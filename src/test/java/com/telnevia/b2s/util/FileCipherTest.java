/*
 * Round-trips files through FileCipher.encryptFile and decryptFile in a TemporaryFolder; both
 * return 1 on success and 0 when the source is missing. The tests check that the length is kept,
 * that the content changes, and that decryption restores it, also for a file shorter than the
 * masked head.
 */
package com.telnevia.b2s.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCipherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A downloaded gift video is kept only in its encrypted form; playing it decrypts a copy.
    @Test
    public void encryptedCopyDiffersAndDecryptsBackToTheSource() throws Exception {
        byte[] data = new byte[3000];
        // Seed 7 makes the 3000 bytes the same on every run.
        new Random(7).nextBytes(data);
        File plain = tmp.newFile("plain.bin");
        Files.write(plain.toPath(), data);
        File stored = new File(tmp.getRoot(), "stored.bin");
        File restored = new File(tmp.getRoot(), "restored.bin");

        assertEquals(1, FileCipher.encryptFile(plain, stored));
        byte[] storedBytes = Files.readAllBytes(stored.toPath());
        // Encryption keeps the length: 3000 bytes in, 3000 bytes out.
        assertEquals(data.length, storedBytes.length);
        assertFalse(Arrays.equals(data, storedBytes));

        // Decrypting the stored copy into a new file must give back the exact original bytes.
        assertEquals(1, FileCipher.decryptFile(stored, restored));
        assertArrayEquals(data, Files.readAllBytes(restored.toPath()));
    }

    // A file shorter than the masked head comes back as it was, without added bytes.
    @Test
    public void aShortFileDecryptsBackToItself() throws Exception {
        byte[] data = "short".getBytes("UTF-8");
        File plain = tmp.newFile("short.bin");
        Files.write(plain.toPath(), data);
        File stored = new File(tmp.getRoot(), "short.enc");
        File restored = new File(tmp.getRoot(), "short.out");

        assertEquals(1, FileCipher.encryptFile(plain, stored));
        assertEquals(1, FileCipher.decryptFile(stored, restored));
        // Five bytes in and five out, so decryption adds no bytes.
        assertArrayEquals(data, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void missingSourceReturnsZeroAndWritesNothing() {
        File out = new File(tmp.getRoot(), "out.bin");
        // With a missing source both directions return 0, and the output file is never created.
        assertEquals(0, FileCipher.encryptFile(new File(tmp.getRoot(), "none"), out));
        assertEquals(0, FileCipher.decryptFile(new File(tmp.getRoot(), "none"), out));
        assertFalse(out.exists());
    }
}

/*
 * Copies a file while XORing only its first 13 bytes with a fixed one-byte key, and passes the
 * remaining bytes through unchanged in 1024-byte chunks. XOR with the same key undoes itself, so
 * decryptFile runs the identical transform and reverses encryptFile. Both methods return 1 on
 * success and 0 when the source does not exist. They return -1 when opening, reading, writing or
 * closing throws. The target is created if it is absent and is otherwise overwritten.
 */
package com.telnevia.b2s.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCipher {

    private static final int BUFFER_SIZE = 1024;

    private static final int XOR_KEY = 0x27;

    /**
     * Example: a source that starts with the bytes 0x00 0x27 is written as 0x27 0x00. A file
     * shorter than 13 bytes is masked entirely, because the loop stops at the end of the stream.
     */
    public static int encryptFile(File sourceFile, File encryFile) {
        if (!sourceFile.exists()) {

            System.out.println("source file not exixt");
            return 0;
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            // An existing target is truncated by the FileOutputStream below, not appended to.
            if (!encryFile.exists()) {
                System.out.println("encrypt file created");
                encryFile.createNewFile();
            }
            in = new BufferedInputStream(new FileInputStream(sourceFile));

            out = new BufferedOutputStream(new FileOutputStream(encryFile));

            byte[] buffer = new byte[BUFFER_SIZE];

            // Only the first 13 bytes are masked; the rest is copied unchanged
            for (int i = 0, b; i < 13 && (b = in.read()) >= 0; i++) {
                out.write(b ^ XOR_KEY);
            }

            int r = 0;
            // read returns -1 at the end of the stream and never 0 for this non-empty buffer, so
            // the > 0 test ends the copy.
            while ((r = in.read(buffer)) > 0) {
                out.write(buffer, 0, r);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;

        } catch (IOException e) {

            e.printStackTrace();
            return -1;

        } finally {
            // A close failure returns -1 from inside finally, and that value replaces the 1 or -1
            // already chosen in the try.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

        }
        return 1;
    }

    /**
     * Here sourceFile is the masked file and encryFile receives the restored copy. The transform
     * is byte for byte the same as in encryptFile.
     */
    public static int decryptFile(File sourceFile, File encryFile) {
        if (!sourceFile.exists()) {

            System.out.println("encrypt file not exixt");
            return 0;
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            if (!encryFile.exists()) {
                System.out.println("encrypt file created");
                encryFile.createNewFile();
            }
            in = new BufferedInputStream(new FileInputStream(sourceFile));

            out = new BufferedOutputStream(new FileOutputStream(encryFile));

            byte[] buffer = new byte[BUFFER_SIZE];

            // XOR is symmetric, so unmasking the first 13 bytes restores them
            for (int i = 0, b; i < 13 && (b = in.read()) >= 0; i++) {
                out.write(b ^ XOR_KEY);
            }

            int r = 0;
            while ((r = in.read(buffer)) > 0) {
                out.write(buffer, 0, r);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;

        } catch (IOException e) {

            e.printStackTrace();
            return -1;

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

        }
        return 1;
    }
}

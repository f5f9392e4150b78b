/*
 * Packs files and folders into a zip archive, and extracts an archive into a folder, streaming
 * data through an 8 KB buffer copy. zip walks directory trees recursively through addEntry and
 * names each entry by its path relative to the given folder with '/' separators. unzip resolves
 * each entry against the target folder and refuses any entry whose canonical path falls outside it
 * before writing.
 */
package com.gardenor.afast.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes zipFile (replacing it) with the given entries of dir, named relative to dir; a
     * directory entry takes its whole tree. names null means everything in dir except zipFile
     * itself.
     */
    public static void zip(File zipFile, File dir, String[] names) throws IOException {
        // dir.list() gives null when dir is not a readable directory. The archive is then still
        // created, but with no entries.
        if (names == null) {
            names = dir.list();
        }
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        try {
            if (names != null) {
                for (String name : names) {
                    File file = new File(dir, name);
                    // Skips the archive so that a zip written inside dir does not try to include
                    // itself while it is being written.
                    if (!file.equals(zipFile)) {
                        addEntry(out, file, name);
                    }
                }
            }
        } finally {
            out.close();
        }
    }

    private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            String[] children = file.list();
            // An empty or unreadable folder gets one entry ending in '/', which marks a directory
            // in a zip, so the folder is recreated on extraction.
            if (children == null || children.length == 0) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                return;
            }
            for (String child : children) {
                // Child names are joined with '/', so folder "a" holding "b.txt" becomes the entry
                // "a/b.txt".
                addEntry(out, new File(file, child), name + "/" + child);
            }
            return;
        }
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            out.putNextEntry(new ZipEntry(name));
            copy(in, out);
            out.closeEntry();
        } finally {
            in.close();
        }
    }

    /** Extracts every entry of the zip at zipPath into targetDir, creating folders as needed. */
    public static void unzip(String zipPath, String targetDir) throws IOException {
        File base = new File(targetDir);
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/outx from passing the prefix test
        // for /data/out.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(base, entry.getName());
                String outPath = out.getCanonicalPath();
                // Canonical paths resolve ".." segments and links, so an entry named "../x" is
                // refused. The exception ends the whole extraction, and files already written stay
                // on disk.
                if (!outPath.equals(basePath) && !outPath.startsWith(basePrefix)) {
                    throw new IOException("Zip entry is outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Entries can arrive without separate folder entries, so the parent folder is
                // created here.
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zip.getInputStream(entry);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    copy(in, os);
                } finally {
                    os.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}

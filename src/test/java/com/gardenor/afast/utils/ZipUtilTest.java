/*
 * Checks ZipUtil on TemporaryFolder trees. Zipping a folder with null names stores each file under
 * its path relative to the folder, leaving out the zip being written inside it. unzip rebuilds
 * nested folders in a new target. A names array limits the zip to those files, and whatever the
 * zip path held before is replaced.
 */
package com.gardenor.afast.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Book and lesson packages arrive as zips and are unpacked into their folder; uploads are zipped. */
public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders come first so nested paths such as pages/1.mp3 can be written.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipsAFolderAndUnzipsItIntoAnother() throws IOException {
        File src = tmp.newFolder("book");
        write(new File(src, "answers.json"), "{\"a\":1}");
        write(new File(src, "pages/1.mp3"), "mp3");
        File zip = new File(src, "book.zip");

        // null names: the whole folder, but not the zip being written into it
        ZipUtil.zip(zip, src, null);
        List<String> names = new ArrayList<String>();
        ZipFile zf = new ZipFile(zip);
        // The exact array below shows entries use forward-slash paths relative to src, with no
        // separate folder entry such as pages/.
        for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
            names.add(e.nextElement().getName());
        }
        zf.close();
        // Sorted because the order of entries in the zip is not part of what is checked.
        Collections.sort(names);
        assertArrayEquals(new String[]{"answers.json", "pages/1.mp3"}, names.toArray());

        File target = new File(tmp.getRoot(), "out/book");
        // out/book does not exist yet, so unzip must create it and its pages subfolder.
        ZipUtil.unzip(zip.getAbsolutePath(), target.getAbsolutePath());
        assertEquals("{\"a\":1}", read(new File(target, "answers.json")));
        assertEquals("mp3", read(new File(target, "pages/1.mp3")));
    }

    @Test
    public void zipsOnlyTheNamedFilesAndReplacesAnOldZip() throws IOException {
        File dir = tmp.newFolder("post");
        write(new File(dir, "pic.jpg"), "jpg");
        write(new File(dir, "voice.aac"), "aac");
        File zip = new File(dir, "post.zip");
        // The zip path first holds plain text; the ZipFile that later opens with a single entry
        // shows it was replaced.
        write(zip, "old content");

        ZipUtil.zip(zip, dir, new String[]{"voice.aac"});

        ZipFile zf = new ZipFile(zip);
        assertEquals(1, zf.size());
        assertTrue(zf.getEntry("voice.aac") != null);
        assertFalse(zf.getEntry("pic.jpg") != null);
        zf.close();
    }
}

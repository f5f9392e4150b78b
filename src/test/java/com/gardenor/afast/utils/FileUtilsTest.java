/*
 * Checks that FileUtils.copyFile creates the destination's missing parent folders and copies the
 * bytes, and that a source file that does not exist leaves the earlier destination content
 * unchanged.
 */
package com.gardenor.afast.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Homework recordings are copied from the upload folder into the homework's own folder. */
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyFileMakesTheFolderAndLeavesDstWhenSrcIsMissing() throws IOException {
        File src = new File(tmp.getRoot(), "upload/word_1.aac");
        src.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(src);
        out.write("rec".getBytes(StandardCharsets.UTF_8));
        out.close();
        // Neither homework nor homework/42 exists yet, so the first copy must create them.
        File dst = new File(tmp.getRoot(), "homework/42/word_1.aac");

        FileUtils.copyFile(src, dst);
        assertEquals("rec", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));

        // The source path was never written, and the assert shows dst still holds "rec".
        FileUtils.copyFile(new File(tmp.getRoot(), "upload/none.aac"), dst);
        assertEquals("rec", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
    }
}

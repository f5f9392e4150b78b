package com.telnevia.b2s.util;

import com.telnevia.b2s.bean.picbooks.PicBookRecBean;
import com.telnevia.b2s.bean.task.TaskDubBean;
import com.sinaapp.bashell.VoAACEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.frame.PageHost;

/**
 * Joins the recordings of a read-aloud book: the recording of sentence i is i.aac (ADTS frames)
 * in the recordings' folder. merge sets each sentence's place in the joined track (from and end,
 * in seconds, one recording after the other) and, when asked, writes the joined track as
 * merge.aac. A dubbing's recordings are joined by mergeDubbing, each at its sentence's place in the video.
 */
public class RecordMerger {

    public static final String MERGE_FILE = "merge.aac";

    /** Sample rates by the ADTS sampling frequency index. */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    private PageHost host;

    public RecordMerger(PageHost host) {
        this.host = host;
    }

    /**
     * records[i] gets the place of sentence i's recording (its length is records[i].ms when set,
     * else read off the file); a sentence without a recording takes no time. With join, the
     * recordings are written one after another into outDir/merge.aac.
     */
    public void merge(File srcDir, File outDir, ArrayList<PicBookRecBean> records, ArrayList<TaskDubBean> sentences,
            boolean join) {
        if (srcDir == null || records == null || sentences == null) {
            return;
        }
        int count = Math.min(records.size(), sentences.size());
        float time = 0;
        for (int i = 0; i < count; i++) {
            PicBookRecBean record = records.get(i);
            if (record == null) {
                continue;
            }
            File file = new File(srcDir, i + ".aac");
            int ms = record.ms;
            if (ms <= 0 && file.exists()) {
                ms = durationMs(file);
            }
            record.from = time;
            time += Math.max(ms, 0) / 1000.0F;
            record.end = time;
        }
        if (join && outDir != null) {
            writeJoined(srcDir, outDir, sentences.size());
        }
    }

    /**
     * Joins the recordings of a dubbing into outDir/merge.aac, each at its sentence's place in the
     * video: silence fills the time up to a sentence's from (seconds), so the track plays in step
     * with the video from 0. The sentences keep their places.
     */
    public void mergeDubbing(File srcDir, File outDir, ArrayList<TaskDubBean> sentences) {
        if (srcDir == null || outDir == null || sentences == null) {
            return;
        }
        int[] format = null;
        for (int i = 0; i < sentences.size() && format == null; i++) {
            format = format(new File(srcDir, i + ".aac"));
        }
        if (format == null) {
            log("no recordings to merge");
            return;
        }
        VoAACEncoder encoder = new VoAACEncoder();
        encoder.Init(format[0], 16000, (short) format[1], (short) 1);
        byte[] silence = encoder.Enc(new byte[1024 * 2 * format[1]]);
        encoder.Uninit();
        outDir.mkdirs();
        File merged = new File(outDir, MERGE_FILE);
        File temp = new File(outDir, MERGE_FILE + ".tmp");
        byte[] buffer = new byte[8192];
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(temp));
            double time = 0;
            for (int i = 0; i < sentences.size(); i++) {
                File file = new File(srcDir, i + ".aac");
                if (!file.exists()) {
                    continue;
                }
                int frames = (int) ((sentences.get(i).from * 1000.0 - time) * format[0] / 1024000.0);
                for (int f = 0; f < frames && silence != null; f++) {
                    out.write(silence);
                }
                time += Math.max(frames, 0) * 1024000.0 / format[0];
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                time += durationMs(file);
            }
            out.close();
            out = null;
            merged.delete();
            if (!temp.renameTo(merged)) {
                log("merge.aac not written");
            }
        } catch (IOException e) {
            log("merge failed: " + e);
            temp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already failed
                }
            }
        }
    }

    /** The sample rate and channel count the first ADTS header of file names, or null. */
    static int[] format(File file) {
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] header = new byte[7];
            if (!readFully(in, header) || (header[0] & 0xFF) != 0xFF || (header[1] & 0xF0) != 0xF0) {
                return null;
            }
            int index = (header[2] & 0x3C) >> 2;
            int channels = ((header[2] & 0x01) << 2) | ((header[3] & 0xC0) >> 6);
            if (index >= SAMPLE_RATES.length || channels < 1 || channels > 2) {
                return null;
            }
            return new int[]{SAMPLE_RATES[index], channels};
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // read only
                }
            }
        }
    }

    private void writeJoined(File srcDir, File outDir, int count) {
        outDir.mkdirs();
        File merged = new File(outDir, MERGE_FILE);
        File temp = new File(outDir, MERGE_FILE + ".tmp");
        byte[] buffer = new byte[8192];
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(temp));
            for (int i = 0; i < count; i++) {
                File file = new File(srcDir, i + ".aac");
                if (!file.exists()) {
                    continue;
                }
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            out.close();
            out = null;
            merged.delete();
            if (!temp.renameTo(merged)) {
                log("merge.aac not written");
            }
        } catch (IOException e) {
            log("merge failed: " + e);
            temp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already failed
                }
            }
        }
    }

    /** The length of an ADTS file: 1024 samples a frame at the rate its headers name; 0 if unreadable. */
    static int durationMs(File file) {
        long samples = 0;
        int rate = 0;
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] header = new byte[7];
            while (readFully(in, header)) {
                if ((header[0] & 0xFF) != 0xFF || (header[1] & 0xF0) != 0xF0) {
                    break;
                }
                int index = (header[2] & 0x3C) >> 2;
                if (index < SAMPLE_RATES.length) {
                    rate = SAMPLE_RATES[index];
                }
                int length = ((header[3] & 0x03) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xE0) >> 5);
                int blocks = (header[6] & 0x03) + 1;
                samples += 1024L * blocks;
                if (length < 7 || !skip(in, length - 7)) {
                    break;
                }
            }
        } catch (IOException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // read only
                }
            }
        }
        return rate == 0 ? 0 : (int) (samples * 1000L / rate);
    }

    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }

    private static boolean skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    return false;
                }
                s = 1;
            }
            n -= s;
        }
        return true;
    }

    private void log(String msg) {
        if (host != null) {
            host.log(msg);
        }
    }
}

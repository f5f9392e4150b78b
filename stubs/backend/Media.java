/*
 * Part of the backend stand-in (see Backend): placeholder media made by code, for the files the
 * app downloads: solid-colour PNGs, silent MP3 and AAC (ADTS) audio of a given length, and zip
 * packages.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Media {

    /** A w x h PNG of one colour (0xRRGGBB). */
    public static byte[] png(int rgb, int w, int h) {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A colour taken from a text, so that each id gets its own placeholder colour. */
    public static int colour(String key) {
        int h = key.hashCode();
        return 0x404040 | (h & 0xbfbfbf);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    /**
     * Silent MPEG-1 Layer III audio (mono, 44.1 kHz, 32 kbit/s) of at least the given length:
     * frames of 1152 samples whose side information is all zero, which decode to silence.
     */
    public static byte[] mp3(double seconds) {
        int frames = (int) Math.ceil(seconds * 44100 / 1152);
        byte[] out = new byte[frames * 104];
        for (int i = 0; i < frames; i++) {
            int at = i * 104;
            out[at] = (byte) 0xff;
            out[at + 1] = (byte) 0xfb; // MPEG-1, Layer III, no CRC
            out[at + 2] = (byte) 0x10; // 32 kbit/s, 44.1 kHz, no padding
            out[at + 3] = (byte) 0xc0; // mono
        }
        return out;
    }

    /**
     * Silent AAC-LC audio in ADTS frames (mono, 16 kHz, the rate the app records at) of at least
     * the given length: each frame of 1024 samples holds one channel element with no spectral
     * data.
     */
    public static byte[] aac(double seconds) {
        // single channel element: tag 0, global gain 100, long window, max_sfb 0, no pulse, TNS or
        // gain control; then the end element and byte alignment
        byte[] block = {(byte) 0x00, (byte) 0xc8, (byte) 0x00, (byte) 0x07};
        int frameLen = 7 + block.length;
        int frames = (int) Math.ceil(seconds * 16000 / 1024);
        byte[] out = new byte[frames * frameLen];
        for (int i = 0; i < frames; i++) {
            int at = i * frameLen;
            out[at] = (byte) 0xff;
            out[at + 1] = (byte) 0xf1; // MPEG-4, no CRC
            // profile LC (1), sampling index 8 (16 kHz), channel configuration 1
            out[at + 2] = (byte) ((1 << 6) | (8 << 2) | (1 >> 2));
            out[at + 3] = (byte) (((1 & 3) << 6) | (frameLen >> 11));
            out[at + 4] = (byte) (frameLen >> 3);
            out[at + 5] = (byte) (((frameLen & 7) << 5) | 0x1f); // buffer fullness 0x7ff
            out[at + 6] = (byte) 0xfc; // one raw data block
            System.arraycopy(block, 0, out, at + 7, block.length);
        }
        return out;
    }

    /** A zip of the given entries (name to bytes), in the map's order. */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A pronunciation dictionary ("word PHONE PHONE ...", the recognizer's format) for the words
     * of the given lines, lower-cased, with the noise words the app's grammars use. The phones are
     * spelt from the letters, which is all a stand-in recognizer needs.
     */
    public static String dictionary(Iterable<String> lines) {
        java.util.TreeMap<String, String> words = new java.util.TreeMap<>();
        words.put("a", "AH");
        words.put("e", "IY");
        words.put("en", "EH N");
        for (String line : lines) {
            for (String w : line.toLowerCase(java.util.Locale.ROOT).split("[^a-z']+")) {
                String word = w.replaceAll("^'+|'+$", "");
                if (!word.isEmpty() && !words.containsKey(word)) {
                    words.put(word, phones(word));
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : words.entrySet()) {
            sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    private static final String[] PHONES = {"AE", "B", "K", "D", "EH", "F", "G", "HH", "IH", "JH", "K", "L", "M",
            "N", "AA", "P", "K", "R", "S", "T", "AH", "V", "W", "K S", "Y", "Z"};

    private static String phones(String word) {
        StringBuilder sb = new StringBuilder();
        char last = 0;
        for (char c : word.toCharArray()) {
            if (c < 'a' || c > 'z' || c == last) {
                continue;
            }
            last = c;
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(PHONES[c - 'a']);
        }
        return sb.length() == 0 ? "AH" : sb.toString();
    }
}

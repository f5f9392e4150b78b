package com.telnevia.b2s.core;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

/**
 * The media player as the app's host runs it here (robolectric.properties names it): Robolectric's
 * player, which plays a source for the length read off the media itself (AAC in ADTS frames, MP4,
 * MP3, WAV; a file, or a stream from the loopback stand-ins) and reports an MP4's video size, and
 * which, as a device's player does for a network stream, reports the stream buffered once it is
 * prepared. A source it can't read is refused as Robolectric refuses an unknown one.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
            11025, 8000, 7350};
    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_RATES = {44100, 48000, 32000};

    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private boolean stream;
    private int[] videoSize = new int[2];

    @Override
    public void doSetDataSource(DataSource source) {
        String name = name(source);
        stream = name.startsWith("http:") || name.startsWith("https:");
        byte[] media = read(name);
        videoSize = videoSize(media);
        if (getMediaInfo(source) == null) {
            int ms = durationMs(media);
            if (ms > 0) {
                addMediaInfo(source, new MediaInfo(ms, 0));
            }
        }
        super.doSetDataSource(source);
    }

    @Implementation
    protected void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    @Implementation
    @Override
    protected void prepareAsync() {
        if (stream) { // as the stream arrives, before the player has started
            postEventDelayed(new MediaEvent() {
                @Override
                public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
                    if (bufferingListener != null) {
                        bufferingListener.onBufferingUpdate(mp, 100);
                    }
                }
            }, 0);
        }
        super.prepareAsync();
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return videoSize[0];
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return videoSize[1];
    }

    private static String name(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return String.valueOf(f.get(source));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(String name) {
        try {
            if (name.startsWith("http:") || name.startsWith("https:")) {
                try (InputStream in = new URL(name).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    return out.toByteArray();
                }
            }
            File f = new File(name.startsWith("file:") ? java.net.URI.create(name).getPath() : name);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The length of the media in ms, 0 when it isn't media this player reads. */
    static int durationMs(byte[] d) {
        if (d == null || d.length < 12) {
            return 0;
        }
        String head = new String(d, 0, 12, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (head.startsWith("RIFF") && head.endsWith("WAVE")) {
            long byteRate = u32le(d, 28);
            return byteRate == 0 ? 0 : (int) ((d.length - 44) * 1000L / byteRate);
        }
        if (head.substring(4, 8).equals("ftyp")) {
            for (int i = 0; i + 24 < d.length; i++) {
                if (d[i] == 'm' && d[i + 1] == 'v' && d[i + 2] == 'h' && d[i + 3] == 'd') {
                    long scale = u32(d, i + 16);
                    return scale == 0 ? 0 : (int) (u32(d, i + 20) * 1000 / scale);
                }
            }
            return 0;
        }
        long samples = 0;
        int rate = 0;
        int i = head.startsWith("ID3") ? 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f)) : 0;
        while (i + 7 <= d.length && (d[i] & 0xff) == 0xff) {
            int len;
            if ((d[i + 1] & 0xf6) == 0xf0) { // AAC in an ADTS frame of 1024 samples
                rate = AAC_RATES[Math.min(12, (d[i + 2] >> 2) & 15)];
                len = (d[i + 3] & 3) << 11 | (d[i + 4] & 0xff) << 3 | (d[i + 5] & 0xe0) >> 5;
                samples += 1024;
            } else if ((d[i + 1] & 0xfe) == 0xfa) { // MPEG-1 Layer III frame of 1152 samples
                int kbps = MP3_KBPS[Math.min(14, (d[i + 2] >> 4) & 15)];
                rate = MP3_RATES[Math.min(2, (d[i + 2] >> 2) & 3)];
                len = 144000 * kbps / rate + ((d[i + 2] >> 1) & 1);
                samples += 1152;
            } else {
                break;
            }
            if (len < 7) {
                break;
            }
            i += len;
        }
        return rate == 0 ? 0 : (int) (samples * 1000 / rate);
    }

    /** The width and height of an MP4's first video track (its tkhd box), else 0 and 0. */
    static int[] videoSize(byte[] d) {
        for (int i = 0; d != null && i + 88 < d.length; i++) {
            if (d[i] == 't' && d[i + 1] == 'k' && d[i + 2] == 'h' && d[i + 3] == 'd' && d[i + 4] == 0) {
                int w = (int) (u32(d, i + 80) >> 16);
                int h = (int) (u32(d, i + 84) >> 16);
                if (w > 0 && h > 0) {
                    return new int[] {w, h};
                }
            }
        }
        return new int[2];
    }

    private static long u32(byte[] d, int at) {
        return (d[at] & 0xffL) << 24 | (d[at + 1] & 0xffL) << 16 | (d[at + 2] & 0xffL) << 8 | (d[at + 3] & 0xffL);
    }

    private static long u32le(byte[] d, int at) {
        return (d[at + 3] & 0xffL) << 24 | (d[at + 2] & 0xffL) << 16 | (d[at + 1] & 0xffL) << 8 | (d[at] & 0xffL);
    }
}

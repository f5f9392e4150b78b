/*
 * Stand-in for the native AAC encoder com.sinaapp.bashell.VoAACEncoder (a JNI library that no
 * registry serves). The app writes what Enc returns straight into its ".aac" files, which its
 * players open, which are joined one after another and which are uploaded, so the stand-in writes
 * what such a file holds: ADTS frames of AAC-LC, one frame for every 1024 samples per channel it is
 * given. Real AAC coding needs the standard's Huffman tables and psychoacoustics, which this
 * stand-in does without: each frame's raw data block is the smallest valid one, a channel element
 * with no spectral bands (max_sfb 0), so the frame decodes to 1024 samples of silence. The stream
 * is valid AAC whose length and timing follow the PCM it was given; the sound itself is not kept.
 */
package com.sinaapp.bashell;

import java.io.ByteArrayOutputStream;

public class VoAACEncoder {
    /** ADTS sampling_frequency_index order. */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    private static final int SAMPLES_PER_FRAME = 1024;

    private int rateIndex = -1;
    private int channels;
    private boolean adts;
    /** PCM bytes not yet making up a whole frame; they wait for the next Enc. */
    private byte[] pending = new byte[0];

    /**
     * Returns 0, or -1 (and encodes nothing) for a sample rate ADTS cannot name or a channel count
     * other than 1 or 2. bitRate is accepted as is: silent frames have no bit budget to meet.
     */
    public int Init(int sampleRate, int bitRate, short channels, short adts) {
        rateIndex = -1;
        pending = new byte[0];
        if (channels != 1 && channels != 2) {
            return -1;
        }
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                rateIndex = i;
            }
        }
        this.channels = channels;
        this.adts = adts != 0;
        return rateIndex < 0 ? -1 : 0;
    }

    /**
     * pcm is 16-bit little-endian, channels interleaved. Returns the frames for every whole 1024
     * samples per channel given so far (empty when there are none yet), or null before a good Init.
     */
    public byte[] Enc(byte[] pcm) {
        if (rateIndex < 0 || pcm == null) {
            return null;
        }
        final int frameBytes = SAMPLES_PER_FRAME * 2 * channels;
        final int total = pending.length + pcm.length;
        final int frames = total / frameBytes;
        final int rest = total - frames * frameBytes;
        final byte[] left = new byte[rest];
        if (rest > 0) {
            // the tail of pending + pcm
            final int fromPcm = Math.min(rest, pcm.length);
            final int fromPending = rest - fromPcm;
            System.arraycopy(pending, pending.length - fromPending, left, 0, fromPending);
            System.arraycopy(pcm, pcm.length - fromPcm, left, fromPending, fromPcm);
        }
        pending = left;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] block = silentBlock();
        for (int i = 0; i < frames; i++) {
            if (adts) {
                final byte[] header = adtsHeader(7 + block.length);
                out.write(header, 0, header.length);
            }
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    public void Uninit() {
        rateIndex = -1;
        pending = new byte[0];
    }

    /**
     * 7-byte ADTS header, no CRC: MPEG-4, AAC LC (profile 1), this rate and channel configuration,
     * variable bit rate (buffer fullness 0x7FF), one raw data block.
     */
    private byte[] adtsHeader(int frameLength) {
        final BitWriter w = new BitWriter();
        w.put(0xFFF, 12); // syncword
        w.put(0, 1); // ID: MPEG-4
        w.put(0, 2); // layer
        w.put(1, 1); // protection_absent
        w.put(1, 2); // profile: object type 2 (AAC LC) - 1
        w.put(rateIndex, 4);
        w.put(0, 1); // private_bit
        w.put(channels, 3); // channel_configuration
        w.put(0, 4); // original_copy, home, copyright id bit and start
        w.put(frameLength, 13);
        w.put(0x7FF, 11); // adts_buffer_fullness
        w.put(0, 2); // number_of_raw_data_blocks_in_frame - 1
        return w.toBytes();
    }

    /**
     * raw_data_block: one SCE (mono) or CPE without common window (stereo), each channel stream
     * with max_sfb 0 and no pulse, TNS or gain control data, then END.
     */
    private byte[] silentBlock() {
        final BitWriter w = new BitWriter();
        w.put(channels == 1 ? 0 : 1, 3); // id_syn_ele: SCE or CPE
        w.put(0, 4); // element_instance_tag
        if (channels == 2) {
            w.put(0, 1); // common_window
        }
        for (int ch = 0; ch < channels; ch++) {
            w.put(100, 8); // global_gain (no band uses it)
            w.put(0, 1); // ics_reserved_bit
            w.put(0, 2); // window_sequence: ONLY_LONG_SEQUENCE
            w.put(0, 1); // window_shape
            w.put(0, 6); // max_sfb
            w.put(0, 1); // predictor_data_present
            w.put(0, 1); // pulse_data_present
            w.put(0, 1); // tns_data_present
            w.put(0, 1); // gain_control_data_present
        }
        w.put(7, 3); // id_syn_ele: END
        return w.toBytes();
    }

    /** MSB-first bit packer; the last byte is padded with zero bits. */
    private static class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int acc;
        private int bits;

        void put(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                acc = (acc << 1) | ((value >> i) & 1);
                if (++bits == 8) {
                    out.write(acc);
                    acc = 0;
                    bits = 0;
                }
            }
        }

        byte[] toBytes() {
            if (bits > 0) {
                out.write(acc << (8 - bits));
                acc = 0;
                bits = 0;
            }
            return out.toByteArray();
        }
    }
}

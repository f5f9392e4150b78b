/*
 * Part of the stand-in for the live-class server (see Classroom.java), which can't be had: the
 * frame the app's com.telnevia.talkcore.common.TalkPacket writes and reads, on the server side.
 * Big-endian: magic EA 67, int total length, int 0, byte 2, int cmd, byte 0, byte 0, byte 2,
 * short 0, short 15, long sessionId, long 0, short 0 (40 bytes), the payload, end byte EB. A
 * payload is AES/CBC/PKCS5Padding with a zero IV and the same placeholder key the app's
 * RoomProtocolClient.init uses; an empty payload gives a 41-byte frame and is not encrypted.
 * Strings are an int (byte count + 1), the UTF-8 bytes and a NUL.
 */
package classroom;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Frame {
    static final short MAGIC = (short) 0xEA67;
    static final byte END = (byte) 0xEB;
    static final int HEADER = 40;
    /** The app's placeholder key (RoomProtocolClient.init), used as it is: both ends share it. */
    static final String KEY = "YOUR_AES_KEY_32_CHARACTERS_HERE!";

    final int cmd;
    final long sessionId;
    /** The decrypted payload (empty for a 41-byte frame). */
    final byte[] payload;

    Frame(int cmd, long sessionId, byte[] payload) {
        this.cmd = cmd;
        this.sessionId = sessionId;
        this.payload = payload;
    }

    In in() {
        return new In(payload);
    }

    static Cipher cipher(int mode) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(new byte[16]));
            return c;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads one frame; throws on a bad magic or length (the connection is then dropped). */
    static Frame read(DataInputStream in, Cipher decrypt) throws IOException {
        short magic = in.readShort();
        int len = in.readInt();
        if (magic != MAGIC || len < HEADER + 1 || len > 1048576) {
            throw new IOException("bad frame: magic " + Integer.toHexString(magic & 0xffff) + ", length " + len);
        }
        byte[] rest = new byte[len - 6];
        in.readFully(rest);
        ByteBuffer b = ByteBuffer.wrap(rest);
        int cmd = b.getInt(5);
        long sessionId = b.getLong(16);
        int encLen = len - HEADER - 1;
        byte[] plain = new byte[0];
        if (encLen > 0) {
            try {
                plain = decrypt.doFinal(rest, HEADER - 6, encLen);
            } catch (GeneralSecurityException e) {
                throw new IOException("payload of cmd " + cmd + " does not decrypt", e);
            }
        }
        return new Frame(cmd, sessionId, plain);
    }

    static byte[] encode(int cmd, long sessionId, byte[] plain, Cipher encrypt) {
        byte[] enc = new byte[0];
        if (plain.length > 0) {
            try {
                enc = encrypt.doFinal(plain);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        int len = HEADER + enc.length + 1;
        ByteBuffer b = ByteBuffer.allocate(len);
        b.putShort(MAGIC).putInt(len).putInt(0).put((byte) 2).putInt(cmd).put((byte) 0).put((byte) 0)
                .put((byte) 2).putShort((short) 0).putShort((short) 15).putLong(sessionId).putLong(0L)
                .putShort((short) 0).put(enc).put(END);
        return b.array();
    }

    /** Payload writer, in the order the fields are sent. */
    static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final ByteBuffer scratch = ByteBuffer.allocate(8);

        private Out put(int n) {
            bytes.write(scratch.array(), 0, n);
            scratch.clear();
            return this;
        }

        Out l(long v) {
            scratch.putLong(v);
            return put(8);
        }

        Out i(int v) {
            scratch.putInt(v);
            return put(4);
        }

        Out s(int v) {
            scratch.putShort((short) v);
            return put(2);
        }

        Out b(int v) {
            bytes.write(v);
            return this;
        }

        Out t(String v) {
            byte[] data = (v == null ? "" : v).getBytes(StandardCharsets.UTF_8);
            i(data.length + 1);
            bytes.write(data, 0, data.length);
            bytes.write(0);
            return this;
        }

        Out raw(byte[] data) {
            bytes.write(data, 0, data.length);
            return this;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    /** Payload reader; a field past the end throws BufferUnderflowException. */
    static final class In {
        final ByteBuffer buf;

        In(byte[] payload) {
            buf = ByteBuffer.wrap(payload);
        }

        long l() {
            return buf.getLong();
        }

        int i() {
            return buf.getInt();
        }

        short s() {
            return buf.getShort();
        }

        byte b() {
            return buf.get();
        }

        String t() {
            int n = buf.getInt();
            if (n < 0 || n > buf.remaining()) {
                throw new BufferUnderflowException();
            }
            String v = n > 1 ? new String(buf.array(), buf.position(), n - 1, StandardCharsets.UTF_8) : "";
            buf.position(buf.position() + n);
            return v;
        }

        /** A short length and that many bytes (the draw items' byte data). */
        byte[] bytes() {
            int n = buf.getShort();
            byte[] v = new byte[Math.max(n, 0)];
            buf.get(v);
            return v;
        }

        boolean more() {
            return buf.hasRemaining();
        }

        int pos() {
            return buf.position();
        }

        void pos(int p) {
            buf.position(p);
        }

        /** The bytes not read yet. */
        byte[] rest() {
            return Arrays.copyOfRange(buf.array(), buf.position(), buf.limit());
        }
    }
}

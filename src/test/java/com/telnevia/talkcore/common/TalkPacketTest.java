/*
 * Checks TalkPacket's frame encoding and decoding and its field readers. Tests build packets with
 * the add methods, encode them with the AES cipher pair set up before each test, and then either
 * check header bytes at fixed offsets and decrypt the payload, or feed the bytes back through
 * decode on a fresh packet. The reader helper puts raw bytes into body and calls getReadBuffer.
 * After that, reads, parseFields and mismatches all advance one shared cursor, so each assertion
 * depends on what the calls before it consumed.
 */
package com.telnevia.talkcore.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** parseFields reads TextUtils, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TalkPacketTest {

    /**
     * Both ciphers are rebuilt before each test with the same key and IV, so dec can always
     * decrypt what enc produced.
     */
    private Cipher enc;
    private Cipher dec;

    @Before
    public void setUp() throws Exception {
        // A test key: the frame takes AES/CBC/PKCS5Padding with a zero IV, as RoomProtocolClient sets up.
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes("US-ASCII"), "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        enc.init(Cipher.ENCRYPT_MODE, key, iv);
        dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
        dec.init(Cipher.DECRYPT_MODE, key, iv);
    }

    /**
     * The plain payload comes to 21 bytes: 1 + (4-byte length 6 + 5 text bytes + NUL) + 4 + 1 +
     * (length 1 + NUL). The expected array in the encode test shows that addString's prefix counts
     * the trailing NUL.
     */
    private static TalkPacket login() {
        // the login request: byte 0, str uid, int 0, byte 0, str ""
        return new TalkPacket(42L, 0x110012).addByte((byte) 0).addString("uid42").addInt(0)
                .addByte((byte) 0).addString("");
    }

    @Test
    public void encodeWritesHeaderEncryptedPayloadAndEndMarker() throws Exception {
        TalkPacket p = login().encode(enc);
        ByteBuffer b = ByteBuffer.wrap(p.body);

        // 21 plain bytes plus PKCS5 padding give 32 cipher bytes: 40 + 32 + 1
        assertEquals(73, p.bodyLength);
        // The header is read at absolute offsets: the 0xEA67 magic at 0, the whole frame length at
        // 2, the command at 11 and the session id at 22. The payload starts at 40, and the 0xEB
        // marker is the last byte, at 72.
        assertEquals((short) 0xEA67, b.getShort(0));
        assertEquals(73, b.getInt(2));
        assertEquals(0, b.getInt(6));
        assertEquals(2, b.get(10));
        assertEquals(0x110012, b.getInt(11));
        assertEquals(2, b.get(17));
        assertEquals(15, b.getShort(20));
        assertEquals(42L, b.getLong(22));
        assertEquals(0L, b.getLong(30));
        assertEquals((byte) 0xEB, p.body[72]);

        // Decrypting the 32 payload bytes strips 11 bytes of PKCS5 padding, leaving the 21 bytes
        // that were added.
        byte[] plain = dec.doFinal(p.body, 40, 32);
        byte[] expected = {0, 0, 0, 0, 6, 'u', 'i', 'd', '4', '2', 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
        assertArrayEquals(expected, plain);
    }

    @Test
    public void decodeSplitsAStreamAndWaitsForWholeFrames() {
        TalkPacket a = login().encode(enc);
        // heartbeat: no params, so a 41-byte frame and no cipher call (null must do)
        TalkPacket hb = new TalkPacket(9L, 0x110001).encode(null);
        assertEquals(41, hb.bodyLength);
        assertEquals((byte) 0xEB, hb.body[40]);
        // The 3 leading zero bytes check that decode honours its offset argument rather than
        // assuming the frame starts at index 0.
        byte[] stream = new byte[3 + a.bodyLength + hb.bodyLength];
        System.arraycopy(a.body, 0, stream, 3, a.bodyLength);
        System.arraycopy(hb.body, 0, stream, 3 + a.bodyLength, hb.bodyLength);

        // The same packet decodes both frames; each successful decode overwrites cmd, sessionId
        // and bodyLength.
        TalkPacket r = new TalkPacket(-1, -1);
        // fewer than 41 bytes, then a whole header but a short frame: more data needed
        assertEquals(0, r.decode(dec, stream, 3, 40));
        assertEquals(0, r.decode(dec, stream, 3, a.bodyLength - 1));

        // The return value is the frame length consumed, 73. Afterwards bodyLength holds the
        // decrypted payload length, 21, not the frame length.
        assertEquals(73, r.decode(dec, stream, 3, stream.length - 3));
        assertEquals(0x110012, r.cmd);
        assertEquals(42L, r.sessionId);
        assertEquals(21, r.bodyLength);
        // getReadBuffer must run before the reads so that they start at the first payload byte.
        r.getReadBuffer();
        assertEquals(0, r.readByte());
        assertEquals("uid42", r.readString());
        assertEquals(0, r.readInt());
        assertEquals(0, r.readByte());
        assertEquals("", r.readString());
        assertFalse(r.hasMore());

        // The next frame starts right after the 73 bytes consumed above, and its whole 41 bytes
        // are returned as consumed.
        assertEquals(41, r.decode(dec, stream, 3 + 73, hb.bodyLength));
        assertEquals(0x110001, r.cmd);
        assertEquals(9L, r.sessionId);
    }

    @Test
    public void decodeRefusesFramesAboveOneMebibyte() {
        byte[] frame = new TalkPacket(1L, 0x130001).encode(null).body;
        // Overwrites the frame-length field at offset 2. One byte over 1048576 makes decode return
        // -1, while exactly 1048576 is accepted.
        ByteBuffer.wrap(frame).putInt(2, 1048577);
        assertEquals(-1, new TalkPacket(-1, -1).decode(dec, frame, 0, frame.length));
        ByteBuffer.wrap(frame).putInt(2, 1048576);
        // allowed, but not all there yet
        assertEquals(0, new TalkPacket(-1, -1).decode(dec, frame, 0, frame.length));
    }

    /**
     * Skips decode entirely, so the read methods can be tested on hand-made bytes.
     */
    private static TalkPacket reader(byte[] body) {
        TalkPacket p = new TalkPacket(0, 0);
        p.body = body;
        p.getReadBuffer();
        return p;
    }

    @Test
    public void stringAndByteReadsFollowTheirLengthPrefix() {
        // without the trailing NUL the prefix counts text bytes only
        TalkPacket p = reader(new byte[] {0, 0, 0, 2, 'h', 'i', 0, 0, 0, 1, 0, 0, 3, 7, 8, 9, 0, 0, 0x7f});
        // The 19 bytes split as 6 + 5 + 5 + 2 + 1. readBytes takes a 2-byte length (0,3 then
        // 7,8,9), and a zero length makes it return null.
        assertEquals("hi", p.readNullTerminatedString(false));
        assertEquals("", p.readString());
        assertArrayEquals(new byte[] {7, 8, 9}, p.readBytes());
        assertNull(p.readBytes());
        assertEquals(0x7f, p.readByte());
        assertFalse(p.hasMore());

        // a prefix past the end or below 0 throws instead of reading outside body
        byte[][] bad = {{0, 0, 0, 9, 'a', 0}, {-1, -1, -1, -1, 'a', 0}};
        // In the first body, the prefix 9 asks for more than the 2 bytes that remain. In the
        // second, all 0xFF bytes form the prefix -1.
        for (byte[] body : bad) {
            try {
                reader(body).readString();
                fail(Arrays.toString(body));
            } catch (BufferUnderflowException expected) {
            }
        }
    }

    @Test
    public void parseFieldsReadsTheFormatIntoAMapOrTheParams() {
        // 26 bytes: int 5, short -2, byte 3, string "ok" with a prefix of 3 that counts its NUL,
        // long 2^40, and a trailing int 6.
        byte[] body = ByteBuffer.allocate(26).putInt(5).putShort((short) -2).put((byte) 3)
                .putInt(3).put(new byte[] {'o', 'k', 0}).putLong(1L << 40).putInt(6).array();
        TalkPacket p = reader(body);
        Map<String, Object> m = new HashMap<>();
        // 'B' has no case and consumes nothing; the last 'i' has no name and is dropped
        p.parseFields("isbBtli", m, "i", "s", "b", "B", "t", "l");
        assertEquals(5, m.get("i"));
        assertEquals((short) -2, m.get("s"));
        assertEquals((byte) 3, m.get("b"));
        assertTrue(m.containsKey("B"));
        assertNull(m.get("B"));
        assertEquals("ok", m.get("t"));
        assertEquals(1L << 40, m.get("l"));
        // Given a map, parseFields stores nothing in params.
        assertTrue(p.params.isEmpty());
        assertFalse(p.hasMore());

        // With a null map, reparseFields starts again at index 0 and fills params by format
        // position, so 't' lands at index 3.
        p.reparseFields("isbt", null);
        assertEquals(5, p.getIntParam(0));
        assertEquals("ok", p.getStringParam(3));
        // read from index 0 again, 't' takes the int 0x0005fffe as its length: past the body
        try {
            p.reparseFields("st", null);
            fail();
        } catch (BufferUnderflowException expected) {
        }
        // Even after the throw above, reparsing starts cleanly at index 0 again.
        p.reparseFields("isb", null);
        assertEquals(-2, p.getShortParam(1));
        // Two names for the three params gives null; one name per param fills the map in order, so
        // "c" receives the byte.
        assertNull(p.fillMap(new HashMap<String, Object>(), "a", "b"));
        assertEquals((byte) 3, p.fillMap(new HashMap<String, Object>(), "a", "b", "c").get("c"));
    }

    @Test
    public void classCommandsCheckTheirLeadingFields() {
        // Two records of an int result code followed by a long 77.
        byte[] body = ByteBuffer.allocate(24).putInt(0).putLong(77L).putInt(1).putLong(77L).array();
        TalkPacket p = reader(body);
        assertFalse(p.mismatches(0, 77L));
        // a non-zero result code fails before the cid is read
        assertTrue(p.mismatches(0, 77L));
        // mismatches consumed only the int 1, so this reads the second 77 and leaves all 24 bytes
        // consumed.
        assertFalse(p.notEqualsSessionId(77L));
        assertFalse(p.hasMore());
        // On a fresh reader the long is read from offset 0, where the int 0 and the top half of 77
        // give 0, which differs from 77.
        assertTrue(reader(body).notEqualsSessionId(77L));
    }
}

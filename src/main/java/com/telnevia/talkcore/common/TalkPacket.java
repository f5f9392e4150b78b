/*
 * Builds and parses the binary frames of a session protocol. To send, callers chain add calls to
 * queue typed values in params, then call encode. Encode serializes the values big-endian,
 * encrypts them with the supplied Cipher, and places the ciphertext between a 40-byte header and a
 * one-byte end marker in body. To receive, decode checks that a whole frame is present in a byte
 * array, takes the command and session id from the header, and replaces body with the decrypted
 * payload. getReadBuffer (or reparseFields) must then wrap body before parseFields or the read
 * methods consume it. Both directions use params, body, bodyLength and readBuffer, so an instance
 * holds one packet at a time.
 */
package com.telnevia.talkcore.common;

import android.text.TextUtils;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class TalkPacket implements TalkConstants {

    /**
     * Meaning depends on the last operation. After encode it is the full frame length (header,
     * ciphertext and marker). After decode it is the decrypted payload length, or the ciphertext
     * length if decryption failed. After reset it is -1.
     */
    public int bodyLength;
    /**
     * Printed in hex by toDebugString.
     */
    public long channelId;
    /**
     * Outgoing values for encode, in the order they were added. After parseFields is called
     * without a map, it holds the values read from the body.
     */
    public ArrayList<Object> params = new ArrayList<>();
    /**
     * Cursor over body, created by getReadBuffer. parseFields and every read method use it, so it
     * must be set first.
     */
    public ByteBuffer readBuffer;
    public long sessionId;
    public int cmd;
    /**
     * After encode, the frame bytes, possibly followed by LONG_PAD slack beyond bodyLength. After
     * decode, the decrypted payload.
     */
    public byte[] body = null;

    /**
     * Only sessionId and cmd are set; params starts empty and body stays null until encode or
     * decode.
     */
    public TalkPacket(long sessionId, int cmd) {
        this.sessionId = sessionId;
        this.cmd = cmd;
    }

    /**
     * Each add method boxes its value, and the boxed class (Integer, Long, Byte, Short or String)
     * later decides how encode sizes and writes it. For example, passing an int where a long is
     * expected writes 4 bytes instead of 8.
     */
    public TalkPacket addInt(int value) {
        params.add(value);
        return this;
    }

    public TalkPacket addLong(long value) {
        params.add(value);
        return this;
    }

    public TalkPacket addByte(byte value) {
        params.add(value);
        return this;
    }

    public TalkPacket addShort(short value) {
        params.add(value);
        return this;
    }

    public TalkPacket addString(String value) {
        params.add(value);
        return this;
    }

    /**
     * Appends count copies of value; a count of zero or less adds nothing.
     */
    public TalkPacket addRepeatedInt(int value, int count) {
        for (int i = ZERO_C; i < count; i++) {
            this.params.add(value);
        }
        return this;
    }

    /**
     * Leaves sessionId, channelId and readBuffer untouched. Because body becomes null, a later
     * getReadBuffer returns the old readBuffer.
     */
    public void reset() {
        body = null;
        cmd = -1;
        params.clear();
        bodyLength = -1;
    }

    public TalkPacket encode(Cipher aesCipher64byte) {
        ByteBuffer byteBuf;
        ByteBuffer bbbuf0;
        byte[] aesInput = null;
        final int payloadOffset = HEADER_LENGTH;
        final int paramSize = params.size();
        // With params, the values are first serialized at the start of body and encrypted. A
        // header is then written over the same array, followed by the ciphertext. Without params
        // the frame is only header plus end marker.
        if (paramSize > ZERO) {
            int inputLen = ZERO;
            ArrayList<Object> normalized = new ArrayList<Object>(params.size());
            Object item;
            // First pass sizes the plaintext: int 4, long 8, byte 1, short 2, and a string 4
            // (length) + bytes + 1 (NUL), hence 5 plus its length. Strings are turned into bytes
            // here with the platform default charset, so the size counts bytes, not chars. A value
            // of any other class adds no bytes and the write pass skips it. Example:
            // addInt(7).addString("ab") gives 4 + 5 + 2 = 11.
            for (Object param : params) {
                item = param;
                if (param instanceof String) {
                    inputLen += 5;
                    aesInput = ((String) param).getBytes();
                    inputLen += aesInput.length;
                    item = aesInput;
                } else if (param instanceof Integer) {
                    inputLen += 4;
                } else if (param instanceof Long) {
                    inputLen += 8;
                } else if (param instanceof Byte) {
                    inputLen += 1;
                } else if (param instanceof Short) {
                    inputLen += 2;
                }
                normalized.add(item);
            }

            // With inputLen 11, totalLen is 52 and body is 68 bytes long. The 16 extra bytes
            // absorb ciphertext growth.
            int totalLen = inputLen + payloadOffset + ONE;
            bodyLength = totalLen;
            body = new byte[totalLen + LONG_PAD];
            bbbuf0 = ByteBuffer.wrap(body);
            // Second pass writes in ByteBuffer's default big-endian order, starting at index 0 of
            // body.
            for (Object obj : normalized) {
                if (obj instanceof byte[]) {
                    byte[] tmp = (byte[]) obj;
                    int nChars = tmp.length;
                    bbbuf0.putInt(nChars + ONE);	// size(4) includes trailing NULL
                    bbbuf0.put(tmp);
                    bbbuf0.put((byte) NONE);		// trailing NULL
                } else if (obj instanceof Integer) {
                    bbbuf0.putInt((int) obj);
                } else if (obj instanceof Long) {
                    bbbuf0.putLong((long) obj);
                } else if (obj instanceof Byte) {
                    bbbuf0.put((byte) obj);
                } else if (obj instanceof Short) {
                    bbbuf0.putShort((short) obj);
                }
            }
            // Only the inputLen plaintext bytes are encrypted. doFinal returns a new array, so the
            // header may overwrite the plaintext in body afterwards. A cipher failure is printed
            // and rethrown as IllegalStateException, leaving body holding plaintext.
            try {
                aesInput = aesCipher64byte.doFinal(body, NONE, inputLen);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IllegalStateException(ex);
            }
            // The ciphertext length can differ from inputLen (block padding, for instance), so the
            // frame length is recomputed from it: 16 ciphertext bytes give 40 + 16 + 1 = 57.
            bodyLength = payloadOffset + aesInput.length + ONE;
            ((Buffer) bbbuf0).clear();
            // Reallocate only when the ciphertext outgrew the slack; nothing is copied because the
            // old contents are no longer needed.
            if (body.length < bodyLength) {
                body = new byte[bodyLength + LONG_PAD];
                bbbuf0 = ByteBuffer.wrap(body);
            }
            byteBuf = bbbuf0;
        } else {
            // No payload: 41 bytes of header and marker, and aesInput stays null so nothing is
            // written between them.
            bodyLength = MIN_FRAME_LENGTH;
            body = new byte[bodyLength];
            byteBuf = ByteBuffer.wrap(body);
        }

        // 40-byte header, then the encrypted params, then the end marker
        byteBuf.putShort(MAGIC_HEADER);
        byteBuf.putInt(bodyLength);    // total packet length
        // Apart from the length, cmd and sessionId, the header fields are fixed values. Decode
        // reads them back with the same widths in this order, so adding or resizing a field shifts
        // every later offset and must be mirrored there.
        byteBuf.putInt(ZERO);
        byteBuf.put((byte) 2);

        byteBuf.putInt(cmd);           // cmd
        byteBuf.put((byte) NONE);
        byteBuf.put((byte) NONE);
        byteBuf.put((byte) 2);
        byteBuf.putShort((short) ZERO);
        byteBuf.putShort((short) 15);
        // sessionId sits at byte offset 22, after 2+4+4+1+4+1+1+1+2+2 bytes.
        byteBuf.putLong(sessionId);
        byteBuf.putLong(ZERO_E);

        // This short fills bytes 38 and 39, so the ciphertext begins at offset 40.
        byteBuf.putShort((short) ZERO);
        // At this point aesInput is the ciphertext, or null when there were no params.
        if (aesInput != null) {
            byteBuf.put(aesInput);
        }
        byteBuf.put(END_MARKER);         // end
        // Only body from index 0 up to bodyLength is the frame; any bytes after it are slack.
        return this;
    }

    /**
     * Escapes each char from 0x80 up as a backslash, a u and four lowercase hex digits, and keeps
     * chars below 0x80 as they are. Null yields an empty string. It works per UTF-16 char, so a
     * surrogate pair becomes two escapes.
     */
    public static String escapeUnicode(String sInput) {
        if (sInput == null)
            return EMPTY_STRING;
        StringBuilder sRet = new StringBuilder();
        int len = sInput.length();
        char c;
        String strHex;
        for (int i = ZERO_D; i < len; i++) {
            c = sInput.charAt(i);
            strHex = Integer.toHexString(c);
            // From 0x80 to 0xFF, toHexString gives two digits, so 00 is put in front: 'é' (0xE9)
            // becomes a backslash followed by u00e9.
            if (c >= '\200' && c <= '\377') {
                sRet.append("\\u00" + strHex);
            } else if (c >= '\u0100') {
                // From 0x100, toHexString gives three or four digits, and one 0 pads the
                // three-digit case. For example, 0x100 becomes u0100 and 0x4E2D becomes u4e2d,
                // each after a backslash.
                sRet.append("\\u" + (c < '\u1000' ? "0" : "") + strHex);
            } else {
                // Chars below 0x80 are copied unchanged.
                sRet.append(c);
            }

        }
        return sRet.toString();
    }

    // Returns the packet length, 0 if the data is incomplete, -1 if the length is too large
    public int decode(Cipher cip, byte[] src, int offset, int available) {
        // Input shorter than 41 bytes (header plus marker) cannot hold a frame, so it is reported
        // as incomplete without changing this object.
        if (available < MIN_FRAME_LENGTH) {
            return ZERO;
        }
        int dataLen;
        // wrap(src, offset, available) sets the position to offset, so position() below is an
        // absolute index into src and can be passed straight to doFinal.
        final ByteBuffer bbbuf = ByteBuffer.wrap(src, offset, available);
        bbbuf.getShort();   // magic
        dataLen = bbbuf.getInt();
        // A length field above 1048576 (1 MiB) is rejected with -1 before availability is checked.
        if (dataLen > 1048576) {
            return -ONE;
        }
        // The frame has not fully arrived; so far only local variables have been read, and no
        // field of this object has changed.
        if (available < dataLen) {
            return ZERO;
        }
        // Skips the fixed header fields with the same widths encode wrote, so cmd is read at
        // offset 11 and the session id at offset 22.
        bbbuf.getInt();
        bbbuf.get();
        int cmd2 = bbbuf.getInt(); // cmd
        bbbuf.get();
        bbbuf.get();
        bbbuf.get();
        bbbuf.getShort();
        bbbuf.getShort();
        long sn2 = bbbuf.getLong();
        bbbuf.getLong();
        bbbuf.getShort();

        this.sessionId = sn2;
        final int bodyOffset = bbbuf.position();
        this.cmd = cmd2;
        // Ciphertext size is the frame length minus header and marker. A 57-byte frame holds 16
        // ciphertext bytes at src[offset + 40] up to src[offset + 56), and the marker byte is
        // never read.
        bodyLength = dataLen - MIN_FRAME_LENGTH;
        // A 41-byte frame has no payload, and body keeps its earlier value.
        if (bodyLength > ZERO) {
            try {
                // On success, body becomes the plaintext and bodyLength its size. On failure, the
                // stack trace is printed, body keeps its earlier value, bodyLength stays at the
                // ciphertext size, and the frame length is still returned.
                body = cip.doFinal(src, bodyOffset, bodyLength);
                bodyLength = body.length;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return dataLen;
    }

    // Format chars: b=byte, i=int, l=long, s=short, t=length-prefixed string
    public void parseFields(String formatChars, Map<String, Object> outMap, String... fieldNames) {
        // Reads one field per format letter from readBuffer's current position, which
        // getReadBuffer must have set up. params is cleared even when the format string is empty.
        params.clear();
        if (!TextUtils.isEmpty(formatChars)) {
            int len = formatChars.length();
            Object value;
            for (int i = NONE; i < len; i++) {
                value = null;
                // A letter that matches no case gives a null value and consumes no bytes.
                switch (formatChars.charAt(i)) {
                    case TYPE_INT -> value = readBuffer.getInt();
                    case TYPE_SHORT -> value = readBuffer.getShort();
                    case TYPE_BYTE -> value = readBuffer.get();
                    case TYPE_STRING -> {
                        // A string field is an int length that counts the trailing NUL, followed
                        // by the bytes. The length must be at least 1 and fit in what remains. For
                        // example, length 3 followed by a, b, 0 gives "ab" and moves the position
                        // by 3. Indexing body directly works because readBuffer wraps body from
                        // index 0.
                        final int remaining = checkedLength(readBuffer.getInt(), ONE);
                        value = new String(body, readBuffer.position(), remaining - ONE);
                        ((Buffer) readBuffer).position(readBuffer.position() + remaining);
                    }
                    case TYPE_LONG -> value = readBuffer.getLong();
                }
                // With a map, each value is stored under the key at the same index as its letter,
                // and values past the last key are dropped. Without a map, values are appended to
                // params. For example, "il" over an int 5 and a long 9 gives params [5, 9L], read
                // back with getIntParam(0) and getLongParam(1).
                if (outMap != null) {
                    if (i < fieldNames.length)
                        outMap.put(fieldNames[i], value);
                } else params.add(value);
            }
        }
    }

    /**
     * Rewraps body before parsing, so each call starts from index 0 regardless of earlier reads.
     */
    public void reparseFields(String types, Map<String, Object> destMap, String... keys) {
        getReadBuffer();
        parseFields(types, destMap, keys);
    }

    /**
     * With a non-null body, each call returns a fresh buffer at position 0, dropping any earlier
     * read position. With body null, the previous readBuffer is returned, which may itself be
     * null.
     */
    public ByteBuffer getReadBuffer() {
        if (body != null) {
            readBuffer = ByteBuffer.wrap(body);
        }
        return readBuffer;
    }

    /**
     * Pairs keys with params by index, typically after parseFields was called without a map. A
     * count mismatch returns null and leaves input unchanged.
     */
    public Map<String, Object> fillMap(Map<String, Object> input, String... keys) {
        if (params.size() != keys.length) {
            return null;
        }
        for (int i = NONE; i < keys.length; i++) {
            input.put(keys[i], params.get(i));
        }
        return input;
    }

    /**
     * The typed getters unbox by cast, so the element must be exactly that boxed class; an Integer
     * read through getShortParam throws ClassCastException. getLongParam returns the boxed Long
     * without unboxing.
     */
    public int getIntParam(int index) {
        return (int) params.get(index);
    }

    public short getShortParam(int index) {
        return (short) params.get(index);
    }

    public byte getByteParam(int index) {
        return (byte) params.get(index);
    }

    public String getStringParam(int index) {
        return (String) params.get(index);
    }

    public Long getLongParam(int index) {
        return (Long) params.get(index);
    }

    /**
     * Relative reads: each one advances readBuffer's position by the field width and throws
     * BufferUnderflowException when too few bytes remain.
     */
    public int readInt() {
        return readBuffer.getInt();
    }

    public short readShort() {
        return readBuffer.getShort();
    }

    /**
     * Reads two bytes, big-endian, as one UTF-16 char.
     */
    public char readChar() {
        return readBuffer.getChar();
    }

    public byte readByte() {
        return readBuffer.get();
    }

    /**
     * Reads the same form encode writes for strings: an int length that includes the trailing NUL.
     */
    public String readString() {
        return readNullTerminatedString(true);
    }

    public String readNullTerminatedString(boolean trailingNull) {
        // The length prefix must lie between 0 and the bytes left. With trailingNull the prefix
        // counts the NUL: prefix 3 over "ab\0" gives "ab" and advances 3, while prefix 0 gives ""
        // and advances 0, since the length becomes -1 and then +1 is added back. Without
        // trailingNull the prefix counts only the text bytes.
        int strLen = checkedLength(readBuffer.getInt(), ZERO);
        if (trailingNull) strLen -= ONE;
        final String retVal = (strLen > ZERO) ? new String(body, readBuffer.position(), strLen) : EMPTY_STRING;
        ((Buffer) readBuffer).position(readBuffer.position() + strLen + (trailingNull ? ONE : ZERO));
        return retVal;
    }

    public byte[] readBytes() {
        byte[] result = null;
        // Unlike strings, the length prefix here is a 2-byte short with no NUL. A zero length, or
        // a negative one when the short's top bit is set, returns null after consuming only the
        // prefix.
        final short len = readBuffer.getShort();
        if (len > ZERO) {
            result = new byte[len];
            readBuffer.get(result);
        }
        return result;
    }

    public long readLong() {
        return readBuffer.getLong();
    }

    public boolean hasMore() {
        return readBuffer.hasRemaining();
    }

    /**
     * Absolute reads: each takes a byte index into body and leaves the position unchanged.
     */
    public int readIntAt(int position) {
        return readBuffer.getInt(position);
    }

    public short readShortAt(int position) {
        return readBuffer.getShort(position);
    }

    public byte readByteAt(int position) {
        return readBuffer.get(position);
    }

    /**
     * Unlike the other At methods, this one moves the position: first to the given index, then
     * past the string, so later relative reads continue after it.
     */
    public String readStringAt(int position) {
        ((Buffer) readBuffer).position(position);
        final int len = checkedLength(readBuffer.getInt(), ONE);
        final String retVal = new String(body, readBuffer.position(), len - ONE);
        ((Buffer) readBuffer).position(readBuffer.position() + len);
        return retVal;
    }

    public long readLongAt(int position) {
        return readBuffer.getLong(position);
    }

    /**
     * The bound is checked against remaining() after the prefix has been read, so the string is
     * limited to the bytes still in the buffer. A bad prefix raises the same unchecked
     * BufferUnderflowException as a short read.
     */
    private int checkedLength(int len, int min) {
        if (len < min || len > readBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return len;
    }

    /**
     * Locks the caller's builder, so threads sharing one builder take turns, and clears it before
     * writing. The output looks like the tag followed by
     * "CMD_HEART_BEAT:0x00110001,cid:0x0]:len=41". A cmd missing from COMMAND_NAMES prints as
     * null.
     */
    public String toDebugString(StringBuilder bufferFactory, String tag) {
        synchronized (bufferFactory) {
            bufferFactory.setLength(ZERO);
            bufferFactory.append(tag);
            bufferFactory.append(COMMAND_NAMES.get(cmd));
            bufferFactory.append(":0x");
            bufferFactory.append(String.format("%08x", cmd));
            bufferFactory.append(",cid:0x");
            bufferFactory.append(Long.toHexString(channelId));
            bufferFactory.append("]:len=");
            bufferFactory.append(bodyLength);
            return bufferFactory.toString();
        }
    }

    /**
     * Consumes 8 bytes at the current position.
     */
    public boolean notEqualsSessionId(long token) {
        return readLong() != token;
    }

    /**
     * Reads an int and then a long, but || skips the long when the int already differs. The
     * position therefore advances 4 bytes on a cmd mismatch and 12 otherwise.
     */
    public boolean mismatches(int cmdType, long sessionTokenValue) {
        return readInt() != cmdType || readLong() != sessionTokenValue;
    }

    /**
     * Maps each command code to its printable name for toDebugString, filled by the static block
     * below. It is a public mutable HashMap, so a put elsewhere changes debug output, and a key
     * put twice keeps the last name.
     */
    public static HashMap<Integer, String> COMMAND_NAMES = new HashMap<>(32);

    static {
        COMMAND_NAMES.put(CMD_LOAD_BALANCE, "CMD_LOAD_BALANCE");
        COMMAND_NAMES.put(CMD_HEART_BEAT, "CMD_HEART_BEAT");
        COMMAND_NAMES.put(CMD_HEARTBEAT_CONFIG, "CMD_HEARTBEAT_CONFIG");
        COMMAND_NAMES.put(CMD_CLIENT_CONNECT, "CMD_CLIENT_CONNECT");
        COMMAND_NAMES.put(CMD_LOGIN, "CMD_LOGIN");
        COMMAND_NAMES.put(CMD_FORCE_OFFLINE, "CMD_FORCE_OFFLINE");
        COMMAND_NAMES.put(CMD_CLIENT_DELAY, "CMD_CLIENT_DELAY");
        COMMAND_NAMES.put(CMD_USER_NOTIFICATION, "CMD_USER_NOTIFICATION");
        COMMAND_NAMES.put(CMD_NOTIFICATION_AV_SDKV2, "CMD_NOTIFICATION_AV_SDKV2");
        COMMAND_NAMES.put(CMD_COMMON_SETTING_QUERY, "CMD_COMMON_SETTING_QUERY");
        COMMAND_NAMES.put(CMD_COMMON_SETTING_CHANGE, "CMD_COMMON_SETTING_CHANGE");
        COMMAND_NAMES.put(CMD_USER_ENTER, "CMD_USER_ENTER");
        COMMAND_NAMES.put(CMD_SUCC_JOIN_CLASS, "CMD_SUCC_JOIN_CLASS");
        COMMAND_NAMES.put(CMD_LEAVE_CLASS, "CMD_LEAVE_CLASS");
        COMMAND_NAMES.put(CMD_USER_LEAVE, "CMD_USER_LEAVE");
        COMMAND_NAMES.put(CMD_TEXT_CHAT, "CMD_TEXT_CHAT");
        COMMAND_NAMES.put(CMD_WHITE_BOARD, "CMD_WHITE_BOARD");
        COMMAND_NAMES.put(CMD_CURSOR_POSITION, "CMD_CURSOR_POSITION");
        COMMAND_NAMES.put(CMD_PDF_PAGE_CHANGE, "CMD_PDF_PAGE_CHANGE");
        COMMAND_NAMES.put(CMD_QUE_CTRL, "CMD_Que_Ctrl");
        COMMAND_NAMES.put(CMD_QUE_ANSWER, "CMD_Que_Answer");
        COMMAND_NAMES.put(CMD_QUERY_RECORD_INTERVAL, "CMD_QUERY_RECORD_INTERVAL");
        COMMAND_NAMES.put(CMD_RECORD_RTT, "CMD_RECORD_RTT");
        COMMAND_NAMES.put(CMD_USER_RIGHT_MODIFY, "CMD_UserRightModify");
        COMMAND_NAMES.put(CMD_USER_RIGHT_NOTIFY, "CMD_UserRightNotify");
        COMMAND_NAMES.put(CMD_CUSTOM_DATA, "CMD_CustomData");
        COMMAND_NAMES.put(CMD_CALL_REQUEST, "CMD_CALL_REQUEST");
        COMMAND_NAMES.put(CMD_CALL_NOTICE_STUDENT, "CMD_CALL_NOTICE_STUDENT");
        COMMAND_NAMES.put(CMD_CALL_HANGUP, "CMD_CALL_HANGUP");
        COMMAND_NAMES.put(CMD_NOTICE_SEND, "CMD_Notice_Send");
        COMMAND_NAMES.put(CMD_NOTICE_RECV, "CMD_Notice_Recv");
        COMMAND_NAMES.put(CMD_STORAGE_ADD, "CMD_Storage_Add");
        COMMAND_NAMES.put(CMD_STORAGE_DEL, "CMD_Storage_Del");
        COMMAND_NAMES.put(CMD_STORAGE_GET, "CMD_Storage_Get");
        COMMAND_NAMES.put(CMD_CONST_STORAGE_NOTIFY, "CMD_ConstStorage_Notify");
        COMMAND_NAMES.put(CMD_CONST_STORAGE_ADD, "CMD_ConstStorage_Add");
        COMMAND_NAMES.put(CMD_CONST_STORAGE_DEL, "CMD_ConstStorage_Del");
        COMMAND_NAMES.put(CMD_CONST_STORAGE_GET, "CMD_ConstStorage_Get");
        COMMAND_NAMES.put(CMD_JOIN_CLASS2, "CMD_JOIN_CLASS2");
        COMMAND_NAMES.put(CMD_JOIN_CLASS4, "CMD_JOIN_CLASS4");
        COMMAND_NAMES.put(CMD_FORCE_LEAVE_CLASSROOM, "CMD_FORCE_LEAVE_CLASSROOM");
        COMMAND_NAMES.put(CMD_JUSHOU, "CMD_JUSHOU");
        COMMAND_NAMES.put(CMD_FANGSHOU, "CMD_FANGSHOU");
        COMMAND_NAMES.put(CMD_MIC_QUEUE_NOTIFY, "CMD_MIC_QUEUE_NOTIFY");
        COMMAND_NAMES.put(CMD_GET_DEVICE_STATUS, "CMD_GET_DEVICE_STATUS");
        COMMAND_NAMES.put(CMD_DEVICE_STATUS_NOTIFY, "CMD_DEVICE_STATUS_Notify");
        COMMAND_NAMES.put(CMD_H5REF_MODIFY, "CMD_H5Ref_Modify");
        COMMAND_NAMES.put(CMD_H5REF_NOTIFY, "CMD_H5Ref_Notify");
        COMMAND_NAMES.put(CMD_H5_MODIFY, "CMD_H5_Modify");
        COMMAND_NAMES.put(CMD_H5_NOTIFY, "CMD_H5_Notify");
        COMMAND_NAMES.put(CMD_H5_PAGE_MODIFY, "CMD_H5_Page_Modify");
        COMMAND_NAMES.put(CMD_H5_PAGE_NOTIFY, "CMD_H5_Page_Notify");
        COMMAND_NAMES.put(CMD_H5_SCROLL_MODIFY, "CMD_H5_Scroll_Modify");
        COMMAND_NAMES.put(CMD_H5_SCROLL_NOTIFY, "CMD_H5_Scroll_Notify");
        COMMAND_NAMES.put(CMD_H5_DATA_NOTIFY, "CMD_H5_Data_Notify");
        COMMAND_NAMES.put(CMD_H5_DATA_GET, "CMD_H5_Data_Get");
        COMMAND_NAMES.put(CMD_H5_DATA_ADD, "CMD_H5_Data_Add");
        COMMAND_NAMES.put(CMD_H5_DATA_DEL, "CMD_H5_Data_Del");
        COMMAND_NAMES.put(CMD_H5_DATA_EDIT, "CMD_H5_Data_Edit");
        COMMAND_NAMES.put(CMD_H5_DATA_CLEAR, "CMD_H5_Data_Clear");
        COMMAND_NAMES.put(CMD_H5_BOARD_NOTIFY, "CMD_H5_Board_Notify");
        COMMAND_NAMES.put(CMD_H5_BOARD_GET, "CMD_H5_Board_Get");
        COMMAND_NAMES.put(CMD_H5_BOARD_ADD, "CMD_H5_Board_Add");
        COMMAND_NAMES.put(CMD_H5_BOARD_DEL, "CMD_H5_Board_Del");
        COMMAND_NAMES.put(CMD_H5_BOARD_EDIT, "CMD_H5_Board_Edit");
        COMMAND_NAMES.put(CMD_H5_BOARD_CLEAR, "CMD_H5_Board_Clear");
        // CMD_H5_BOARD_EDIT_2 is a different code from CMD_H5_BOARD_EDIT but gets the same name,
        // so the two print identically.
        COMMAND_NAMES.put(CMD_H5_BOARD_EDIT_2, "CMD_H5_Board_Edit");
        COMMAND_NAMES.put(CMD_CHANGE_TEA_NOTICE, "CMD_Change_Tea_Notice");
        COMMAND_NAMES.put(CMD_NEW_GROUP_ADDED, "CMD_NEW_GROUP_ADDED");
        COMMAND_NAMES.put(CMD_GROUP_REMOVED, "CMD_GROUP_REMOVED");
        COMMAND_NAMES.put(CMD_GROUP_MEMBER_ADDED, "CMD_GROUP_MEMBER_ADDED");
        COMMAND_NAMES.put(CMD_GROUP_MSG_SENT, "CMD_GROUP_MSG_SENT");
        COMMAND_NAMES.put(CMD_GROUP_MSG_SENT_ACK, "CMD_GROUP_MSG_SENT_ACK");
        COMMAND_NAMES.put(CMD_GROUP_MSG_RECEIVE, "CMD_GROUP_MSG_RECEIVE");
        COMMAND_NAMES.put(CMD_GROUP_MSG_RECEIVE_ACK, "CMD_GROUP_MSG_RECEIVE_ACK");
        COMMAND_NAMES.put(CMD_GROUP_MSG_RECEIVE_OFFLINE, "CMD_GROUP_MSG_RECEIVE_OFFLINE");
        COMMAND_NAMES.put(CMD_GROUP_ENTER, "CMD_GROUP_ENTER");
        COMMAND_NAMES.put(CMD_GROUP_LEAVE, "CMD_GROUP_LEAVE");
        COMMAND_NAMES.put(CMD_PUSH_USER_MSG, "CMD_PUSH_USER_MSG");
        COMMAND_NAMES.put(CMD_PUSH_USER_MSG_REPLY, "CMD_PUSH_USER_MSG_REPLY");
        COMMAND_NAMES.put(CMD_SUBCLASS_ENTER, "CMD_SUBCLASS_ENTER");
        COMMAND_NAMES.put(CMD_SUBCLASS_ENTER_NOTIFY, "CMD_SUBCLASS_ENTER_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_ENTER_COMPLETE, "CMD_SUBCLASS_ENTER_COMPLETE");
        COMMAND_NAMES.put(CMD_SUBCLASS_ENTER_LEAVE, "CMD_SUBCLASS_ENTER_LEAVE");
        COMMAND_NAMES.put(CMD_SUBCLASS_ENTER_LEAVE_NOTIFY, "CMD_SUBCLASS_ENTER_LEAVE_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_MSG_LATEST_CHAT, "CMD_SUBCLASS_MSG_LATEST_CHAT");
        COMMAND_NAMES.put(CMD_SUBCLASS_MSG_CHAT, "CMD_SUBCLASS_MSG_CHAT");
        COMMAND_NAMES.put(CMD_SUBCLASS_MSG_ACK, "CMD_SUBCLASS_MSG_ACK");
        COMMAND_NAMES.put(CMD_SUBCLASS_MIC_QUEUE_CHANGE_NOTIFY, "CMD_SUBCLASS_MIC_QUEUE_CHANGE_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_MIC_MEMBER_HANDUP, "CMD_SUBCLASS_MIC_MEMBER_HANDUP");
        COMMAND_NAMES.put(CMD_SUBCLASS_MIC_MEMBER_HANDDOWN, "CMD_SUBCLASS_MIC_MEMBER_HANDDOWN");
        COMMAND_NAMES.put(CMD_SUBCLASS_MIC_QUEUE_CHANGE, "CMD_SUBCLASS_MIC_QUEUE_CHANGE");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_CHANGE, "CMD_SUBCLASS_DOC_CHANGE");
        COMMAND_NAMES.put(CMD_SUBCLASS_PRELECT_BOARD_DATA, "CMD_SUBCLASS_PRELECT_BOARD_DATA");
        COMMAND_NAMES.put(CMD_SUBCLASS_CONSISTENT_STORAGE_NOTIFY, "CMD_SUBCLASS_CONSISTENT_STORAGE_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_CONSISTENT_STORAGE_ADD, "CMD_SUBCLASS_CONSISTENT_STORAGE_ADD");
        COMMAND_NAMES.put(CMD_SUBCLASS_CONSISTENT_STORAGE_DEL, "CMD_SUBCLASS_CONSISTENT_STORAGE_DEL");
        COMMAND_NAMES.put(CMD_SUBCLASS_CONSISTENT_STORAGE_GET, "CMD_SUBCLASS_CONSISTENT_STORAGE_GET");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_CURPAGE_NOTIFY, "CMD_SUBCLASS_DOC_CURPAGE_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_CURPAGE, "CMD_SUBCLASS_DOC_CURPAGE");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_SCROLLBAR_POS_NOTIFY, "CMD_SUBCLASS_DOC_SCROLLBAR_POS_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_SCROLLBAR_POS, "CMD_SUBCLASS_DOC_SCROLLBAR_POS");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_OP_DATA_NOTIFY, "CMD_SUBCLASS_DOC_OP_DATA_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_OP_DATA, "CMD_SUBCLASS_DOC_OP_DATA");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_OP_DATA_ADD, "CMD_SUBCLASS_DOC_OP_DATA_ADD");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_OP_DATA_DEL, "CMD_SUBCLASS_DOC_OP_DATA_DEL");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_OP_DATA_EDIT, "CMD_SUBCLASS_DOC_OP_DATA_EDIT");
        COMMAND_NAMES.put(CMD_SUBCLASS_DOC_OP_DATA_CLEAR, "CMD_SUBCLASS_DOC_OP_DATA_CLEAR");
        COMMAND_NAMES.put(CMD_SUBCLASS_BOARD_DATA_NOTIFY, "CMD_SUBCLASS_BOARD_DATA_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_BOARD_DATA, "CMD_SUBCLASS_BOARD_DATA");
        COMMAND_NAMES.put(CMD_SUBCLASS_BOARD_DATA_ADD, "CMD_SUBCLASS_BOARD_DATA_ADD");
        COMMAND_NAMES.put(CMD_SUBCLASS_BOARD_DATA_DEL, "CMD_SUBCLASS_BOARD_DATA_DEL");
        COMMAND_NAMES.put(CMD_SUBCLASS_BOARD_DATA_EDIT, "CMD_SUBCLASS_BOARD_DATA_EDIT");
        COMMAND_NAMES.put(CMD_SUBCLASS_BOARD_DATA_CLEAR, "CMD_SUBCLASS_BOARD_DATA_CLEAR");
        COMMAND_NAMES.put(CMD_SUBCLASS_PENCIL_POS, "CMD_SUBCLASS_PENCIL_POS");
        COMMAND_NAMES.put(CMD_SUBCLASS_COMMON_NOTIFY, "CMD_SUBCLASS_COMMON_NOTIFY");
        COMMAND_NAMES.put(CMD_SUBCLASS_COMMON_GET, "CMD_SUBCLASS_COMMON_GET");
        COMMAND_NAMES.put(CMD_SUBCLASS_COMMON_SET, "CMD_SUBCLASS_COMMON_SET");
        // Second put for this key with the same name; HashMap replaces the value, so the map
        // contents do not change.
        COMMAND_NAMES.put(CMD_CONST_STORAGE_ADD, "CMD_ConstStorage_Add");
        COMMAND_NAMES.put(CMD_TRANSFER_DATA, "CMD_TRANSFER_DATA");
        COMMAND_NAMES.put(CMD_TRANSFER_DATA_S2C, "CMD_TRANSFER_DATA_S2C");
    }
}

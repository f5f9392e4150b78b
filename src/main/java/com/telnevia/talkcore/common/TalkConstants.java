/*
 * Shared constants, declared in an interface so that implementing classes such as TalkPacket can
 * use them without qualification. They cover the frame layout used by TalkPacket.encode and decode
 * (header size, minimum frame, magic value, end marker and buffer slack), the format letters read
 * by TalkPacket.parseFields, and command codes that TalkPacket.COMMAND_NAMES maps to printable
 * names. The remaining fields are numeric codes. Interface fields are implicitly public static
 * final, so each value is a compile-time constant copied into the classes that use it, and
 * changing one requires recompiling them.
 */
package com.telnevia.talkcore.common;

public interface TalkConstants {
    int BUFFER_SIZE_256 = 256;
    int LIST_PAGE_SIZE = 50;
    /**
     * Several names below hold the same small value (ZERO, NONE, ZERO_C, ZERO_D and ZERO_E are all
     * 0, and ONE, ONE_B through ONE_H are all 1). TalkPacket uses them as loop starts, offsets and
     * length terms, so editing one alters only the code that names it.
     */
    int SEVENTEEN = 17;
    int NINETEEN = 19;
    int THIRTY_TWO = 32;
    int FIVE_TWELVE = 512;
    int ELEVEN = 11;
    int TWELVE = 12;
    int TWENTY_FOUR = 24;
    int EIGHT = 8;
    int EIGHT_B = 8;
    int FOUR = 4;
    int NONE = 0;
    int SIXTEEN = 16;
    int TWO = 2;
    /**
     * Byte size of the header written by TalkPacket.encode: 2 magic + 4 length + 4 + 1 + 4 command
     * + 1 + 1 + 1 + 2 + 2 + 8 session + 8 + 2 = 40. Encrypted params start at this offset.
     */
    int HEADER_LENGTH = 40;
    int ONE = 1;
    /**
     * Header plus the one-byte END_MARKER. This is the whole frame when there are no params, the
     * least decode needs before it reads the length field, and the amount decode subtracts from
     * the frame length to get the ciphertext size.
     */
    int MIN_FRAME_LENGTH = 41;
    String CLIENT_GUID = "CLIENT_GUID_PLACEHOLDER_32_CHARS";
    /**
     * Slack bytes that encode adds to the body array, so ciphertext up to 16 bytes longer than the
     * plaintext fits without reallocating.
     */
    int LONG_PAD = 16;
    /**
     * First short of every encoded frame, written big-endian; decode reads these two bytes and
     * moves on.
     */
    short MAGIC_HEADER = (short) -5529;
    /**
     * Last byte of every encoded frame; decode leaves it out of the ciphertext by subtracting
     * MIN_FRAME_LENGTH from the frame length.
     */
    byte END_MARKER = (byte) -21;
    int ZERO = 0;
    int ONE_B = 1;
    int TWO_B = 2;
    int ZERO_B = 0;
    int ONE_C = 1;
    int TWO_C = 2;
    int ONE_D = 1;
    int ONE_E = 1;
    int ONE_F = 1;
    int ZERO_C = 0;
    String EMPTY_STRING = "";
    int ZERO_D = 0;
    /**
     * Format letters for TalkPacket.parseFields. Each letter reads one field in order. For 't',
     * the field is an int length that counts a trailing NUL, followed by the bytes.
     */
    char TYPE_BYTE = 'b';
    char TYPE_BYTE_UPPER = 'B';
    char TYPE_SHORT = 's';
    char TYPE_INT = 'i';
    char TYPE_LONG = 'l';
    char TYPE_STRING = 't';
    int ZERO_E = 0;
    int ONE_G = 1;
    int ONE_H = 1;
    int ERR_18100 = 18100;
    int ERR_18101 = 18101;
    int ERR_18002 = 18002;
    int PROTO_VERSION = TWO;
    int CMD_CONST_STORAGE_GET = 1245435;
    int CODE_306 = 306;
    int CODE_10003 = 10003;
    int CODE_10004 = 10004;
    int CMD_SUBCLASS_ENTER = 1253377;
    int CMD_SUBCLASS_ENTER_NOTIFY = 1253378;
    int CMD_SUBCLASS_ENTER_COMPLETE = 1253383;
    int CMD_SUBCLASS_ENTER_LEAVE = 1253379;
    int CMD_SUBCLASS_ENTER_LEAVE_NOTIFY = 1253380;
    int CMD_SUBCLASS_MSG_LATEST_CHAT = 1253405;
    int CMD_SUBCLASS_MSG_CHAT = 1253381;
    int CMD_SUBCLASS_MSG_ACK = 1253382;
    int CMD_SUBCLASS_MIC_QUEUE_CHANGE_NOTIFY = 1253384;
    int CMD_SUBCLASS_MIC_MEMBER_HANDUP = 1253385;
    int CMD_SUBCLASS_MIC_MEMBER_HANDDOWN = 1253386;
    int CMD_SUBCLASS_MIC_QUEUE_CHANGE = 1253387;
    int CMD_SUBCLASS_DOC_CHANGE = 1253388;
    int CMD_SUBCLASS_PRELECT_BOARD_DATA = 1253389;
    int CMD_SUBCLASS_CONSISTENT_STORAGE_NOTIFY = 1253390;
    int CMD_SUBCLASS_CONSISTENT_STORAGE_ADD = 1253391;
    int CMD_SUBCLASS_CONSISTENT_STORAGE_DEL = 1253392;
    int CMD_SUBCLASS_CONSISTENT_STORAGE_GET = 1253393;
    int CMD_SUBCLASS_DOC_CURPAGE_NOTIFY = 1253394;
    int CMD_SUBCLASS_DOC_CURPAGE = 1253395;
    int CMD_SUBCLASS_DOC_SCROLLBAR_POS_NOTIFY = 1253396;
    int CMD_SUBCLASS_DOC_SCROLLBAR_POS = 1253397;
    int CMD_SUBCLASS_DOC_OP_DATA_NOTIFY = 1253398;
    int CMD_SUBCLASS_DOC_OP_DATA = 1253399;
    int CMD_SUBCLASS_DOC_OP_DATA_ADD = 1253400;
    int CMD_SUBCLASS_DOC_OP_DATA_DEL = 1253401;
    int CMD_SUBCLASS_DOC_OP_DATA_EDIT = 1253403;
    int CMD_SUBCLASS_DOC_OP_DATA_CLEAR = 1253404;
    int CMD_SUBCLASS_BOARD_DATA_NOTIFY = 1253408;
    int CMD_SUBCLASS_BOARD_DATA = 1253409;
    int CMD_SUBCLASS_BOARD_DATA_ADD = 1253410;
    int CMD_SUBCLASS_BOARD_DATA_DEL = 1253411;
    int CMD_SUBCLASS_BOARD_DATA_EDIT = 1253412;
    int CMD_SUBCLASS_BOARD_DATA_CLEAR = 1253413;
    int CODE_270001 = 270001;
    int CODE_270003 = 270003;
    int CODE_270004 = 270004;
    int CODE_270005 = 270005;
    int CODE_270006 = 270006;
    int CODE_270007 = 270007;
    int CODE_270008 = 270008;
    int CMD_LEAVE_CLASS = 1245203;
    int CMD_USER_ENTER = 1245201;
    int CMD_USER_LEAVE = 1245204;
    int CMD_TEXT_CHAT = 1245206;
    int CMD_WHITE_BOARD = 1245207;
    int CMD_CURSOR_POSITION = 1245208;
    int CMD_PDF_PAGE_CHANGE = 1245209;
    int CMD_QUE_CTRL = 1245217;
    int CMD_QUE_ANSWER = 1245218;
    int CMD_NOTICE_RECV = 1245425;
    int CODE_270002 = 270002;
    int CMD_NOTICE_SEND = 1245424;
    int CMD_COMMON_SETTING_QUERY = 1245185;
    /**
     * Same value as CODE_270003, so the two names compare equal.
     */
    int CODE_270003_B = 270003;
    int CODE_270009 = 270009;
    int CODE_270010 = 270010;
    int CODE_280001 = 280001;
    int CODE_280002 = 280002;
    int CODE_280003 = 280003;
    int CODE_280004 = 280004;
    int CODE_280005 = 280005;
    int CODE_280006 = 280006;
    int CODE_280007 = 280007;
    int CMD_RECORD_RTT = 1245223;
    int CMD_QUERY_RECORD_INTERVAL = 1245222;
    int CMD_USER_RIGHT_MODIFY = 1245226;
    int CMD_USER_RIGHT_NOTIFY = 1245227;
    int CMD_CUSTOM_DATA = 1245231;
    int CMD_CALL_REQUEST = 1245312;
    int CMD_CALL_NOTICE_STUDENT = 1245315;
    int CMD_CALL_HANGUP = 1245316;
    int CMD_NEW_GROUP_ADDED = 1572913;
    int CMD_GROUP_REMOVED = 1572915;
    int CMD_GROUP_MEMBER_ADDED = 1572919;
    int CMD_GROUP_MSG_SENT = 1572928;
    int CMD_GROUP_MSG_SENT_ACK = 1572929;
    int CMD_GROUP_MSG_RECEIVE = 1572930;
    int CMD_GROUP_MSG_RECEIVE_ACK = 1572931;
    int CMD_GROUP_MSG_RECEIVE_OFFLINE = 1572932;
    int CMD_GROUP_ENTER = 1572944;
    int CMD_GROUP_LEAVE = 1572945;
    int CMD_PUSH_USER_MSG = 1638486;
    int CMD_PUSH_USER_MSG_REPLY = 1638487;
    int CMD_STORAGE_ADD = 1245427;
    int CMD_STORAGE_DEL = 1245428;
    int CMD_STORAGE_GET = 1245429;
    int CMD_CONST_STORAGE_NOTIFY = 1245432;
    int CMD_CONST_STORAGE_ADD = 1245433;
    /**
     * Equal to CMD_H5_BOARD_CLEAR, so both names resolve to the single COMMAND_NAMES entry for
     * that value.
     */
    int CMD_H5_BOARD_CLEAR_2 = 1245530;
    int CMD_CONST_STORAGE_DEL = 1245434;
    int CMD_NOTIFICATION_AV_SDKV2 = 1245469;
    int CMD_H5REF_MODIFY = 1245511;
    int CMD_H5REF_NOTIFY = 1245512;
    int CMD_H5_MODIFY = 1245514;
    int CMD_H5_NOTIFY = 1245515;
    int CMD_H5_PAGE_MODIFY = 1245516;
    int CMD_H5_PAGE_NOTIFY = 1245517;
    int CMD_H5_SCROLL_MODIFY = 1245518;
    int CMD_H5_SCROLL_NOTIFY = 1245519;
    int CMD_H5_DATA_NOTIFY = 1245520;
    int CMD_H5_DATA_GET = 1245535;
    int CMD_H5_DATA_ADD = 1245521;
    int CMD_H5_DATA_DEL = 1245522;
    int CMD_H5_DATA_EDIT = 1245523;
    int CMD_H5_DATA_CLEAR = 1245524;
    int CMD_H5_BOARD_NOTIFY = 1245525;
    int CMD_H5_BOARD_GET = 1245526;
    int CMD_H5_BOARD_ADD = 1245527;
    int CMD_H5_BOARD_DEL = 1245528;
    int CMD_H5_BOARD_EDIT = 1245529;
    int CMD_H5_BOARD_EDIT_2 = 1245531;
    int CMD_SUCC_JOIN_CLASS = 1245202;
    int CMD_H5_BOARD_CLEAR = 1245530;
    int CMD_CHANGE_TEA_NOTICE = 1245552;
    int CMD_COMMON_SETTING_CHANGE = 1245187;
    int CMD_HEARTBEAT_CONFIG = 1114127;
    int CMD_SUBCLASS_COMMON_SET = 1253417;
    int CMD_SUBCLASS_COMMON_GET = 1253416;
    int CMD_SUBCLASS_COMMON_NOTIFY = 1253415;
    int CMD_SUBCLASS_UNKNOWN_1253424 = 1253424;
    int CMD_SUBCLASS_PENCIL_POS = 1253414;
    int CMD_TRANSFER_DATA = 1245408;
    int CMD_TRANSFER_DATA_S2C = 1245409;
    int CMD_JOIN_CLASS4 = 1245459;
    int CMD_JOIN_CLASS2 = 1245456;
    int CMD_FORCE_LEAVE_CLASSROOM = 1245457;
    int CMD_JUSHOU = 1245472;
    int CMD_FANGSHOU = 1245473;
    int CMD_MIC_QUEUE_NOTIFY = 1245475;
    int CMD_GET_DEVICE_STATUS = 1245505;
    int CMD_DEVICE_STATUS_NOTIFY = 1245506;
    /**
     * toDebugString prints command codes as eight hex digits, so this one shows as 0x00100010.
     */
    int CMD_LOAD_BALANCE = 1048592;
    int HEADER_PAD = 16;
    /**
     * Prints as 0x00110001 in toDebugString. Every code in this block from 1114113 to 1114145
     * shares the 0x0011 high digits.
     */
    int CMD_HEART_BEAT = 1114113;
    int CMD_CLIENT_CONNECT = 1114129;
    int CMD_LOGIN = 1114130;
    int CMD_FORCE_OFFLINE = 1114132;
    int CMD_CLIENT_DELAY = 1114135;
    int CMD_USER_NOTIFICATION = 1114145;
}

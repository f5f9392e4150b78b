/*
 * Defines the integer command codes and string keys that the push receiver, the services and the
 * upload manager put into Intent extras and read back. EXTRA_CMD_ID carries the code. The push
 * callbacks send CMD_CLIENT_ID and CMD_PAYLOAD. The log and AI codes request uploads, and
 * CMD_STOP_SERVICE asks RemoteService to stop. Classes implement the interface so they can use
 * these names unqualified.
 */
package com.telnevia.b2s.service;

public interface CommandConstants {
    public static final String TAG_KEY = "t";
	public static final int CMD_ONE = 1;
	public static final int CMD_TWO = 2;
	public static final int CMD_PAYLOAD = 3;
	public static final int CMD_FIVE = 5;
	public static final int CMD_SIX = 6;
	public static final int CMD_SEVEN = 7;
	public static final int CMD_EIGHT = 8;
	public static final int CMD_NINETEEN = 19;
	/**
	 * RemoteService routes this code, CMD_TEN, CMD_AI_RECORD and CMD_AI_LOG to its upload manager,
	 * which picks the remote file name from the code.
	 */
	public static final int CMD_YY_LOG = 9;
	public static final int CMD_TEN = 10;
	public static final int CMD_ELEVEN = 11;
	public static final int CMD_AI_RECORD = 12;
	public static final int CMD_AI_LOG = 13;
	public static final int CMD_FOURTEEN = 14;
	public static final int CMD_FIFTEEN = 15;
	public static final int CMD_SIXTEEN = 16;
	public static final int CMD_SEVENTEEN = 17;
	public static final int CMD_EIGHTEEN = 18;
	public static final int CMD_TWENTY = 20;
	public static final int CMD_TWENTY_ONE = 21;
	public static final int CMD_TWENTY_TWO = 22;
	public static final int CMD_TWENTY_THREE = 23;
	public static final int CMD_TWENTY_FOUR = 24;
	public static final int CMD_TWENTY_FIVE = 25;
	public static final int CMD_TWENTY_SIX = 26;
	public static final int CMD_TWENTY_SEVEN = 27;
	public static final int CMD_TWENTY_EIGHT = 28;

	/**
	 * Same value as CMD_ONE, so a switch on EXTRA_CMD_ID matches both names in one branch.
	 */
	public static final int CMD_CLIENT_ID = 1;
	/**
	 * Same value as CMD_ELEVEN; RemoteService treats 11 as a stop request and honours it only when
	 * no uploads are queued.
	 */
	public static final int CMD_STOP_SERVICE = 11;

	/**
	 * Intent extra key for the command code. Readers default to 0 when it is absent, and 0 matches
	 * no CMD_ constant, so such an intent reaches no branch.
	 */
	public static final String EXTRA_CMD_ID = "cmdid";

    //推送的消息内容
    public static final  String MSG_SWITCH_KEY = "msg_switch";//总开关
    public static final  String ALL_VALUE = "all";
    public final static int TYPE_ZERO = 0;//无
    public final static int TYPE_ONE = 1;
    public static final String NOTIFY_TIME_KEY = "notify_time";

    public final static int TYPE_TWO = 2;
    public static final String COMMENT_TYPE = "comment";//点评
    public static final String REPLY_TYPE = "reply";//回复（评论）

    //点评notification 属性
    public static final String CHANNEL_ID_KEY = "channel_id";
    public static final String CHANNEL_NAME_KEY = "channel_name";


    public static final  int VALUE_TWO = 2;
    public static final  int VALUE_THREE = 3;
    public static final  int VALUE_FOUR = 4;
    public static final int VALUE_FIVE = 5;
    public static final int VALUE_SIX = 6;
    public static final int VALUE_SEVEN = 7;
    public static final int VALUE_EIGHT = 8;
    public static final  int VALUE_NINE = 9;
    public static final  int VALUE_TEN = 10;
    public static final int VALUE_TWELVE = 12;
    public static final int VALUE_THIRTEEN = 13;
}

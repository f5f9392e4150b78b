/*
 * Backs a chat ListView with two row layouts: one for messages whose rowId equals the signed-in
 * user's id, and one for everyone else. The full history lives in messages. When teacherOnly is
 * on, refreshFiltered copies into filteredMessages the entries with level 1 or 176 or the user's
 * own rowId, and getCount, getItemViewType and bindData read that list instead. Text that holds
 * image markers is split once by splitMessage into text and image children, which are cached on
 * the NodeInfo. The other-sender row's translate button sends one HTTP request at a time, and
 * onHttpOK hands the first translation to applyTranslation, which stores it as the label of the
 * message at pendingIndex.
 */
package com.telnevia.b2s.adapter2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.lesson.Translate;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.EllipsizeTextView;
import com.telnevia.talkcore.common.NodeInfo;
import com.telnevia.talkcore.common.TalkConstants;
import com.gardenor.afast.view.RecycleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import app.frame.BaseAct;
import app.frame.JsonWrapper;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 聊天列表
 */
public class ChatAdapter extends BaseAdapter implements HttpRequest.HttpCallback, TalkConstants {

	/**
	 * Returned by getItemViewType and checked in getView to pick the self or other layout and
	 * holder class.
	 */
	public static final int TYPE_SELF = 0;
	public static final int TYPE_OTHER = 1;

	/**
	 * Every message in arrival order. pendingIndex and the indexOf lookup in onClick use positions
	 * in this list, even while the filtered list is shown.
	 */
	public LinkedList<NodeInfo> messages = new LinkedList<NodeInfo>();

	/**
	 * Parsed from UserBean in the constructor. It stays 0 when parsing fails, and then only
	 * messages with rowId 0 count as the user's own.
	 */
	private long selfId = 0;
	// 正在翻译哪一条?
	private int pendingIndex = -1;
	/**
	 * True while a translation request is in flight, so requestTranslation drops further clicks;
	 * both HTTP callbacks set it back to false.
	 */
	private boolean translating = false;
	private BaseAct activity;
	private DisplayImageOptions logoOptions;

	/**
	 * 只看老师记录
	 */
	private boolean teacherOnly = false;
	/**
	 * 只看老师时的消息（老师、助教和自己）
	 */
	public List<NodeInfo> filteredMessages = new ArrayList<NodeInfo>();

	/**
	 * Shared by every row binding: the single Date below has its time set and is then formatted,
	 * instead of a new Date being made per row.
	 */
	private final SimpleDateFormat timeFormat;
	private final Date date;

	/**
	 * Top margin put above each split child except the first; at 0 the children sit flush.
	 */
	private int itemSpacing = 0;

	public ChatAdapter(BaseAct activity) {
		super();
		this.activity = activity;
		// A failure to parse the id is printed and leaves selfId at 0.
		try {
			selfId = Long.parseLong(UserBean.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Shows only hours, minutes and seconds, so messages from different days look alike.
		timeFormat = new SimpleDateFormat("HH:mm:ss");

		logoOptions = ImageLoaderUtil.simpleOptions(R.drawable.bg_multi_logo);
		date = new Date(0);
	}

	/**
	 * Copies the entries into the adapter's own list instead of keeping the caller's reference,
	 * then rebuilds the filter and redraws.
	 */
	public void setMessages(LinkedList<NodeInfo> messages) {
		this.messages.clear();
		this.messages.addAll(messages);

		// 刷新list
		refreshFiltered();
	}

	/**
	 * 返回最后一条信息
	 */
	public NodeInfo getLastMessage() {
		if (messages.size() == 0) {
			return null;
		}
		return messages.get(messages.size() - 1);
	}

	/**
	 * 是否只看老师
	 */
	public void setTeacherOnly(boolean teacherOnly) {
		this.teacherOnly = teacherOnly;

		// 刷新list
		refreshFiltered();

	}

	/**
	 * The filtered list is rebuilt only while teacherOnly is on. When it is off, the old contents
	 * stay but are ignored, because every reader checks teacherOnly first. The adapter is redrawn
	 * in both cases.
	 */
	private void refreshFiltered() {
		if (teacherOnly) {
			filteredMessages.clear();
			NodeInfo message;
			for (int i = 0; i < messages.size(); i++) {
				message = messages.get(i);
				// For example, a level 176 message from another user is kept, while a level 0
				// message is kept only when its rowId equals selfId.
				if (message.level == 1 || message.level == 176 || message.rowId == selfId) {
					activity._log("TeaNum=" + filteredMessages.size());
					filteredMessages.add(message);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 添加一条消息，发送者随机
	 */
	public void addMessage(String msg) {
		// Builds a message whose text is msg. A role value of 1 makes it the user's own (rowId =
		// selfId), any other value gives rowId 0, and 3 also sets selected.
		NodeInfo node = new NodeInfo();
		node.iconPath = msg;
		int rand = randomRole();
		node.rowId = rand == 1 ? selfId : 0;
		node.type = 0;
		node.selected = rand == 3;
		messages.add(node);

		refreshFiltered();
	}

	/**
	 * 随机返回0到3
	 */
	public int randomRole() {
		return new Random().nextInt(4);
	}

	/**
	 * 翻译ok
	 */
	public void applyTranslation(String text) {
		// -1 means no target is recorded, and the text is then dropped.
		if (pendingIndex == -1) {
			return;
		}

		// pendingIndex is a position in messages, not in filteredMessages, because onClick finds
		// it with messages.indexOf.
		NodeInfo message = messages.get(pendingIndex);
		// A non-empty label makes the other-sender row hide the translate button and show this
		// text in cnView.
		message.label = text;
		pendingIndex = -1;

		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two values getItemViewType returns, so the ListView only hands back a
		// recycled view of the same kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		NodeInfo info;
		if (teacherOnly) {
			info = filteredMessages.get(position);
		} else {
			info = messages.get(position);
		}
		return info.rowId == selfId ? 0 : 1;
	}

	@Override
	public int getCount() {
		return teacherOnly ? filteredMessages.size() : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because recycling keeps the two view types apart, a non-null convertView's tag is always
		// the holder class that matches vt.
		int vt = getItemViewType(position);

		OtherMessageHolder otherMsgHolder = null;
		SelfMessageHolder selfMsgHolder = null;
		if (convertView == null) {
			if (vt == TYPE_SELF) {
				selfMsgHolder = new SelfMessageHolder();
				convertView = View.inflate(parent.getContext(), R.layout.item_self_msg, null);
				selfMsgHolder.bindViews(convertView);
			} else {
				otherMsgHolder = new OtherMessageHolder();
				convertView = View.inflate(parent.getContext(), R.layout.item_multi_msg, null);
				otherMsgHolder.bindViews(convertView);
			}
		} else {
			if (vt == TYPE_SELF) {
				selfMsgHolder = (SelfMessageHolder) convertView.getTag();
			} else {
				otherMsgHolder = (OtherMessageHolder) convertView.getTag();
			}
		}

		// 绑定数据
		if (vt == TYPE_SELF) {
			selfMsgHolder.bindData(position);
		} else {
			otherMsgHolder.bindData(position);
		}

		return convertView;
	}

	/**
	 * Holds the views of a row for the user's own message. It is stored as the row's tag so
	 * getView can reuse it.
	 */
	public class SelfMessageHolder {
		private RecycleImageView photoView;
		private TextView dateView;
		private TextView contentView;
		private EllipsizeTextView nameView;
		private TextView teaMarkView;
		public LinearLayout imageContainer;

		public void bindViews(View convertView) {
			// 设置一个标签
			convertView.setTag(this);

			photoView = (RecycleImageView) convertView.findViewById(R.id.mIvPic);
			dateView = (TextView) convertView.findViewById(R.id.mTvDate);
			contentView = (TextView) convertView.findViewById(R.id.mTvCom);
			nameView = (EllipsizeTextView) convertView.findViewById(R.id.mTvName);
			teaMarkView = (TextView) convertView.findViewById(R.id.mTvTeaMark);

			imageContainer = (LinearLayout) convertView.findViewById(R.id.mLlImgLst);

			// Caps the bubble width at the screen width minus 220dp. For example, on a 1080px
			// screen at density 3, 220dp is 660px, so the cap is 420px.
			contentView.setMaxWidth(ViewHelper.DensityUtil.screenWidth - ViewHelper.DensityUtil.dpToPx(220.0F));
		}

		public void bindData(int position) {
			// 位置超出消息列表时不处理
			if (position >= messages.size()){
				return;
			}
			
			NodeInfo message;
			if (teacherOnly) {
				message = filteredMessages.get(position);
			} else {
				message = messages.get(position);
			}
			if (message == null) {
				return;
			}

			nameView.setText(message.title);
			contentView.setText(message.iconPath);

			// 设置时间
			if (message.parentId != -1) {
				// parentId holds seconds and is scaled to milliseconds, so 90 gives 90000 ms. A
				// value of -1 means no time, and the current clock time is shown instead.
				date.setTime(message.parentId * 1000);
			} else {
				date.setTime(System.currentTimeMillis());
			}

			String time = timeFormat.format(date);
			dateView.setText(time);

			// Drops children left from an earlier binding of this recycled row before adding the
			// new ones.
			imageContainer.removeAllViews();

			// 含图片的消息
			if (message.children != null || message.iconPath.contains("[Image:")) {
				// A message counts as mixed content when it was already split or its text contains
				// the marker. The plain text view is then hidden, and the pieces are drawn in
				// imageContainer.
				contentView.setVisibility(View.GONE);
				imageContainer.setVisibility(View.VISIBLE);

				// The split runs once per message; later bindings reuse the cached children.
				if (message.children == null) {
					message.children = new ArrayList<NodeInfo>();
					splitMessage(message.children, message.iconPath);
				}

				boolean first = true;
				for (NodeInfo child : message.children) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if (!first) {
						params.topMargin = itemSpacing;
					}

					// Type 0 children hold a text segment and type 1 children hold an image URL,
					// both made by splitMessage.
					if (child.type == 0) {
						TextView textView = new TextView(dateView.getContext());
						textView.setTextSize(18);
						textView.setLayoutParams(params);
						textView.setText(child.name);

						imageContainer.addView(textView);
					} else if (child.type == 1) {
						RecycleImageView imageView = new RecycleImageView(dateView.getContext());
						imageView.setLayoutParams(params);

						imageContainer.addView(imageView);

						// The self row loads the full image URL at wrap_content size, unlike the
						// other row's resized, fixed-height images.
						imageView.init(child.name, logoOptions);
					}

					first = false;
				}
			} else {
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(message.iconPath);

				imageContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Binds a row for another sender, shows the teacher or assistant tag and the translate button,
	 * and acts as that button's click listener.
	 */
	public class OtherMessageHolder implements View.OnClickListener {
		private RecycleImageView photoView;
		private TextView dateView;
		private TextView contentView;
		private EllipsizeTextView nameView;
		private TextView teaMarkView;
		private TextView cnView;
		private CustomTextView translateButton;

		/**
		 * The message last bound to this row; onClick reads it to know what to translate.
		 */
		private NodeInfo currentMessage;
		private int position;

		public LinearLayout imageContainer;
		public RelativeLayout rootLayout;

		public void bindViews(View convertView) {
			// 设置一个标签
			convertView.setTag(this);

			rootLayout = (RelativeLayout) convertView.findViewById(R.id.mRlMsg);
			photoView = (RecycleImageView) convertView.findViewById(R.id.mIvPic);
			dateView = (TextView) convertView.findViewById(R.id.mTvDate);
			contentView = (TextView) convertView.findViewById(R.id.mTvCom);
			cnView = (TextView) convertView.findViewById(R.id.mTvCn);
			nameView = (EllipsizeTextView) convertView.findViewById(R.id.mTvName);
			teaMarkView = (TextView) convertView.findViewById(R.id.mTvTeaMark);

			imageContainer = (LinearLayout) convertView.findViewById(R.id.mLlImgLst);

			translateButton = (CustomTextView) convertView.findViewById(R.id.mTvTranslate);
			translateButton.setOnClickListener(this);

			contentView.setMaxWidth(ViewHelper.DensityUtil.screenWidth - ViewHelper.DensityUtil.dpToPx(220.0F));
		}

		public void bindData(int position) {
			// 位置超出消息列表时不处理
			if (position >= messages.size()){
				return;
			}
			
			this.position = position;
			NodeInfo message;
			if (teacherOnly) {
				message = filteredMessages.get(position);
			} else {
				message = messages.get(position);
			}
			if (message == null) {
				return;
			}

			currentMessage = message;

			nameView.setText(message.title);
			// 老师?加上助教
			if (message.level == 1 || message.level == 176) {
				teaMarkView.setVisibility(View.VISIBLE);

				teaMarkView.setText(message.level == 1 ? "老师" : "助教");
			} else {
				teaMarkView.setVisibility(View.GONE);
			}

			contentView.setText(message.iconPath);

			// 设置时间
			if (message.parentId != -1) {
				date.setTime(message.parentId * 1000);
			} else {
				date.setTime(System.currentTimeMillis());
			}

			String time = timeFormat.format(date);
			dateView.setText(time);

			// 翻译按钮和中文
			imageContainer.removeAllViews();

			// 含图片的消息
			if (message.children != null || message.iconPath.contains("[Image:")) {
				// Hides the whole text bubble, not just contentView. The translate button is made
				// invisible rather than gone, so it keeps its space.
				rootLayout.setVisibility(View.GONE);
				imageContainer.setVisibility(View.VISIBLE);
				translateButton.setVisibility(View.INVISIBLE); // 保留位置

				if (message.children == null) {
					message.children = new ArrayList<NodeInfo>();
					splitMessage(message.children, message.iconPath);
				}

				boolean first = true;
				for (NodeInfo child : message.children) {
					// TODO:根据图片尺寸重新设置高宽
					if (child.type == 0) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						if (!first) {
							params.topMargin = itemSpacing;
						}

						TextView textView = new TextView(dateView.getContext());
						textView.setTextSize(18);
						textView.setLayoutParams(params);
						textView.setText(child.name);

						imageContainer.addView(textView);
					} else if (child.type == 1) {
						// Images fill the row width at 120dp high and are requested through
						// buildResizedUrl with 120 as the height argument.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewHelper.DensityUtil.dpToPx(120.0F));
						if (!first) {
							params.topMargin = itemSpacing;
						}
						RecycleImageView imageView = new RecycleImageView(dateView.getContext());
						imageView.setLayoutParams(params);

						imageContainer.addView(imageView);

						String url = ImageLoaderUtil.buildResizedUrl(child.name, -1, 120);

						imageView.init(url, logoOptions);
					}

					first = false;
				}
			} else {
				rootLayout.setVisibility(View.VISIBLE);

				contentView.setText(message.iconPath);

				imageContainer.setVisibility(View.GONE);

				// 是否已经获取中文翻译
				if (TextUtils.isEmpty(message.label)) {
					// With no translation yet, the button shows and cnView is hidden. Once
					// applyTranslation sets the label, the button becomes invisible and cnView
					// shows the text.
					translateButton.setVisibility(View.VISIBLE);
					cnView.setVisibility(View.GONE);
				} else {
					translateButton.setVisibility(View.INVISIBLE);
					cnView.setVisibility(View.VISIBLE);
					cnView.setText(message.label);
				}

			}
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.mTvTranslate:
				// 翻译按钮
				if (currentMessage == null) {
					return;
				}
				// The index comes from messages, not from the possibly filtered list, so
				// applyTranslation updates the same NodeInfo. If the message is no longer in the
				// list, indexOf gives -1 and the result is later ignored.
				requestTranslation(currentMessage.iconPath, messages.indexOf(currentMessage));
				break;
			}
		}
	}

	/**
	 * 请求翻译
	 */
	public void requestTranslation(String content, int index) {
		// Only one request runs at a time; a click while one is pending is dropped, not queued.
		if (translating) {
			return;
		}

		// 需要请求了
		translating = true;
		// Recorded before sending so the response knows which message to update.
		pendingIndex = index;
		// The request code set here is what onHttpOK checks to recognise this response. The text
		// to translate goes in q, and JSON is requested.
		new HttpRequest()//
				.setCallback(this)//
				.setRequestCode(15113)//
				.addParam("q", content)//
				.addParam("doctype", "json")//
				.setUrl("http://www.classroom.example/Ac/Trans/Trans_index")
				.send(this);
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse resp) {
		// Cleared first, so a new request can be sent whatever this response holds.
		translating = false;

		if (resp.code == 15113) {
			// Only a response whose data.errorCode reads 0 is parsed into Translate, and only its
			// first translation entry is used.
			if (resp.getInt(0, new String[] { "data", "errorCode" }) == 0) {
				Translate translate = JsonWrapper.fromJson(resp.toString(), Translate.class);
				if (translate == null || translate.translation.length == 0) {
					return false;
				}

				// 显示文字
				if (activity != null) {
					activity._log("translation=" + translate.translation[0]);
				}

				applyTranslation(translate.translation[0]);
			} else {
				if (activity != null) {
					activity._log("翻译出现问题");
				}
			}
		}
		return false;
	}

	@Override
	public void onHttpError(int code, int statusCode, String content, Throwable error) {
		// Clears the in-flight flag so the button can send again.
		translating = false;
		if (activity != null) {
			activity._log("翻译出现问题");
		}
	}

	/**
	 * Splits iconPath into ordered children. Text before each "[Image:{" head becomes a type 0
	 * child, and the name up to the next '}' becomes a type 1 child built by buildImageUrl. The
	 * cursor then jumps two characters past '}'. For example, "hi[Image:{abc.jpg}]bye" gives "hi",
	 * the URL for abc.jpg, then "bye" (head at 2, name from 10 to 17, cursor 19).
	 */
	private void splitMessage(List<NodeInfo> children, String iconPath) {
		String IMAGE_HEAD = "[Image:{";
		int headLen = IMAGE_HEAD.length();
		int headPic = 0;
		int end = 0;

		int cursor = 0, len = iconPath.length();

		while ((headPic = iconPath.indexOf(IMAGE_HEAD, cursor)) != -1) {
			// 首先找文字，然后再找图片
			if (cursor != headPic) {
				children.add(new NodeInfo(iconPath.substring(cursor, headPic), 0));
			}

			// 跳过图片标记头
			cursor = headPic + headLen;

			// 找结束
			end = iconPath.indexOf('}', cursor);
			// With no closing brace the method returns at once, so the rest of the string,
			// including any trailing text, is not added.
			if (end == -1) {
				return;
			}

			String fileName = iconPath.substring(cursor, end);
			if (fileName.length() >= 3) {
				children.add(new NodeInfo(buildImageUrl(fileName), 1));
			}

			cursor = end + 2;
		}

		// 看看最后一个有没
		if (cursor <= len - 1) {
			// Text after the last image, or the whole string when no head was found, becomes a
			// final text child.
			children.add(new NodeInfo(iconPath.substring(cursor), 0));
		}
	}

	/**
	 * The path is sharded by file name: the first character, then characters two and three. For
	 * example, abc.jpg maps to talk_pic/a/bc/abc.jpg. The name must have at least three characters;
	 * splitMessage skips shorter ones.
	 */
	private String buildImageUrl(String fileName) {
		String path = "http://www.classroom.example/upload/talk_pic/";
		path += fileName.substring(0, 1);
		path += "/" + fileName.substring(1, 3);
		path += "/" + fileName;

		return path;
	}
}

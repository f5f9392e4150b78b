/*
 * Shows a list of eleven scores, from ten down to zero, under a header row, and lets the user pick
 * one and type feedback before submitting. A row click goes to the adapter, which records the
 * selected position and redraws the list. The selected row uses an edit layout whose holder
 * derives selectedScore, and a shared text watcher copies the typed text into feedback. The
 * title-bar submit button sends both fields in one HTTP request, and the HTTP callbacks on this
 * fragment hide the loading view, show the outcome and close the page on success.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomEditText;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;

import app.frame.Logger2;

/**
 * 推荐度评分
 */
public class RecommendFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, HttpRequest.HttpCallback {
	public static final String RECOMMEND_DEGREE = "推荐度";

	private ListView listView;
	private ScoreAdapter adapter;
	public static final int DEFAULT_DELAY = 4000;
	private String feedback;
	/**
	 * Array order runs opposite to the score: index 0 is 10 points and index 10 is 0 points, and
	 * EditHolder.bind reverses this when it computes selectedScore.
	 */
	private String scores[] = { "10分 （非常愿意推荐）", "9分", "8分", "7分", "6分", "5分", "4分", "3分", "2分", "1分", "0分 （绝对不会推荐）" };
	/**
	 * Stays -1 until the selected row is drawn, and submit refuses to send while it is -1.
	 */
	private int selectedScore = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls, so views and the adapter are set up only on the
		// first creation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_recommend, null);
			setPageName("推荐度页面");
			initViews();
			initData();
		}
		return rootView;
	}

	private void initViews() {
		listView = findView(R.id.mLv);

		View header = View.inflate(rootView.getContext(), R.layout.item_recommend_head, null);
		// The header takes list position 0, so positions passed to item clicks are one ahead of
		// adapter positions, and setSelectedPosition corrects for this.
		listView.addHeaderView(header);
	}

	private void initData() {
		setTitleText("选择推荐意愿");
		View submit = setRightText("提交");
		CustomTextView tvSubmit = submit.findViewById(R.id.tv_right);
		tvSubmit.setCompoundDrawablePadding(10);
		tvSubmit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_set_rec_send, 0, 0, 0);

		adapter = new ScoreAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			Logger2.onEvent(RECOMMEND_DEGREE, "提交");
			submit();
			break;

		default:
			Logger2.onEvent(RECOMMEND_DEGREE, "返回");
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger2.onEvent(RECOMMEND_DEGREE, "选择分数");
		// Only stores the position and triggers a redraw; the score itself is computed when the
		// selected row is bound.
		adapter.setSelectedPosition(position);
	}

	private void submit() {
		// Network is checked before the selection, so an offline user sees the network message
		// even when no score is chosen.
		if (!NetUtil.checkNet(rootView.getContext())) {
			showToast(R.string.net_connect_exception);
			return;
		}

		if (selectedScore == -1) {
			showToast("请选择推荐意愿");
		} else {
			// 提交
			showLoading(true);
			HttpRequest request = new HttpRequest().setCallback(this);
			// feedback is still null here if the watcher has never fired.
			request.addParam("score", selectedScore).addParam("content", feedback);
			request.setUrl(ApiUrls.EXAMINE_URL).send(this);
		}
	}
	
	@Override
	public void onHttpError(int requestId, int errorCode, String url, Throwable throwable) {
		hideLoading();
		String message = BaseResponse.pickMessage(errorCode, url, "提交失败");
		showToast(message);
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		hideLoading();
		log("提交推荐度成功 >>");
		// Success passes the fixed code 10000 into pickMessage with "提交成功" as fallback text, the
		// same helper the error path calls with the real error code.
		String message = BaseResponse.pickMessage(10000, url, "提交成功");
		showToast(message);
		close(true);
		return true;
	}

	private class ScoreAdapter extends BaseAdapter {

		@Override
		public int getViewTypeCount() {
			// Two view types let ListView recycle normal and edit rows separately, so the cast of
			// a recycled view's tag in getView always matches the holder class for that type.
			return 2;
		}

		private int selectedPosition = -1;

		/**
		 * One watcher is shared by every edit row and writes the fragment's feedback field after
		 * each change.
		 */
		TextWatcher feedbackWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					feedback = s.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		@Override
		public Object getItem(int position) {
			return getScore(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return scores.length;
		}

		public String getScore(int position) {
			return scores[position];
		}

		@Override
		public int getItemViewType(int position) {
			// Only the selected adapter position gets type 1, and with -1 every row is type 0.
			return selectedPosition != position ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			EditHolder editHolder = null;
			NormalHolder normalHolder = null;

			if (convertView == null) {
				if (type == 0) {
					convertView = View.inflate(rootView.getContext(), R.layout.item_recommend_normal, null);
					normalHolder = new NormalHolder();
					convertView.setTag(normalHolder);
					normalHolder.bindViews(convertView);
				} else {
					convertView = View.inflate(rootView.getContext(), R.layout.item_recommend, null);
					editHolder = new EditHolder();
					convertView.setTag(editHolder);
					editHolder.bindViews(convertView);
				}
			} else {
				if (type == 0) {
					normalHolder = (NormalHolder) convertView.getTag();
				} else {
					editHolder = (EditHolder) convertView.getTag();
				}
			}
			if (type == 0) {
				normalHolder.bind(position);
			} else {
				editHolder.bind(position);
			}

			return convertView;
		}

		public void setSelectedPosition(int position) {
			// 去除headerView
			selectedPosition = position - listView.getHeaderViewsCount();
			notifyDataSetChanged();
		}

		class NormalHolder {
			private CustomTextView tvScore;
			private View divider;

			public void bindViews(View v) {
				tvScore = v.findViewById(R.id.mTv);
				divider = v.findViewById(R.id.mLine);
			}

			public void bind(int position) {
				String score = scores[position];
				tvScore.setText(score);

			}
		}

		class EditHolder implements View.OnTouchListener {
			private CustomTextView tvScore;
			private CustomEditText etFeedback;
			private ImageView ivSelect;

			public void bindViews(View v) {
				tvScore = v.findViewById(R.id.mTv);
				etFeedback = v.findViewById(R.id.mEtFeedback);
				ivSelect = v.findViewById(R.id.mIvSelect);
				if (etFeedback != null) {
					etFeedback.addTextChangedListener(feedbackWatcher);
					etFeedback.setOnTouchListener(this);
				}
			}

			public void bind(int position) {
				String score = scores[position];
				tvScore.setText(score);
				// Reverses the array order: position 2 gives 11 - 1 - 2 = 8, which matches the
				// "8分" label.
				selectedScore = scores.length - 1 - position;

				// Moves focus into the feedback box and puts the cursor after any existing text
				// each time the selected row is drawn.
				etFeedback.requestFocus();
				etFeedback.setSelection(etFeedback.getText().length());
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 触摸输入框时禁止父视图拦截事件，抬起时恢复
				if (v.getId() == R.id.mEtFeedback) {
					// Stops the ListView from treating the gesture as a scroll while the finger is
					// on the feedback box, and lifting the finger hands interception back.
					v.getParent().requestDisallowInterceptTouchEvent(true);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}

				}
				// Returning false leaves the event to the EditText's own handling, so typing and
				// cursor placement still work.
				return false;
			}
		}

	}
}

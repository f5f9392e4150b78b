/*
 * Shows each text part of a post detail as a white, padded, dark-gray 18sp text row. The view is
 * created once, and on reuse its text is replaced or cleared. Two helpers work on a TextView's
 * current text: one adds a LinkSpan over every http or https URLSpan and makes links tappable, the
 * other lays a NoUnderlineSpan over the whole text.
 */
package com.telnevia.b2s.forum;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.bean.forum.PostDetailBean;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.LinkSpan;
import com.telnevia.b2s.view.NoUnderlineSpan;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import app.frame.ViewHelper;

/**
 * @des 帖子详情页文本适配器
 */
public class PostDetailTextAdapter extends AdapterGroup<PostDetailBean.Content> implements ViewHelper {

	public PostDetailTextAdapter() {
		items = new ArrayList<>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomTextView textView;
		if (convertView == null) {
			textView = new CustomTextView(parent.getContext());
			int padding15 = DensityUtil.dpToPx(15);
			int padding10 = DensityUtil.dpToPx(10);
			int padding8 = DensityUtil.dpToPx(8);
			textView.setBackgroundColor(Color.WHITE);
			// All four sides use the 15dp value.
			textView.setPadding(padding15, padding15, padding15, padding15);
			// Adds 8dp between lines on top of the normal line height, with a multiplier of 1.
			textView.setLineSpacing(padding8, 1);
			textView.setTextColor(Color.DKGRAY);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else {
			textView = (CustomTextView) convertView;
		}

		if (position >= 0 && position < items.size()) {
			PostDetailBean.Content part = items.get(position);
			if (part != null && part.value != null) {
				// Non-null content replaces the text of a recycled view; otherwise it is cleared.
				textView.setText(part.value);
			} else {
				textView.setText("");
			}
		}
		return textView;
	}

	/**
	 * 为textview中的url应用样式
	 */
	private void applyUrlSpans(TextView textView) {
		// 使链接可点击, 并替换为自定义链接样式
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = textView.getText();
		// Plain text has no spans to scan, so nothing more changes for it.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) textView.getText();
			URLSpan[] urlSpans = sp.getSpans(0, end, URLSpan.class);
			if (urlSpans.length == 0)
				return;
			// The builder copies the text together with its spans, so each URLSpan stays and the
			// LinkSpan is laid over the same start and end.
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			for (URLSpan urlItem : urlSpans) {
				String url = urlItem.getURL();
				// Only absolute http or https links get a LinkSpan; an empty URL or any other
				// scheme, such as mailto, keeps just its URLSpan.
				if (!TextUtils.isEmpty(url) && (url.indexOf("http://") == 0 || url.indexOf("https://") == 0)) {
					LinkSpan noUnderlineSpan = new LinkSpan(textView.getContext(), url);
					style.setSpan(noUnderlineSpan, sp.getSpanStart(urlItem), sp.getSpanEnd(urlItem),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			// The text must be set again because the spans were added to the copy, not to the
			// view's own text.
			textView.setText(style);
		}
	}

	/**
	 * 去除所有下划线
	 */
	private void removeUnderline(TextView textView) {
		CharSequence text = textView.getText();
		int end = text.length();
		// Only Spannable text can take the span in place; other text is left as it is. The
		// inclusive start means text inserted at position 0 also loses its underline.
		if (text instanceof Spannable) {
			Spannable ss = (Spannable) textView.getText();
			ss.setSpan(new NoUnderlineSpan(), 0, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}
}

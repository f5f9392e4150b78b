/*
 * Shows text preceded by tag images: setTagsText joins the tags and the text into one string, then
 * covers each tag's character range with an ImageSpan drawn from an inflated tag layout. Tags are
 * first cut to maxTagLength characters unless it is -1.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.gardenor.afast.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView标签,显示图片标签和文字
 *
 */
public class TagTextView extends CustomTextView {
	private Context context;
	private View tagView;// 标签View
	private TextView tagLabel;// 标签
	/**
	 * -1 means no limit; any other value truncates each tag to that many characters.
	 */
	private int maxTagLength = -1;// 最大的标签长度
	private StringBuffer tagBuffer;// 标签

	public TagTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public TagTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TagTextView(Context context) {
		super(context);
		this.context = context;
	}

	public void setMaxTagLen(int maxTagLen) {
		this.maxTagLength = maxTagLen;
	}

	/**
	 * 设置带标签的text
	 */
	public void setTagsText(String text, List<String> tags) {
		List<String> formatTags = new ArrayList<String>();
		if (maxTagLength == -1) {
			formatTags.addAll(tags);
		} else {
			for (int i = 0; i < tags.size(); i++) {
				String tempStr = tags.get(i);
				// Example: with maxTagLength 2, "abcd" becomes "ab", while shorter tags pass
				// unchanged.
				if (tempStr.length() > maxTagLength) {
					tempStr = tempStr.substring(0, maxTagLength);
				}
				formatTags.add(tempStr);
			}
		}
		tagBuffer = new StringBuffer();
		for (String tag : formatTags) {
			tagBuffer.append(tag);
		}
		// Tags come first in list order and the text follows, so the tag ranges start at offset 0.
		tagBuffer.append(text);

		SpannableString sp = new SpannableString(tagBuffer);

		for (int i = 0; i < formatTags.size(); i++) {
			String tag = formatTags.get(i);
			// A fresh view is inflated per tag because each becomes its own bitmap.
			View tagView = LayoutInflater.from(context).inflate(R.layout.item_textview_tag, null);
			tagLabel = (TextView) tagView.findViewById(R.id.tv_tag);
			tagLabel.setText(tag);
			Bitmap bitmap = viewToBitmap(tagView);
			Drawable drawable = new BitmapDrawable(bitmap);
			// Bounds take the measured size set in viewToBitmap, so the image keeps the tag's
			// laid-out size.
			drawable.setBounds(0, 0, tagView.getMeasuredWidth(), tagView.getMeasuredHeight());
			ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

			// Example: tags "A" and "BC" with text "hi" give "ABChi", with spans over 0..1 and
			// 1..3.
			int start = tagStartOffset(formatTags, i);
			int end = start + tag.length();
			Logger.e("tag", "the start is" + start + "the end is" + end);
			sp.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(sp);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * The view has no parent, so it is measured with UNSPECIFIED specs for its natural size and
	 * laid out at the origin before its drawing cache is read.
	 */
	private static Bitmap viewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();

		return bitmap;
	}

	/**
	 * Sums the lengths of the tags before index start, which is that tag's offset in the joined
	 * string.
	 */
	private int tagStartOffset(List<String> tags, int start) {
		int offset = 0;
		for (int i = 0; i < start; i++) {
			offset += tags.get(i).length();
		}
		return offset;
	}
}

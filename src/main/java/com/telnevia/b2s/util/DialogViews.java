/*
 * Builds the content view for a two-button dialog from the dlg_left_right layout. It fills in the
 * title, the message and the button texts, and tags the buttons with the caller's action id so
 * that one shared click handler can tell which dialog fired. createDialog and
 * createDialogWithTitle delegate to createDialogWithListener with a null title or a null listener.
 * createHighlightedDialog fills the same layout itself and recolours the right button. Each method
 * returns the inflated view without attaching it to a parent.
 */
package com.telnevia.b2s.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnevia.b2s.R;

import app.frame.ViewHelper.ViewUtil;

public class DialogViews {

    public static View createDialog(Context context, String button, String cancel, String content,
            int actionId) {
        // No title is passed, so the layout's own title text stays. No listener is set either, so
        // the caller must wire the clicks.
        return createDialogWithListener(context, null, button, cancel, content, actionId, null);
    }

    public static View createDialogWithTitle(Context context, String title, String button,
            String cancel,
            String content, int actionId) {
        return createDialogWithListener(context, title, button, cancel, content, actionId, null);
    }

    public static View createDialogWithListener(Context context, String title, String button,
            String cancel,
            String content, int actionId, View.OnClickListener onClickListener) {
        View layout = View.inflate(context, R.layout.dlg_left_right, null);
        Button tvDlgRight = (Button) layout.findViewById(R.id.mBtnDlgRight);
        Button tvDlgLeft = (Button) layout.findViewById(R.id.mBtnDlgLeft);
        TextView tvContent = (TextView) layout.findViewById(R.id.mTvContent);
        TextView tvTitle = (TextView) layout.findViewById(R.id.mTvTitle);
        // A null title keeps the layout's title text, while an empty string would still be set and
        // blank it.
        if (title != null) {
            tvTitle.setText(title);
        }
        tvDlgRight.setText(button);
        // The left button gets the same tag when it is shown, so a listener reads the action id
        // from either button and must use the view id to tell left from right.
        tvDlgRight.setTag(actionId);

        // Without a cancel text only the right button is shown, together with no divider line
        if (TextUtils.isEmpty(cancel)) {
            tvDlgLeft.setVisibility(View.GONE);
            ViewUtil.setVisibility(layout, R.id.mLine, View.GONE);
        } else {
            tvDlgLeft.setText(cancel);
            tvDlgLeft.setTag(actionId);
        }
        tvContent.setText(content);

        // With a null listener no handler is attached here, and the caller finds the buttons by id
        // to attach one.
        if (onClickListener != null) {
            tvDlgRight.setOnClickListener(onClickListener);
            tvDlgLeft.setOnClickListener(onClickListener);
        }
        return layout;
    }

    public static View createHighlightedDialog(Context context, String button, String cancel,
            String content,
            int actionId) {
        View layout = View.inflate(context, R.layout.dlg_left_right, null);
        Button tvDlgRight = (Button) layout.findViewById(R.id.mBtnDlgRight);
        Button tvDlgLeft = (Button) layout.findViewById(R.id.mBtnDlgLeft);
        // Unlike createDialogWithListener, this variant always shows the left button, never sets
        // the title and attaches no listener.
        ViewUtil.setTextColor(tvDlgRight, R.color.yellow_ff9c29);
        TextView tvContent = (TextView) layout.findViewById(R.id.mTvContent);
        tvDlgRight.setText(button);
        tvDlgRight.setTag(actionId);
        tvDlgLeft.setText(cancel);
        tvDlgLeft.setTag(actionId);
        tvContent.setText(content);
        return layout;
    }
}

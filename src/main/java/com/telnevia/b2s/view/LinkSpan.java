/*
 * A clickable text span that opens SecondAct with its URL and draws link text dark gray without an
 * underline.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.telnevia.b2s.activity.SecondAct;
import app.frame.PageHost;

public class LinkSpan extends ClickableSpan {
    private String url;
    private Context context;

    public LinkSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        new PageHost.IntentBuilder(context, SecondAct.class, 5100)
                .put("flags", 18)
                .put("url", url)
                .start();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.DKGRAY);
        ds.setUnderlineText(false);
    }
}

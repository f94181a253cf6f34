package com.valnerio.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* EditText显示表情
* @className EmoticonsEditText
*/
public class EmoticonsEditText extends EditText {

	public EmoticonsEditText(Context context) {
		super(context);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Empty or null text skips the replacement and goes to the superclass unchanged.
		if (!TextUtils.isEmpty(text)) {
			super.setText(replace(text.toString()), type);
		}
		else {
			super.setText(text, type);
		}
	}

	private CharSequence replace(String text) {
		try {
			SpannableString spanned = new SpannableString(text);
			Pattern pattern = Pattern.compile("\\\\ue[a-z0-9]{3}", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(text);
			int startPos = 0;
			while (matcher.find()) {
				String key = matcher.group();
				String drawableName = key.substring(1);
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), getContext().getResources()
						.getIdentifier(drawableName, "drawable", getContext().getPackageName()), options);
				ImageSpan imageSpan = new ImageSpan(getContext(), bitmap);
				// Searching from startPos ties each match to its own occurrence, so a code that
				// appears twice gets two spans.
				int start = text.indexOf(key, startPos);
				int end = start + key.length();
				// When no bitmap is obtained, the code remains as plain text.
				if (start >= 0 && bitmap != null) {
					spanned.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				startPos = end - 1;
			}
			return spanned;
		}
		catch (Exception e) {
			// Any failure returns the plain text, so no code in it becomes an image.
			return text;
		}
	}
}

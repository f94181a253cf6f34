/*
 * Edits a ticket's topic. The current value arrives in the "topic" extra and pre-fills the input.
 * Save returns the trimmed new text under the same extra with RESULT_OK.
 */
package com.valnerio.sdk.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.utility.Utils;

/**
 * 编辑工单主题
 */
public class TicketTopicActivity extends BaseActivity{

	private String topic;
	private EditText topicInput;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_topic);
		topic = getIntent().getStringExtra("topic");
		setupViews();
	}

	private void setupViews() {
		initTitle("主题", "finish");
		setFinishClick("保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(topicInput);
				String newTopic = topicInput.getText().toString().trim();
				// Empty input or an unchanged topic closes the screen without setting a result, so
				// the caller gets RESULT_CANCELED.
				if (TextUtils.isEmpty(newTopic) || Utils.equals(newTopic, topic)){
					finish();
					return;
				}
				// The launching intent is reused as the result, so any other extras it carried go
				// back as well.
				Intent data = getIntent().putExtra("topic", newTopic);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		topicInput = findViewById(R.id.et_ticket_topic);
		topicInput.setText(topic);
	}
}

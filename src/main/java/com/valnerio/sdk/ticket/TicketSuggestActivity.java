/*
 * Shows a satisfaction survey for a ticket or a chat and sends the answers back to the server.
 * onCreate reads the ticket or chat id from the intent, binds the views and requests the survey
 * config. showConfig fills titles and labels and seeds the shared Evaluate object with default
 * answers. After that, the radio group and rating bar listeners keep the Evaluate object in step
 * with the user. The confirm button adds the suggestion text and the evaluator, and submit sends
 * everything. The activity is itself the listener for that request and closes with RESULT_OK on a
 * fresh success.
 */
package com.valnerio.sdk.ticket;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.Evaluate;
import com.valnerio.sdk.entity.EvaluateConfig;
import com.valnerio.sdk.entity.EvaluateOptions;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.Ticket;
import com.valnerio.sdk.http.ChatHttp;
import com.valnerio.sdk.http.TicketHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.utility.ToastUtils;

/**
 * 工单评价
 */

public class TicketSuggestActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, RatingBar.OnRatingBarChangeListener, RequestListener {

	private static final String TAG = TicketSuggestActivity.class.getSimpleName();

	private TextView solveTitle;
	private RadioButton solveYes;
	private RadioButton solveNo;
	private RadioGroup solveGroup;
	private TextView satisfactionTitle;
	private RatingBar satisfactionBar;
	private LinearLayout loyaltyLayout;
	private TextView loyaltyTitle;
	private RatingBar loyaltyBar;
	private LinearLayout recommendLayout;
	private TextView recommendTitle;
	private RatingBar recommendBar;
	private TextView suggestTitle;
	private EditText suggestContent;
	private TextView confirmButton;

	private Ticket ticket;
	/**
	 * Holds every answer. showConfig seeds it, the listeners update it, and submit sends it as the
	 * request body.
	 */
	private Evaluate evaluate;
	/**
	 * Set to -1 when the intent has no "chat_info_chatid" extra; submit reads -1 as "no chat".
	 */
	private int chatId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_suggest);
		if (evaluate == null){
			evaluate = new Evaluate();
		}
		// May be null when the survey is for a chat instead of a ticket.
		ticket = (Ticket) getIntent().getSerializableExtra("ticket_info");
		chatId = getIntent().getIntExtra("chat_info_chatid", -1);
		initViews();
		loadConfig();
	}

	private void loadConfig() {
		showLoadingDialog("正在加载...");
		// A failure closes the loading dialog too, shows the empty form and says so.
		TicketHttp.getInstance().getEvaluateConfig(new RequestListener() {
			@Override
			public void onSuccess(Object o, boolean fresh) {
				onConfigLoaded((EvaluateConfig) o, fresh);
			}

			@Override
			public void onFailure(HttpErrorInfo errorInfo) {
				onConfigLoaded(null, false);
				showToast("获取评价配置失败!");
			}

			// Both outcomes end here, so the loading dialog is hidden and the form is filled
			// either way.
			public void onConfigLoaded(EvaluateConfig config, boolean fresh) {
				hideLoadingDialog();
				showConfig(config);
			}
		});
	}

	private void showConfig(EvaluateConfig config) {
		if (config == null){
			config = new EvaluateConfig();
		}
		for (EvaluateOptions option : config.getQuestionOptions()) {
			if (option.defaultValue == null){
				option.defaultValue = "flase";
			}
		}
		mTvTitle.setText(config.title);
		solveTitle.setText(config.firstQuestionTitle);
		// Expects at least two question options: index 0 labels the solved choice and index 1 the
		// unsolved one.
		solveYes.setText(config.getQuestionOptions().get(0).name);
		solveNo.setText(config.getQuestionOptions().get(1).name);
		// The solved default comes from option 0 alone: only the exact string "true" selects it.
		if ("true".equals(config.getQuestionOptions().get(0).defaultValue)) {
			evaluate.solved = true;
		} else {
			evaluate.solved = false;
		}
		// An explicit "ticket_suggest" extra overrides the config default; without the extra, the
		// config value stays.
		evaluate.solved = getIntent().getBooleanExtra("ticket_suggest", evaluate.solved);
		// Both buttons are set explicitly so that the radio group's listener also records the same
		// value.
		if (evaluate.solved) {
			solveYes.setChecked(true);
			solveNo.setChecked(false);
		} else {
			solveYes.setChecked(false);
			solveNo.setChecked(true);
		}

		satisfactionTitle.setText(config.secondQuestionTitle);
		// The score starts at 5 unless the config gives a default. For example, "3" is parsed to
		// 3, stored back as "3" and shown as three stars. Integer.parseInt throws on non-numeric
		// text.
		int satisfactionScore = 5;
		if (!TextUtils.isEmpty(config.secondQuestionDefaultScore)) {
			evaluate.score = config.secondQuestionDefaultScore;
			satisfactionScore = Integer.parseInt(config.secondQuestionDefaultScore);
		}
		evaluate.score = String.valueOf(satisfactionScore);
		satisfactionBar.setRating(satisfactionScore);

		// The loyalty question is shown only when the config enables it. When it is hidden,
		// evaluate.loyalty is left untouched and keeps whatever the Evaluate object already held.
		if (config.loyaltyQuestionOpen) {
			loyaltyLayout.setVisibility(View.VISIBLE);
			loyaltyTitle.setText(config.loyaltyQuestionTitle);

			int loyaltyScore = 5;
			if (!TextUtils.isEmpty(config.loyaltyQuestionDefaultScore)) {
				evaluate.loyalty = config.loyaltyQuestionDefaultScore;
				loyaltyScore = Integer.parseInt(config.loyaltyQuestionDefaultScore);
			}
			evaluate.loyalty = String.valueOf(loyaltyScore);
			loyaltyBar.setRating(loyaltyScore);
		} else {
			loyaltyLayout.setVisibility(View.GONE);
		}

		// The recommend question follows the same rule: shown only when enabled, with a default of
		// 5 otherwise.
		if (config.recommendQuestionOpen) {
			recommendLayout.setVisibility(View.VISIBLE);
			recommendTitle.setText(config.recommendQuestionTitle);
			int recommendScore = 5;
			if (!TextUtils.isEmpty(config.recommendQuestionDefaultScore)) {
				evaluate.recommend = config.recommendQuestionDefaultScore;
				recommendScore = Integer.parseInt(config.recommendQuestionDefaultScore);
			}
			evaluate.recommend = String.valueOf(recommendScore);
			recommendBar.setRating(recommendScore);
		} else {
			recommendLayout.setVisibility(View.GONE);
		}

		// The config's content text becomes only a hint; the suggestion field starts empty.
		suggestTitle.setText(config.description);
		suggestContent.setHint(config.content);
	}

	private void initViews() {
		initTitle("满意度调查");

		solveTitle = findViewById(R.id.tv_suggest_title_solve);
		solveYes = findViewById(R.id.rb_suggest_solve);
		solveNo = findViewById(R.id.rb_suggest_unsolved);
		solveGroup = findViewById(R.id.rg_suggest_issolve);
		satisfactionTitle = findViewById(R.id.tv_suggest_title_satisfaction);
		satisfactionBar = findViewById(R.id.rb_suggest_satisfaction);
		// One listener serves all three bars and tells them apart by view id in onRatingChanged.
		satisfactionBar.setOnRatingBarChangeListener(this);
		loyaltyLayout = findViewById(R.id.ll_content_loyalty);
		loyaltyTitle = findViewById(R.id.tv_suggest_title_loyalty);
		loyaltyBar = findViewById(R.id.rb_suggest_loyalty);
		loyaltyBar.setOnRatingBarChangeListener(this);
		recommendLayout = findViewById(R.id.ll_content_recommend);
		recommendTitle = findViewById(R.id.tv_suggest_title_recommend);
		recommendBar = findViewById(R.id.rb_suggest_recommend);
		recommendBar.setOnRatingBarChangeListener(this);
		suggestTitle = findViewById(R.id.tv_suggest_title_suggest);
		suggestContent = findViewById(R.id.et_suggest_content);
		confirmButton = findViewById(R.id.tv_suggest_confirm);

		solveGroup.setOnCheckedChangeListener(this);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Ratings are truncated to whole numbers before being stored as strings; for example, 4.5
		// becomes "4".
		int id = ratingBar.getId();
		if (id == R.id.rb_suggest_satisfaction) {
			evaluate.score = String.valueOf((int) rating);
		} else if (id == R.id.rb_suggest_loyalty) {
			evaluate.loyalty = String.valueOf((int) rating);
		} else if (id == R.id.rb_suggest_recommend) {
			evaluate.recommend = String.valueOf((int) rating);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_suggest_confirm) {
			// The suggestion text is read only at click time, so text typed earlier is never
			// copied into the Evaluate object.
			evaluate.suggestion = suggestContent.getText().toString();
			evaluate.evaluator = EweiDeskInfo.getUser();//评论人
			submit();
		}
	}

	/**
	 * A ticket takes priority over a chat id. If neither is present, the dialog is closed and the
	 * screen finishes without sending anything.
	 */
	private void submit() {
		showLoadingDialog("意见反馈中...");
		if (ticket != null){
			// The activity itself receives the result through onSuccess or onFailure below.
			TicketHttp.getInstance().sendEvaluate(ticket.id, evaluate, this);
		}else if (chatId != -1){
			ChatHttp.getInstance().sendChatEvaluate(chatId, evaluate, this);
		}else {
			hideLoadingDialog();
			showToast("参数有误!");
			finish();
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
		if (checkedId == R.id.rb_suggest_solve) {
			evaluate.solved = true;
		} else if (checkedId == R.id.rb_suggest_unsolved) {
			evaluate.solved = false;
		}
	}

	@Override
	public void onSuccess(Object o, boolean fresh) {
		hideLoadingDialog();
		// Only a result with fresh true counts as a successful submission and returns RESULT_OK.
		// Any other success callback only shows the failure toast.
		if (fresh){
			showToast("评价成功!");
			setResult(RESULT_OK);
			finish();
		}else {
			showToast("评价失败!");
		}

	}

	@Override
	public void onFailure(HttpErrorInfo errorInfo) {
		hideLoadingDialog();
		// The server's error description is preferred when present; otherwise a generic failure
		// message is shown.
		if (errorInfo != null && !TextUtils.isEmpty(errorInfo.error_description)){
			ToastUtils.showToast(errorInfo.error_description);
		}else {
			ToastUtils.showToast("评价失败!");
		}
	}
}

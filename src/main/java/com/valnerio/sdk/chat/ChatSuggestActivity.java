/*
 * Runs a satisfaction survey for one chat. onCreate reads the chat id from the launching intent,
 * binds the views, then fetches the evaluation config. applyConfig writes that config's titles,
 * option labels and default answers into both the views and the single Evaluate object this screen
 * sends. The rating and radio listeners keep that object in step with later user input, and a tap
 * on confirm adds the suggestion text and current user before posting it for the chat id. The
 * post's callbacks hide the loading dialog and, on success, return RESULT_OK and close the screen.
 */
package com.valnerio.sdk.chat;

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
import com.valnerio.sdk.constants.ChatValue;
import com.valnerio.sdk.entity.Evaluate;
import com.valnerio.sdk.entity.EvaluateConfig;
import com.valnerio.sdk.entity.EvaluateOptions;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.http.ChatHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.utility.ToastUtils;

public class ChatSuggestActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, RatingBar.OnRatingBarChangeListener, RequestListener {
    private static final String TAG = ChatSuggestActivity.class.getSimpleName();
    /**
     * Holds -1 when the launching intent carries no chat id; submitEvaluate refuses to send in
     * that case.
     */
    private int chatId;

    private TextView solveTitleView;
    private RadioButton solveYesButton;
    private RadioButton solveNoButton;
    private RadioGroup solveRadioGroup;

    private TextView satisfactionTitle;
    private RatingBar satisfactionBar;

    private LinearLayout loyaltyLayout;
    private TextView loyaltyTitle;
    private RatingBar loyaltyBar;

    private LinearLayout recommendLayout;
    private TextView recommendTitle;
    private RatingBar recommendBar;

    private TextView suggestTitle;
    private EditText suggestEdit;
    private TextView confirmView;

    /**
     * The one request body for the whole screen: applyConfig seeds it with defaults and the
     * listeners overwrite single fields, so whatever it holds when confirm is tapped is what gets
     * sent.
     */
    private Evaluate evaluate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_suggest);
        if (evaluate == null) {
            evaluate = new Evaluate();
        }
        // The extra is read before any request starts, so a missing id only shows up when the user
        // presses confirm.
        chatId = getIntent().getIntExtra(ChatValue.CHAT_INFO_CHATID, -1);
        // Views must be bound before loadConfig, because applyConfig, reached from its callback,
        // writes straight into these fields.
        initViews();
        loadConfig();
    }

    /**
     * 加载配置
     */
    private void loadConfig() {
        showLoadingDialog("正在加载...");
        ChatHttp.getInstance().getEvaluateConfig(new RequestListener() {
            @Override
            public void onSuccess(Object object, boolean fresh) {
                onConfigLoaded((EvaluateConfig) object, fresh);
            }

            private void onConfigLoaded(EvaluateConfig config, boolean fresh) {
                // Both the success and the failure path pass through here, so the loading dialog
                // shown by loadConfig is hidden in every outcome.
                hideLoadingDialog();
                applyConfig(config);
            }

            @Override
            public void onFailure(HttpErrorInfo errorMsg) {
                // The form still opens, with the defaults of an empty config.
                onConfigLoaded(null, false);
                showToast("获取评价配置失败!");
            }
        });
    }

    private void applyConfig(EvaluateConfig config) {
        if (config == null) {
            config = new EvaluateConfig();
        }

        // Options that arrive without a default get a non-null value here, so the parseBoolean
        // call below always receives a string.
        for (EvaluateOptions options : config.getQuestionOptions()) {
            if (options.defaultValue == null) {
                options.defaultValue = "flase";
            }
        }

        //标题
        mTvTitle.setText(config.title);

        //第一个问题
        solveTitleView.setText(config.firstQuestionTitle);
        // get(0) and get(1) need the option list to hold at least two entries; the first labels
        // the solved button and the second the unsolved one.
        solveYesButton.setText(config.getQuestionOptions().get(0).name);

        solveNoButton.setText(config.getQuestionOptions().get(1).name);

        // solved starts true only when the first option's defaultValue is "true".
        if (Boolean.parseBoolean(config.getQuestionOptions().get(0).defaultValue)) {
            evaluate.solved = true;
        } else {
            evaluate.solved = false;
        }
        // A boolean extra under "ticket_suggest" on the launching intent wins over the config
        // default; without that extra the value taken from the config stays.
        evaluate.solved = getIntent().getBooleanExtra("ticket_suggest", evaluate.solved);
        if (evaluate.solved) {
            solveYesButton.setChecked(true);
            solveNoButton.setChecked(false);
        } else {
            solveYesButton.setChecked(false);
            solveNoButton.setChecked(true);
        }

        //第二个问题
        satisfactionTitle.setText(config.secondQuestionTitle);
        // Example: a default score of "3" gives evaluate.score "3" and three stars; an empty or
        // null default keeps the fallback of 5. A non-numeric default makes Integer.parseInt
        // throw.
        int score = 5;
        if (!TextUtils.isEmpty(config.secondQuestionDefaultScore)) {
            evaluate.score = config.secondQuestionDefaultScore;
            score = Integer.parseInt(config.secondQuestionDefaultScore);
        }
        evaluate.score = String.valueOf(score);
        satisfactionBar.setRating(score);

        //第三个问题
        if (config.loyaltyQuestionOpen) {
            loyaltyLayout.setVisibility(View.VISIBLE);
            loyaltyTitle.setText(config.loyaltyQuestionTitle);
            // score is shared between questions, so it must be reset to the fallback each time.
            score = 5;
            if (!TextUtils.isEmpty(config.loyaltyQuestionDefaultScore)) {
                evaluate.loyalty = config.loyaltyQuestionDefaultScore;
                score = Integer.parseInt(config.loyaltyQuestionDefaultScore);
            }
            evaluate.loyalty = String.valueOf(score);
            loyaltyBar.setRating(score);
        } else {
            // When the question is switched off the layout is hidden and this method leaves
            // evaluate.loyalty as the Evaluate object already held it; the recommend question
            // below follows the same rule.
            loyaltyLayout.setVisibility(View.GONE);
        }
        //第四个问题
        if (config.recommendQuestionOpen) {
            recommendLayout.setVisibility(View.VISIBLE);
            recommendTitle.setText(config.recommendQuestionTitle);
            score = 5;
            if (!TextUtils.isEmpty(config.recommendQuestionDefaultScore)) {
                evaluate.recommend = config.recommendQuestionDefaultScore;
                score = Integer.parseInt(config.recommendQuestionDefaultScore);
            }
            evaluate.recommend = String.valueOf(score);
            recommendBar.setRating(score);
        } else {
            recommendLayout.setVisibility(View.GONE);
        }

        //第五个问题
        suggestTitle.setText(config.description);
        // The config's content is shown only as a hint, so it is not sent unless the user types
        // text.
        suggestEdit.setHint(config.content);
    }

    private void initViews() {
        initTitle("满意度调查");
        solveTitleView = findViewById(R.id.tv_suggest_title_solve);
        solveYesButton = findViewById(R.id.rb_suggest_solve);
        solveNoButton = findViewById(R.id.rb_suggest_unsolved);
        solveRadioGroup = findViewById(R.id.rg_suggest_issolve);
        satisfactionTitle = findViewById(R.id.tv_suggest_title_satisfaction);
        satisfactionBar = findViewById(R.id.rb_suggest_satisfaction);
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
        suggestEdit = findViewById(R.id.et_suggest_content);
        confirmView = findViewById(R.id.tv_suggest_confirm);


        solveRadioGroup.setOnCheckedChangeListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // All three rating bars share this listener, so the view id decides which field changes.
        // Each rating is cast to int, so a rating of 3.5 is stored as "3".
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
        if (v.getId() == R.id.tv_suggest_confirm) {
            // The text is read only on confirm, not as the user types, so the sent suggestion is
            // whatever the box holds at that moment.
            evaluate.suggestion = suggestEdit.getText().toString();
            evaluate.evaluator = EweiDeskInfo.getUser();
            submitEvaluate();
        }
    }

    private void submitEvaluate() {
        showLoadingDialog("意见反馈中...");
        // Without a chat id nothing is posted: the dialog just shown is hidden again and the
        // screen closes with no result set.
        if (chatId != -1) {
            // Passing this makes the activity's own onSuccess and onFailure handle the reply,
            // unlike the config request, which has its own listener.
            ChatHttp.getInstance().sendChatEvaluate(chatId, evaluate, this);
        } else {
            hideLoadingDialog();
            showToast("参数有误!");
            finish();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Any id other than the two buttons leaves solved unchanged.
        if (checkedId == R.id.rb_suggest_solve) {
            evaluate.solved = true;
        } else if (checkedId == R.id.rb_suggest_unsolved) {
            evaluate.solved = false;
        }
    }

    @Override
    public void onSuccess(Object object, boolean fresh) {
        hideLoadingDialog();
        // fresh is the only success signal. RESULT_OK is set and the screen closes only when
        // it is true; otherwise the form stays open for another try.
        if (fresh) {
            showToast("评价成功!");
            setResult(RESULT_OK);
            finish();
        } else {
            showToast("评价失败!");
        }
    }

    @Override
    public void onFailure(HttpErrorInfo errorMsg) {
        hideLoadingDialog();
        // errorMsg may be null or have an empty description; either way the generic failure toast
        // is shown, and the screen stays open for another try.
        if (errorMsg != null && !TextUtils.isEmpty(errorMsg.error_description)) {
            ToastUtils.showToast(errorMsg.error_description);
        } else {
            ToastUtils.showToast("评价失败!");
        }
    }
}

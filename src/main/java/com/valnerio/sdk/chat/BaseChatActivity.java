/*
 * Runs an abstract customer-service chat screen that reopens a chat by id or starts a robot
 * pre-chat, lists its messages and sends text, images, video, audio and locations. Without an id,
 * an assign rule and a work-time greeting come first, and typed text goes to the robot until a
 * reply carries a chat id; the page then switches to chat mode, shows the queue and subscribes to
 * socket events. sendMessage only queues rows in state 1, and the adapter's bindView starts each
 * upload or send. Socket events pull newer server logs, pull-to-refresh pages older local ones,
 * and subclasses supply per-type views and tap handling.
 */
package com.valnerio.sdk.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.BaseMultiLayoutAdapter;
import com.valnerio.sdk.base.EweiConfig;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.EweiWebSocket;
import com.valnerio.sdk.constants.ChatValue;
import com.valnerio.sdk.constants.CommonValue;
import com.valnerio.sdk.entity.Article;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.entity.Chat;
import com.valnerio.sdk.entity.ChatLogMessage;
import com.valnerio.sdk.entity.ChatPublicLogResult;
import com.valnerio.sdk.entity.ChatRobotReply;
import com.valnerio.sdk.entity.EvaluateConfig;
import com.valnerio.sdk.entity.EvaluateOptions;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.Robot;
import com.valnerio.sdk.entity.Ticket;
import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.entity.socke.ChatClose;
import com.valnerio.sdk.entity.socke.ChatLog;
import com.valnerio.sdk.entity.socke.ChatMessage;
import com.valnerio.sdk.entity.socke.ChatToTicket;
import com.valnerio.sdk.entity.socke.ChatTransfer;
import com.valnerio.sdk.http.ArticleHttp;
import com.valnerio.sdk.http.AttachmentHttp;
import com.valnerio.sdk.http.ChatHttp;
import com.valnerio.sdk.http.TicketHttp;
import com.valnerio.sdk.listener.ChatInterface;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.listener.UploadInterface;
import com.valnerio.sdk.receiver.EweiReceiver;
import com.valnerio.sdk.ticket.SubmitTicketActivity;
import com.valnerio.sdk.utility.ChatMessageBox;
import com.valnerio.sdk.utility.DateUtils;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.ImageUtils;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.MediaPicker;
import com.valnerio.sdk.utility.TempFileManager;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.UploadUtils;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.ActionSheetDialog;
import com.valnerio.sdk.widget.EmoticonsEditText;
import com.valnerio.sdk.widget.NetWorkList;
import com.valnerio.sdk.widget.ReplyTextView;
import com.valnerio.sdk.widget.audio.AudioRecordManager;
import com.valnerio.sdk.widget.audio.RecordPlayClickListener;
import com.valnerio.sdk.widget.dialog.ComAlertDialog;
import com.valnerio.sdk.widget.media.entity.Media;
import com.valnerio.sdk.widget.rounded.RoundedImageView;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseChatActivity extends BaseActivity implements View.OnClickListener, View.OnLayoutChangeListener, ChatInterface, ReplyTextView.ClickTicketListener {
    private static final String TAG = BaseChatActivity.class.getSimpleName();

    /**
     * 底部
     */
    private ImageView voiceIcon;
    private ImageView keyboardIcon;
    private EmoticonsEditText replyEdit;
    private Button speakButton;
    /**
     * Shown in place of addIcon while the reply box holds non-blank text after the chat has
     * started. Before that, startChatWithRule leaves only this button visible, so the pre-chat can
     * only send text.
     */
    private Button sendButton;
    /**
     * Opens and closes additionLayout. The text watcher hides it and shows sendButton when there
     * is text, and the reverse when the text is blank.
     */
    private ImageView addIcon;

    /**
     * 底部[附件]
     */
    private LinearLayout additionLayout;
    /**
     * Tracks whether additionLayout is open. The add icon toggles it after a delay, and touching
     * the reply box or tapping the voice or keyboard icons resets it to false, so the flag and the
     * panel's visibility stay in step.
     */
    private boolean additionShown = false;
    private TextView cameraView;
    private TextView pictureView;
    private TextView videoView;
    /**
     * Hidden in initViews unless the subclass's isOpenLocation returns true.
     */
    private TextView locationView;

    /**
     * 底部[提示]
     */
    private LinearLayout replyBottomLayout;
    private TextView replyTipView;
    /**
     * Holds the resolved and not-resolved buttons. loadTicketStatus shows it only for an unrated
     * ticket of the current chat when evaluation is on. In every other end state replyTipView is
     * shown instead.
     */
    private LinearLayout ticketSolvedLayout;
    private Button notResolvedButton;
    private Button resolvedButton;

    /**
     * 底部[录音]
     */
    private RelativeLayout recordLayout;
    private ImageView recordSignal;
    private TextView recordTip;
    /**
     * Created once in initViews with micStatusListener, which reports signal levels and the -1
     * stop signal back to this activity.
     */
    private AudioRecordManager audioRecordManager;

    /**
     * 会话
     */
    private Integer chatId;
    /**
     * Its row count is the scroll target of every setSelection call that follows an add, so each
     * new message scrolls the list to the bottom.
     */
    private NetWorkList replyList;
    private ChatLogAdapter logAdapter;
    /**
     * Highest server message id merged so far. refreshLogs and appendLogs raise it, and
     * loadPublicLogs sends it as the cursor, so only newer logs come back. It is null until the
     * first row with an id arrives, and the comparisons treat that as 0.
     */
    private Integer lastMessageId;
    /**
     * Shared busy flag. Pull-to-refresh sets it and loadMoreLogs clears it in the same call.
     * loadPublicLogs sets it for the length of one server request and skips when it is already
     * set.
     */
    private boolean loadingMore;

    /**
     * 图片和视频选择器
     */
    private MediaPicker mediaChooser;

    /**
     * 机器人智能客服
     */
    private Robot robot;
    /**
     * Assign rule uid kept from createChatSession. It is copied into every robot request in
     * sendRobotMessage, so the pre-chat stays under the same rule.
     */
    private String ruleUid;

    /**
     * 聊天室已开启
     */
    private boolean chatStarted = false;
    /**
     * Assigned only in subscribeChat, so it stays null for a pre-chat that never received a chat
     * id. onDestroy unregisters it only when it is non-null.
     */
    private ChatSocketReceiver socketReceiver;
    /**
     * 播放声音
     */
    private RecordPlayClickListener recordPlayListener;
    /**
     * 满意度评价
     */
    private EvaluateConfig evaluateConfig;
    /**
     * 定时器,获取排队数
     */
    public ScheduledExecutorService scheduExec;
    /**
     * 预聊天时使用 uid
     */
    private String chatUid;
    /**
     * 暂存的机器人回复
     */
    private ChatLogMessage pendingMessage;
    /**
     * True from the moment checkWorkTime returns a greeting until the user's first send. While it
     * is true, addRobotMessage parks robot replies in pendingMessage instead of saving them, and
     * each later reply overwrites the previous one. The first send then saves that one held
     * message before its own, and resets the flag.
     */
    private boolean hasPendingMessage = false;
    /**
     * 清除本地缓存
     */
    private ComAlertDialog deleteCacheDialog;
    /**
     * 选择视频或录制
     */
    private ActionSheetDialog actionSheetDialog;

    /**
     * Stops before touching any view when the SDK is not initialised. Evaluate config and robot
     * profile are requested here and arrive later in their callbacks. An intent chat id selects
     * the existing-chat path: status check, cached logs from the local store, then live socket
     * subscription. Without an id the assign-rule chain starts instead. Example: extra 57 gives
     * the chat uid stored for 57, full chat controls, and a status request for chat 57.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);
        if (!EweiConfig.isInitializer()) {
            LogUtils.error(TAG,"请先初始化sdk");
            finish();
            return;
        }
        ChatMessageBox.getInstance().setContext(this);
        initViews();
        loadEvaluateConfig();
        loadRobot();
        //决定是新建会话，还是读取一个已有的会话
        chatId = getIntent().getIntExtra(ChatValue.CHAT_INFO_CHATID, -1);
        // -1 is the default passed to getIntExtra, so an intent without the extra always takes the
        // new-session branch.
        if (chatId != -1) {
            // The local store maps the chat id to the uid that tags every message saved or queried
            // for this chat.
            chatUid = ChatMessageBox.getInstance().getChatUid(chatId);
            chatStarted = true;
            showChatViews();
            loadChatInfo(chatId);
            loadLocalLogs();
            subscribeChat();
        } else {
            // A null id asks the store for the uid used during the pre-chat. sendRobotMessage
            // later links it to the server's chat id through updateChatId.
            chatUid = ChatMessageBox.getInstance().getChatUid(null);
            createChatSession();
        }
    }

    /**
     * Fills the list from the local store only, with no server call, and scrolls to the newest
     * row. A null or empty result leaves the list as it is. Newer server logs are merged later by
     * loadPublicLogs when socket events arrive.
     */
    private void loadLocalLogs() {
        List<ChatLogMessage> logs = ChatMessageBox.getInstance().queryLogForChatId(chatId);
        if (logs != null && !logs.isEmpty()) {
            logAdapter.addDatas(logs);
            logAdapter.notifyDataSetChanged();
            replyList.getListView().setSelection(replyList.getCount());
        }
    }

    /**
     * Fetches server logs newer than lastMessageId and passes each non-empty batch to refreshLogs,
     * which appends at the bottom and saves to the store. Every socket log, message, transfer,
     * notice and to-ticket callback ends here. hideLoadingDialog and stopLoad run on both
     * outcomes, so any spinner shown by the caller is closed.
     */
    private void loadPublicLogs() {
        // Only one listChatLog request runs at a time. Socket events that arrive while one is
        // pending are dropped, not queued. loadingMore is cleared on both outcomes.
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        ChatHttp.getInstance().listChatLog(chatId, lastMessageId, new RequestListener<ChatPublicLogResult>(){
            @Override
            public void onSuccess(ChatPublicLogResult result, boolean fresh) {
                hideLoadingDialog();
                replyList.stopLoad();
                loadingMore = false;
                // A batch is merged only when result is non-null, its empty flag is false and its
                // list has rows. Any one failing leaves the list untouched.
                if (result != null) {
                    if (!result.empty) {
                        if (result.list != null && result.list.size() > 0) {
                            refreshLogs(result.list);
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                hideLoadingDialog();
                replyList.stopLoad();
                loadingMore = false;
                // A server description is only written to the log. The toast appears only when the
                // error carries no description.
                if (errorInfo != null && !TextUtils.isEmpty(errorInfo.error_description)) {
                    LogUtils.i(TAG,errorInfo.error_description);
                } else {
                    showToast("获取会话列表信息失败");
                }
            }
        });
    }

    /**
     * Reads the chat's status and sets the bottom area from it. A closed chat with a ticket goes
     * on to loadTicketStatus. A closed chat without a ticket, a canceled chat or a null body hides
     * the input, shows a tip and clears the global chat id. A new chat shows the waiting-queue
     * row. Other statuses leave the views unchanged, and failures are ignored. It runs on open, on
     * socket open or close, and on close and to-ticket events.
     */
    private void loadChatInfo(Integer chatId) {
        ChatHttp.getInstance().getChatInfo(chatId, new RequestListener<Chat>(){

            @Override
            public void onSuccess(Chat chat, boolean fresh) {
                if (chat != null) {
                    if (chat.deleted) {
                        showToast("该会话已被删除");
                        finish();
                    }
                    //该会话已被关闭
                    if("closed".equals(chat.status)){
                        if (chat.ticket != null) {
                            loadTicketStatus(chat.ticket.id);
                        }else {
                            replyTipView.setVisibility(View.VISIBLE);
                            ticketSolvedLayout.setVisibility(View.GONE);
                            replyBottomLayout.setVisibility(View.GONE);
                            replyTipView.setText("会话已结束");
                            EweiDeskInfo.setmChatId(null);
                        }
                    } else if ("canceled".equals(chat.status)) {

                        replyTipView.setVisibility(View.VISIBLE);
                        replyBottomLayout.setVisibility(View.GONE);
                        ticketSolvedLayout.setVisibility(View.GONE);
                        replyTipView.setText("会话已取消");
                        EweiDeskInfo.setmChatId(null);
                    }else if("new".equals(chat.status)){
                        // Status new means the chat is still waiting for an agent, so the queue
                        // row and its 30-second poller are started.
                        addWaitingQueue();
                    }
                } else {
                    replyTipView.setVisibility(View.VISIBLE);
                    ticketSolvedLayout.setVisibility(View.GONE);
                    replyBottomLayout.setVisibility(View.GONE);
                    replyTipView.setText("会话已关闭");
                    EweiDeskInfo.setmChatId(null);
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) { }
        });
    }



    /**
     * 该会话已被关闭，查询工单状态
     *
     * @param ticketId 获取到的工单号
     */
    private void loadTicketStatus(Integer ticketId) {
        // The resolved/not-resolved buttons appear only when all of these hold: the request
        // returns with fresh true, the ticket is unrated and not deleted, evaluation is on, and
        // this chat is still the one in EweiDeskInfo. Every other path shows "会话已结束" and clears
        // the global chat id. A null evaluateConfig counts as evaluation off.
        showLoadingDialog(null);
        TicketHttp.getInstance().getTicket(ticketId, new RequestListener<Ticket>() {
            @Override
            public void onSuccess(Ticket ticket, boolean fresh) {
                hideLoadingDialog();
                if (fresh && ticket != null) {
                    if (ticket.evaluate == null && !Utils.equals(ticket.status, "deleted")) {
                        if (evaluateConfig != null && evaluateConfig.open) {
                            if (Utils.equals( chatId ,EweiDeskInfo.getmChatId()) ) {
                                replyTipView.setVisibility(View.GONE);
                                ticketSolvedLayout.setVisibility(View.VISIBLE);
                                replyBottomLayout.setVisibility(View.GONE);
                            }else {
                                replyTipView.setVisibility(View.VISIBLE);
                                ticketSolvedLayout.setVisibility(View.GONE);
                                replyBottomLayout.setVisibility(View.GONE);
                                replyTipView.setText("会话已结束");
                                EweiDeskInfo.setmChatId(null);
                            }
                        } else {
                            replyTipView.setVisibility(View.VISIBLE);
                            ticketSolvedLayout.setVisibility(View.GONE);
                            replyBottomLayout.setVisibility(View.GONE);
                            replyTipView.setText("会话已结束");
                            EweiDeskInfo.setmChatId(null);
                        }
                    } else {
                        replyTipView.setVisibility(View.VISIBLE);
                        ticketSolvedLayout.setVisibility(View.GONE);
                        replyBottomLayout.setVisibility(View.GONE);
                        replyTipView.setText("会话已结束");
                        EweiDeskInfo.setmChatId(null);
                    }
                } else {
                    replyTipView.setVisibility(View.VISIBLE);
                    ticketSolvedLayout.setVisibility(View.GONE);
                    replyBottomLayout.setVisibility(View.GONE);
                    replyTipView.setText("会话已结束");
                    EweiDeskInfo.setmChatId(null);
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                replyTipView.setVisibility(View.VISIBLE);
                ticketSolvedLayout.setVisibility(View.GONE);
                replyBottomLayout.setVisibility(View.GONE);
                replyTipView.setText("会话已结束");
                EweiDeskInfo.setmChatId(null);
            }
        });
    }

    /**
     * After any success evaluateConfig is non-null: it is the server's config, or an empty
     * EvaluateConfig when the body is null. On failure it stays null, which loadTicketStatus
     * treats as evaluation switched off. Each question option with no default value gets a fixed
     * string default.
     */
    private void loadEvaluateConfig() {
        ChatHttp.getInstance().getEvaluateConfig(new RequestListener<EvaluateConfig>() {
            @Override
            public void onSuccess(EvaluateConfig config, boolean fresh) {
                hideLoadingDialog();
                evaluateConfig = new EvaluateConfig();
                if (config != null) {
                    evaluateConfig = config;
                    // getQuestionOptions must return a non-null list here, since the loop runs
                    // whenever the server sent a config.
                    for (EvaluateOptions option : evaluateConfig.getQuestionOptions()) {
                        if (option.defaultValue == null) {
                            option.defaultValue = "flase";
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) { }
        });
    }

    /**
     * Pull-to-refresh handler: pages older messages from the local store only, 30 at a time,
     * anchored on the uid of the row now at the top. With an empty list the anchor is null. A page
     * shorter than 30, or a null page, means the store has no more, so pull-to-refresh is switched
     * off and a header is added. Example: 12 rows come back, they are prepended, and refresh is
     * turned off.
     */
    private void loadMoreLogs() {
        ChatLogMessage oldestLog = null;
        if (logAdapter != null && logAdapter.getDatas() != null && logAdapter.getCount() > 0) {
            oldestLog = logAdapter.getDatas().get(0);
        }
        List<ChatLogMessage> logs = ChatMessageBox.getInstance().queryLogs(30,
                oldestLog == null ? null : oldestLog.uid,
                chatUid);
        replyList.stopLoad();
        // Cleared at once because the store query above is synchronous, unlike the server load
        // guarded by the same flag.
        loadingMore = false;
        if (logs != null && !logs.isEmpty()) {
            appendLogs(logs);
        }
        if (logs == null || logs.size() < 30) {
            replyList.setPullRefreshEnable(false);
            replyList.addHeaderView();
        }
    }

    /**
     * Merges an older page at the head. It remembers the current top row, drops unsent rows, walks
     * the page raising lastMessageId, removes private non-log rows and any uid already shown,
     * prepends the rest, then restores the scroll to the old top row. Unlike refreshLogs it
     * neither sets chatUid nor saves to the store, because the rows were read from the store.
     */
    private void appendLogs(List<ChatLogMessage> logs) {
        if (logs == null) {
            return;
        }
        //获取旧数据列表中的第一条消息
        ChatLogMessage oldestLog = null;
        if (logAdapter != null && logAdapter.getDatas() != null && logAdapter.getCount() > 0) {
            oldestLog = logAdapter.getDatas().get(0);
        }
        // Drops rows with no robot, no server id and no uid before merging, so they cannot collide
        // with the incoming page.
        logAdapter.removeUnsentMessages();
        List<ChatLogMessage> datas = logAdapter.getDatas();
        for (ListIterator<ChatLogMessage> iterator = logs.listIterator(); iterator.hasNext(); ) {
            ChatLogMessage log = iterator.next();
            // Same cursor rule as refreshLogs. The id is read before the filters below, so rows
            // that are then removed still advance lastMessageId.
            if (log.id != null && log.id >= (lastMessageId == null ? 0 : lastMessageId)) {
                lastMessageId = log.id;
            }
            // A row is kept when it is a log entry or is public. A private message of any other
            // type is taken out of the batch.
            if (!Utils.equals(log.type, "log") && !log.isPublic()) {
                iterator.remove();
                continue;
            }
            if (datas != null && datas.size() > 0) {
                for (ChatLogMessage data : datas) {
                    if (!TextUtils.isEmpty(data.uid) && Utils.equals(data.uid, log.uid)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        logAdapter.appendDatasToHead(logs);
        if(null!=oldestLog){
            replyList.setSelection(getSelectPosition(oldestLog));
        }
    }

    /**
     * 根据之前发的开始消息 找出 设置ListView 选中位置
     * @param oldestLog 加载前列表中的第一条消息
     * @return 该消息之后一条的位置
     */
    public  int getSelectPosition(ChatLogMessage oldestLog){
        // Linear scan by uid over the merged list. Example: 12 rows prepended push the old top row
        // to index 12, so 13 is returned. When the uid is no longer present the fallback is 1.
        LogUtils.i(TAG,"getSelectPosition:"+oldestLog.uid);
        if(null!=logAdapter&& null!=logAdapter.getDatas()) {
            for (int i = 0; i <logAdapter.getCount() ; i++) {
                ChatLogMessage log= logAdapter.getDatas().get(i);
                  if(Utils.equals(oldestLog.uid,log.uid)){// 找到 uid 相同的消息
                      return (i+1); // 这里需要下一个数据的位置为顶部位置
                  }
            }
        }
        return 1;
    }

    /**
     * Merges a newer server batch at the bottom. Each row is stamped with this chat's uid and
     * advances lastMessageId. It is then dropped if it is private and not a log, or removed from
     * the batch if its uid is already shown. Every row that passes the privacy filter, removed
     * duplicates included, goes to saveMessageLocally, so the store receives the server copy of
     * messages the user sent. The remaining rows are appended and the list scrolls to the end.
     */
    private void refreshLogs(List<ChatLogMessage> logs) {
        if (logs == null) {
            return;
        }
        logAdapter.removeUnsentMessages();
        List<ChatLogMessage> datas = logAdapter.getDatas();
        for (ListIterator<ChatLogMessage> iterator = logs.listIterator(); iterator.hasNext(); ) {
            ChatLogMessage log = iterator.next();
            log.chatUid = chatUid;
            // lastMessageId follows the highest server id seen, including rows filtered out below.
            // loadPublicLogs passes it to listChatLog as the cursor. Example: a batch with ids
            // 40, 41 and 45 leaves it at 45.
            if (log.id != null && log.id >= (lastMessageId == null ? 0 : lastMessageId)) {
                lastMessageId = log.id;
            }
            // Same privacy filter as appendLogs. Filtered rows skip the local save as well because
            // of the continue.
            if (!Utils.equals(log.type, "log") && !log.isPublic()) {
                iterator.remove();
                continue;
            }
            if (datas != null && datas.size() > 0) {
                boolean matched = false;
                for (ChatLogMessage data : datas) {
                    if (!TextUtils.isEmpty(data.uid) && Utils.equals(data.uid, log.uid)) {
                        matched = true;
                        break;
                    }
                }
                if (matched) {
                    iterator.remove();
                }
            }
            saveMessageLocally(log);
        }
        logAdapter.appendDatas(logs);
        replyList.getListView().setSelection(replyList.getCount());
    }

    /**
     * Binds every widget and listener once, before any network call, so later callbacks can rely
     * on these fields. A long press on the title offers to clear the local message cache. The
     * dialog is built on first use and reused afterwards.
     */
    private void initViews() {
        initTitle("在线客服", "only");
        mTvTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(null==deleteCacheDialog){
                    deleteCacheDialog=new ComAlertDialog(BaseChatActivity.this)
                            .setTitleName("是否清除数据缓存")
                            .setCancelText("取消")
                            .setConfirmText("确定")
                            .setConfirmClickDismiss()
                            .setConfirmClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Empties the local store only. Rows already in the adapter
                                    // are not removed by this call.
                                    ChatMessageBox.getInstance().clearMessage();
                                    deleteCacheDialog.hide();
                                }
                            });

                }
                deleteCacheDialog.show();
                return false;
            }
        });
        replyBottomLayout = findViewById(R.id.ll_chat_reply_bottom);
        replyTipView = findViewById(R.id.tv_chat_reply_tip);
        ticketSolvedLayout = findViewById(R.id.ll_ticket_solved_content);
        notResolvedButton = findViewById(R.id.btn_ticket_not_resolved);
        resolvedButton = findViewById(R.id.btn_ticket_resolved);
        resolvedButton.setOnClickListener(this);
        notResolvedButton.setOnClickListener(this);
        voiceIcon = findViewById(R.id.iv_chat_voice);
        voiceIcon.setOnClickListener(this);
        keyboardIcon = findViewById(R.id.iv_chat_keyboard);
        keyboardIcon.setOnClickListener(this);
        replyEdit=findViewById(R.id.eet_chat_reply);
        replyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs only after the chat has started, so the send button set up by
                // startChatWithRule stays visible during the pre-chat. The isShown checks make
                // each swap happen once per transition. Typing "a" hides addIcon and shows send,
                // and clearing the box, or leaving only spaces, reverses it.
                if (chatStarted) {
                    boolean hasText = !TextUtils.isEmpty(s.toString().trim());
                    if (hasText) {
                        if (addIcon.isShown()) {
                            addIcon.setVisibility(View.GONE);
                            sendButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sendButton.isShown()) {
                            sendButton.setVisibility(View.GONE);
                            addIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        replyEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (additionShown) {
                        additionShown = false;
                        additionLayout.setVisibility(View.GONE);
                    }
                }
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // places the cursor after the panel closes.
                return false;
            }
        });
        addIcon = findViewById(R.id.iv_chat_add);
        addIcon.setOnClickListener(this);
        sendButton = findViewById(R.id.btn_chat_send);
        sendButton.setOnClickListener(this);
        additionLayout = findViewById(R.id.ll_chat_addition);
        cameraView = findViewById(R.id.tv_camera);
        cameraView.setOnClickListener(this);
        pictureView = findViewById(R.id.tv_picture);
        pictureView.setOnClickListener(this);
        videoView = findViewById(R.id.tv_video);
        videoView.setOnClickListener(this);
        locationView = findViewById(R.id.tv_location);
        locationView.setOnClickListener(this);
        // The subclass decides whether the location entry is offered. Both null and false hide it,
        // and only true keeps the entry visible.
        Boolean isOpenLocation = isOpenLocation();
        if (isOpenLocation == null) {
            locationView.setVisibility(View.GONE);
        } else if (isOpenLocation == false) {
            locationView.setVisibility(View.GONE);
        }

        speakButton = findViewById(R.id.btn_chat_speak);
        speakButton.setOnTouchListener(new RecordTouchListener());
        recordLayout = findViewById(R.id.rl_chat_reply_record);
        recordSignal = findViewById(R.id.iv_chat_reply_record_signal);
        recordTip = findViewById(R.id.tv_chat_reply_record_tip);

        // micStatusListener and refreshListener are instance field initialisers, so they are
        // already set when onCreate reaches this point.
        audioRecordManager = new AudioRecordManager(micStatusListener);
        replyList = findViewById(R.id.xlv_chatlog_reply);
        // Only pull-down at the top is used, and it maps to loadMoreLogs. Bottom load-more stays
        // off.
        replyList.setPullLoadEnable(false);
        logAdapter = new ChatLogAdapter(this);
        replyList.setAdapter(logAdapter);
        replyList.setOnLoadListener(refreshListener);
        replyList.setAnimation(false);
        // The no-network retry reuses the pull-to-refresh handler, so it reloads older local
        // messages, not server logs.
        replyList.setNoNetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshListener.onRefresh();
            }
        });
        // Height changes of the bottom bar are how onLayoutChange detects the soft keyboard
        // opening and closing.
        replyBottomLayout.addOnLayoutChangeListener(this);
    }

    /**
     * Subclass hook read once in initViews. null and false both hide the location entry.
     */
    protected abstract Boolean isOpenLocation();

    /**
     * Called from onClick when the location entry is tapped. addLocationReply is the method the
     * subclass can call to send the chosen place.
     */
    protected abstract void clickMapLocation();


    /**
     * Joins the socket topic for this chat, using the id string as both key and topic, and
     * registers the receiver for socket open and close broadcasts. It is called on the
     * existing-chat path in onCreate and when a pre-chat reply first carries a chat id.
     */
    private void subscribeChat(){
        EweiWebSocket.getInstance().addChatSubscribe(chatId+"",chatId+"",this);
        socketReceiver = new ChatSocketReceiver();
        registerReceiver(socketReceiver, ChatSocketReceiver.getIntentFilter());
    }
    @Override
    protected void onDestroy() {
        // Uses the current chatId, so a page that never left the pre-chat unsubscribes the string
        // "-1".
        EweiWebSocket.getInstance().removeChatSubscribe(chatId+"");
        if (socketReceiver != null) {
            unregisterReceiver(socketReceiver);
        }
        // shutdownNow stops the 30-second poller, so its thread does not keep calling
        // refreshWaitingQueue after the page is gone.
        stopQueueScheduler();
        super.onDestroy();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A move of the bottom edge larger than a third of the display height counts as the soft
        // keyboard opening or closing. Example: on a 1920-pixel-high display the threshold is 640,
        // so oldBottom 1800 and bottom 1000, a shift of 800, scroll the list to the newest row.
        // Zero values from a first layout are ignored.
        int threshold = Utils.getDisplayHeight(this)/3;
        //软键盘被打开
        if(oldBottom !=0 && bottom!=0 && (oldBottom-bottom)>threshold){
            if(null != replyList){
                replyList.getListView().setSelection(replyList.getCount());
            }
            LogUtils.i(TAG,"监听到软键盘弹起...");
        }else if(oldBottom !=0 && bottom!=0 && (bottom - oldBottom)>threshold){
            LogUtils.i(TAG,"监听到软件盘关闭...");
        }
    }

    private void createChatSession() {
        showLoadingDialog("");
        // The returned string is the assign rule uid. It is kept for robot messages and passed to
        // checkWorkTime. Only a non-empty result with fresh true continues. Anything else
        // closes the page.
        ChatHttp.getInstance().matchChatAssignRule(EweiDeskInfo.getUser().getId(), EweiDeskInfo.getSdkConfig().getChannelUid(), new RequestListener<String>() {
            @Override
            public void onSuccess(String assignRuleUid, boolean fresh) {
                hideLoadingDialog();
                if (fresh && !TextUtils.isEmpty(assignRuleUid)) {
                    ruleUid = assignRuleUid;
                    startChatWithRule(assignRuleUid);
                } else {
                    showToast("获取会话信息失败");
                    finish();
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                hideLoadingDialog();
                if (errorInfo != null && !TextUtils.isEmpty(errorInfo.error_description)) {
                    ToastUtils.showToast(errorInfo.error_description);
                } else {
                    showToast("获取会话信息失败");
                }
                // Every failure path finishes the activity, whether or not a server description
                // was shown.
                finish();
            }
        });
    }

    /**
     * Adds the queue row with the server's count. addQueueMessage also starts the poller that
     * keeps the count current. A null count or a failure adds nothing and starts no poller.
     */
    private void addWaitingQueue() {
        if (chatId == null) {
            return;
        }
        ChatHttp.getInstance().refreshWaitingQueue(chatId, new RequestListener<Integer>() {
            @Override
            public void onSuccess(Integer queueCount, boolean fresh) {
                Log.i(TAG,"addWaitingQueue: "+queueCount);

                if (queueCount != null && logAdapter != null) {
                    ChatLogMessage message = new ChatLogMessage();
                    message.isWorktime = true;
                    message.chatId = chatId;
                    message.queueCount = queueCount;
                    addQueueMessage(message);
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) { }
        });
    }

    /**
     * Called by the poller every 30 seconds on its worker thread, not the UI thread.
     * updateQueueCount changes the existing line_up row in place and never adds one.
     */
    private void refreshWaitingQueue() {
        if (chatId == null) {
            return;
        }
        ChatHttp.getInstance().refreshWaitingQueue(chatId, new RequestListener<Integer>() {
            @Override
            public void onSuccess(Integer queueCount, boolean fresh) {
                Log.i(TAG,"refreshWaitingQueue: "+queueCount);
                if (queueCount != null && logAdapter != null) {
                    logAdapter.updateQueueCount(queueCount);
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) { }
        });
    }

    /**
     * Asks the server about work time under this rule and shows the returned message as a robot
     * greeting. hasPendingMessage is set before addRobotMessage, so the greeting is held, not
     * saved. The bottom bar then offers only the reply box and send button; voice, keyboard and
     * the attachment panel stay hidden until showChatViews. A null body or a failure leaves the
     * page without an input bar change.
     */
    private void startChatWithRule(String assignRuleUid) {
        ChatHttp.getInstance().checkWorkTime(assignRuleUid, EweiDeskInfo.getSdkConfig().getChannelUid(), new RequestListener<ChatLogMessage>() {
            @Override
            public void onSuccess(ChatLogMessage message, boolean fresh) {
                if (message != null) {
                    hasPendingMessage = true;
                    addRobotMessage(message);
                    replyBottomLayout.setVisibility(View.VISIBLE);
                    additionLayout.setVisibility(View.GONE);
                    addIcon.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    voiceIcon.setVisibility(View.GONE);
                    keyboardIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) { }
        });
    }

    /**
     * Switches the bottom bar to full chat mode. Setting chatStarted makes resendOrSend route text
     * to sendChatMessage from now on, and enables the add and send swap in the text watcher.
     */
    private void showChatViews() {
        additionLayout.setVisibility(View.GONE);
        addIcon.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        voiceIcon.setVisibility(View.VISIBLE);
        keyboardIcon.setVisibility(View.GONE);
        chatStarted = true;
    }

    /**
     * Stamps a robot reply with this chat's uid, the cached robot, the current time, type robot
     * and a fresh uid. The uid keeps it through removeUnsentMessages and lets the merge filters
     * recognise it. While a greeting is pending the message replaces pendingMessage instead of
     * being saved, so only the last held reply reaches the store.
     */
    private void addRobotMessage(ChatLogMessage message) {
        message.chatUid = chatUid;
        message.sysRobot = robot;
        message.createdAt = DateUtils.getNow();
        message.type = "robot";
        message.uid = Utils.getUid();
        //保存聊天机器人的回复
        if (hasPendingMessage) {
            pendingMessage = message;
        } else {
            saveMessageLocally(message);
        }
        logAdapter.addData(message);
        replyList.getListView().setSelection(replyList.getCount());
    }

    /**
     * Marks the message as a line_up log, so getType gives it the operate layout and
     * fillOperateText prints the queue position. addLineUpMessage keeps a single such row. The
     * first call creates a one-thread scheduler that runs refreshWaitingQueue at once and again 30
     * seconds after each run ends. Later calls reuse it until stopQueueScheduler clears it.
     */
    private void addQueueMessage(ChatLogMessage message) {
        message.sysRobot = robot;
        message.createdAt = DateUtils.getNow();
        message.type = "log";
        message.operate = "line_up";
        logAdapter.addLineUpMessage(message);
        replyList.getListView().setSelection(replyList.getCount());
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("main-guard-pool-%d").build();
        if (scheduExec == null) {
            scheduExec = new ScheduledThreadPoolExecutor(1, namedThreadFactory);
            scheduExec.scheduleWithFixedDelay(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      refreshWaitingQueue();
                                                  }
                                              }, 0,  /*延迟0秒*/
                    30 * 1000,  /*间隔30秒*/
                    TimeUnit.MILLISECONDS
            );
        }
    }

    // 停止定时任务
    private void stopQueueScheduler(){
        if (scheduExec != null) {
            // shutdownNow interrupts the worker. Nulling the field lets a later addQueueMessage
            // create a new poller.
            scheduExec.shutdownNow();
            scheduExec = null;
        }
    }
    /**
     * Caches the robot profile used for names and avatars on robot rows and for stamping new robot
     * messages. A null body or a failure keeps the previous value, which starts as null.
     */
    private void loadRobot() {
        ChatHttp.getInstance().getRobot(new RequestListener<Robot>() {
            @Override
            public void onSuccess(Robot r, boolean fresh) {
                if (r != null) {
                    robot = r;
                }
            }
            @Override
            public void onFailure(HttpErrorInfo errorInfo) { }
        });
    }

    /**
     * One handler for all bottom-bar widgets, chosen by view id. Voice mode swaps the reply box
     * for the hold-to-talk button and hides the keyboard; keyboard mode reverses it, and both
     * close the attachment panel. Send queues the typed text and then clears the box, which, once
     * the chat has started, swaps the send button back to the add icon through the text watcher.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_chat_voice) {
            voiceIcon.setVisibility(View.GONE);
            keyboardIcon.setVisibility(View.VISIBLE);
            replyEdit.setVisibility(View.GONE);
            speakButton.setVisibility(View.VISIBLE);
            hideSoftKeyboard(replyEdit);
            if (additionShown) {
                additionShown = false;
                additionLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.iv_chat_keyboard) {
            if (additionShown) {
                additionShown = false;
                additionLayout.setVisibility(View.GONE);
            }
            keyboardIcon.setVisibility(View.GONE);
            voiceIcon.setVisibility(View.VISIBLE);
            speakButton.setVisibility(View.GONE);
            replyEdit.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_chat_send) {
            sendTypedText();
            replyEdit.setText("");
        } else if (id == R.id.iv_chat_add) {
            hideSoftKeyboard(replyEdit);
            // The panel toggles 200 ms later, after the hide-keyboard request above has been made.
            // The flag flips inside the runnable so it matches the panel's state.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (additionShown) {
                        additionLayout.setVisibility(View.GONE);
                    } else {
                        additionLayout.setVisibility(View.VISIBLE);
                    }
                    additionShown = !additionShown;
                }
            }, 200);
        } else if (id == R.id.tv_camera) {
            getMediaChooser().openCamera();
        } else if (id == R.id.tv_picture) {
            getMediaChooser().pickMultipleImages();
        } else if (id == R.id.tv_video) {
            showVideoSheet();
        } else if (id == R.id.tv_location) {
            clickMapLocation();
        } else if (id == R.id.btn_ticket_not_resolved || id == R.id.btn_ticket_resolved) {
            Intent suggest = new Intent(this, ChatSuggestActivity.class);
            suggest.putExtra(ChatValue.CHAT_INFO_CHATID, chatId);
            // true only for the resolved button. The result comes back as REQUEST_CODE_SUGGEST in
            // onActivityResult.
            suggest.putExtra("ticket_suggest", v.getId() == R.id.btn_ticket_resolved);
            startActivityForResult(suggest, CommonValue.REQUEST_CODE_SUGGEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result other than RESULT_OK is ignored, including cancelled pickers, so data is
        // only read on success.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case CommonValue.REQUEST_CODE_CAMERA: {
                // The camera photo is shrunk and saved as a new file named by the current time in
                // milliseconds, and that copy is the one sent.
                Bitmap bitmap = Utils.getSmallBitmap(getMediaChooser().getImagePath());
                String savePath = TempFileManager.saveImageFile(this, String.valueOf(System.currentTimeMillis()) + ".jpg", bitmap);
                sendImageFile(savePath);
                break;
            }
            case CommonValue.REQUEST_CODE_PHOTO: {
                ArrayList<Media> mediaList = data.getParcelableArrayListExtra("select_result");
                if (mediaList != null && mediaList.size() > 0) {
                    // Each chosen image is posted on its own delay. Because i is raised before
                    // use, three images are sent at 600, 900 and 1200 ms, keeping them in their
                    // picked order.
                    int i = 1;
                    for (final Media media : mediaList) {
                        i++;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendImageFile(media.path);
                            }
                        }, i * 300);
                    }
                }
                break;
            }
            case CommonValue.REQUEST_CODE_SUGGEST: {
                //评价完成后关闭该页面
                EweiDeskInfo.setmChatId(null);
                finish();
                break;
            }
            case CommonValue.REQUEST_CODE_CAMERA_VIDEO: {
                String path = data.getStringExtra("code_video");
                // The literal string "null" is rejected as well as an empty path.
                if (!TextUtils.isEmpty(path) && !"null".equals(path)) {
                    sendFileMessage(path, "video");

                } else {
                    showToast("无法获取视频文件！");
                }
                break;
            }
            case CommonValue.REQUEST_CODE_VIDEO: {
                ArrayList<Media> mediaList = data.getParcelableArrayListExtra("select_result");
                if (mediaList != null && mediaList.size() > 0) {
                    // Only the first picked video is sent.
                    sendFileMessage(mediaList.get(0).path, "video");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a public image message from a local file, with its name, MIME type, size and pixel
     * size read from disk. getImageSize returns width then height. The upload happens later, when
     * the row is bound and resendOrSend sees state 1.
     */
    private void sendImageFile(String localUrl) {
        ChatLogMessage message = new ChatLogMessage();
        message.isPublic = true;
        message.type = "image";
        Attachment attachment = new Attachment();
        attachment.fileName = FileUtils.getFileName(localUrl);
        attachment.contentType = FileUtils.getMimeType(localUrl, this);
        attachment.size = FileUtils.getFileSize(localUrl);
        int[] result = FileUtils.getImageSize(localUrl);
        attachment.width = result[0];
        attachment.height = result[1];
        attachment.localUrl = localUrl;
        message.attachment = attachment;
        sendMessage(message);
    }

    /**
     * Creates the picker on first use and returns the same instance after that, so camera results
     * can read its stored image path.
     */
    private MediaPicker getMediaChooser() {
        if (mediaChooser == null) {
            mediaChooser = new MediaPicker(this);
        }
        return mediaChooser;
    }

    /**
     * The sheet is built once and reused. Both items go through getMediaChooser, so they use the
     * same picker as the rest of the page.
     */
    private void showVideoSheet() {
        if (mediaChooser == null) {
            mediaChooser = new MediaPicker(this);
        }
        if(null==actionSheetDialog){
            actionSheetDialog=new ActionSheetDialog(this)
                    .builder()
                    .setCanceledOnTouchOutside(true)
                    .setCancelable(true)
                    .addSheetItem("选择视频", ActionSheetDialog.SheetItemColor.Gray,
                            new ActionSheetDialog.OnSheetItemClickListener() {

                                @Override
                                public void onClick(int which) {
                                    getMediaChooser().pickVideo();
                                }
                            })
                    .addSheetItem("录制视频", ActionSheetDialog.SheetItemColor.Gray,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    getMediaChooser().recordVideo();
                                }
                            });

        }
        actionSheetDialog.show();


    }

    //发送机器人菜单中选中的回复
    private void sendRobotReplyText(String str) {
        // Menu items carry their reply inside 【 and 】, and the loop keeps the last match, trimmed.
        // Example: "1. 【Order status】" sends "Order status". With no brackets content stays empty
        // and an empty text message is still queued.
        Pattern p = Pattern.compile("【(.*?)】");
        Matcher m = p.matcher(str);
        String content = "";
        while (m.find()) {
            content = m.group(1).trim();
        }
        ChatLogMessage message = new ChatLogMessage();
        message.isPublic = true;
        message.type = "text";
        message.content = content;
        sendMessage(message);
    }


    /**
     * 发送位置回复
     *
     * @param absPath  本地文件路径
     * @param latitude 纬度
     * @param longitude 经度
     */
    protected void addLocationReply(String absPath, double latitude, double longitude, String address) {
        // Coordinates refused by Utils.isLocation are logged and nothing is sent.
        if (!Utils.isLocation(latitude,longitude)) {
            LogUtils.e(TAG,"Location is Error"+String.format("%1$f,%2$f,%3$s",latitude,longitude,address));
            return;
        }
        BigDecimal bdN = new BigDecimal(latitude);
        // Half-up rounding to 8 decimals through BigDecimal. Example: 31.2304161234567 becomes
        // 31.23041612, and the result is stored as a string.
        double shortN = bdN.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();// 四舍五入 保留8位小数
        BigDecimal bdE = new BigDecimal(longitude);
        double shortE = bdE.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
        ChatLogMessage message =new ChatLogMessage();
        message.isPublic = true;
        message.type = "location";
        message.msgAddress = address;
        message.msgLatitude = "" + shortN;
        message.msgLongitude = "" + shortE;
        // The file at absPath becomes the attachment, with its pixel size, and
        // getDefaultLocationView draws it as the row's picture.
        message.attachment = new Attachment();
        message.attachment.fileName = FileUtils.getFileName(absPath);
        message.attachment.contentType = FileUtils.getMimeType(absPath, this);
        message.attachment.size = FileUtils.getFileSize(absPath);
        int[] size = FileUtils.getImageSize(absPath);
        message.attachment.width = size[0];
        message.attachment.height = size[1];
        message.attachment.localUrl = absPath;
        sendMessage(message);
    }


    /**
     * 发送文本消息
     */
    private void sendTypedText() {
        // Trimmed first, so a box holding only spaces sends nothing.
        String content = replyEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        ChatLogMessage message = new ChatLogMessage();
        message.isPublic = true;
        message.type = "text";
        message.content = content;
        sendMessage(message);
    }


    /**
     * Final step for every outgoing message: stamps the current user, chat uid, a fresh uid and
     * the local time, sets sendmsg to 1 and appends the row. No network call happens here. The
     * send starts when bindView draws the right-hand row and resendOrSend sees state 1.
     */
    private void sendMessage(ChatLogMessage message) {
        message.user = EweiDeskInfo.getUser();
        message.chatUid = chatUid;
        message.uid = Utils.getUid();
        message.createdAt = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
        message.sendmsg = 1;
        logAdapter.addData(message);
        replyList.getListView().setSelection(replyList.getCount());
    }

    /**
     * Used for video and audio. Width and height are set to 0 because no pixel size is read for
     * these types.
     */
    private void sendFileMessage(String localUrl, String type) {
        ChatLogMessage message = new ChatLogMessage();
        message.isPublic = true;
        message.type = type;
        Attachment attachment = new Attachment();
        attachment.fileName = FileUtils.getFileName(localUrl);
        attachment.contentType = FileUtils.getMimeType(localUrl, this);
        attachment.size = FileUtils.getFileSize(localUrl);
        attachment.width = 0;
        attachment.height = 0;
        attachment.localUrl = localUrl;
        message.attachment = attachment;
        sendMessage(message);
    }

    /**
     * Pull-down at the top loads older messages from the local store. Bottom load-more is switched
     * off in initViews, so onLoadMore does nothing.
     */
    private NetWorkList.OnLoadListener refreshListener = new NetWorkList.OnLoadListener() {
        @Override
        public void onRefresh() {
            loadingMore = true;
            loadMoreLogs();
        }

        @Override
        public void onLoadMore() { }
    };

    private AudioRecordManager.UpdateMicStatusListener micStatusListener = new AudioRecordManager.UpdateMicStatusListener() {
        @Override
        public void updateMicStatus(int mode) {
            // Levels 0 to 4 pick the first five signal icons and 5 to 10 the loudest one. Any
            // other value except -1 falls back to the first icon.
            switch (mode) {
                case 0: {
                    recordSignal.setImageResource(R.mipmap.chat_icon_voice1);
                    break;
                }
                case 1: {
                    recordSignal.setImageResource(R.mipmap.chat_icon_voice2);
                    break;
                }
                case 2: {
                    recordSignal.setImageResource(R.mipmap.chat_icon_voice3);
                    break;
                }
                case 3: {
                    recordSignal.setImageResource(R.mipmap.chat_icon_voice4);
                    break;
                }
                case 4: {
                    recordSignal.setImageResource(R.mipmap.chat_icon_voice5);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10: {
                    recordSignal.setImageResource(R.mipmap.chat_icon_voice6);
                    break;
                }
                // -1 is handled like lifting the finger: the overlay is hidden, recording stops,
                // and the file is sent as audio only when stopRecording's value divided by 1000 is
                // greater than 1. Otherwise the too-short toast is shown.
                case -1: {
                    recordLayout.setVisibility(View.INVISIBLE);
                    try {
                        if (audioRecordManager.stopRecording() / 1000 > 1) {
                            sendFileMessage(audioRecordManager.getmRecAudioFile().toString(), "audio");
                        } else {
                            recordLayout.setVisibility(View.GONE);
                            showToast(R.string.record_time_too_short);
                        }
                    } catch (Exception e) {
                        LogUtils.error(TAG,e.toString());
                    }
                    break;
                }
                default: {
                    recordSignal.setImageResource(R.mipmap.chat_icon_voice1);
                    break;
                }
            }
        }
    };


    /**
     * Base for the small views placed inside a bubble. The constructor inflates getLayoutRes() and
     * calls bindViews, so subclass fields are assigned during the super call. The subclasses here
     * declare those fields without initialisers, so the bound values are not overwritten
     * afterwards.
     */
    protected abstract class ReplyItemHolder {
        private View rootView;
        protected ReplyItemHolder() {
            rootView = LayoutInflater.from(BaseChatActivity.this).inflate(getLayoutRes(), null);
            bindViews(rootView);
        }
        protected abstract int getLayoutRes();
        protected abstract void bindViews(View rootView);
        public View getRootView() {
            return rootView;
        }
    }
    /**
     * Subclass hooks that return the content view for one message type, each told which side the
     * bubble is on. A null return leaves the bubble empty. The getDefault methods below give stock
     * views a subclass can return.
     */
    protected abstract View addUnknownView(ChatLogMessage message, boolean isLeft);
    protected abstract View addFileView(ChatLogMessage message, boolean isLeft);
    protected abstract View addAudioView(ChatLogMessage message, boolean isLeft);
    protected abstract View addVideoView(ChatLogMessage message, boolean isLeft);
    protected abstract View addImageView(ChatLogMessage message, boolean isLeft);
    protected abstract View addLocationView(ChatLogMessage message, boolean isLeft);
    protected abstract View addKnowledgeView(ChatLogMessage message, boolean isLeft);
    protected abstract View addTextView(ChatLogMessage message, boolean isLeft);

    /**
     * Multi-layout adapter with three row kinds: operate lines for logs and events, left rows for
     * agents and the robot, right rows for the current user. Besides drawing, its bindView drives
     * sending, because right rows in state 1 are sent from there. One UploadUtils is shared by all
     * uploads.
     */
    private class ChatLogAdapter extends BaseMultiLayoutAdapter<ChatLogMessage> {
        private UploadUtils uploadHelper;

        public ChatLogAdapter(BaseActivity context) {
            super(context);
            uploadHelper = new UploadUtils(context);
        }

        /**
         * Keeps a single queue row. An existing line_up row, with or without a robot, gets the new
         * count instead of a second row. The adapter is notified in both cases because the count
         * may have changed in place.
         */
        public void addLineUpMessage(ChatLogMessage message) {
            List<ChatLogMessage> datas = getDatas();

            //true:列表中已存在【排队消息】
            boolean isExistLineUp = false;
            if (datas != null && datas.size() > 0) {
                for (ListIterator<ChatLogMessage> iterator = datas.listIterator(); iterator.hasNext(); ) {
                    ChatLogMessage log = iterator.next();
                    if (Utils.equals(log.operate, "line_up")) {
                        isExistLineUp = true;
                        log.queueCount = message.queueCount;
                        break;
                    }
                }
            }
            if(!isExistLineUp){
                addData(message);
            }
            notifyDataSetChanged();
        }

        /**
         * Unlike addLineUpMessage it never adds a row. With no line_up row present only a redraw
         * happens.
         */
        private void updateQueueCount(Integer queueCount) {
            List<ChatLogMessage> datas = getDatas();
            if (datas != null && datas.size() > 0) {
                for (ListIterator<ChatLogMessage> iterator = datas.listIterator(); iterator.hasNext(); ) {
                    ChatLogMessage log = iterator.next();
                    if (Utils.equals(log.operate, "line_up")) {
                        log.queueCount = queueCount;
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Removes rows that have no robot, no server id and no uid, and calls resetDatas only when
         * something was removed. Rows created by sendMessage and addRobotMessage always carry a
         * uid, so they survive.
         */
        public void removeUnsentMessages() {
            boolean removed = false;
            List<ChatLogMessage> datas = getDatas();
            if (datas != null && datas.size() > 0) {
                for (ListIterator<ChatLogMessage> iterator = datas.listIterator(); iterator.hasNext(); ) {
                    ChatLogMessage log = iterator.next();
                    if (log.sysRobot == null && log.id == null && TextUtils.isEmpty(log.uid)) {
                        iterator.remove();
                        removed = true;
                    }
                }
            }
            if (removed) {
                resetDatas(datas);
            }
        }
        @Override
        protected int getType(ChatLogMessage message) {
            // Order matters. A log type or any operate value wins first, so a line_up row is
            // always an operate row. Next the current user's own messages go right, then robot or
            // other users' rows go left. A row with neither robot nor user is also drawn as an
            // operate line.
            if (Utils.equals("log", message.type) || !TextUtils.isEmpty(message.operate)) {
                return ChatValue.TYPE_CHAT_REPLY_OPERATE;
            } else if (Utils.equals(EweiDeskInfo.getUserId(), message.getUserId())) {
                return ChatValue.TYPE_CHAT_REPLY_RIGHT;
            } else if (message.sysRobot != null || message.user != null) {
                return ChatValue.TYPE_CHAT_REPLY_LEFT;
            } else {
                return ChatValue.TYPE_CHAT_REPLY_OPERATE;
            }
        }
        @Override
        protected int getLayout(int itemType) {
            switch (itemType) {
                case ChatValue.TYPE_CHAT_REPLY_OPERATE:
                    return R.layout.listview_item_chat_reply_operate;
                case ChatValue.TYPE_CHAT_REPLY_LEFT:
                    return R.layout.listview_item_chat_reply_left;
                case ChatValue.TYPE_CHAT_REPLY_RIGHT:
                    return R.layout.listview_item_chat_reply_right;
                default:
                    break;
            }
            // 0 only for an unknown type. getViewHolder returns null for the same type, and
            // bindView returns early on a null holder.
            return 0;
        }
        @Override
        protected AbstractViewHolder getViewHolder(View parentView, int itemType) {
            switch (itemType) {
                case ChatValue.TYPE_CHAT_REPLY_OPERATE: {
                    OperateViewHolder holder = new OperateViewHolder(itemType);
                    holder.operateText = parentView.findViewById(R.id.tv_chat_reply_operate_log);
                    return holder;
                }
                case ChatValue.TYPE_CHAT_REPLY_LEFT: {
                    LeftViewHolder holder = new LeftViewHolder(itemType);
                    holder.headView = parentView.findViewById(R.id.riv_chat_reply_head_left);
                    holder.nameView = parentView.findViewById(R.id.tv_chat_reply_name_left);
                    holder.timeView = parentView.findViewById(R.id.tv_chat_reply_time_left);
                    holder.contentLayout = parentView.findViewById(R.id.ll_chat_reply_content_left);
                    return holder;
                }
                case ChatValue.TYPE_CHAT_REPLY_RIGHT: {
                    RightViewHolder holder = new RightViewHolder(itemType);
                    holder.headView = parentView.findViewById(R.id.riv_chat_reply_head_right);
                    holder.nameView = parentView.findViewById(R.id.tv_chat_reply_name_right);
                    holder.timeView = parentView.findViewById(R.id.tv_chat_reply_time_right);
                    holder.contentLayout = parentView.findViewById(R.id.ll_chat_reply_content_right);
                    holder.progressBar = parentView.findViewById(R.id.pb_chat_reply_prog_right);
                    holder.failureIcon = parentView.findViewById(R.id.iv_chat_reply_failure_right);
                    return holder;
                }
                default:
                    break;
            }
            return null;
        }
        @Override
        protected void bindView(final AbstractViewHolder holder, final ChatLogMessage message, int itemType, int position) {
            if (holder == null) {
                return;
            }
            switch (itemType) {
                case ChatValue.TYPE_CHAT_REPLY_OPERATE: {
                    fillOperateText((OperateViewHolder) holder, message);
                    break;
                }
                case ChatValue.TYPE_CHAT_REPLY_LEFT:
                case ChatValue.TYPE_CHAT_REPLY_RIGHT: {
                    bindMessageContent((BaseMessageHolder) holder, message, itemType);
                    break;
                }
                default:
                    break;
            }
            if (Utils.equals(ChatValue.TYPE_CHAT_REPLY_RIGHT, itemType)) {
                RightViewHolder rightHolder = (RightViewHolder) holder;
                resendOrSend(message, rightHolder.progressBar, rightHolder.failureIcon);
            }
        }
        /**
         * Picks the bubble background from side and type, fills avatar, name and time, then adds
         * the content. For robot rows the cached robot's avatar and name win over the copy stored
         * with the message. A user name, when present, is set after that and replaces the robot
         * name.
         */
        private void bindMessageContent(BaseMessageHolder holder, final ChatLogMessage message, int itemType) {
            boolean isLeft = Utils.equals(ChatValue.TYPE_CHAT_REPLY_LEFT, itemType);
            int backgroundRes = R.drawable.engineer_annex;
            //填充聊天气泡icon
            if (isLeft) {
                backgroundRes = getLeftBackgroundRes(message.type);
                //填充机器人专用数据
                if (message.sysRobot != null) {
                    String headUrl = "";
                    if (robot != null) {
                        headUrl = robot.getImageUrl();
                        holder.nameView.setText(robot.name);
                    } else {
                        headUrl = message.sysRobot.getImageUrl();
                       holder.nameView.setText(message.sysRobot.name);
                    }
                    if (!TextUtils.isEmpty(headUrl)) {
                        ImageUtils.loadImage(holder.headView, R.mipmap.robot_head, headUrl, false);
                    } else {
                        holder.headView.setImageResource(R.mipmap.robot_head);
                    }
                }
            } else {
                backgroundRes = getRightBackgroundRes(message.type);
            }
            if (message.sysRobot == null) {
                // Rows without a robot load the user's photo, passing an empty URL when there is
                // no user.
                String url = message.user == null ? "" : message.user.getPhotoUrl();
                ImageUtils.loadHead(holder.headView, url);
            }
            if (message.user != null) {
                holder.nameView.setText(message.user.nickname);
            }
            holder.timeView.setText(DateUtils.getIntervalTime(message.createdAt));
            //填充消息文本框
            if (message.attachment != null && !Utils.equals(message.type, "location")) {
                switch (getReplyKind(message.attachment)) {
                    case "reply_img":
                        message.type = "image";
                        break;
                    case "reply_video":
                        message.type = "video";
                        break;
                    case "reply_audio":
                        message.type = "audio";
                        break;
                    default:
                        message.type = "file";
                        break;
                }
            }
            // Clears views left by a recycled row before this message's content is added.
            holder.contentLayout.removeAllViewsInLayout();
            switch (message.type) {
                case "robot":
                    fillRobotContent(holder.contentLayout, message);
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "html":
                case "text":
                    View customTextView = addTextView(message, isLeft);
                    if (customTextView != null) {
                        holder.contentLayout.addView(customTextView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "knowledge":
                    View customView = addKnowledgeView(message, isLeft);
                    if (customView != null) {
                        holder.contentLayout.addView(customView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "image":
                    View customImageView = addImageView(message, isLeft);
                    // Image and video clear the bubble background, so the picture holder's own
                    // frame shows instead.
                    holder.contentLayout.setBackgroundResource(0);
                    if (customImageView != null) {
                        holder.contentLayout.addView(customImageView);
                    }
                    break;
                case "video":
                    View customVideoView = addVideoView(message, isLeft);
                    holder.contentLayout.setBackgroundResource(0);
                    if (customVideoView != null) {
                        holder.contentLayout.addView(customVideoView);
                    }
                    break;
                case "audio":
                    View customAudioView = addAudioView(message, isLeft);
                    if (customAudioView != null) {
                        holder.contentLayout.addView(customAudioView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "file":
                    View customFileView = addFileView(message, isLeft);
                    if (customFileView != null) {
                        holder.contentLayout.addView(customFileView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "location":
                    View customLocationView = addLocationView(message, isLeft);
                    if (customLocationView != null) {
                        holder.contentLayout.addView(customLocationView);
                    }
                    break;
                default:
                    View customUnknownView = addUnknownView(message, isLeft);
                    if (customUnknownView != null) {
                        holder.contentLayout.addView(customUnknownView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
            }
        }
        /**
         * Three layouts: a guide menu, an article list, or plain text. With a menu the reply is
         * split at the {{guide_menu}} marker: the text before it, each menu item as an underlined
         * line that sends its bracketed text when tapped, then the text after it if any. Example:
         * "Hello {{guide_menu}} Bye" gives "Hello ", the items, then " Bye"; "Hello
         * {{guide_menu}}" gives no trailing part because split drops trailing empty strings.
         */
        private void fillRobotContent(LinearLayout contentLayout, final ChatLogMessage message) {
            if (message.menu != null && message.menu.size() > 0) {
                RobotTextHolder holder = new RobotTextHolder();
                holder.hideButtons();
                contentLayout.addView(holder.getRootView());
                // The marker is rewritten in the stored message, so a later bind finds no marker
                // but still splits on the same replacement token.
                message.replyMessage = message.replyMessage.replace("{{guide_menu}}", "#ewei-split#");
                String[] parts = message.replyMessage.split("#ewei-split#");
                if (parts.length >= 1) {
                    holder.setReplyText(Html.fromHtml(parts[0]));
                }
                for (final String item : message.menu) {
                    RobotTextHolder subHolder = new RobotTextHolder();
                    subHolder.hideButtons();
                    subHolder.setReplyText(item + "\n");
                    subHolder.replyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    subHolder.replyText.setTextColor(getContext().getResources().getColor(R.color.et_hint_text));
                    subHolder.replyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendRobotReplyText(item);  //发送菜单项中【】内的文字
                        }
                    });
                    contentLayout.addView(subHolder.getRootView());
                }
                if (parts.length == 2) {
                    RobotTextHolder subHolder = new RobotTextHolder();
                    subHolder.hideButtons();
                    subHolder.setReplyText(Html.fromHtml(parts[1]));
                    contentLayout.addView(subHolder.getRootView());
                }
            } else if (message.articleList != null && message.articleList.size() > 0) {
                // Article list: {{article_list}} is removed from the text and each article becomes
                // a tappable card whose first image, when present, loads from the host prefix.
                // After the cards comes the turn reply text, or else the ticket buttons with the
                // text hidden when the reply contains a closing save_ticket tag.
                RobotTextHolder holder = new RobotTextHolder();
                contentLayout.addView(holder.getRootView());
                message.replyMessage = message.replyMessage.replace("{{article_list}}","");
                holder.setReplyText(Html.fromHtml(message.replyMessage));
                for (final Article article : message.articleList) {
                    ArticleHolder subHolder = new ArticleHolder();
                    subHolder.titleView.setText(article.title);
                    subHolder.summaryView.setText(article.summary);
                    //使用glide加载知识库文章的题图
                    if(!TextUtils.isEmpty(article.questionFirstImage)){
                        Glide.with(getContext()).load(EweiDeskInfo.getmHost()+article.questionFirstImage).into(subHolder.linkIcon);
                    }
                    subHolder.getRootView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickArticle(article);
                        }
                    });
                    contentLayout.addView(subHolder.getRootView());
                }
                holder.hideButtons();
                if (!TextUtils.isEmpty(message.turnReply)) {
                    RobotTextHolder subHolder = new RobotTextHolder();
                    subHolder.hideButtons();
                    contentLayout.addView(subHolder.getRootView());
                    subHolder.setReplyText("\n" + message.turnReply);
                } else if (message.replyMessage.contains("</save_ticket>")) {
                    RobotTextHolder subHolder = new RobotTextHolder();
                    subHolder.showButtonsHideText();
                    contentLayout.addView(subHolder.getRootView());
                }
            } else {
                if (message.replyMessage.contains("</save_ticket>")) {
                    RobotTextHolder holder = new RobotTextHolder();
                    contentLayout.addView(holder.getRootView());
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // Example: "请<save_ticket a=1>提交工单</save_ticket>谢谢" gives linkText = "提交工单" and
                    // parts = ["请", "谢谢"]. The text becomes "请提交工单谢谢" with a clickable span from 1
                    // to 5, where end holds the end of the link text. With several tags, only the last
                    // inner text is kept.
                    Pattern p = Pattern.compile("<save_ticket[\\s\\S]*?>(.*?)<\\/save_ticket>");
                    Matcher m = p.matcher(message.replyMessage);
                    String linkText = "";
                    while (m.find()) {
                        linkText = m.group(1).trim();
                    }
                    if (!TextUtils.isEmpty(linkText)) {
                        // A limit of -1 keeps a trailing empty string, so a tag at the very end
                        // still yields two parts. Example: "A<save_ticket>x</save_ticket>" gives
                        // ["A", ""].
                        String[] parts = message.replyMessage.split("<save_ticket[\\s\\S]*?>(.*?)<\\/save_ticket>", -1);
                        builder = new SpannableStringBuilder(parts[0]);
                        builder.append(linkText);
                        int end = builder.length();
                        if (parts.length == 2) {
                            builder.append(parts[1]);
                        }
                        ClickableSpan clickSpan = new ClickableSpan() {
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(true);
                            }
                            @Override
                            public void onClick(View widget) {
                                getContext().startActivity(new Intent(getContext(), SubmitTicketActivity.class));
                            }
                        };
                        builder.setSpan(clickSpan, parts[0].length(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.setReplyText(builder);
                    // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
                    holder.replyText.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.showButtons();
                } else {
                    RobotTextHolder holder = new RobotTextHolder();
                    holder.hideButtons();
                    contentLayout.addView(holder.getRootView());
                    // Work-time messages carrying a turn reply show it on a new line below the
                    // main text.
                    if (message.isWorktime && !TextUtils.isEmpty(message.turnReply)) {
                        holder.setReplyText(message.replyMessage + "\n" + message.turnReply);
                    } else {
                        holder.setReplyText(message.replyMessage);
                    }
                }
            }
        }
        /**
         * Send state machine on sendmsg: 1 queued, 2 sending, 3 sent, 4 failed. State 1 moves to 2
         * before anything else, so a rebind of the same row does not send it twice. Attachments
         * upload first; text goes to the chat once chatStarted is set and to the robot pre-chat
         * before that. State 4 shows the failure icon, and tapping it requeues the message through
         * resendMessage.
         */
        private void resendOrSend(final ChatLogMessage message, final ProgressBar progressBar, final ImageView failureView) {
            if (message.sendmsg == 1) {
                message.sendmsg = 2;
                failureView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(message.uid)) {
                    message.uid = Utils.getUid();
                }
                if (message.attachment != null) {
                    uploadAttachment(message, progressBar, failureView);
                } else {
                    if (chatStarted) {
                        sendChatMessage(message, progressBar, failureView);
                    } else {
                        sendRobotMessage(message, progressBar, failureView);
                    }
                }
            } else if (message.sendmsg == 4) {
                failureView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                failureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendMessage(message);
                    }
                });
            } else {
                // A recycled row may still show another message's state.
                progressBar.setVisibility(message.sendmsg == 2 ? View.VISIBLE : View.GONE);
                failureView.setVisibility(View.GONE);
            }
        }
        /**
         * Chooses the file to upload. JPEG and PNG are shrunk and saved as a temporary copy named
         * by a fresh upload uid; every other type, and a missing MIME type, uploads the original
         * path. The size is taken from the file actually uploaded. On success the returned URL is
         * stored and saveAttachmentAndSend registers the attachment; on failure the row moves to
         * state 4 with a retry tap.
         */
        private void uploadAttachment(final ChatLogMessage message, final ProgressBar progressBar, final ImageView failureView) {
            String absPath = "";
            //生成一个新的uid用于上传
            String uploadUUID = Utils.getUid();
            Attachment attach = message.attachment;
            if (TextUtils.isEmpty(attach.contentType)) {
                absPath = attach.localUrl;
            } else {
                if ("image/jpeg".equals(attach.contentType) || "image/png".equals(attach.contentType)) {
                    Bitmap bitmap = Utils.getSmallBitmap(attach.localUrl);
                    absPath = TempFileManager.saveImageFile(getContext(), uploadUUID, bitmap);
                    if(TextUtils.isEmpty(absPath)) {
                        // The copy could not be saved: the row shows the failure and can be resent.
                        message.sendmsg = 4;
                        resendOrSend(message, progressBar, failureView);
                        return ;
                    }
                }else if("video/mp4".equals(attach.contentType) || "audio/amr".equals(attach.contentType)) {
                    absPath = attach.localUrl;
                }else {
                    absPath = attach.localUrl;
                }
            }
            message.attachment.size = FileUtils.getFileSize(absPath);
            uploadHelper.creatBuilder(absPath, uploadUUID, attach.contentType, false, new UploadInterface() {
                @Override
                public void uploadResult(boolean result, String url, boolean saved, Integer attachmentId) {
                    if (result) {
                        message.attachment.contentUrl = url;
                        saveAttachmentAndSend(message, progressBar, failureView);
                    } else {
                        message.sendmsg = 4;
                        progressBar.setVisibility(View.GONE);
                        failureView.setVisibility(View.VISIBLE);
                        failureView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resendMessage(message);
                            }
                        });
                    }
                }
            }).upload(false);
        }
        /**
         * Builds the one-line system text from operate and the relative time. Accept, join,
         * forced-join, invite-response and close events stop the queue poller, which ends the
         * waiting phase. Every event except system_closed_chat and line_up reads
         * message.user.nickname, so those rows need a user. Unknown operates hide the line, and a
         * log with no operate shows an empty line.
         */
        private void fillOperateText(OperateViewHolder holder, ChatLogMessage message) {
            String content = "";
            String createdTime = DateUtils.getIntervalTime(message.createdAt);
            holder.operateText.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(message.operate)) {
                switch (message.operate) {
                    case "accept_chat": {
                        stopQueueScheduler();
                        content = String.format("%1$s %2$s 接受了会话请求", createdTime, message.user.nickname);
                        break;
                    }
                    case "join_chat":
                    case "force_join_chat":
                    case "response_chat_invite": {
                        stopQueueScheduler();
                        content = String.format("%1$s %2$s 加入了会话", createdTime, message.user.nickname);
                        break;
                    }
                    case "quit_chat": {
                        content = String.format("%1$s %2$s 退出了会话", createdTime, message.user.nickname);
                        break;
                    }
                    case "close_chat": {
                        stopQueueScheduler();
                        content = String.format("%1$s %2$s 结束了会话", createdTime, message.user.nickname);
                        break;
                    }
                    case "system_closed_chat": {
                        stopQueueScheduler();
                        content = String.format("%1$s 系统自动结束了会话", createdTime);
                        break;
                    }
                    case "request_remote_desk": {
                        content = String.format("%1$s %2$s 发起远程桌面请求", createdTime, message.user.nickname);
                        break;
                    }
                    case "accept_remote_desk": {
                        content = String.format("%1$s %2$s 接受远程桌面请求", createdTime, message.user.nickname);
                        break;
                    }
                    case "reject_remote_desk": {
                        content = String.format("%1$s %2$s 拒绝远程桌面请求", createdTime, message.user.nickname);
                        break;
                    }
                    case "remote_desk_start": {
                        content = String.format("%1$s %2$s 远程桌面请求开始", createdTime, message.user.nickname);
                        break;
                    }
                    case "remote_desk_end": {
                        content = String.format("%1$s %2$s 远程桌面请求结束", createdTime, message.user.nickname);
                        break;
                    }
                    case "cancel_remote_desk": {
                        content = String.format("%1$s %2$s 取消远程桌面请求", createdTime, message.user.nickname);
                        break;
                    }
                    case "accept_video_call": {
                        content = String.format("%1$s %2$s 接受视频通话请求 ", createdTime, message.user.nickname);
                        break;
                    }
                    case "reject_video_call": {
                        content = String.format("%1$s %2$s 拒绝视频通话请求 ", createdTime, message.user.nickname);
                        break;
                    }
                    case "request_video_call": {
                        content = String.format("%1$s %2$s 发起视频通话请求 ", createdTime, message.user.nickname);
                        break;
                    }
                    case "line_up": {
                        // The server count is shifted by one for display, so a count of 0 reads as
                        // first place.
                        content = "您目前排在第" + (message.queueCount + 1) + "位，请耐心等待";
                        break;
                    }
                    default: {
                        holder.operateText.setVisibility(View.GONE);
                        break;
                    }
                }
            }
            holder.operateText.setText(content);
        }
        /**
         * Checks the MIME type first, then file-name endings from the resource arrays, in the
         * order image, video, audio; anything else is a plain file. Because image is tested first,
         * an audio/amr attachment whose name ends with an image ending returns reply_img.
         */
        private String getReplyKind(Attachment attach) {
            boolean isImage = false;
            boolean isAudio = false;
            boolean isVideo = false;
            if (!TextUtils.isEmpty(attach.contentType)) {
                switch (attach.contentType) {
                    case "image/jpeg":
                    case "image/png":
                    case "image/gif": {
                        isImage = true;
                        break;
                    }
                    case "video/mp4":
                    case "video/avi": {
                        isVideo = true;
                        break;
                    }
                    case "audio/mp3":
                    case "audio/wav":
                    case "audio/amr": {
                        isAudio = true;
                        break;
                    }
                    default:
                        break;
                }
            }
            if (isImage || FileUtils.endsWithAny(attach.fileName, getContext().getResources().getStringArray(R.array.ewei_fileEndingImage))) {
                return "reply_img";
            }
            if (isVideo || FileUtils.endsWithAny(attach.fileName, getContext().getResources().getStringArray(R.array.ewei_fileEndingVideo))) {
                return "reply_video";
            }
            if (isAudio || FileUtils.endsWithAny(attach.fileName, getContext().getResources().getStringArray(R.array.ewei_fileEndingAudio))) {
                return "reply_audio";
            }
            return "reply_file";
        }
        /**
         * Left bubbles use the picture frame for image, video and location and the annex bubble
         * for every other type, unknown ones included.
         */
        private int getLeftBackgroundRes(String type) {
            switch (type) {
                case "text":
                case "html":
                case "audio":
                case "file":
                case "knowledge":
                    return R.drawable.engineer_annex;
                case "robot":
                    return R.drawable.engineer_annex;
                case "image":
                case "video":
                case "location":
                    return R.drawable.engineer_pic;
                default:
                    return R.drawable.engineer_annex;
            }
        }
        /**
         * Right bubbles return 0 for unknown types, which clears the background when set.
         */
        private int getRightBackgroundRes(String type) {
            switch (type) {
                case "text":
                case "html":
                case "knowledge":
                case "file":
                case "audio":
                    return R.drawable.ewei_client_text;
                case "image":
                case "video":
                case "location":
                    return R.drawable.ewei_client_pic;
                default:
                    return 0;
            }
        }
        private class OperateViewHolder extends AbstractViewHolder {
            TextView operateText;

            public OperateViewHolder(int type) {
                super(type);
            }
        }
        /**
         * Views shared by left and right rows. RightViewHolder adds the progress bar and failure
         * icon that resendOrSend switches.
         */
        private abstract class BaseMessageHolder extends AbstractViewHolder {
            RoundedImageView headView;
            TextView nameView;
            TextView timeView;
            LinearLayout contentLayout;

            public BaseMessageHolder(int type) {
                super(type);
            }
        }
        private class RightViewHolder extends BaseMessageHolder {
            ProgressBar progressBar;
            ImageView failureIcon;

            public RightViewHolder(int type) {
                super(type);
            }
        }

        private class LeftViewHolder extends BaseMessageHolder {
            public LeftViewHolder(int type) {
                super(type);
            }
        }
    }
    /**
     * Robot bubble piece with the reply text, a ticket link that opens SubmitTicketActivity and a
     * button row with its divider. The null checks let a layout lack any of these views.
     */
    private class RobotTextHolder extends ReplyItemHolder {
        TextView replyText;
        TextView ticketText;
        LinearLayout robotButtonLayout;
        View lineView;
        @Override
        protected int getLayoutRes() {
            return R.layout.chat_reply_robot_text;
        }
        @Override
        protected void bindViews(View rootView) {
            replyText = rootView.findViewById(R.id.tv_chat_reply_text);
            ticketText = rootView.findViewById(R.id.tv_chat_reply_text_ticket);
            robotButtonLayout = rootView.findViewById(R.id.ll_chat_reply_robot_btn);
            lineView = rootView.findViewById(R.id.view_chat_reply_line);
            if (ticketText != null) {
                ticketText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(BaseChatActivity.this, SubmitTicketActivity.class));
                    }
                });
            }
        }
        protected void hideButtons() {
            if (robotButtonLayout != null) {
                robotButtonLayout.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
        }
        protected void showButtons() {
            if (robotButtonLayout != null) {
                robotButtonLayout.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Used below an article list, where the buttons stand alone and the empty text view is
         * removed from the layout.
         */
        protected void showButtonsHideText() {
            if (robotButtonLayout != null) {
                robotButtonLayout.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (replyText != null) {
                replyText.setVisibility(View.GONE);
            }
        }
        protected void setReplyText(CharSequence replyText) {
            if (this.replyText != null) {
                this.replyText.setText(replyText);
            }
        }
    }
    private class AnnexHolder extends ReplyItemHolder {
        TextView titleView;
        TextView sizeView;
        TextView downloadView;
        @Override
        protected int getLayoutRes() {
            return R.layout.chat_reply_annex;
        }
        @Override
        protected void bindViews(View rootView) {
            titleView = rootView.findViewById(R.id.tv_chat_reply_annex_title);
            sizeView = rootView.findViewById(R.id.tv_chat_reply_annex_size);
            downloadView = rootView.findViewById(R.id.tv_chat_reply_annex_dl);
        }
    }
    /**
     * Shared by image and video views. playIcon is shown only for video.
     */
    private class PictureHolder extends ReplyItemHolder {
        RoundedImageView pictureView;
        ImageView playIcon;
        ImageView backgroundView;
        @Override
        protected int getLayoutRes() {
            return R.layout.chat_reply_pic;
        }
        @Override
        protected void bindViews(View rootView) {
            pictureView = rootView.findViewById(R.id.riv_chat_reply_pic);
            backgroundView = rootView.findViewById(R.id.iv_chat_reply_pic_bk);
            playIcon = rootView.findViewById(R.id.iv_chat_reply_play);
        }
    }
    private class MapHolder extends ReplyItemHolder {
        RoundedImageView pictureView;
        TextView addressView;
        ImageView backgroundView;
        @Override
        protected int getLayoutRes() {
            return R.layout.chat_reply_map;
        }
        @Override
        protected void bindViews(View rootView) {
            pictureView = rootView.findViewById(R.id.riv_chat_reply_pic);
            backgroundView = rootView.findViewById(R.id.iv_chat_reply_pic_bk);
            addressView = rootView.findViewById(R.id.tv_chat_reply_map_addr);
        }
    }

    private class VoiceHolder extends ReplyItemHolder {
        private boolean isLeft;
        TextView voiceTextView;
        ImageView playIcon;

        public VoiceHolder(boolean left) {
            isLeft = left;
            // The base constructor inflated before isLeft was set, so the row is inflated again
            // for its side.
            super.rootView = LayoutInflater.from(BaseChatActivity.this).inflate(getLayoutRes(), null);
            bindViews(super.rootView);
        }

        @Override
        protected int getLayoutRes() {
            // Left and right rows use mirrored layouts, chosen from isLeft.
            return isLeft ? R.layout.chat_reply_voice_left : R.layout.chat_reply_voice_right;
        }

        @Override
        protected void bindViews(View rootView) {
            voiceTextView = rootView.findViewById(R.id.tv_chat_reply_voice_text);
            playIcon = rootView.findViewById(R.id.iv_chat_reply_voice_play);
        }
    }
    private class ArticleHolder extends ReplyItemHolder {
        TextView titleView;
        TextView summaryView;
        ImageView linkIcon;
        @Override
        protected int getLayoutRes() {
            return R.layout.chat_reply_article;
        }
        @Override
        protected void bindViews(View rootView) {
            titleView = rootView.findViewById(R.id.tv_chat_reply_article_title);
            summaryView = rootView.findViewById(R.id.tv_chat_reply_article_summary);
            linkIcon = rootView.findViewById(R.id.iv_chat_reply_article_link);
        }

    }

    private class TextHolder extends ReplyItemHolder {
        ReplyTextView replyTextView;
        @Override
        protected int getLayoutRes() {
            return R.layout.chat_reply_text;
        }
        @Override
        protected void bindViews(View rootView) {
            replyTextView = rootView.findViewById(R.id.tv_chat_reply_text);
        }
    }
    /**
     * ReplyTextView reports ticket taps back to this activity, whose onClick(int) forwards the id
     * to onClickTicket.
     */
    protected final View getDefaultTextView(ChatLogMessage message, boolean isLeft) {
        TextHolder holder = new TextHolder();
        holder.replyTextView.setText(message.content);
        holder.replyTextView.addClickTicket(this);
        return holder.getRootView();
    }
    /**
     * Needs a non-null attachment. Tapping download forwards the attachment, its local path and
     * the type to the subclass.
     */
    protected final View getDefaultFileView(final ChatLogMessage message, boolean isLeft) {
        AnnexHolder holder = new AnnexHolder();
        holder.titleView.setText(message.attachment.fileName);
        holder.sizeView.setText(Utils.getFormatSize(message.attachment.size));
        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAttachment(message.attachment,message.attachment.localUrl,message.type);
            }
        });
        return holder.getRootView();
    }
    /**
     * Inflates a fixed placeholder layout for message types no other view handles.
     */
    protected final View getDefaultUnknownView(final ChatLogMessage message, boolean isLeft) {
        return LayoutInflater.from(this).inflate(R.layout.reply_unknown, null);
    }

    /**
     * The card starts empty and is filled, and made tappable, when the article request returns.
     * questionId must be set on the message.
     */
    protected final View getDefaultKnowledgeView(ChatLogMessage message, boolean isLeft) {
        ArticleHolder holder = new ArticleHolder();
        loadArticle(message.questionId.toString(), holder.titleView, holder.summaryView, holder.getRootView());
        return holder.getRootView();
    }

    //加载知识库文章的标题和摘要
    private void loadArticle(String articleId, final TextView titleView, final TextView summaryView, final View rootView) {
        // Only the listed fields are requested, which is all the card shows.
        ArticleHttp.getInstance().getArticleDetail(articleId, "title,summary,topic.type,id", new RequestListener<Article>() {
            @Override
            public void onSuccess(final Article article, boolean fresh) {
                if (article != null) {
                    titleView.setText(article.title);
                    summaryView.setText(article.summary);
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickArticle(article);
                        }
                    });
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) { }
        });
    }

    /**
     * Own videos with a local path get a 180 by 120 thumbnail made on the spot; others load the
     * remote image with a placeholder. The play icon, not the picture, opens the attachment.
     */
    protected final View getDefaultVideoView(final ChatLogMessage message, boolean isLeft) {
        PictureHolder holder = new PictureHolder();
        holder.backgroundView.setBackgroundResource(isLeft ? R.drawable.engineer_pic : R.drawable.ewei_client_pic);
        holder.playIcon.setVisibility(View.VISIBLE);
        Attachment attachment = message.attachment;
        if (!TextUtils.isEmpty(attachment.localUrl)) {
            Bitmap thumbnail = Utils.getVideoThumbnail(attachment.localUrl, 180, 120, MediaStore.Images.Thumbnails.MICRO_KIND);
            holder.pictureView.setImageBitmap(thumbnail);
        } else {
            ImageUtils.loadImage(holder.pictureView, R.mipmap.zhanweitu, attachment.contentUrl, true);
        }
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAttachment(message.attachment, message.attachment.localUrl, message.type);
            }
        });
        return holder.getRootView();
    }

    /**
     * A local file is decoded down to 210 by 140; otherwise the remote image loads with a
     * placeholder. A null attachment leaves an empty frame that does not respond to taps.
     */
    protected final View getDefaultImageView(final ChatLogMessage message, boolean isLeft) {
        PictureHolder holder = new PictureHolder();
        holder.backgroundView.setBackgroundResource(isLeft ? R.drawable.engineer_pic : R.drawable.ewei_client_pic);
        holder.playIcon.setVisibility(View.GONE);
        Attachment attachment = message.attachment;
        if (attachment != null) {
            if (!TextUtils.isEmpty(attachment.localUrl)) {
                Bitmap bitmap = Utils.getSmallBitmap(attachment.localUrl, 210, 140);
                holder.pictureView.setImageBitmap(bitmap);
            } else {
                ImageUtils.loadImage(holder.pictureView, R.mipmap.zhanweitu, attachment.contentUrl, false);
            }
            holder.pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAttachment(message.attachment, message.attachment.localUrl, message.type);
                }
            });
        }
        return holder.getRootView();
    }

    /**
     * Tapping the picture passes the stored coordinate strings and address to onClickMap, not the
     * attachment.
     */
    protected final View getDefaultLocationView(final ChatLogMessage message, boolean isLeft) {
        MapHolder holder = new MapHolder();
        holder.backgroundView.setBackgroundResource(isLeft ? R.drawable.engineer_pic : R.drawable.ewei_client_pic);
        holder.addressView.setText(message.msgAddress);
        Attachment attachment = message.attachment;
        if (attachment != null) {
            if (!TextUtils.isEmpty(attachment.localUrl)) {
                Bitmap bitmap = Utils.getSmallBitmap(attachment.localUrl, 210, 140);
                holder.pictureView.setImageBitmap(bitmap);
            } else {
                ImageUtils.loadImage(holder.pictureView, R.mipmap.zhanweitu, attachment.contentUrl, false);
            }
            holder.pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMap(message.msgLatitude, message.msgLongitude, message.msgAddress);
                }
            });
        }
        return holder.getRootView();
    }

    /**
     * Hold-to-talk. Down checks the record permission, then storage, then shows the overlay and
     * starts recording; a start failure hides the overlay and stops the recorder. Up hides the
     * overlay, stops, and sends the file as audio when stopRecording's value divided by 1000 is
     * greater than 1, otherwise shows the too-short toast.
     */
    private class RecordTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(!EasyPermissions.hasPermissions(BaseChatActivity.this, Manifest.permission.RECORD_AUDIO)){
                        EasyPermissions.requestPermissions(BaseChatActivity.this,
                                "请允许使用录音权限，便于语音发送。",
                                CommonValue.VALUE_RECORD_AUDIO_CODE, Manifest.permission.RECORD_AUDIO);
                        break;
                    }
                    if (!Utils.checkSDCard()) {
                        showToast(R.string.record_need_sdcard);
                        break;
                    }
                    try {
                        v.setPressed(true);
                        recordLayout.setVisibility(View.VISIBLE);
                        recordTip.setText(getString(R.string.record_finger_leave));
                        audioRecordManager.startRecording();
                    } catch (Exception e) {
                        recordLayout.setVisibility(View.GONE);
                        audioRecordManager.stopRecording();
                        LogUtils.error(TAG,e.toString());
                    }
                    // Returning true consumes the gesture, so the button keeps receiving this
                    // touch sequence.
                    result = true;
                    break;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    recordLayout.setVisibility(View.INVISIBLE);
                    try {
                        if (audioRecordManager.stopRecording() / 1000 > 1) {
                            sendFileMessage(audioRecordManager.getmRecAudioFile().toString(), "audio");
                        } else {
                            recordLayout.setVisibility(View.GONE);
                            showToast(R.string.record_time_too_short);
                        }
                    } catch (Exception e) {
                        LogUtils.error(TAG,e.toString());
                    }
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * One play listener is shared by all voice rows. Each tap hands it this row's attachment and
     * icon before starting playback for the row's side.
     */
    protected final View getDefaultAudioView(final ChatLogMessage message, final boolean isLeft) {
        final VoiceHolder holder = new VoiceHolder(isLeft);
        holder.playIcon.setImageResource(R.mipmap.yuyinfasongwd_3);
        holder.voiceTextView.setTextColor(getResources().getColor(R.color.text_button));
        final Attachment attachment = message.attachment;
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRecordPlayListener().setRecordPlayData(attachment, holder.playIcon);
                getRecordPlayListener().start(isLeft);
            }
        });
        return holder.getRootView();
    }

    private RecordPlayClickListener getRecordPlayListener() {
        if (recordPlayListener == null) {
            recordPlayListener = new RecordPlayClickListener(this);
        }
        return recordPlayListener;
    }

    /**
     * On socket open and close the chat status is reloaded, so status changes during a disconnect
     * are picked up.
     */
    private final class ChatSocketReceiver extends
            EweiReceiver {
        @Override
        public void onSocketOpenMessage() {
            loadChatInfo(chatId);
        }
        @Override
        public void onSocketCloseMessage() {
            loadChatInfo(chatId);
        }
    }
    @Override
    public void onChatTransfer(String chatId, String type, ChatTransfer chatTransfer) {
        // Socket callbacks compare the event's string chat id with this Integer chatId through
        // Utils.equals and, on a match, pull newer public logs.
        if (Utils.equals(this.chatId, chatId)) {
            loadPublicLogs();
        }
    }
    @Override
    public void onChatClose(String chatId, String type, ChatClose close) {
       // Reloads status without checking the id, so a close event for any chat triggers a status
       // check of this one.
       loadChatInfo(this.chatId);
    }
    @Override
    public void onChatToTicket(String chatId, String type, ChatToTicket chatToTicket) {
        if (Utils.equals(this.chatId, chatId)) {
            loadChatInfo(this.chatId);
            loadPublicLogs();
        }
    }
    @Override
    public void onChatLog(String chatId, String type, ChatLog chatLog) {
        if (Utils.equals(this.chatId, chatId)) {
            loadPublicLogs();
        }
    }
    @Override
    public void onChatMessage(String chatId, String type, ChatMessage chatMessage) {
        if (Utils.equals(this.chatId, chatId)) {
            loadPublicLogs();
        }
    }
    @Override
    public void onChatNotice(String chatId, String type, Integer targetChatId, User user) {
        // Notices are matched on targetChatId, not on the topic id.
        if (Utils.equals(this.chatId,targetChatId)) {
            loadPublicLogs();
        }
    }

    /**
     * Requeues a failed message at the bottom. The old row is removed by uid, and the same object
     * is reset to state 1 with a new time and added back, so the next bind sends it again under
     * its existing uid.
     */
    private void resendMessage(ChatLogMessage message) {
        List<ChatLogMessage> datas = logAdapter.getDatas();
        if (datas != null && datas.size() > 0) {
            for (ListIterator<ChatLogMessage> iterator = datas.listIterator(); iterator.hasNext(); ) {
                ChatLogMessage log = iterator.next();
                if (Utils.equals(log.uid, message.uid)) {
                    iterator.remove();
                    break;
                }
            }
        }
        if (datas != null && datas.isEmpty()) {
            logAdapter.removeAllData();
        }
        logAdapter.resetDatas(datas);
        message.sendmsg = 1;
        message.createdAt = DateUtils.getNow();
        message.chatUid = chatUid;
        logAdapter.addData(message);
    }

    /**
     * Stamps the current chat uid and chatId before saving, so during a pre-chat the stored chatId
     * is -1 until updateChatId links the uid to the server id.
     */
    private void saveMessageLocally(ChatLogMessage message) {
        message.chatUid = chatUid;
        message.chatId = chatId;
        ChatMessageBox.getInstance().saveChatLogMessage(message);
    }

    //上传成功后保存附件信息，再发送会话回复
    private void saveAttachmentAndSend(final ChatLogMessage message, final ProgressBar progressBar, final ImageView failureView) {
        // The server's attachment id is copied into the message, which sendChatMessage then posts.
        // A null body is treated like a request failure: state 4 with a retry tap.
        AttachmentHttp.getInstance().saveAttachment(message.attachment, new RequestListener<Attachment>() {
            @Override
            public void onSuccess(Attachment attachment, boolean fresh) {
                if (attachment != null) {
                    message.attachment.id = attachment.id;
                    sendChatMessage(message, progressBar, failureView);
                } else {
                    message.sendmsg = 4;
                    progressBar.setVisibility(View.GONE);
                    failureView.setVisibility(View.VISIBLE);
                    failureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resendMessage(message);
                        }
                    });
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                message.sendmsg = 4;
                progressBar.setVisibility(View.GONE);
                failureView.setVisibility(View.VISIBLE);
                failureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendMessage(message);
                    }
                });
            }
        });
    }


    /**
     * Pre-chat send: the text goes to the robot endpoint with user, channel, rule and message uid.
     * The held greeting is saved before this message, so the store keeps their order. A reply with
     * a chat id means a chat now exists: the id is stored globally and in the store, the page
     * switches to chat mode, shows the queue and subscribes. Any other reply is a robot answer
     * shown on the left.
     */
    private void sendRobotMessage(final ChatLogMessage message, final ProgressBar progressBar, final ImageView failureView) {
        final ChatRobotReply robotReply = new ChatRobotReply();
        robotReply.message = message.content;
        robotReply.messageUid = message.uid;
        robotReply.userId = EweiDeskInfo.getUser().getId();
        robotReply.channelUid = EweiDeskInfo.getSdkConfig().getChannelUid();
        robotReply.ruleUid = ruleUid;
        message.chatUid = chatUid;
        //先保存暂存的机器人回复
        if (hasPendingMessage) {
            saveMessageLocally(pendingMessage);
            hasPendingMessage = false;
        }
        saveMessageLocally(message);
        ChatHttp.getInstance().preChatMessage(robotReply, new RequestListener<ChatLogMessage>() {
            @Override
            public void onSuccess(ChatLogMessage msg, boolean fresh) {
                // fresh acts as the success flag. True marks the message delivered (state 3).
                // False is handled the same way as onFailure.
                if (fresh) {
                    message.sendmsg = 3;
                    progressBar.setVisibility(View.GONE);
                    failureView.setVisibility(View.GONE);
                    if (msg != null) {
                        if (msg.chatId != null) {
                            chatId = msg.chatId;
                            EweiDeskInfo.setmChatId(String.valueOf(chatId));
                            ChatMessageBox.getInstance().updateChatId(chatUid, chatId);
                            showChatViews();
                            addQueueMessage(msg);
                            subscribeChat();
                        } else {
                            addRobotMessage(msg);
                        }
                    }
                } else {
                    // The stored copy is deleted and saved again, so the store records state 4 and
                    // a reopened page shows the message as failed.
                    ChatMessageBox.getInstance().deleteMessage(message.uid);
                    message.sendmsg = 4;
                    saveMessageLocally(message);
                    progressBar.setVisibility(View.GONE);
                    failureView.setVisibility(View.VISIBLE);
                    failureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resendMessage(message);
                        }
                    });
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                if (errorInfo != null && !TextUtils.isEmpty(errorInfo.error_description)) {
                    showToast(errorInfo.error_description);
                }
                ChatMessageBox.getInstance().deleteMessage(message.uid);
                message.sendmsg = 4;
                saveMessageLocally(message);
                progressBar.setVisibility(View.GONE);
                failureView.setVisibility(View.VISIBLE);
                failureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        resendMessage(message);
                    }
                });
            }
        });
    }

    /**
     * Wraps chatId in a Chat object when the message has none, saves the held greeting and then
     * the message, and posts it to the chat. fresh true is success, state 3. False or a failure
     * replaces the stored copy with one in state 4 and arms the retry tap.
     */
    private void sendChatMessage(final ChatLogMessage message, final ProgressBar progressBar, final ImageView failureView) {
        if (message.chat == null) {
            message.chat = new Chat();
            message.chat.id = chatId;
        }
        message.chatUid = chatUid;

        //保存此次发送的消息
        if (hasPendingMessage) {
            saveMessageLocally(pendingMessage);
            hasPendingMessage = false;
        }
        saveMessageLocally(message);
        //发送会话回复
        ChatHttp.getInstance().sendChatReply(chatId, message, new RequestListener<ChatLogMessage>() {
            @Override
            public void onSuccess(ChatLogMessage msg, boolean fresh) {
                if (fresh) {
                    message.sendmsg = 3;
                    progressBar.setVisibility(View.GONE);
                    failureView.setVisibility(View.GONE);
                } else {
                    ChatMessageBox.getInstance().deleteMessage(message.uid);
                    message.sendmsg = 4;
                    saveMessageLocally(message);
                    progressBar.setVisibility(View.GONE);
                    failureView.setVisibility(View.VISIBLE);
                    failureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resendMessage(message);
                        }
                    });
                }
            }
            @Override
            public void onFailure(HttpErrorInfo errorInfo) {
                if (errorInfo != null && !TextUtils.isEmpty(errorInfo.error_description)) {
                   ToastUtils.showToast(errorInfo.error_description);
                }
                ChatMessageBox.getInstance().deleteMessage(message.uid);
                message.sendmsg = 4;
                saveMessageLocally(message);
                progressBar.setVisibility(View.GONE);
                failureView.setVisibility(View.VISIBLE);
                failureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendMessage(message);
                    }
                });
            }
        });
    }


    @Override
    public void onClick(int ticketId) {
        onClickTicket(ticketId);
    }

    /**
     * 点击知识库文章
     *
     * @param article 文章
     */
    protected abstract void onClickArticle(Article article);


    /**
     * 点击位置消息
     *
     * @param lastLatitude  纬度
     * @param lastLongitude 经度
     * @param location      位置信息
     */
    protected abstract void onClickMap(String lastLatitude, String lastLongitude, String location);

    /**
     * 点击附件
     *
     * @param attachment 文件对象实体
     */
    protected abstract void onClickAttachment(Attachment attachment, String absPath,String type);

    //    点击回复中的工单
    protected abstract void onClickTicket(int ticketId);
}

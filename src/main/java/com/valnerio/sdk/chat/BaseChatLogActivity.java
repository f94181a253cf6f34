/*
 * Shows the read-only history of one support chat. It reads the chat id from the launch intent,
 * asks the server for the chat's status and its log, and appends new public messages and log
 * entries to a list whose rows come in three shapes: operation notices, messages on the left and
 * messages on the right. lastMessageId is the paging cursor and isLoading stops two loads from
 * overlapping; both are updated by the load path and the refresh listener. Live chat events reload
 * the log for the matching chat. Subclasses supply the content view for each message kind, usually
 * through the final getDefault helpers, and handle article, attachment, map and ticket clicks.
 */
package com.valnerio.sdk.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.BaseMultiLayoutAdapter;
import com.valnerio.sdk.base.EweiConfig;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.constants.ChatValue;
import com.valnerio.sdk.entity.Article;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.entity.Chat;
import com.valnerio.sdk.entity.ChatLogMessage;
import com.valnerio.sdk.entity.ChatPublicLogResult;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.entity.socke.ChatClose;
import com.valnerio.sdk.entity.socke.ChatLog;
import com.valnerio.sdk.entity.socke.ChatMessage;
import com.valnerio.sdk.entity.socke.ChatToTicket;
import com.valnerio.sdk.entity.socke.ChatTransfer;
import com.valnerio.sdk.http.ArticleHttp;
import com.valnerio.sdk.http.ChatHttp;
import com.valnerio.sdk.listener.ChatInterface;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.ticket.SubmitTicketActivity;
import com.valnerio.sdk.utility.DateUtils;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.ImageUtils;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.NetWorkList;
import com.valnerio.sdk.widget.ReplyTextView;
import com.valnerio.sdk.widget.audio.RecordPlayClickListener;
import com.valnerio.sdk.widget.rounded.RoundedImageView;

import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会话日志页面
 */

public abstract class BaseChatLogActivity extends BaseActivity implements ChatInterface, ReplyTextView.ClickTicketListener {
    private static final String TAG = BaseChatLogActivity.class.getSimpleName();

//region Views#

    private TextView tvReplyTip;
    private NetWorkList logListView;

//endregion#

//region Data

    private Integer chatId;
    /**
     * Highest message id seen so far, sent with each log request. Null means a load from the
     * start; a pull-to-refresh sets it back to null.
     */
    private Integer lastMessageId;
    private ReplyAdapter adapter;
    /**
     * True from the moment a log request is sent until its result or failure arrives; loadChatLog
     * returns at once while it is set.
     */
    private boolean isLoading;
    /**
     * Created on first use by getRecordPlayListener and shared by every audio row, so one player
     * drives all voice clips on the page.
     */
    private RecordPlayClickListener recordPlayListener;

//endregion#

//region LifeCycle#

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before the SDK check, so even a finish() here leaves a valid content
        // view behind.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail_log);
        if (!EweiConfig.isInitializer()) {
            LogUtils.error(TAG, "请先初始化sdk");
            finish();
            return;
        }
        initViews();
        // The extra defaults to -1, so a missing chat id takes the error branch below rather than
        // loading with a bad id.
        chatId = getIntent().getIntExtra(ChatValue.CHAT_INFO_CHATID, -1);
        if (chatId != -1) {
            // Status and log are requested independently; the tip view and the list fill in
            // whichever order the two responses come back.
            loadChatInfo(chatId);
            loadChatLog(true);
        } else {
            this.showToast("参数错误，请重试");
            finish();
        }
    }

    private void initViews() {
        // Paging by pull-up is turned off; only pull-to-refresh, the no-network click and live
        // events trigger new loads.
        initTitle("在线客服", "only");
        tvReplyTip = findViewById(R.id.tv_chat_reply_tip);
        logListView = findViewById(R.id.xlv_chatlog_reply);
        logListView.setPullLoadEnable(false);
        adapter = new ReplyAdapter(this);
        logListView.setAdapter(adapter);
        logListView.setOnLoadListener(loadListener);
        logListView.setAnimation(false);
        // Tapping the no-network view behaves exactly like a pull-to-refresh: the cursor is
        // cleared and the log is fetched again.
        logListView.setNoNetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadListener.onRefresh();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

//endregion#

//region Http#

    private void loadChatLog(final boolean scrollToEnd) {
        // A second call while a request is in flight is dropped, not queued, so a live event that
        // lands mid-load adds nothing until the next trigger.
        if (isLoading)
            return;
        isLoading = true;
        // lastMessageId is passed as the cursor; when it is null the server is asked for the log
        // from the start.
        ChatHttp.getInstance().listChatLog(chatId, lastMessageId, new RequestListener<ChatPublicLogResult>() {
            @Override
            public void onSuccess(ChatPublicLogResult result, boolean fresh) {
                onLogResult(result, scrollToEnd);
            }

            @Override
            public void onFailure(HttpErrorInfo error) {
                // The failure path must clear isLoading just as onLogResult does, or every later
                // load would be ignored.
                hideLoadingDialog();
                logListView.stopLoad();
                isLoading = false;
                // A server-supplied description is only logged; the toast appears only when no
                // description is given.
                if (error != null && !TextUtils.isEmpty(error.error_description)) {
                    LogUtils.i(TAG, error.error_description);
                } else {
                    showToast("获取会话列表信息失败");
                }
            }
        });
    }

    private void loadChatInfo(Integer chatId) {
        // Failures are ignored, so the tip line stays in whatever state it had before.
        ChatHttp.getInstance().getChatInfo(chatId, new RequestListener<Chat>() {
            @Override
            public void onSuccess(Chat chat, boolean fresh) {
                if (chat != null) {
                    // A deleted chat is finished here, but the status checks below still run on
                    // the closing activity.
                    if (chat.deleted) {
                        showToast("该会话已被删除");
                        finish();
                    }

                    // Only closed and canceled get a tip; any other status leaves the tip line
                    // untouched, so it is not hidden again once shown.
                    if ("closed".equals(chat.status)) {
                        tvReplyTip.setVisibility(View.VISIBLE);
                        tvReplyTip.setText("会话已结束");
                    } else if ("canceled".equals(chat.status)) {
                        tvReplyTip.setVisibility(View.VISIBLE);
                        tvReplyTip.setText("会话已取消");
                    }
                } else {
                    // A successful call with no chat body is shown as a closed chat.
                    tvReplyTip.setVisibility(View.VISIBLE);
                    tvReplyTip.setText("会话已关闭");
                }
            }

            @Override
            public void onFailure(HttpErrorInfo error) {

            }
        });
    }

//endregion#

//region Result#

    private void onLogResult(ChatPublicLogResult result, boolean scrollToEnd) {
        // Loading state is cleared before anything is shown so a result with no messages still
        // re-enables loading.
        hideLoadingDialog();
        logListView.stopLoad();
        isLoading = false;

        // The list is shown only when the result is present, not marked empty, and holds at least
        // one message.
        if (null != result && !result.empty && null != result.list && result.list.size() > 0) {
            showLogMessages(result.list, scrollToEnd);
        }
    }

    /**
     * Filters the fetched page in place and then appends what is left. The incoming list itself is
     * edited, so items removed here are gone from the caller's list too.
     */
    private void showLogMessages(List<ChatLogMessage> list, boolean scrollToEnd) {
        if (null == list)
            return;

        // Rows that have no robot, no id and no uid are dropped from the adapter first, before the
        // duplicate check compares against its data.
        adapter.clearInvalidMessages();
        List<ChatLogMessage> datas = adapter.getDatas();
        for (ListIterator<ChatLogMessage> iterator = list.listIterator(); iterator.hasNext(); ) {
            ChatLogMessage message = iterator.next();
            // 保存最后一条Message的Id
            if (message.id != null && message.id >= (lastMessageId == null ? 0 : lastMessageId)) {
                lastMessageId = message.id;
            }
            // 过滤消息
            if (!Utils.equals(message.type, "log") && !message.isPublic()) {
                iterator.remove();
                continue;
            }
            // 过滤重复数据
            if (null != datas && datas.size() > 0) {
                for (ChatLogMessage data : datas) {
                    if (!TextUtils.isEmpty(data.uid) && Utils.equals(data.uid, message.uid)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        adapter.appendDatas(list);
        // The first load and live updates move the list to its end. A manual refresh returns to
        // the first row.
        if (scrollToEnd) {
            // Selecting the row at the count moves the list to its last row.
            logListView.getListView().setSelection(logListView.getCount());
        } else {
            logListView.getListView().setSelection(0);
        }
    }

//endregion#

//region Interface#

    private NetWorkList.OnLoadListener loadListener = new NetWorkList.OnLoadListener() {
        // Refresh does not clear the adapter; it resets the cursor and relies on the uid check in
        // showLogMessages to skip rows already shown.
        @Override
        public void onRefresh() {
            lastMessageId = null;
            loadChatLog(false);
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * Invoked by ReplyTextView rows registered in getDefaultTextView and passes the ticket id on
     * to the subclass.
     */
    @Override
    public void onClick(int ticketId) {
        onClickTicket(ticketId);
    }

    private RecordPlayClickListener getRecordPlayListener() {
        if (null == recordPlayListener) {
            recordPlayListener = new RecordPlayClickListener(this);
        }
        return recordPlayListener;
    }

//endregion#

//region Callback#

    @Override
    public void onChatTransfer(String chatId, String type, ChatTransfer entity) {
        // Reloads with the current cursor, so only messages newer than the last seen id are
        // fetched and appended.
        if (Utils.equals(this.chatId, chatId)) {
            loadChatLog(true);
        }
    }

    @Override
    public void onChatClose(String chatId, String type, ChatClose entity) {
        // Unlike the other callbacks, this one refreshes the status for this page's chat without
        // checking which chat the event was for.
        loadChatInfo(this.chatId);
    }

    @Override
    public void onChatToTicket(String chatId, String type, ChatToTicket entity) {
        // Turning a chat into a ticket changes both its status and its log, so both are reloaded.
        if (Utils.equals(this.chatId, chatId)) {
            loadChatInfo(this.chatId);
            loadChatLog(true);
        }
    }

    @Override
    public void onChatLog(String chatId, String type, ChatLog entity) {
        if (Utils.equals(this.chatId, chatId)) {
            loadChatLog(true);
        }
    }

    @Override
    public void onChatMessage(String chatId, String type, ChatMessage entity) {
        if (Utils.equals(this.chatId, chatId)) {
            loadChatLog(true);
        }
    }

    @Override
    public void onChatNotice(String chatId, String type, Integer targetChatId, User targetUer) {
        // Matches on the target chat id argument rather than the first chat id.
        if (Utils.equals(this.chatId, targetChatId)) {
            loadChatLog(true);
        }
    }

//endregion#

//region Methods#

    private class ReplyAdapter extends BaseMultiLayoutAdapter<ChatLogMessage> {

        /**
         * Maps each ChatLogMessage to one of three row layouts and binds it. Message kinds are
         * resolved here, but the content views come from the activity's abstract add methods.
         */
        public ReplyAdapter(BaseActivity context) {
            super(context);
        }

        /**
         * Removes rows that have none of robot, id or uid from the adapter's list. The list is
         * pushed back through resetDatas only when something was actually removed.
         */
        public void clearInvalidMessages() {
            List<ChatLogMessage> datas = this.getDatas();
            boolean isChanged = false;
            if (null != datas && datas.size() > 0) {
                for (ListIterator<ChatLogMessage> iterator = datas.listIterator(); iterator.hasNext(); ) {
                    ChatLogMessage message = iterator.next();
                    if (null == message.sysRobot && null == message.id && TextUtils.isEmpty(message.uid)) {
                        iterator.remove();
                        isChanged = true;
                    }
                }
            }
            if (isChanged) {
                this.resetDatas(datas);
            }
        }

        @Override
        protected int getLayout(int type) {
            switch (type) {
                case ChatValue.TYPE_CHAT_REPLY_OPERATE:
                    return R.layout.listview_item_chat_reply_operate;
                case ChatValue.TYPE_CHAT_REPLY_LEFT:
                    return R.layout.listview_item_chat_reply_left;
                case ChatValue.TYPE_CHAT_REPLY_RIGHT:
                    return R.layout.listview_item_chat_reply_right;
            }
            return 0;
        }

        @Override
        protected AbstractViewHolder getViewHolder(View convertView, int type) {
            switch (type) {
                case ChatValue.TYPE_CHAT_REPLY_OPERATE:
                    // 操作消息
                    OperateHolder operateHolder = new OperateHolder(type);
                    operateHolder.operateText = convertView.findViewById(R.id.tv_chat_reply_operate_log);
                    return operateHolder;
                case ChatValue.TYPE_CHAT_REPLY_LEFT:
                    // 左边的消息
                    LeftMessageHolder leftHolder = new LeftMessageHolder(type);
                    leftHolder.avatar = convertView.findViewById(R.id.riv_chat_reply_head_left);
                    leftHolder.nameText = convertView.findViewById(R.id.tv_chat_reply_name_left);
                    leftHolder.timeText = convertView.findViewById(R.id.tv_chat_reply_time_left);
                    leftHolder.contentLayout = convertView.findViewById(R.id.ll_chat_reply_content_left);
                    return leftHolder;
                case ChatValue.TYPE_CHAT_REPLY_RIGHT:
                    // 右边的消息
                    ProgressHolder rightHolder = new ProgressHolder(type);
                    rightHolder.avatar = convertView.findViewById(R.id.riv_chat_reply_head_right);
                    rightHolder.nameText = convertView.findViewById(R.id.tv_chat_reply_name_right);
                    rightHolder.timeText = convertView.findViewById(R.id.tv_chat_reply_time_right);
                    rightHolder.contentLayout = convertView.findViewById(R.id.ll_chat_reply_content_right);
                    rightHolder.progressBar = convertView.findViewById(R.id.pb_chat_reply_prog_right);
                    rightHolder.failureIcon = convertView.findViewById(R.id.iv_chat_reply_failure_right);
                    return rightHolder;
            }
            return null;
        }

        @Override
        protected int getType(ChatLogMessage data) {
            return getMessageViewType(data);
        }

        /**
         * Order of checks matters: log entries and anything with an operate value become notice
         * rows even when sent by the current user. Otherwise the current user's messages go right,
         * robot or user messages go left, and the rest become notices.
         */
        protected int getMessageViewType(ChatLogMessage message) {
            if (Utils.equals("log", message.type)
                    || !TextUtils.isEmpty(message.operate)) {
                return ChatValue.TYPE_CHAT_REPLY_OPERATE;
            } else if (Utils.equals(EweiDeskInfo.getUserId(), message.getUserId())) {
                return ChatValue.TYPE_CHAT_REPLY_RIGHT;
            } else if (null != message.sysRobot || null != message.user) {
                return ChatValue.TYPE_CHAT_REPLY_LEFT;
            } else {
                return ChatValue.TYPE_CHAT_REPLY_OPERATE;
            }
        }

        @Override
        protected void bindView(AbstractViewHolder holder, ChatLogMessage data, int type, int position) {
            bindMessageHolder(holder, data, type, position);
        }

        /**
         * A null holder, from an unknown type, is skipped so the row stays blank instead of
         * failing.
         */
        protected void bindMessageHolder(AbstractViewHolder holder, ChatLogMessage message, int type, int position) {
            if (null == holder) {
                return;
            }
            switch (type) {
                case ChatValue.TYPE_CHAT_REPLY_OPERATE:
                    bindOperateItem((OperateHolder) holder, message);
                    break;
                case ChatValue.TYPE_CHAT_REPLY_LEFT:
                case ChatValue.TYPE_CHAT_REPLY_RIGHT:
                    bindMessageItem((MessageHolderBase) holder, message, type);
                    break;
            }
        }

        private void bindMessageItem(MessageHolderBase holder, ChatLogMessage message, int type) {
            // The bubble side comes from the row type chosen in getMessageViewType, not from the
            // message.
            boolean isLeft = Utils.equals(ChatValue.TYPE_CHAT_REPLY_LEFT, type);
            int backgroundRes = 0;
            if (isLeft) {
                // The background is picked from the message type as it was before the attachment
                // check below rewrites it.
                backgroundRes = getLeftBackgroundRes(message.type);
                // For robot rows the robot image or the default robot head is set first; the
                // loadHead call after the if still runs for every row.
                if (null != message.sysRobot) {
                    if (!TextUtils.isEmpty(message.sysRobot.getImageUrl())) {
                        ImageUtils.loadImage(holder.avatar, R.mipmap.robot_head, message.sysRobot.getImageUrl(), false);
                    } else {
                        holder.avatar.setImageResource(R.mipmap.robot_head);
                    }
                    holder.nameText.setText(message.sysRobot.name);
                }
            } else {
                backgroundRes = getRightBackgroundRes(message.type);
            }
            ImageUtils.loadHead(holder.avatar, null == message.user ? "" : message.user.getPhotoUrl());
            if (null != message.user) {
                holder.nameText.setText(message.user.nickname);
            }
            // The time line shows a relative interval computed from createdAt.
            holder.timeText.setText(DateUtils.getIntervalTime(message.createdAt));

            // 如果是附件，则识别附件类型，分别显示
            if (null != message.attachment && !Utils.equals(message.type, "location")) {
                switch (getAttachmentKind(message.attachment)) {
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
            // Recycled rows still hold the previous message's content views, so they are removed
            // before new ones are added.
            holder.contentLayout.removeAllViewsInLayout();
            switch (message.type) {
                case "text":
                case "html":
                    View customTextView = addTextView(message, isLeft);
                    if (null != customTextView) {
                        holder.contentLayout.addView(customTextView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "knowledge":
                    View customKnowledgeView = addKnowledgeView(message, isLeft);
                    if (null != customKnowledgeView) {
                        holder.contentLayout.addView(customKnowledgeView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "image":
                    View customImageView = addImageView(message, isLeft);
                    // Image and video bubbles get no background, since PicHolder draws its own
                    // frame in isLeft colours.
                    holder.contentLayout.setBackgroundResource(0);
                    if (null != customImageView) {
                        holder.contentLayout.addView(customImageView);
                    }
                    break;
                case "video":
                    View customVideoView = addVideoView(message, isLeft);
                    holder.contentLayout.setBackgroundResource(0);
                    if (null != customVideoView) {
                        holder.contentLayout.addView(customVideoView);
                    }
                    break;
                case "location":
                    View customLocationView = addLocationView(message, isLeft);
                    if (null != customLocationView) {
                        holder.contentLayout.addView(customLocationView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "audio":
                    View customAudioView = addAudioView(message, isLeft);
                    if (null != customAudioView) {
                        holder.contentLayout.addView(customAudioView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "file":
                    View customFileView = addFileView(message, isLeft);
                    if (null != customFileView) {
                        holder.contentLayout.addView(customFileView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                case "robot":
                    // Robot replies are built from several inflated pieces rather than a single
                    // subclass-supplied view.
                    fillReplyContent(holder.contentLayout, message);
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
                default:
                    View customUnknownView = addUnknownView(message, isLeft);
                    if (null != customUnknownView) {
                        holder.contentLayout.addView(customUnknownView);
                    }
                    holder.contentLayout.setBackgroundResource(backgroundRes);
                    break;
            }
        }

        /**
         * Builds a robot reply from the message's menu, article list, save_ticket tag or plain
         * text, checked in that order; only the first that applies is used.
         */
        private void fillReplyContent(LinearLayout linearLayout, ChatLogMessage message) {
            if (message.menu != null && message.menu.size() > 0) {
                RobotTextHolder introHolder = new RobotTextHolder();
                introHolder.hideReplyLine();
                linearLayout.addView(introHolder.getView());
                // The menu placeholder becomes a split marker, so the text splits into a part
                // before the menu and a part after. For "Hi {{guide_menu}} bye" split is ["Hi ", "
                // bye"] and the menu rows go between them.
                message.replyMessage = message.replyMessage.replace("{{guide_menu}}", "#ewei-split#");
                String[] split = message.replyMessage.split("#ewei-split#");
                // String.split always returns at least one element, so the intro is always set;
                // with no placeholder it is the whole reply.
                if (split.length >= 1) {
                    introHolder.setReplyText(Html.fromHtml(split[0]));
                }
                // Menu entries are shown underlined in the hint colour, each followed by a line
                // break; their click listener does nothing.
                for (String item : message.menu) {
                    RobotTextHolder itemHolder = new RobotTextHolder();
                    itemHolder.hideReplyLine();
                    itemHolder.setReplyText(item + "\n");
                    itemHolder.textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                    itemHolder.textView.setTextColor(getContext().getResources().getColor(R.color.et_hint_text));
                    itemHolder.textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    linearLayout.addView(itemHolder.getView());
                }
                // Trailing empty strings are dropped by split, so "Hi {{guide_menu}}" gives one
                // part and no tail row.
                if (split.length == 2) {
                    RobotTextHolder tailHolder = new RobotTextHolder();
                    tailHolder.hideReplyLine();
                    tailHolder.setReplyText(Html.fromHtml(split[1]));
                    linearLayout.addView(tailHolder.getView());
                }
            } else if (message.articleList != null && message.articleList.size() > 0) {
                RobotTextHolder introHolder = new RobotTextHolder();
                linearLayout.addView(introHolder.getView());
                // The article placeholder is removed outright because the articles are added as
                // separate rows below the intro.
                message.replyMessage = message.replyMessage.replace("{{article_list}}", "");
                introHolder.setReplyText(Html.fromHtml(message.replyMessage));

                for (final Article article : message.articleList) {
                    ArticleHolder articleHolder = new ArticleHolder();
                    articleHolder.titleText.setText(article.title);
                    articleHolder.summaryText.setText(article.summary);
                    if (!TextUtils.isEmpty(article.questionFirstImage)) {
                        // The article image path is joined to the configured host before Glide
                        // loads it.
                        Glide.with(getContext()).load(EweiDeskInfo.getmHost() + article.questionFirstImage).into(articleHolder.linkIcon);
                    }
                    articleHolder.getView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickArticle(article);
                        }
                    });
                    linearLayout.addView(articleHolder.getView());
                }

                // The intro's line and buttons are hidden after the article rows are added; it is
                // the same holder created above.
                introHolder.hideReplyLine();
                if (!TextUtils.isEmpty(message.turnReply)) {
                    RobotTextHolder turnReplyHolder = new RobotTextHolder();
                    turnReplyHolder.hideReplyLine();
                    linearLayout.addView(turnReplyHolder.getView());
                    turnReplyHolder.setReplyText("\n" + message.turnReply);
                } else if (message.replyMessage.contains("</save_ticket>")) {
                    RobotTextHolder ticketHolder = new RobotTextHolder();
                    ticketHolder.showLineHideText();
                    linearLayout.addView(ticketHolder.getView());
                }
            } else if (message.replyMessage.contains("</save_ticket>")) {
                RobotTextHolder replyHolder = new RobotTextHolder();
                linearLayout.addView(replyHolder.getView());
                String textBefore = "", tagText = "", label = "";
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

                Pattern pattern = Pattern.compile("<save_ticket[\\s\\S]*?>(.*?)<\\/save_ticket>");
                Matcher matcher = pattern.matcher(message.replyMessage);
                // When several tags are present, each match overwrites the last, so label ends as
                // the trimmed text of the final tag.
                while (matcher.find()) {
                    tagText = matcher.group(1);
                    label = tagText.trim();
                }

                // With no label the builder stays empty, so the row below shows no text.
                if (!TextUtils.isEmpty(label)) {
                    // Splits on the same pattern as above. parts[0] is the text before the first
                    // tag. parts[1] is the text after it, used only when there is exactly one tag.
                    // For "Not found, <save_ticket x>submit</save_ticket> please" this gives
                    // textBefore "Not found, " (11 chars) and label "submit", so the span covers [11, 17).
                    String[] parts = message.replyMessage.split("<save_ticket[\\s\\S]*?>(.*?)<\\/save_ticket>");
                    textBefore = parts[0];
                    //关联文本样式
                    spannableStringBuilder = new SpannableStringBuilder(textBefore);
                    spannableStringBuilder.append(label);
                    int end = spannableStringBuilder.length();
                    if (parts.length == 2) {
                        spannableStringBuilder.append(parts[1]);
                    }
                    // The clickable span covers only the label, underlined, and opens the ticket
                    // form.
                    spannableStringBuilder.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(true);//显示下划线
                        }

                        @Override
                        public void onClick(View widget) {
                            getContext().startActivity(new Intent(getContext(), SubmitTicketActivity.class));
                        }
                    }, textBefore.length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                replyHolder.setReplyText(spannableStringBuilder);
                // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                replyHolder.textView.setMovementMethod(LinkMovementMethod.getInstance());
                replyHolder.showReplyLine();

            } else {
                RobotTextHolder replyHolder = new RobotTextHolder();
                replyHolder.hideReplyLine();
                linearLayout.addView(replyHolder.getView());
                // The transfer hint is added only during working hours; otherwise the reply text
                // stands alone.
                if (message.isWorktime && !TextUtils.isEmpty(message.turnReply)) {
                    replyHolder.setReplyText(message.replyMessage + "\n" + message.turnReply);
                } else {
                    replyHolder.setReplyText(message.replyMessage);
                }

            }
        }

        /**
         * Builds the one-line notice for operation and log rows. Most cases read
         * message.user.nickname, so those operate values expect a user on the message.
         */
        private void bindOperateItem(OperateHolder holder, ChatLogMessage message) {
            String log = "";
            String time = DateUtils.getIntervalTime(message.createdAt);
            holder.operateText.setVisibility(View.VISIBLE);
            // An empty operate value, such as a plain log entry, leaves the text empty but still
            // visible.
            if (!TextUtils.isEmpty(message.operate)) {
                switch (message.operate) {
                    case "accept_chat":
                        log = String.format("%1$s %2$s 接受了会话请求", time, message.user.nickname);
                        break;
                    case "join_chat":
                    case "response_chat_invite":
                    case "force_join_chat":
                        log = String.format("%1$s %2$s 加入了会话", time, message.user.nickname);
                        break;
                    case "close_chat":
                        log = String.format("%1$s %2$s 结束了会话", time, message.user.nickname);
                        break;
                    case "quit_chat":
                        log = String.format("%1$s %2$s 退出了会话", time, message.user.nickname);
                        break;
                    case "system_closed_chat":
                        log = String.format("%1$s 系统自动结束了会话", time);
                        break;
                    case "request_remote_desk":
                        log = String.format("%1$s %2$s 发起远程桌面请求", time, message.user.nickname);
                        break;
                    case "accept_remote_desk":
                        log = String.format("%1$s %2$s 接受远程桌面请求", time, message.user.nickname);
                        break;
                    case "remote_desk_start":
                        log = String.format("%1$s %2$s 远程桌面请求开始", time, message.user.nickname);
                        break;
                    case "remote_desk_end":
                        log = String.format("%1$s %2$s 远程桌面请求结束", time, message.user.nickname);
                        break;
                    case "reject_remote_desk":
                        log = String.format("%1$s %2$s 拒绝远程桌面请求", time, message.user.nickname);
                        break;
                    case "cancel_remote_desk":
                        log = String.format("%1$s %2$s 取消远程桌面请求", time, message.user.nickname);
                        break;
                    case "accept_video_call":
                        log = String.format("%1$s %2$s 接受视频通话请求 ", time, message.user.nickname);
                        break;
                    case "reject_video_call":
                        log = String.format("%1$s %2$s 拒绝视频通话请求 ", time, message.user.nickname);
                        break;
                    case "request_video_call":
                        log = String.format("%1$s %2$s 发起视频通话请求 ", time, message.user.nickname);
                        break;
                    case "line_up":
                        // queueCount is shown one-based: a queueCount of 2 reads as position 3.
                        log = "您目前排在第" + (message.queueCount + 1) + "位，请耐心等待";
                        break;
                    default:
                        // Unknown operate values hide the notice text so the row collapses.
                        holder.operateText.setVisibility(View.GONE);
                        break;
                }
            }
            holder.operateText.setText(log);
        }

        /**
         * Returns one of four kind strings that bindMessageItem turns into a message type. The
         * MIME type is checked first and the file extension arrays are the fallback; image wins
         * over video, video over audio, and anything unmatched is a plain file.
         */
        private String getAttachmentKind(Attachment attachment) {
            boolean isImage = false;
            boolean isAudio = false;
            boolean isVideo = false;
            // An empty content type skips the switch, leaving only the extension checks; a type
            // outside the listed values does the same.
            if (!TextUtils.isEmpty(attachment.contentType)) {
                switch (attachment.contentType) {
                    case "image/png":
                    case "image/jpeg":
                    case "image/gif":
                        isImage = true;
                        break;
                    case "video/mp4":
                    case "video/avi":
                        isVideo = true;
                        break;
                    case "audio/amr":
                    case "audio/mp3":
                    case "audio/wav":
                        isAudio = true;
                        break;
                }
            }
            if (isImage || FileUtils.endsWithAny(attachment.fileName, getContext().getResources().getStringArray(R.array.ewei_fileEndingImage))) {
                return "reply_img";
            } else if (isVideo || FileUtils.endsWithAny(attachment.fileName, getContext().getResources().getStringArray(R.array.ewei_fileEndingVideo))) {
                return "reply_video";
            } else if (isAudio || FileUtils.endsWithAny(attachment.fileName, getContext().getResources().getStringArray(R.array.ewei_fileEndingAudio))) {
                return "reply_audio";
            }
            return "reply_file";
        }

        /**
         * Any type not listed, including an unknown one, falls back to the text bubble.
         */
        private int getLeftBackgroundRes(String type) {
            switch (type) {
                case "text":
                case "html":
                case "audio":
                    return R.drawable.ewei_client_text;
                case "image":
                case "video":
                case "location":
                    return R.drawable.ewei_client_pic;
                case "file":
                case "knowledge":
                case "robot":
                    return R.drawable.client_annex;
                default:
                    return R.drawable.ewei_client_text;
            }
        }

        /**
         * Right-side types not listed, such as robot or unknown types, get 0, which leaves the
         * bubble without a background.
         */
        private int getRightBackgroundRes(String type) {
            switch (type) {
                case "text":
                case "html":
                case "knowledge":
                case "file":
                case "audio":
                    return R.drawable.my_annex;
                case "image":
                case "video":
                case "location":
                    return R.drawable.my_pic;
            }
            return 0;
        }

//region Inner Class#

        private class OperateHolder extends AbstractViewHolder {
            /**
             * The single text line used for operation and log notices.
             */
            TextView operateText;

            public OperateHolder(int type) {
                super(type);
            }
        }

        /**
         * Views shared by both message sides, filled in getViewHolder and used by bindMessageItem.
         */
        private abstract class MessageHolderBase extends AbstractViewHolder {
            RoundedImageView avatar;
            TextView nameText;
            TextView timeText;
            LinearLayout contentLayout;

            public MessageHolderBase(int type) {
                super(type);
            }
        }

        /**
         * Left rows need nothing beyond the shared views.
         */
        private class LeftMessageHolder extends MessageHolderBase {
            public LeftMessageHolder(int type) {
                super(type);
            }
        }

        private class ProgressHolder extends MessageHolderBase {
            /**
             * Found for right-side rows only; the binding code shown here does not change them.
             */
            ProgressBar progressBar;
            ImageView failureIcon;

            public ProgressHolder(int type) {
                super(type);
            }
        }

//endregion#
    }

    /**
     * Subclasses decide what opening an article does, from robot replies or knowledge rows.
     */
    protected abstract void onClickArticle(Article article);

    /**
     * Receives the attachment, its local path, which may be empty, and the message type after any
     * attachment reclassification.
     */
    protected abstract void onClickAttachment(Attachment attachment, String localUrl, String type);

    /**
     * Reached through onClick from ticket links in text rows.
     */
    protected abstract void onClickTicket(int ticketId);

    /**
     * Receives the location fields stored on the message, as given.
     */
    protected abstract void onClickMap(String latitude, String longitude, String address);

//endregion#

//region ViewHolder#

    private class RobotTextHolder extends InflatedHolder {
        /**
         * The reply text; setReplyText does nothing if the layout lacks it.
         */
        TextView textView;
        View lineView;
        TextView ticketTextView;
        LinearLayout buttonLayout;

        @Override
        protected int getLayoutId() {
            return R.layout.chat_reply_robot_text;
        }

        @Override
        protected void bindViews(View root) {
            textView = root.findViewById(R.id.tv_chat_reply_text);
            ticketTextView = root.findViewById(R.id.tv_chat_reply_text_ticket);
            buttonLayout = root.findViewById(R.id.ll_chat_reply_robot_btn);
            lineView = root.findViewById(R.id.view_chat_reply_line);

            // Every robot text block that has the ticket button opens the ticket form from it,
            // whatever the reply contains.
            if (null != ticketTextView) {
                ticketTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(BaseChatLogActivity.this, SubmitTicketActivity.class));
                    }
                });
            }
        }

        /**
         * Hides the button area and line, leaving only the text. Each view is null-checked since
         * the layout may omit it.
         */
        protected void hideReplyLine() {
            if (null != buttonLayout)
                buttonLayout.setVisibility(View.GONE);
            if (null != lineView)
                lineView.setVisibility(View.GONE);
        }

        protected void showReplyLine() {
            if (null != buttonLayout)
                buttonLayout.setVisibility(View.VISIBLE);
            if (null != lineView)
                lineView.setVisibility(View.VISIBLE);
        }

        /**
         * Used for the ticket-only row after articles: buttons and line show, the text is hidden.
         */
        protected void showLineHideText() {
            if (null != buttonLayout)
                buttonLayout.setVisibility(View.VISIBLE);
            if (null != lineView)
                lineView.setVisibility(View.VISIBLE);
            if (null != textView)
                textView.setVisibility(View.GONE);
        }

        protected void setReplyText(CharSequence text) {
            if (null != textView) {
                textView.setText(text);
            }
        }
    }

    private class VoiceHolder extends InflatedHolder {
        /**
         * Still false while the base constructor runs, because Java runs the superclass
         * constructor before this constructor's body assigns the field.
         */
        private boolean left;
        TextView textView;
        ImageView playIcon;

        public VoiceHolder(boolean left) {
            this.left = left;
            // The base constructor inflated before left was set, so the row is inflated again
            // for its side.
            super.view = LayoutInflater.from(BaseChatLogActivity.this).inflate(getLayoutId(), null);
            bindViews(super.view);
        }

        @Override
        protected int getLayoutId() {
            // Chooses the side's voice layout; during the base constructor it always sees left as
            // false.
            return left ? R.layout.chat_reply_voice_left : R.layout.chat_reply_voice_right;
        }

        @Override
        protected void bindViews(View root) {
            textView = root.findViewById(R.id.tv_chat_reply_voice_text);
            playIcon = root.findViewById(R.id.iv_chat_reply_voice_play);
        }
    }

    private class AnnexHolder extends InflatedHolder {
        /**
         * Filled in bindViews, which the base constructor calls; these fields have no
         * initializers, so Java keeps those values.
         */
        TextView titleText;
        TextView sizeText;
        TextView downloadText;

        @Override
        protected int getLayoutId() {
            return R.layout.chat_reply_annex;
        }

        @Override
        protected void bindViews(View root) {
            titleText = root.findViewById(R.id.tv_chat_reply_annex_title);
            sizeText = root.findViewById(R.id.tv_chat_reply_annex_size);
            downloadText = root.findViewById(R.id.tv_chat_reply_annex_dl);
        }
    }

    private class ArticleHolder extends InflatedHolder {
        /**
         * Used both for robot article lists and for knowledge rows, where the text is filled in
         * later by loadArticleDetail.
         */
        TextView titleText;
        TextView summaryText;
        ImageView linkIcon;

        @Override
        protected int getLayoutId() {
            return R.layout.chat_reply_article;
        }

        @Override
        protected void bindViews(View root) {
            titleText = root.findViewById(R.id.tv_chat_reply_article_title);
            summaryText = root.findViewById(R.id.tv_chat_reply_article_summary);
            linkIcon = root.findViewById(R.id.iv_chat_reply_article_link);
        }
    }

    private class TextMessageHolder extends InflatedHolder {
        /**
         * A ReplyTextView, which reports ticket clicks back through the ClickTicketListener this
         * activity implements.
         */
        ReplyTextView contentView;

        @Override
        protected int getLayoutId() {
            return R.layout.chat_reply_text;
        }

        @Override
        protected void bindViews(View root) {
            contentView = root.findViewById(R.id.tv_chat_reply_text);
        }
    }

    private class PicHolder extends InflatedHolder {
        /**
         * Shared by image and video rows; video rows show the play icon, image rows hide it.
         */
        RoundedImageView imageView;
        ImageView playIcon;
        ImageView background;

        @Override
        protected int getLayoutId() {
            return R.layout.chat_reply_pic;
        }

        @Override
        protected void bindViews(View root) {
            imageView = root.findViewById(R.id.riv_chat_reply_pic);
            background = root.findViewById(R.id.iv_chat_reply_pic_bk);
            playIcon = root.findViewById(R.id.iv_chat_reply_play);
        }
    }

    private class MapHolder extends InflatedHolder {
        /**
         * The map preview reuses the picture view ids with an added address line.
         */
        RoundedImageView imageView;
        TextView addressText;
        ImageView background;

        @Override
        protected int getLayoutId() {
            return R.layout.chat_reply_map;
        }

        @Override
        protected void bindViews(View root) {
            imageView = root.findViewById(R.id.riv_chat_reply_pic);
            background = root.findViewById(R.id.iv_chat_reply_pic_bk);
            addressText = root.findViewById(R.id.tv_chat_reply_map_addr);
        }
    }

    /**
     * Base for the pieces put inside a bubble: the constructor inflates getLayoutId() and calls
     * bindViews on the result. Both run before any subclass constructor body or field initializer,
     * so subclass fields assigned in bindViews must not have initializers, which would overwrite
     * them.
     */
    private abstract class InflatedHolder {
        private View view;

        protected InflatedHolder() {
            // Inflated with no parent, so the caller adds the view to a layout itself.
            this.view = LayoutInflater.from(BaseChatLogActivity.this).inflate(getLayoutId(), null);
            this.bindViews(view);
        }

        protected abstract int getLayoutId();

        protected abstract void bindViews(View root);

        public View getView() {
            return this.view;
        }
    }

//endregion#

//region Add As View#

    protected abstract View addTextView(ChatLogMessage message, boolean isLeft);

    /**
     * Each add method returns the content view for one message kind, or null to leave the bubble
     * empty. The getDefault methods below are the ready-made versions.
     */
    protected abstract View addKnowledgeView(ChatLogMessage message, boolean isLeft);

    protected abstract View addImageView(ChatLogMessage message, boolean isLeft);

    protected abstract View addVideoView(ChatLogMessage message, boolean isLeft);

    protected abstract View addLocationView(ChatLogMessage message, boolean isLeft);

    protected abstract View addAudioView(ChatLogMessage message, boolean isLeft);

    protected abstract View addFileView(ChatLogMessage message, boolean isLeft);

    protected abstract View addUnknownView(ChatLogMessage message, boolean isLeft);

    /**
     * Sets the raw message content and registers this activity so ticket clicks come back through
     * onClick.
     */
    protected final View getDefaultTextView(final ChatLogMessage message, final boolean isLeft) {
        TextMessageHolder holder = new TextMessageHolder();
        holder.contentView.setText(message.content);
        holder.contentView.addClickTicket(this);
        return holder.getView();
    }

    /**
     * Returns an empty article card at once; title, summary and click handling arrive later when
     * the detail request succeeds.
     */
    protected final View getDefaultKnowledgeView(ChatLogMessage message, final boolean isLeft) {
        final ArticleHolder holder = new ArticleHolder();
        loadArticleDetail(message.questionId.toString(), holder.titleText, holder.summaryText, holder.getView());
        return holder.getView();
    }

    private void loadArticleDetail(String questionId, final TextView titleText, final TextView summaryText, final View linkView) {
        // Only the listed fields are requested. On failure the card keeps its empty text and has
        // no click listener.
        ArticleHttp.getInstance().getArticleDetail(questionId, "title,summary,topic.type,id", new RequestListener<Article>() {
            @Override
            public void onSuccess(final Article article, boolean fresh) {
                if (null != article) {
                    titleText.setText(article.title);
                    summaryText.setText(article.summary);
                    linkView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickArticle(article);
                        }
                    });
                }
            }

            @Override
            public void onFailure(HttpErrorInfo error) {

            }
        });
    }

    /**
     * A local file is decoded as a small bitmap; otherwise the remote URL is loaded with a
     * placeholder image. Without an attachment the card is returned with no image and no click.
     */
    protected final View getDefaultImageView(final ChatLogMessage message, final boolean isLeft) {
        PicHolder holder = new PicHolder();
        holder.background.setBackgroundResource(isLeft ? R.drawable.ewei_client_pic : R.drawable.my_pic);
        holder.playIcon.setVisibility(View.GONE);
        Attachment attachment = message.attachment;
        if (null != attachment) {
            if (!TextUtils.isEmpty(attachment.localUrl)) {
                Bitmap bitmap = Utils.getSmallBitmap(attachment.localUrl, 210, 140);
                holder.imageView.setImageBitmap(bitmap);
            } else {
                ImageUtils.loadImage(holder.imageView, R.mipmap.zhanweitu, attachment.contentUrl, false);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the attachment from the message at click time, so the handler sees its
                    // current localUrl.
                    onClickAttachment(message.attachment, message.attachment.localUrl, message.type);
                }
            });
        }
        return holder.getView();
    }

    protected final View getDefaultVideoView(final ChatLogMessage message, final boolean isLeft) {
        PicHolder holder = new PicHolder();
        holder.background.setBackgroundResource(isLeft ? R.drawable.ewei_client_pic : R.drawable.my_pic);
        holder.playIcon.setVisibility(View.VISIBLE);

        Attachment attachment = message.attachment;
        if (!TextUtils.isEmpty(attachment.localUrl)) {
            // A local video gets a micro thumbnail from the file itself; a remote one is loaded
            // from its content URL.
            Bitmap bitmap = Utils.getVideoThumbnail(attachment.localUrl, 180, 120, MediaStore.Images.Thumbnails.MICRO_KIND);
            holder.imageView.setImageBitmap(bitmap);
        } else {
            ImageUtils.loadImage(holder.imageView, R.mipmap.zhanweitu, attachment.contentUrl, true);
        }

        // Only the play icon is clickable on video rows, unlike image rows where the picture
        // itself is.
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAttachment(message.attachment, message.attachment.localUrl, message.type);
            }
        });
        return holder.getView();
    }

    protected final View getDefaultLocationView(final ChatLogMessage message, final boolean isLeft) {
        MapHolder holder = new MapHolder();
        // Address text is set even when there is no attachment; the map picture and its click need
        // one.
        holder.background.setBackgroundResource(isLeft ? R.drawable.ewei_client_pic : R.drawable.my_pic);
        holder.addressText.setText(message.msgAddress);

        Attachment attachment = message.attachment;
        if (null != attachment) {
            if (!TextUtils.isEmpty(attachment.localUrl)) {
                Bitmap bitmap = Utils.getSmallBitmap(attachment.localUrl, 210, 140);
                holder.imageView.setImageBitmap(bitmap);
            } else {
                ImageUtils.loadImage(holder.imageView, R.mipmap.zhanweitu, attachment.contentUrl, false);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMap(message.msgLatitude, message.msgLongitude, message.msgAddress);
                }
            });
        }
        return holder.getView();
    }

    protected final View getDefaultAudioView(final ChatLogMessage message, final boolean isLeft) {
        // A VoiceHolder is built per row for the bubble side, with a fixed starting icon and text
        // colour.
        final VoiceHolder holder = new VoiceHolder(isLeft);
        holder.playIcon.setImageResource(R.mipmap.yuyinfasongwd_3);
        holder.textView.setTextColor(getResources().getColor(R.color.text_button));
        final Attachment attachment = message.attachment;
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap hands this row's attachment and icon to the shared player before
                // starting it.
                getRecordPlayListener().setRecordPlayData(attachment, holder.playIcon);
                getRecordPlayListener().start(isLeft);
            }
        });
        return holder.getView();
    }

    protected final View getDefaultFileView(final ChatLogMessage message, boolean isLeft) {
        AnnexHolder holder = new AnnexHolder();
        // Shows file name and formatted size; only the download text is clickable.
        holder.titleText.setText(message.attachment.fileName);
        holder.sizeText.setText(Utils.getFormatSize(message.attachment.size));
        holder.downloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAttachment(message.attachment, message.attachment.localUrl, message.type);
            }
        });
        return holder.getView();
    }

    protected final View getDefaultUnknownView(ChatLogMessage message, boolean isLeft) {
        // Message types with no known renderer get a fixed placeholder layout.
        return LayoutInflater.from(this).inflate(R.layout.reply_unknown, null);
    }

//endregion#
}

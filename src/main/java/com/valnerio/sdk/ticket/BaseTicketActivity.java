/*
 * Shows one support ticket with its reply thread, and lets the user answer it with text, images,
 * video, voice recordings and locations. The ticket is loaded over HTTP and refreshed when the
 * activity resumes, when socket pushes arrive and when an evaluation returns. Each load redraws
 * the title, the head view and the bottom bar. Replies are loaded as one page into the
 * ReplyAdapter. A new reply is first added locally with sendmsg 1, and binding that row moves it
 * to 2 and starts the upload chain, which ends at 3 on success or 4 on failure. Subclasses supply
 * the optional head view and handle map, chat, ticket and location actions.
 */
package com.valnerio.sdk.ticket;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.base.EweiConfig;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.EweiSetting;
import com.valnerio.sdk.base.EweiWebSocket;
import com.valnerio.sdk.constants.CommonValue;
import com.valnerio.sdk.constants.NetWorkValue;
import com.valnerio.sdk.constants.TicketValue;
import com.valnerio.sdk.entity.Article;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.entity.EvaluateConfig;
import com.valnerio.sdk.entity.EvaluateOptions;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.Page;
import com.valnerio.sdk.entity.Ticket;
import com.valnerio.sdk.entity.TicketComment;
import com.valnerio.sdk.entity.TicketExtra;
import com.valnerio.sdk.entity.TicketPublicLogResult;
import com.valnerio.sdk.entity.socke.TicketCommentPush;
import com.valnerio.sdk.entity.socke.TicketLogPush;
import com.valnerio.sdk.http.ArticleHttp;
import com.valnerio.sdk.http.AttachmentHttp;
import com.valnerio.sdk.http.ConfigHttp;
import com.valnerio.sdk.http.TicketHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.listener.TicketInterface;
import com.valnerio.sdk.listener.UploadInterface;
import com.valnerio.sdk.other.ArticleDetailWebBrowserActivity;
import com.valnerio.sdk.other.PlayVideoActivity;
import com.valnerio.sdk.other.SinglePreviewActivity;
import com.valnerio.sdk.receiver.EweiReceiver;
import com.valnerio.sdk.utility.DateUtils;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.GsonHelper;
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
import com.valnerio.sdk.widget.scrollable.CanScrollVerticallyDelegate;
import com.valnerio.sdk.widget.scrollable.ScrollableLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseTicketActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
		NetWorkList.OnLoadListener, AudioRecordManager.UpdateMicStatusListener {
	/**
	 * Log tag; startTicketActivity also uses it, because that method is static.
	 */
	private static final String TAG = BaseTicketActivity.class.getSimpleName();
	/**
	 * The ticket id as a string, read from the intent; an empty id makes onCreate finish the
	 * activity, and the load and subscribe methods return early on it.
	 */
	private String ticketId;
	/**
	 * Either the copy passed in the intent or the latest server result; it may be null until the
	 * first fresh load succeeds.
	 */
	private Ticket ticket;
	private NetWorkList listView;
	private ReplyAdapter replyAdapter;
	private LinearLayout headContainer;
	private ScrollableLayout scrollLayout;
	private View replyBottomLayout;
	private TextView replyTipText;
	private LinearLayout solvedLayout;
	private Button resolvedButton;
	private Button notResolvedButton;
	private ImageView voiceIcon;
	private ImageView keyboardIcon;
	private EmoticonsEditText replyInput;
	private Button speakButton;// 录音
	private Button sendButton;
	private ImageView addButton;
	private LinearLayout additionLayout;// 添加回复布局
	/**
	 * Mirrors whether additionLayout is visible, so each toggle path can hide the panel without
	 * querying the view.
	 */
	private boolean additionShown = false;
	private TextView cameraText;
	private TextView pictureText;
	private TextView videoText;
	private TextView locationText;
	private RelativeLayout recordLayout;
	private ImageView signal;
	private TextView recordText;// 录制提示语
	private AudioRecordManager audioRecordManager;// 录音管理
	/**
	 * Set only after a fresh, non-null ticket arrives; updateStatusView depends on it before it
	 * reads ticket.getStatus().
	 */
	private boolean ticketLoaded = false;
	private MediaPicker cameraUtils;
	/**
	 * Stays null until the evaluation config request succeeds; updateStatusView treats null as
	 * "evaluation still possible".
	 */
	private EvaluateConfig evaluateConfig;
	/**
	 * Built the first time the video sheet is shown and reused after that, so its two items are
	 * added only once.
	 */
	private ActionSheetDialog actionSheet;
	/** 推送接收者 */
	private SocketReceiver socketReceiver = new SocketReceiver();

	/**
	 * Hook for subclasses; it receives the inflated head view, or null if inflation returned
	 * nothing.
	 */
	protected void initHeadView(View view) {
	}

	/**
	 * Returning null, as here, means no head view is inflated and initHeadView is never called.
	 */
	protected Integer getHeadViewLayout() {
		return null;
	}

	/**
	 * Called on every refresh with the current ticket, which can still be null before the first
	 * load.
	 */
	protected void refreshHeadControl(Ticket ticket) {
	}

	/**
	 * Only video and image attachments open a viewer here; audio, plain files and unknown types do
	 * nothing unless a subclass overrides this method.
	 */
	protected void onClickAttachment(Attachment attachment, String localPath, String type) {
		switch (type) {
			case "reply_video":
				PlayVideoActivity.startActivity(this, attachment);
				break;
			case "reply_img":
				SinglePreviewActivity.startActivity(this, attachment);
				break;
			default:
				break;
		}
	}

	protected void onClickArticle(Article article) {
		// Assumes article.topic is set; loadArticleInto asks for the topic.type field for this
		// reason.
		ArticleDetailWebBrowserActivity.startActivity(this, article.title, article.topic.type, article.id);
	}

	// 抽象方法
	protected abstract void onClickMap(String lat, String lng, String address);

	protected abstract void onClickChat(int chatId);

	protected abstract void onClickTicket(int ticketId);

	protected abstract Boolean isOpenLocation();

	protected abstract void clickMapLocation();

	/**
	 * 启动方法
	 *
	 * @param activity
	 * @param ticket
	 * @param ticketActivityClass
	 */
	public static void startTicketActivity(Activity activity, Ticket ticket, Class<? extends BaseTicketActivity> ticketActivityClass, int requestCode) {
		// Each guard logs and returns without starting anything, so a caller gets no result
		// callback in these cases.
		if (ticket == null || ticket.id == null) {
			LogUtils.error(TAG, "ticket is null or id is null");
			return;
		}
		if (ticketActivityClass == null) {
			LogUtils.error(TAG, "TicketActivity is null");
			return;
		}
		if (!EweiConfig.isInitializer()) {
			LogUtils.error(TAG, "请先初始化sdk");
			return;
		}
		// The id goes in as a string and the full ticket is passed along too, so the title can
		// show at once before the network load.
		Intent intent = new Intent(activity, ticketActivityClass);
		intent.putExtra("ticketId", String.valueOf(ticket.id));
		intent.putExtra("ticket_info", ticket);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run before any request is sent, because every callback writes into the
		// views it looks up.
		setContentView(R.layout.activity_ticket_detail);
		// Without the ticket_info extra the title stays until the ticket has loaded.
		this.ticketId = getIntent().getStringExtra("ticketId");
		this.ticket = (Ticket) getIntent().getSerializableExtra("ticket_info");
		initViews();
		loadEvaluateConfig();
		// Requests an upload token up front, so it should already be there when the first
		// attachment reply is uploaded.
		ConfigHttp.getInstance().requestQiniuToken();
		if (!TextUtils.isEmpty(ticketId)) {
			loadTicket();
			subscribeTicket();
		} else {
			showToast("参数错误，请重试！");
			finish();
		}
	}

	private void subscribeTicket() {
		// The ticket id is passed both as the ticket key and as the subscription id;
		// removeTicketSubscribe later uses only the ticket key.
		EweiWebSocket.getInstance().addTicketSubscribe(this.ticketId, this.ticketId, ticketListener);
		registerReceiver(socketReceiver, SocketReceiver.getIntentFilter());
	}

	/**
	 * Change and log pushes reload the whole ticket, which also reloads the reply list. A comment
	 * push fetches only that one comment.
	 */
	private TicketInterface ticketListener = new TicketInterface() {
		@Override
		public void onTicketChange(String ticketId, String subId, Integer[] types) {
			loadTicket();
		}

		@Override
		public void onTicketComment(String ticketId, String subId, TicketCommentPush push) {
			loadComment(String.valueOf(push.ticketCommentId));
		}

		@Override
		public void onTicketLog(String ticketId, String subId, TicketLogPush push) {
			loadTicket();
		}
	};

	public String getTicketId() {
		return ticketId;
	}

	private void unsubscribeTicket() {
		// 未订阅时（无工单编号）不注销接收者
		if (TextUtils.isEmpty(this.ticketId)) {
			return;
		}
		EweiWebSocket.getInstance().removeTicketSubscribe(this.ticketId);
		unregisterReceiver(socketReceiver);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		initTitle("工单主题", "only");
		this.scrollLayout = findViewById(R.id.sl_ticket_detail);
		// The scroll layout asks the reply list whether it can still scroll in the given
		// direction, so the header collapses or expands only once the list has hit its edge.
		this.scrollLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
			@Override
			public boolean canScrollVertically(int direction) {
				return listView.getListView().canScrollVertically(direction);
			}
		});
		this.headContainer = findViewById(R.id.ll_ticket_detail_head_content);
		this.headContainer.setOnClickListener(this);
		addHeadView();
		this.solvedLayout = findViewById(R.id.ll_ticket_solved_content);
		this.notResolvedButton = findViewById(R.id.btn_ticket_not_resolved);
		this.resolvedButton = findViewById(R.id.btn_ticket_resolved);
		this.resolvedButton.setOnClickListener(this);
		this.notResolvedButton.setOnClickListener(this);
		this.replyBottomLayout = findViewById(R.id.ll_ticket_reply_bottom);
		this.replyTipText = findViewById(R.id.tv_ticket_reply_deltip);
		this.voiceIcon = findViewById(R.id.iv_chat_voice);
		this.voiceIcon.setOnClickListener(this);
		this.keyboardIcon = findViewById(R.id.iv_chat_keyboard);
		this.keyboardIcon.setOnClickListener(this);
		this.replyInput = findViewById(R.id.eet_chat_reply);
		this.replyInput.addTextChangedListener(this);
		this.replyInput.setOnTouchListener(new View.OnTouchListener() {
			// Returns false, so the edit text still gets the touch; this only collapses the header
			// and hides the attachment panel.
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					scrollLayout.closeupHeader();
					if (additionShown) {
						additionShown = false;
						additionLayout.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		this.addButton = findViewById(R.id.iv_chat_add);
		this.addButton.setOnClickListener(this);
		this.sendButton = findViewById(R.id.btn_chat_send);
		this.sendButton.setOnClickListener(this);
		this.additionLayout = findViewById(R.id.ll_chat_addition);
		this.cameraText = findViewById(R.id.tv_camera);
		this.cameraText.setOnClickListener(this);
		this.pictureText = findViewById(R.id.tv_picture);
		this.pictureText.setOnClickListener(this);
		this.videoText = findViewById(R.id.tv_video);
		this.videoText.setOnClickListener(this);
		this.locationText = findViewById(R.id.tv_location);
		this.locationText.setOnClickListener(this);
		Boolean isOpen = isOpenLocation();
		// A null answer from the subclass is treated the same as false, and the location entry is
		// hidden.
		if (isOpen == null || (!isOpen)) {
			this.locationText.setVisibility(View.GONE);
		}
		this.speakButton = findViewById(R.id.btn_chat_speak);
		this.speakButton.setOnTouchListener(new RecordTouchListener());
		this.recordLayout = findViewById(R.id.rl_ticket_reply_record);
		this.signal = findViewById(R.id.iv_ticket_reply_record_signal);
		this.recordText = findViewById(R.id.tv_ticket_reply_record_tip);
		this.audioRecordManager = new AudioRecordManager(this);
		// Runs before listView is assigned; that works because refreshTicket never touches the
		// list.
		refreshTicket();
		this.listView = findViewById(R.id.xlv_ticket_reply);
		this.listView.setPullLoadEnable(false);
		this.replyAdapter = new ReplyAdapter(this);
		this.listView.setAdapter(this.replyAdapter);
		this.listView.setOnLoadListener(this);
		this.listView.setAnimation(false);
		// The adapter keeps its own copy of the id, so it can compare ticket links found in
		// replies against the current ticket.
		this.replyAdapter.setTicketId(ticketId);
		this.listView.setPullLoadEnable(false);
	}

	protected void setTicketTitle(String subject) {
		// An empty subject leaves the current title as it is.
		if (mTvTitle != null && !TextUtils.isEmpty(subject)) {
			mTvTitle.setText(subject);
		}
	}

	/**
	 * 添加头布局
	 */
	private void addHeadView() {
		// getHeadViewLayout is called twice, so an override should return the same value on each
		// call.
		if (getHeadViewLayout() != null) {
			View view = LayoutInflater.from(this).inflate(getHeadViewLayout(), null);
			if (view != null) {
				this.headContainer.addView(view);
				// The header's measured height caps how far the scroll layout can move.
				this.scrollLayout.setMaxScrollY(view.getHeight());
			}
			initHeadView(view);
		}
	}

	private void refreshTicket() {
		// The subclass head is refreshed first, even when ticket is still null.
		refreshHeadControl(ticket);
		if (ticket != null) {
			this.mTvTitle.setText(ticket.subject);
		}
		// solved、closed、deleted、suspended
		updateStatusView();
		// The toast appears when there is no network, and also whenever no ticket has been passed
		// in or loaded yet.
		if (!Utils.haveNet(this) || ticket == null) {
			showToast("请检查网络状态！");
		}
	}

	/**
	 * 设置底部回复栏状态和已解决，未解决布局状态
	 */
	private void updateStatusView() {
		// Before the first fresh load, ticket may be null, so the bars keep their layout defaults.
		if (!ticketLoaded) {
			return;
		}
		switch (ticket.getStatus()) {
			case "solved":
				// A solved ticket shows the resolved / not resolved buttons only while it has no
				// evaluation and evaluation is not known to be off. For example, with
				// evaluateConfig still null and no evaluation, the buttons appear.
				if (ticket.evaluate != null || (evaluateConfig != null && !evaluateConfig.open)) {
					replyTipText.setText("工单已处理完毕");
					replyBottomLayout.setVisibility(View.GONE);
					replyTipText.setVisibility(View.VISIBLE);
					solvedLayout.setVisibility(View.GONE);
				} else {
					replyBottomLayout.setVisibility(View.GONE);
					replyTipText.setVisibility(View.GONE);
					solvedLayout.setVisibility(View.VISIBLE);
				}
				break;
			case "closed":
				replyTipText.setText("工单已关闭");
				replyBottomLayout.setVisibility(View.GONE);
				replyTipText.setVisibility(View.VISIBLE);
				solvedLayout.setVisibility(View.GONE);
				break;
			case "deleted":
				replyTipText.setText("工单已删除");
				replyBottomLayout.setVisibility(View.GONE);
				replyTipText.setVisibility(View.VISIBLE);
				solvedLayout.setVisibility(View.GONE);
				break;
			case "suspended":
				replyBottomLayout.setVisibility(View.GONE);
				replyTipText.setVisibility(View.VISIBLE);
				solvedLayout.setVisibility(View.GONE);
				replyTipText.setText("工单已隔离");
				break;
			// Any other status, including open ones, shows the normal reply bar.
			default:
				solvedLayout.setVisibility(View.GONE);
				replyBottomLayout.setVisibility(View.VISIBLE);
				replyTipText.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * 加载评价配置
	 */
	private void loadEvaluateConfig() {
		TicketHttp.getInstance().getEvaluateConfig(new RequestListener<EvaluateConfig>() {
			@Override
			public void onSuccess(EvaluateConfig result, boolean fresh) {
				hideLoadingDialog();
				// A success with a null result still leaves a default EvaluateConfig, which is
				// non-null; a failure leaves the field null.
				evaluateConfig = new EvaluateConfig();
				if (result != null) {
					evaluateConfig = result;
					// Any question option whose default is null gets a fixed string default, so
					// later code never meets a null default.
					for (EvaluateOptions options : evaluateConfig.getQuestionOptions()) {
						if (options.defaultValue == null) {
							options.defaultValue = "flase";
						}
					}
				}
			}

			@Override
			public void onFailure(HttpErrorInfo error) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both buttons open the evaluation screen. ticket_suggest is true only for "resolved", and
		// the result code brings control back to onActivityResult, which reloads the ticket.
		if (id == R.id.btn_ticket_not_resolved || id == R.id.btn_ticket_resolved) {
			Intent intent = new Intent(BaseTicketActivity.this, TicketSuggestActivity.class);
			intent.putExtra("ticket_info", ticket);
			intent.putExtra("ticket_suggest", v.getId() == R.id.btn_ticket_resolved);
			startActivityForResult(intent, CommonValue.REQUEST_CODE_SUGGEST);
		} else if (id == R.id.ll_ticket_detail_head_content) {
			// 滑动至初始位置
			scrollLayout.closeupHeader();
		} else if (id == R.id.iv_chat_voice) {
			// Voice mode swaps the text field for the hold-to-talk button, and hides the keyboard
			// and the attachment panel.
			voiceIcon.setVisibility(View.GONE);
			keyboardIcon.setVisibility(View.VISIBLE);
			replyInput.setVisibility(View.GONE);
			speakButton.setVisibility(View.VISIBLE);
			hideSoftKeyboard(replyInput);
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
			replyInput.setVisibility(View.VISIBLE);
		} else if (id == R.id.iv_chat_add) {
			// The panel toggles 200 ms after the keyboard is asked to hide, not at once; the flag
			// flips inside the delayed runnable.
			hideSoftKeyboard(replyInput);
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
		} else if (id == R.id.btn_chat_send) {
			// sendTextReply reads the input before it is cleared; an empty trimmed text shows a
			// toast and sends nothing, but the field is still cleared.
			sendTextReply();
			replyInput.setText("");
		} else if (id == R.id.tv_camera) {
			getCameraUtils().openCamera();
		} else if (id == R.id.tv_picture) {
			getCameraUtils().pickMultipleImages();
		} else if (id == R.id.tv_video) {
			showVideoSheet();
		} else if (id == R.id.tv_location) {
			clickMapLocation();
		}
	}

	private void showVideoSheet() {
		// Creates the picker here as well, so the sheet's items and getCameraUtils share the same
		// MediaPicker instance.
		if (cameraUtils == null) {
			cameraUtils = new MediaPicker(this);
		}
		if (actionSheet == null) {
			actionSheet = new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true)
					.setCancelable(true).addSheetItem("选择视频", ActionSheetDialog.SheetItemColor.Gray,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									getCameraUtils().pickVideo();
								}
							}).addSheetItem("录制视频", ActionSheetDialog.SheetItemColor.Gray,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									getCameraUtils().recordVideo();
								}
							});
		}
		actionSheet.show();
	}

	/**
	 * Creates the picker lazily and keeps it; onActivityResult reads the camera image path from
	 * this same instance.
	 */
	public MediaPicker getCameraUtils() {
		if (cameraUtils == null) {
			cameraUtils = new MediaPicker(this);
		}
		return cameraUtils;
	}

	private void loadReplyLog() {
		if (TextUtils.isEmpty(this.ticketId)) {
			return;
		}
		// Page 1 with Integer.MAX_VALUE as the size asks for every comment in one request, newest
		// first, so onLoadMore has nothing to do and pull-to-load stays off.
		Page page = new Page(1, Integer.MAX_VALUE, "id DESC");
		TicketHttp.getInstance().listTicketComment(page, Integer.valueOf(this.ticketId), new RequestListener<TicketPublicLogResult>() {
			@Override
			public void onSuccess(TicketPublicLogResult result, boolean fresh) {
				stopLoadMore();
				// New comments are added only when the result is fresh. The "no data" view shows
				// only while the list is still empty.
				if (fresh && result != null && !result.empty) {
					if (result.list != null && result.list.size() > 0) {
						// A reply still queued here (sendmsg 1) is not on the server yet, so it
						// stays on top of the fresh list, oldest first as it was added.
						List<TicketComment> queued = new ArrayList<>();
						// Collects the replies that have not yet been sent, so they can be added
						// again after the server list; addComment drops any that are already
						// present.
						for (TicketComment reply : replyAdapter.getList()) {
							if (reply != null && reply.sendmsg == 1) {
								queued.add(0, reply);
							}
						}
						replyAdapter.addList(result.list);
						for (TicketComment reply : queued) {
							replyAdapter.addComment(reply);
						}
						listView.hideNetWork();
						// Position 0 is the top of the list, which holds the newest entries in
						// this id DESC order.
						listView.getListView().setSelection(0);
					}
				} else if (replyAdapter != null && replyAdapter.getCount() == 0) {
					listView.showNoData(NetWorkValue.NETWORK_NODATA_TICKET);
				}
			}

			@Override
			public void onFailure(HttpErrorInfo error) {
				// Failure shows the no-network view only when nothing has been shown yet;
				// otherwise the old list stays up.
				if (replyAdapter != null && replyAdapter.getCount() == 0) {
					listView.showNoNetWork();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the socket subscription and the receiver, then clears the adapter's list.
		unsubscribeTicket();
		if (replyAdapter != null) {
			replyAdapter.removeAll();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code is handled only on RESULT_OK; a cancelled pick or capture does
		// nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case CommonValue.REQUEST_CODE_CAMERA: {
					// 拍照返回
					Bitmap bitmap = Utils.getSmallBitmap(getCameraUtils().getImagePath());
					String path = TempFileManager.saveImageFile(this, System.currentTimeMillis() + ".jpg", bitmap);
					sendFileReply(path);
				}
				break;
				case CommonValue.REQUEST_CODE_PHOTO: {
					// 选择图片
					ArrayList<Media> medias = data.getParcelableArrayListExtra("select_result");
					if (medias != null && medias.size() > 0) {
						// Each picked image is sent on its own delay, 300 ms times index. Because
						// index is raised before use, the first goes at 600 ms, the second at 900
						// ms, and so on. This spreads the replies apart so each gets its own
						// createdAt and uId.
						int index = 1;
						for (final Media media : medias) {
							index += 1;
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									sendFileReply(media.path);
								}
							}, 300 * index);
						}
					}
				}
				break;
				case CommonValue.REQUEST_CODE_CAMERA_VIDEO: {
					// 录制视频返回
					String videoPath = data.getStringExtra("code_video");
					// A missing path and the literal text "null" are both treated as "no file".
					if (TextUtils.isEmpty(videoPath) || "null".equals(videoPath)) {
						showToast("无法获取视频文件！");
					} else {
						sendVideoReply(videoPath);
					}
				}
				break;
				case CommonValue.REQUEST_CODE_VIDEO: {
					// 选择了视频
					ArrayList<Media> medias = data.getParcelableArrayListExtra("select_result");
					if (medias != null && medias.size() > 0) {
						// Only the first selected video is sent.
						sendVideoReply(medias.get(0).path);
					}
				}
				break;
				case CommonValue.REQUEST_CODE_SUGGEST:
					// 工单提交评价
					loadTicket();
					break;
			}
		}
	}

	/**
	 * Level -1 ends the recording. Level 0 up to 4 each have their own icon, 5 to 10 share the
	 * highest icon, and any other value falls back to the lowest.
	 */
	@Override
	public void updateMicStatus(int micStatus) {
		switch (micStatus) {
			case -1:
				this.recordLayout.setVisibility(View.INVISIBLE);
				try {
					long time = this.audioRecordManager.stopRecording();
					// Integer division of milliseconds: 1999 ms gives 1 and is rejected as too
					// short, while 2000 ms gives 2 and is sent. A recording must therefore last at
					// least two seconds.
					if (time / 1000 > 1) {
						// The recorded audio file goes through the same attachment path as videos,
						// with width and height set to 0.
						sendVideoReply(this.audioRecordManager.getmRecAudioFile().toString());
					} else {
						this.recordLayout.setVisibility(View.GONE);
						showToast(R.string.record_time_too_short);
					}
				} catch (Exception e) {
					LogUtils.i(TAG, e.toString());
				}
				break;
			case 0:
				this.signal.setImageResource(R.mipmap.chat_icon_voice1);
				break;
			case 1:
				this.signal.setImageResource(R.mipmap.chat_icon_voice2);
				break;
			case 2:
				this.signal.setImageResource(R.mipmap.chat_icon_voice3);
				break;
			case 3:
				this.signal.setImageResource(R.mipmap.chat_icon_voice4);
				break;
			case 4:
				this.signal.setImageResource(R.mipmap.chat_icon_voice5);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				this.signal.setImageResource(R.mipmap.chat_icon_voice6);
				break;
			default:
				this.signal.setImageResource(R.mipmap.chat_icon_voice1);
				break;
		}
	}

	@Override
	public void onRefresh() {
		this.loadReplyLog();
	}

	private void stopLoadMore() {
		this.listView.stopLoad();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Second step of an attachment send: the file has been uploaded and contentUrl is set; this
	 * now records the attachment and then posts the comment.
	 */
	private void resendAttachmentComment(final TicketComment reply, final ProgressBar progressBar, final ImageView errorView) {
		uploadCommentAttachment(reply, progressBar, errorView);
	}

	/**
	 * Text replies go straight to posting the comment, with no upload step.
	 */
	private void resendTextComment(final TicketComment reply, final ProgressBar progressBar, final ImageView errorView) {
		sendCommentToServer(reply, progressBar, errorView);
	}

	/**
	 * 上传附件服务
	 */
	private void uploadCommentAttachment(final TicketComment reply, final ProgressBar progressBar, final ImageView errorView) {
		// Only the first attachment is saved, which is the only one the send helpers ever add. The
		// server id it returns goes into the comment before it is posted.
		AttachmentHttp.getInstance().saveAttachment(reply.attachments.get(0), new RequestListener<Attachment>() {
			@Override
			public void onSuccess(Attachment result, boolean fresh) {
				if (result != null) {
					reply.attachments.get(0).id = result.id;
					sendCommentToServer(reply, progressBar, errorView);
				} else {
					// State 4 marks the row as failed, and tapping the failure icon offers a
					// resend.
					reply.sendmsg = 4;
					progressBar.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(HttpErrorInfo error) {
				reply.sendmsg = 4;
				progressBar.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 发送评论到服务器
	 */
	private void sendCommentToServer(final TicketComment reply, final ProgressBar progressBar, final ImageView errorView) {
		// The comment carries a minimal Ticket that holds just the id; new Integer fails if
		// ticketId is not numeric.
		reply.ticket = new Ticket();
		reply.ticket.id = new Integer(this.ticketId);
		// A reply whose fresh flag is false counts as a failure, the same as onFailure.
		TicketHttp.getInstance().sendTicketReply(Integer.valueOf(ticketId), reply, new RequestListener<TicketComment>() {
			@Override
			public void onSuccess(TicketComment result, boolean fresh) {
				if (fresh) {
					// State 3 means sent; rebinding a row in state 3 shows neither the spinner nor
					// the error icon.
					reply.sendmsg = 3;
					progressBar.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
				} else {
					reply.sendmsg = 4;
					progressBar.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(HttpErrorInfo error) {
				reply.sendmsg = 4;
				progressBar.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 录音touch事件
	 */
	class RecordTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Without the audio permission, the request is made and false is returned, so
					// this gesture gets no ACTION_UP here and nothing is recorded.
					if (!EasyPermissions.hasPermissions(BaseTicketActivity.this, Manifest.permission.RECORD_AUDIO)) {
						EasyPermissions.requestPermissions(BaseTicketActivity.this, "请允许使用录音权限，便于语音发送。",
								CommonValue.VALUE_RECORD_AUDIO_CODE, new String[]{Manifest.permission.RECORD_AUDIO});
						return false;
					}
					if (!Utils.checkSDCard()) {
						showToast(R.string.record_need_sdcard);
						return false;
					}
					try {
						// If starting fails, the overlay is hidden and the recorder is stopped,
						// but true is still returned, so the matching UP still comes here.
						v.setPressed(true);
						recordLayout.setVisibility(View.VISIBLE);
						recordText.setText(getString(R.string.record_finger_leave));
						audioRecordManager.startRecording();
					} catch (Exception e) {
						recordLayout.setVisibility(View.GONE);
						audioRecordManager.stopRecording();
					}
					return true;
				// Same two-second rule as updateMicStatus. Either path can end a recording, and
				// both send it the same way.
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					recordLayout.setVisibility(View.INVISIBLE);
					try {
						long time = audioRecordManager.stopRecording();
						if (time / 1000 > 1) {
							sendVideoReply(audioRecordManager.getmRecAudioFile().toString());
						} else {
							recordLayout.setVisibility(View.GONE);
							showToast(R.string.record_time_too_short);
						}
					} catch (Exception e) {
						LogUtils.i(TAG, e.toString());
					}
					return true;
				// Any other action, including ACTION_CANCEL, is not consumed.
				default:
					return false;
			}
		}
	}

	private void sendTextReply() {
		TicketComment reply = new TicketComment();
		reply.open = true;
		reply.type = TicketValue.TYPE_CHAT_TEXT;
		// The trimmed text is what gets sent, so leading and trailing spaces are dropped.
		reply.content = replyInput.getText().toString().trim();
		if (TextUtils.isEmpty(reply.content)) {
			showToast("回复消息不能为空");
			return;
		}
		fillTicketLog(reply);
	}

	private void sendFileReply(String path) {
		TicketComment reply = new TicketComment();
		reply.open = true;
		reply.type = TicketValue.TYPE_CHAT_ATTACHMENT;
		Attachment attachment = new Attachment();
		attachment.fileName = FileUtils.getFileName(path);
		attachment.contentType = FileUtils.getMimeType(path, this);
		attachment.size = FileUtils.getFileSize(path);
		// getImageSize is expected to return width at index 0 and height at index 1.
		int[] size = FileUtils.getImageSize(path);
		attachment.width = size[0];
		attachment.height = size[1];
		attachment.localUrl = path;
		reply.attachments.add(attachment);
		fillTicketLog(reply);
	}

	private void sendVideoReply(String path) {
		TicketComment reply = new TicketComment();
		reply.open = true;
		reply.type = TicketValue.TYPE_CHAT_ATTACHMENT;
		Attachment attachment = new Attachment();
		attachment.fileName = FileUtils.getFileName(path);
		attachment.contentType = FileUtils.getMimeType(path, this);
		attachment.size = FileUtils.getFileSize(path);
		// Videos and recordings are sent with zero dimensions; only images and map snapshots
		// measure the file.
		attachment.width = 0;
		attachment.height = 0;
		attachment.localUrl = path;
		reply.attachments.add(attachment);
		fillTicketLog(reply);
	}

	/**
	 * Every outgoing reply passes through here: it gets the current user, a local timestamp, the
	 * device maker and a fresh uId. Then it is added at the top of the list, and binding it starts
	 * the send.
	 */
	public void fillTicketLog(TicketComment reply) {
		reply.user = EweiDeskInfo.getUser();
		reply.createdAt = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
		reply.equipment = Build.MANUFACTURER;
		// Only a reply still in the default state 0 becomes queued (1); a reply passed in with
		// another state keeps it.
		if (reply.sendmsg == 0) {
			reply.sendmsg = 1;
		}
		// The uId is what addComment uses to drop a second copy of the same local reply, for
		// example when loadReplyLog adds queued replies again.
		reply.uId = Utils.getUid();
		replyAdapter.addComment(reply);
		listView.hideNetWork();
		listView.getListView().setSelection(0);
	}

	protected void addLocationReply(String path, double latitude, double longitude, String address) {
		// Invalid coordinates are logged and dropped, with no message to the user.
		if (!Utils.isLocation(latitude, longitude)) {
			LogUtils.e(TAG, "Location is Error" + String.format("%1$f,%2$f,%3$s", latitude, longitude, address));
			return;
		}
		// Rounds half-up to 8 decimal places, for example 30.123456789 becomes 30.12345679.
		double lat = new BigDecimal(latitude).setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
		double lng = new BigDecimal(longitude).setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
		TicketComment reply = new TicketComment();
		reply.open = true;
		reply.type = TicketValue.TYPE_CHAT_POSITION;
		// The content is written as "lat,lng,address", which bindContent type 2 later splits on
		// commas.
		reply.content = String.format("%1$f,%2$f,%3$s", lat, lng, address);
		Attachment attachment = new Attachment();
		attachment.fileName = FileUtils.getFileName(path);
		attachment.contentType = FileUtils.getMimeType(path, this);
		attachment.size = FileUtils.getFileSize(path);
		int[] size = FileUtils.getImageSize(path);
		attachment.width = size[0];
		attachment.height = size[1];
		attachment.localUrl = path;
		reply.attachments.add(attachment);
		fillTicketLog(reply);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-only input counts as empty, so the add button stays and the send button stays
		// hidden.
		if (!TextUtils.isEmpty(s.toString().trim())) {
			if (addButton.isShown()) {
				addButton.setVisibility(View.GONE);
				sendButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (sendButton.isShown()) {
				sendButton.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on first start both call loadTicket; each
		// call shows and hides the loading dialog.
		if (ticketId != null) {
			this.loadTicket();
		}
	}

	private void loadTicket() {
		if (TextUtils.isEmpty(ticketId)) {
			return;
		}
		this.showLoadingDialog(null);
		// Integer.parseInt throws on a non-numeric id; only emptiness is checked above.
		TicketHttp.getInstance().getTicket(Integer.valueOf(Integer.parseInt(ticketId)), new RequestListener<Ticket>() {
			@Override
			public void onSuccess(Ticket result, boolean fresh) {
				hideLoadingDialog();
				// Only a fresh, non-null result counts as loaded. It redraws the ticket and then
				// reloads the whole reply list.
				if (fresh && result != null) {
					ticketLoaded = true;
					ticket = result;
					refreshTicket();
					loadReplyLog();
				} else {
					// If the ticket has never loaded, both bottom bars are hidden and the replies
					// are still fetched; if it loaded before, the old state stays and only the
					// toast appears.
					if (!ticketLoaded) {
						replyTipText.setVisibility(View.GONE);
						replyBottomLayout.setVisibility(View.GONE);
						onRefresh();
					}
					showToast("获取工单详情失败");
				}
			}

			@Override
			public void onFailure(HttpErrorInfo error) {
				hideLoadingDialog();
				// Both permission_denied and business_error close the screen; any other error
				// shows the server's description when it has one.
				if (error != null && (Utils.equals("permission_denied", error.error) || Utils.equals("business_error", error.error))) {
					showToast("无该工单访问权限");
					finish();
				} else if (error != null && !TextUtils.isEmpty(error.error_description)) {
					ToastUtils.showToast(error.error_description);
				} else {
					showToast("获取工单详情失败");
				}
			}
		});
	}

	private void loadComment(String ticketCommentId) {
		// A push for a comment that is already listed needs no request.
		if (replyAdapter != null && replyAdapter.hasComment(ticketCommentId)) {
			return;
		}
		TicketHttp.getInstance().getLatestTicketComment(ticketCommentId, new RequestListener<TicketComment>() {
			@Override
			public void onSuccess(TicketComment result, boolean fresh) {
				if (result != null) {
					replyAdapter.addComment(result);
					listView.hideNetWork();
					listView.getListView().setSelection(0);
				}
			}

			@Override
			public void onFailure(HttpErrorInfo error) {
			}
		});
	}

	/**
	 * 工单详情回复列表
	 */
	class ReplyAdapter extends BaseListAdapter<TicketComment> implements ReplyTextView.ClickTicketListener {
		private UploadUtils uploader;
		private String ticketId;
		private ComAlertDialog resendDialog;
		private RecordPlayClickListener playClickListener;

		public ReplyAdapter(BaseActivity context) {
			super(context);
			// One uploader and one voice player are made per adapter and shared by all rows.
			uploader = new UploadUtils(context);
			playClickListener = new RecordPlayClickListener(context);
		}

		public void setTicketId(String ticketId) {
			this.ticketId = ticketId;
		}

		@Override
		protected int getLayout() {
			return R.layout.listview_item_ticket_reply;
		}

		/**
		 * Drops the reply if any listed comment has the same non-null uId, or the same
		 * getIdNotNull value; otherwise it is appended through the base class.
		 */
		public void addComment(TicketComment reply) {
			for (TicketComment ticketReply : getList()) {
				if (ticketReply != null && reply.uId != null && Utils.equals(reply.uId, ticketReply.uId)) {
					return;
				}
				// 过滤掉重复添加的数据
				if (ticketReply != null && Utils.equals(reply.getIdNotNull(), ticketReply.getIdNotNull())) {
					return;
				}
			}
			// Calls the super method directly because appendData is overridden below to call this
			// method, and calling it here would loop forever.
			super.appendData(reply);
		}

		@Override
		protected ReplyAdapter.AbstractViewHolder getViewHolder(View convertView) {
			ReplyViewHolder viewHolder = new ReplyViewHolder();
			viewHolder.avatarView = convertView.findViewById(R.id.riv_ticket_reply_head);
			viewHolder.nameText = convertView.findViewById(R.id.tv_ticket_reply_name);
			viewHolder.timeText = convertView.findViewById(R.id.tv_ticket_reply_time);
			viewHolder.contentLayout = convertView.findViewById(R.id.ll_ticket_reply_content);
			viewHolder.sendProgress = convertView.findViewById(R.id.pb_ticket_sendmsg);
			viewHolder.failureIcon = convertView.findViewById(R.id.iv_ticket_sendmsg_failure);
			viewHolder.operateLogText = convertView.findViewById(R.id.tv_chat_reply_operate_log);
			return viewHolder;
		}

		protected void bindComment(ReplyAdapter.AbstractViewHolder holder, TicketComment comment, int position) {
			// 判断是否发送成功
			ReplyViewHolder viewHolder = (ReplyViewHolder) holder;
			// Both indicators are reset first, because a recycled row may still show the state of
			// another comment.
			viewHolder.sendProgress.setVisibility(View.GONE);
			viewHolder.failureIcon.setVisibility(View.GONE);
			if (comment != null) {
				final ProgressBar progressBar = viewHolder.sendProgress;
				final ImageView errorView = viewHolder.failureIcon;

				// The failure icon is given a new listener on each bind, so it always resends the
				// comment this row now shows.
				errorView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showResendDialog(comment, progressBar, errorView);
					}
				});
				// States 2 (sending) and 4 (failed) show an indicator; states 1 and 3 keep both
				// hidden until sendPendingComment changes them.
				switch (comment.sendmsg) {
					case 2:
						viewHolder.sendProgress.setVisibility(View.VISIBLE);
						viewHolder.failureIcon.setVisibility(View.GONE);
						break;
					case 4:
						viewHolder.sendProgress.setVisibility(View.GONE);
						viewHolder.failureIcon.setVisibility(View.VISIBLE);
						break;
				}
				// The current user's own replies get one background and everyone else's get
				// another; a comment with no user counts as someone else's.
				if (comment.user != null && Utils.equals(EweiDeskInfo.getUserId(), String.valueOf(comment.user.id))) {
					viewHolder.contentLayout.setBackgroundResource(R.drawable.ewei_client_text);
				} else {
					viewHolder.contentLayout.setBackgroundResource(R.drawable.engineer_annex);
				}
				bindHeader(viewHolder, comment);
				bindContent(viewHolder, comment);
				// Called on every bind, but it acts only on state 1 and moves that state on to 2
				// at once, so a row is not sent twice when it is rebound.
				sendPendingComment(comment, viewHolder.sendProgress, viewHolder.failureIcon);
			}
		}

		/**
		 * 绑定头部
		 */
		private void bindHeader(ReplyViewHolder viewHolder, TicketComment comment) {
			ImageUtils.loadHead(viewHolder.avatarView, comment.user == null ? "" : comment.user.getPhotoUrl());
			viewHolder.nameText.setText(comment.user == null ? "" : comment.user.nickname);
			viewHolder.timeText.setText(DateUtils.getIntervalTime(comment.createdAt));
		}

		/**
		 * 构建回复内容
		 */
		private void bindContent(ReplyViewHolder viewHolder, TicketComment comment) {
			// The content area is rebuilt from scratch on every bind.
			viewHolder.contentLayout.removeAllViews();
			// The type sets the layout: 0 chat, 1 article, 2 map, 3 plain text, 4 text and/or
			// attachments, 5 link card, 7 asset card; any other value, including 6, shows the
			// unknown layout.
			int type = getReplyType(comment);
			View contentView = null;
			switch (type) {
				case 0:
					contentView = LayoutInflater.from(this.getmContext()).inflate(R.layout.ticket_reply_chat, null);
					View chatLayout = contentView.findViewById(R.id.ll_ticket_chat);
					String chatId = "";
					if (comment.chat != null && comment.chat.id != null) {
						chatId = String.valueOf(comment.chat.id);
					}
					if (TextUtils.isEmpty(chatId) && comment.chat != null && comment.chat.id != null) {
						chatId = String.valueOf(comment.chat.id);
					}
					final String finalChatId = chatId;
					chatLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Integer.valueOf needs a numeric chat id; type 0 is chosen only when
							// chat.id is non-null.
							onClickChat(Integer.valueOf(finalChatId));
						}
					});
					((TextView) contentView.findViewById(R.id.tv_ticket_reply_text)).setText(String.format("会话: %1$s", String.valueOf(comment.chat.id)));
					viewHolder.contentLayout.addView(contentView);
					break;
				case 1:
					contentView = LayoutInflater.from(this.getmContext()).inflate(R.layout.ticket_reply_article, null);
					// The article card is inflated empty and filled in when the async request
					// returns.
					this.loadArticleInto(String.valueOf(comment.questionId), contentView);
					viewHolder.contentLayout.addView(contentView);
					break;
				case 2:
					contentView = LayoutInflater.from(this.getmContext()).inflate(R.layout.ticket_reply_map, null);
					RoundedImageView mapPic = contentView.findViewById(R.id.riv_ticket_reply_pic);
					TextView mapText = contentView.findViewById(R.id.tv_ticket_reply_map_addr);
					String contentUrl = "";
					String localUrl = "";
					if (comment.attachments != null && comment.attachments.size() > 0) {
						contentUrl = comment.attachments.get(0).contentUrl;
						localUrl = comment.attachments.get(0).localUrl;
					}
					// A local file, if present, is drawn from disk; otherwise the remote image is
					// loaded, with a placeholder shown until then.
					if (!TextUtils.isEmpty(localUrl)) {
						mapPic.setImageBitmap(Utils.getSmallBitmap(localUrl));
					} else {
						ImageUtils.loadImage(mapPic, R.mipmap.zhanweitu, contentUrl, false);
					}
					if (!TextUtils.isEmpty(comment.content)) {
						// Needs exactly three comma parts. "30.1,120.2,Main St" shows "Main St",
						// while an address that itself contains a comma gives four parts, so no
						// address is shown and the tap does nothing.
						String[] parts = comment.content.split(",");
						if (parts.length == 3) {
							mapText.setText(parts[2]);
						}
					}
					mapPic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(comment.content)) {
								String[] parts = comment.content.split(",");
								if (parts.length == 3) {
									onClickMap(parts[0], parts[1], parts[2]);
								}
							}
						}
					});
					viewHolder.contentLayout.addView(contentView);
					break;
				case 3:
					contentView = LayoutInflater.from(this.getmContext()).inflate(R.layout.ticket_reply_text, null);
					((TextView) contentView.findViewById(R.id.tv_ticket_reply_text)).setText(comment.content);
					viewHolder.contentLayout.addView(contentView);
					break;
				case 4:
					contentView = LayoutInflater.from(this.getmContext()).inflate(R.layout.ticket_reply_text, null);
					// The text view is added only when the content is non-empty, so a reply with
					// just an attachment shows only the attachment views.
					if (!TextUtils.isEmpty(comment.content)) {
						ReplyTextView content = contentView.findViewById(R.id.tv_ticket_reply_text);
						content.addClickTicket(this);
						content.setText(comment.content);
						viewHolder.contentLayout.addView(contentView);
					}
					if (comment.attachments != null && comment.attachments.size() > 0) {
						// Each attachment gets its own view, placed below the text in list order.
						for (final Attachment attachment : comment.attachments) {
							View attachmentView = null;
							final String typeAttachment = getAttachmentType(attachment);
							switch (typeAttachment) {
								case "reply_img":
									attachmentView = LayoutInflater.from(getmContext()).inflate(R.layout.ticket_reply_pic, null);
									RoundedImageView pic = attachmentView.findViewById(R.id.riv_ticket_reply_pic);
									if (!TextUtils.isEmpty(attachment.localUrl)) {
										pic.setImageBitmap(Utils.getSmallBitmap(attachment.localUrl));
									} else {
										ImageUtils.loadImage(pic, R.mipmap.zhanweitu, attachment.contentUrl, false);
									}
									pic.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											onClickAttachment(attachment, attachment.localUrl, typeAttachment);
										}
									});
									viewHolder.contentLayout.addView(attachmentView);
									break;
								case "reply_video":
									attachmentView = LayoutInflater.from(getmContext()).inflate(R.layout.ticket_reply_video, null);
									RoundedImageView videoPic = attachmentView.findViewById(R.id.riv_ticket_reply_pic);
									if (!TextUtils.isEmpty(attachment.localUrl)) {
										// A local video shows a 180×120 micro thumbnail taken from
										// the file.
										videoPic.setImageBitmap(Utils.getVideoThumbnail(attachment.localUrl, 180, 120, MediaStore.Images.Thumbnails.MICRO_KIND));
									} else {
										ImageUtils.loadImage(videoPic, R.mipmap.zhanweitu, attachment.contentUrl, true);
									}
									videoPic.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											onClickAttachment(attachment, attachment.localUrl, typeAttachment);
										}
									});
									viewHolder.contentLayout.addView(attachmentView);
									break;
								case "reply_audio":
									attachmentView = LayoutInflater.from(getmContext()).inflate(R.layout.ticket_reply_voice, null);
									final ImageView imgVoice = attachmentView.findViewById(R.id.iv_ticket_reply_voice_playback);
									TextView voiceText = attachmentView.findViewById(R.id.tv_ticket_reply_text);
									attachmentView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The shared player is pointed at this attachment and
											// its icon just before playback starts.
											playClickListener.setRecordPlayData(attachment, imgVoice);
											playClickListener.start(true);
										}
									});
									viewHolder.contentLayout.addView(attachmentView);
									break;
								default:
									attachmentView = LayoutInflater.from(getmContext()).inflate(R.layout.ticket_reply_file, null);
									((TextView) attachmentView.findViewById(R.id.tv_ticket_reply_text)).setText(attachment.fileName);
									((TextView) attachmentView.findViewById(R.id.tv_chat_reply_annex_size)).setText(Utils.getFormatSize(attachment.size));
									attachmentView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											onClickAttachment(attachment, attachment.localUrl, typeAttachment);
										}
									});
									viewHolder.contentLayout.addView(attachmentView);
									break;
							}
						}
					}
					break;
				case 5:
					contentView = LayoutInflater.from(this.getmContext()).inflate(R.layout.ticket_reply_url, null);
					View linkLayout = contentView.findViewById(R.id.ll_ticket_url);
					TextView titleText = contentView.findViewById(R.id.tv_ticket_reply_rul_title);
					TextView urlLink = contentView.findViewById(R.id.tv_chat_reply_url);
					// The content is expected to look like a markdown link, "[title](url)".
					titleText.setText(extractTitle(comment.content));
					final String url = extractUrl(comment.content);
					urlLink.setText(url);
					linkLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Matcher matcher = buildUrlPattern().matcher(url);
							String newTicketId = "";
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							intent.setData(Uri.parse(url));
							// If the URL matches the ticket-link pattern, the generic VIEW intent
							// is replaced by one that opens this same activity class for that
							// ticket id. If it matches more than once, the last match wins.
							while (matcher.find()) {
								newTicketId = matcher.group(1).trim();
								intent = new Intent(getmContext(), BaseTicketActivity.this.getClass());
								intent.putExtra("ticketId", newTicketId);
								intent.putExtra("ticket_info", new Ticket(Integer.valueOf(newTicketId)));
							}
							// A link to the ticket already on screen only shows a toast; any other
							// link opens either the ticket screen or the VIEW intent.
							if (!TextUtils.isEmpty(newTicketId) && newTicketId.equals(ticketId)) {
								ToastUtils.showToast("该链接为当前工单");
							} else {
								getmContext().startActivity(intent);
							}
						}
					});
					viewHolder.contentLayout.addView(contentView);
					break;
				case 7:
					contentView = LayoutInflater.from(this.getmContext()).inflate(R.layout.ticket_reply_asset, null);
					TextView assetTitle = contentView.findViewById(R.id.tv_ticket_asset_title);
					TextView assetSubTitle = contentView.findViewById(R.id.tv_ticket_asset_subtitle);
					// The asset card reads title, subtitle and url from the JSON in extra; it can
					// be tapped only when url is non-empty.
					if (comment != null && !TextUtils.isEmpty(comment.extra)) {
						final TicketExtra extra = GsonHelper.fromJson(comment.extra, TicketExtra.class);
						if (extra != null) {
							assetTitle.setText(extra.title);
							assetSubTitle.setText(extra.subTitle);
							if (!TextUtils.isEmpty(extra.url)) {
								contentView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										intent.setAction("android.intent.action.VIEW");
										intent.setData(Uri.parse(extra.url));
										getmContext().startActivity(intent);
									}
								});
							}
						}
					}
					viewHolder.contentLayout.addView(contentView);
					break;
				default:
					contentView = LayoutInflater.from(this.getmContext()).inflate(R.layout.reply_unknown, null);
					viewHolder.contentLayout.addView(contentView);
					break;
			}
		}

		private class ReplyViewHolder extends ReplyAdapter.AbstractViewHolder {
			RoundedImageView avatarView;
			TextView nameText;
			TextView timeText;
			LinearLayout contentLayout;
			ProgressBar sendProgress;
			ImageView failureIcon;
			TextView operateLogText;
		}

		/**
		 * 获取附件类型
		 */
		private String getAttachmentType(Attachment attachment) {
			// The content type is checked first, then the file extension against the resource
			// lists. Image wins over video, video over audio, and anything unmatched is a plain
			// file.
			boolean isImage = false;
			boolean isVideo = false;
			boolean isAudio = false;
			if (!TextUtils.isEmpty(attachment.contentType)) {
				switch (attachment.contentType) {
					case "image/jpeg":
					case "image/png":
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
			if (isImage || FileUtils.endsWithAny(attachment.fileName, getmContext().getResources().getStringArray(R.array.ewei_fileEndingImage))) {
				return "reply_img";
			} else if (isVideo || FileUtils.endsWithAny(attachment.fileName, getmContext().getResources().getStringArray(R.array.ewei_fileEndingVideo))) {
				return "reply_video";
			} else if (isAudio || FileUtils.endsWithAny(attachment.fileName, getmContext().getResources().getStringArray(R.array.ewei_fileEndingAudio))) {
				return "reply_audio";
			} else {
				return "reply_file";
			}
		}

		@Override
		public void onClick(int ticketId) {
			onClickTicket(ticketId);
		}

		private Pattern buildUrlPattern() {
			StringBuffer sb = new StringBuffer();
			// Matches https or http links on the provider's subdomain plus suffix, or on its own
			// domain when one is set, that lead to a console page ending in "#/tickets/<digits>".
			// Group 1 captures the digits.
			sb.append("http[s]?://(?:(?:");
			sb.append(EweiDeskInfo.getProviderInfo().subDomain);
			sb.append(".");
			sb.append(EweiSetting.getSuffix());
			if (!TextUtils.isEmpty(EweiDeskInfo.getProviderInfo().aloneDomain)) {
				sb.append(")|(?:");
				sb.append(EweiDeskInfo.getProviderInfo().aloneDomain);
			}
			sb.append("))/console/[-a-zA-Z0-9@:%_+.~#?&/=]*?#/tickets/(\\d+)");
			return Pattern.compile(sb.toString());
		}

		private String extractTitle(String content) {
			Pattern p = Pattern.compile("\\[([\\s\\S]+)\\]\\(");
			Matcher m = p.matcher(content);
			String title = "";
			while (m.find()) {
				title = m.group(1).trim();
			}
			return title;
		}

		private String extractUrl(String content) {
			Pattern p = Pattern.compile("\\(([\\s\\S]+)\\)");
			Matcher m = p.matcher(content);
			String url = "";
			while (m.find()) {
				url = m.group(1).trim();
			}
			return url;
		}

		/**
		 * 添加文章回复
		 */
		private void loadArticleInto(String articleId, final View view) {
			final TextView titleText = view.findViewById(R.id.tv_ticket_reply_article_title);
			final TextView descText = view.findViewById(R.id.tv_ticket_reply_article_body);
			ImageView linkIcon = view.findViewById(R.id.iv_ticket_reply_article_link);
			// Only the fields the card needs are requested, including topic.type, which
			// onClickArticle reads.
			ArticleHttp.getInstance().getArticleDetail(articleId, "title,summary,id,topic.type", new RequestListener<Article>() {
				@Override
				public void onSuccess(final Article result, boolean fresh) {
					if (result != null) {
						titleText.setText(result.title);
						descText.setText(result.summary);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onClickArticle(result);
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
		 * 获取回复类型
		 */
		private int getReplyType(TicketComment comment) {
			// The checks run in priority order, so a comment with a chat id is shown as a chat
			// even if it also has content or attachments.
			if (comment.chat != null && comment.chat.id != null) {
				return 0;
			}
			if (comment.questionId != null) {
				return 1;
			}
			// Non-empty content is sorted by its type field; any type not listed becomes 4, text
			// with optional attachments.
			if (!TextUtils.isEmpty(comment.content)) {
				switch (comment.type) {
					case TicketValue.TYPE_CHAT_POSITION:
						return 2;
					case TicketValue.TYPE_CHAT_SCAN:
						return 3;
					case TicketValue.TYPE_CHAT_URL:
						return 5;
					default:
						return 4;
				}
			}
			// An asset needs its type and a non-empty extra; content is checked first, so an asset
			// that also has content goes to the switch above.
			if (Utils.equals(TicketValue.TYPE_CHAT_ASSET, comment.type) && !TextUtils.isEmpty(comment.extra)) {
				return 7;
			}
			if (comment.attachments != null && comment.attachments.size() > 0) {
				return 4;
			}
			// 6 has no case in bindContent and ends up as the unknown-reply layout.
			return 6;
		}

		private void sendPendingComment(final TicketComment reply, final ProgressBar progressBar, final ImageView errorView) {
			if (reply.sendmsg == 1) {
				reply.sendmsg = 2;
				errorView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				// Attachment replies go upload → save attachment → post comment; text replies post
				// the comment straight away.
				if (reply.attachments != null && reply.attachments.size() > 0) {
					uploadAttachment(reply, progressBar, errorView);
				} else {
					resendTextComment(reply, progressBar, errorView);
				}
			}
		}

		/**
		 * 上传附件
		 */
		private void uploadAttachment(final TicketComment reply, final ProgressBar progressBar, final ImageView errorView) {
			String filePath = "";
			// The random hex name is used only for the recompressed temp image.
			String uuid = UUID.randomUUID().toString().replace("-", "");
			Attachment attachment = reply.attachments.get(0);
			if (TextUtils.isEmpty(attachment.contentType)) {
				filePath = attachment.localUrl;
			} else if ("image/jpeg".equals(attachment.contentType) || "image/png".equals(attachment.contentType)) {
				Bitmap bitmap = Utils.getSmallBitmap(attachment.localUrl);
				filePath = TempFileManager.saveImageFile(getmContext(), uuid, bitmap);
				if (TextUtils.isEmpty(filePath)) {
					reply.sendmsg = 4;
					progressBar.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
					return;
				}
			} else if ("video/mp4".equals(attachment.contentType)) {
				filePath = attachment.localUrl;
			} else if ("audio/amr".equals(attachment.contentType)) {
				filePath = attachment.localUrl;
			} else {
				filePath = attachment.localUrl;
			}
			// The size is measured again from the file actually uploaded, which for recompressed
			// images differs from the original.
			reply.attachments.get(0).size = FileUtils.getFileSize(filePath);
			uploader.creatBuilder(filePath, attachment.fileName, attachment.contentType, false, new UploadInterface() {
				@Override
				public void uploadResult(boolean isSuccess, String url, boolean saved, Integer attachmentId) {
					if (isSuccess) {
						reply.attachments.get(0).contentUrl = url;
						resendAttachmentComment(reply, progressBar, errorView);
					} else {
						reply.sendmsg = 4;
						progressBar.setVisibility(View.GONE);
						errorView.setVisibility(View.VISIBLE);
					}
				}
			}).upload(false);
		}

		private void showResendDialog(final TicketComment reply, final ProgressBar progressBar, final ImageView errorView) {
			// The dialog is built once; the confirm action is replaced on each call, so it always
			// resends the reply that was tapped most recently.
			if (resendDialog == null) {
				resendDialog = new ComAlertDialog(getmContext());
				resendDialog.setTitleName("重新发送?").setConfirmText("重新发送").setCancelText("取消");
			}
			resendDialog.setConfirmClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Putting the state back to 1 lets sendPendingComment run the whole chain
					// again, starting from the file upload.
					reply.sendmsg = 1;
					sendPendingComment(reply, progressBar, errorView);
					resendDialog.dismiss();
				}
			});
			resendDialog.show();
		}

		public boolean hasComment(String ticketCommentId) {
			List<TicketComment> list = getList();
			for (TicketComment ticketComment : list) {
				// Only the server id is compared here; local replies not yet sent are matched by
				// uId in addComment instead.
				if (Utils.equals(ticketCommentId, ticketComment.id)) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void bindView(AbstractViewHolder holder, TicketComment object, int position) {
			bindComment(holder, object, position);
		}

		@Override
		public void appendData(TicketComment object) {
			addComment(object);
		}
	}

	/**
	 * 推送接收
	 */
	class SocketReceiver extends EweiReceiver {
		@Override
		public void onSocketOpenMessage() {
			loadTicket();
		}

		@Override
		public void onSocketCloseMessage() {
			loadTicket();
		}
	}
}

/*
 * Holds the chat history store and a cache of user profiles in one process-wide instance. The
 * message DAO is created on the first setContext call, and until then every lookup or write does
 * nothing or returns null. Saved messages feed the user cache, and queried messages get their user
 * replaced from it and their robot replaced by the one fetched when the instance was built.
 */
package com.valnerio.sdk.utility;

import android.text.TextUtils;

import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiConfig;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.ChatLogMessage;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.Robot;
import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.http.ChatHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.utility.sqlitedao.MessageDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageBox {

	private BaseActivity context;
	
	private MessageDao messageDao;
	/**
	 * Holds the latest user for each cache key, so a later save or addUserCache for the same id
	 * replaces the earlier entry.
	 */
	private Map<String, User> userCache = new HashMap<String, User>();
	/**
	 * Filled asynchronously by the robot request started in the constructor, and null until that
	 * request succeeds.
	 */
	private Robot robot;
	
	private static ChatMessageBox instance;
	/**
	 * Lazily builds the single instance under the class lock, which also starts the robot request.
	 */
	public static synchronized ChatMessageBox getInstance() {
		if (instance == null) {
			instance = new ChatMessageBox();
		}
		return instance;
	}

	private ChatMessageBox() {
		registerRobotListener();
	}

	/**
	 * Only the first call creates the DAO, bound to that activity; later calls just swap the
	 * stored context.
	 */
	public void setContext(BaseActivity context) {
		this.context = context;
		if (messageDao == null) {
			this.messageDao = new MessageDao(context);
		}
	}

	public BaseActivity getContext() {
		return this.context;
	}
	
	/**
	 * 获取最后一次聊天记录
	 */
	public Integer checkLastChat() {
		if (this.messageDao != null) {
			return this.messageDao.findLastChatId();
		}
		return null;
	}
	
	/**
	 * 获取Chat UID
	 */
	public String getChatUid(Integer chatId) {
		// Falls back to a fresh Utils.getUid() when chatId is null, no DAO exists, or the stored
		// uid is empty.
		String chatUid = "";
		if (chatId != null){
			chatUid = (this.messageDao != null) ? this.messageDao.findChatUid(chatId) : null;
		}

		if (TextUtils.isEmpty(chatUid)) {
			chatUid = Utils.getUid();
		}
		return chatUid;
	}
	
	/**
	 * 保存单条记录
	 */
	public void saveChatLogMessage(ChatLogMessage message) {
		if (this.messageDao != null) {
			this.messageDao.insertMessage(message);
			if (message.user != null) {
				String key = buildCacheKey(message.user.getId());
				if (userCache.containsKey(key)) {
					userCache.remove(key);
				}
				userCache.put(key, message.user);
			}
		}
	}

	/** 更新chatId */
	public void updateChatId(String chatUid, Integer chatId) {
		if (this.messageDao != null) {
			this.messageDao.updateChatId(chatUid, chatId);
		}
	}

	public void addUserCache(User user) {
		if (user != null) {
			String key = buildCacheKey(user.getId());
			if (userCache.containsKey(key)) {
				userCache.remove(key);
			}
			userCache.put(key, user);
		}
	}
	
	/**
	 * 清空消息记录
	 */
	public void clearMessage() {
		if (this.messageDao != null) {
			this.messageDao.clearMessage();
		}
	}

	/**
	 * 删除一条消息记录
	 */
	public void deleteMessage(String messageId) {
		if (this.messageDao != null) {
			this.messageDao.deleteMessage(messageId);
		}
	}
	
	/**
	 * 查询分页消息
	 */
	public List<ChatLogMessage> queryLogs(int page, String chatUid, String messageUid) {
		List<ChatLogMessage> list = (this.messageDao != null) ? this.messageDao.queryLogs(page, chatUid, messageUid) : null;
		if (list != null && !list.isEmpty()) {
			for (ChatLogMessage msg : list) {
				// A stored robot is swapped for the current one once that has arrived.
				if (msg.sysRobot != null && robot != null) {
					msg.sysRobot = robot;
				}
				// Messages whose user is in the cache take that cached instance; the others keep
				// their stored user.
				msg.user = getCachedUser(msg.user);
			}
		}
		return list;
	}
	
	/**
	 * 按chatId查询消息
	 */
	public List<ChatLogMessage> queryLogForChatId(Integer chatId) {
		List<ChatLogMessage> list = null;
		if(this.messageDao!=null){
			list = this.messageDao.queryLogForChatId(chatId);
		}
		
		if (list != null && !list.isEmpty()) {
			for (ChatLogMessage msg : list) {
				if (msg.sysRobot != null && robot != null) {
					msg.sysRobot = robot;
				}
				msg.user = getCachedUser(msg.user);
			}
		}
		return list;
	}
	
	private User getCachedUser(User origin) {
		if (origin == null) {
			return null;
		}
		
		String key = buildCacheKey(origin.getId());
		if (userCache.containsKey(key)) {
			return userCache.get(key);
		}
		
		return origin;
	}
	private String buildCacheKey(Integer userId) {
		// Provider id, app key and user id are joined as strings before hashing, so a null id
		// joins as "null" and all such users share one key.
		return Utils.getMD5Name(EweiDeskInfo.getProviderId() + EweiConfig.getAppkey() + userId);
	}


	private void registerRobotListener() {
		ChatHttp.getInstance().getRobot(new RequestListener() {
			@Override
			public void onSuccess(Object response, boolean fresh) {
				onRobotReceived((Robot) response, fresh);
			}

			public void onRobotReceived(Robot robot, boolean fresh) {
				if (robot != null) {
					ChatMessageBox.this.robot = robot;
				}
			}

			@Override
			public void onFailure(HttpErrorInfo errorInfo) {
			}
		});
	}
	
	/** 生成自己UID */
	public static String getBoxUid() {
		// Joins the same fields as buildCacheKey, but with the user id from EweiDeskInfo.
		return Utils.getMD5Name(EweiDeskInfo.getProviderId() + EweiConfig.getAppkey() + EweiDeskInfo.getUserId());
	}
}

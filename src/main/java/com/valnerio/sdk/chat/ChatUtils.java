/*
 * Opens a chat screen, resuming the cached chat only while the server still reports it as new or
 * open. starChatActivity checks that the SDK is initialized, shows a loading dialog and reads the
 * cached id. A numeric id goes through loadChatThenStart, which asks the server for that chat;
 * anything else opens a fresh chat. Every branch after the dialog is shown ends in
 * startChatActivity, which hides it before launching the given class with the chat id as an
 * optional extra.
 */
package com.valnerio.sdk.chat;

import android.content.Intent;
import android.text.TextUtils;

import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiConfig;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.constants.ChatValue;
import com.valnerio.sdk.entity.Chat;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.http.ChatHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.Utils;

public class ChatUtils {
    private static final String TAG = ChatUtils.class.getSimpleName();

    /**
     * 开始聊天界面，如果有缓存，则加载缓存聊天信息
     */
    public static void starChatActivity(final BaseActivity activity, Class<? extends BaseChatActivity> chatClass) {
        if (activity == null) {
            return;
        }
        if (!EweiConfig.isInitializer()) {
            LogUtils.error(TAG, "请先初始化sdk");
            return;
        }
        activity.showLoadingDialog("初始化...");
        String cachedChatId = EweiDeskInfo.getmChatId();
        // Example: a cached "42" fetches chat 42 first; an empty or non-numeric value opens a new
        // chat with no id extra.
        if (!TextUtils.isEmpty(cachedChatId) && Utils.isNumeric(cachedChatId)) {
            loadChatThenStart(activity, Integer.parseInt(cachedChatId), chatClass);
        } else {
            startChatActivity(activity, null, chatClass);
        }
    }

    private static void loadChatThenStart(final BaseActivity activity, final Integer chatId, final Class<? extends BaseChatActivity> chatClass) {
        ChatHttp.getInstance().getChatInfo(chatId, new RequestListener() {
            @Override
            public void onSuccess(Object object, boolean fresh) {
                onChatLoaded((Chat) object, fresh);
            }

            private void onChatLoaded(Chat chat, boolean fresh) {
                // A missing chat, or any status other than new or open (such as closed or
                // canceled), clears the cached id, so the next start does not query it again.
                if (chat == null || !(Utils.equals(chat.status, ChatValue.CHAT_STATUS_OPEN) || Utils.equals(chat.status, ChatValue.CHAT_STATUS_NEW))) {
                    EweiDeskInfo.setmChatId(null);
                    startChatActivity(activity, null, chatClass);
                } else {
                    startChatActivity(activity, chatId, chatClass);
                }
            }

            @Override
            public void onFailure(HttpErrorInfo errorMsg) {
                // When the lookup fails the cached id is kept and the chat screen still opens with
                // it.
                startChatActivity(activity, chatId, chatClass);
            }
        });
    }

    private static void startChatActivity(BaseActivity activity, Integer chatId, Class<? extends BaseChatActivity> chatClass) {
        activity.hideLoadingDialog();
        // The dialog is already hidden at this point, so a null class just returns without leaving
        // the spinner up.
        if (chatClass == null) {
            return;
        }
        Intent intent = new Intent(activity, chatClass);
        if (chatId != null) {
            intent.putExtra(ChatValue.CHAT_INFO_CHATID, chatId);
        }
        activity.startActivity(intent);
    }

    /**
     * Works like startChatActivity but for a chat log screen; it also hides the caller's loading
     * dialog, even when no class is given.
     */
    public static void startChatLogActivity(BaseActivity activity, Integer chatId, Class<? extends BaseChatLogActivity> chatLogClass) {
        activity.hideLoadingDialog();
        if (chatLogClass == null) {
            return;
        }
        Intent intent = new Intent(activity, chatLogClass);
        if (chatId != null) {
            intent.putExtra(ChatValue.CHAT_INFO_CHATID, chatId);
        }
        activity.startActivity(intent);
    }


}

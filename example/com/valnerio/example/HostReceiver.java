/*
 * Receives the SDK's notices and prints one line for each, covering chat notices, token messages
 * and push-connection open and close.
 */
package com.valnerio.example;

import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.receiver.EweiReceiver;

/** The host's receiver of the SDK's notices: it prints them. */
public class HostReceiver extends EweiReceiver {

    @Override
    public void onChatNotice(String messageKey, String pushType, Integer chatId, User user) {
        // A missing user prints as "null" instead of failing.
        System.out.println("notice: " + pushType + " chat " + chatId + " for " + (user == null ? null : user.name));
    }

    @Override
    public void onTokenMessage(String messageInfo) {
        System.out.println("notice: token " + messageInfo);
    }

    @Override
    public void onSocketOpenMessage() {
        System.out.println("notice: push connection open");
    }

    @Override
    public void onSocketCloseMessage() {
        System.out.println("notice: push connection closed");
    }
}

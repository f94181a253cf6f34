/*
 * Registers a host EweiReceiver that records socket open and close events and chat notices, then
 * logs in and follows the push connection. The connection must open, and an agent message must
 * arrive at the host as a chat_new_notice with a numeric chat id, the provider subscription key
 * and the sending user. When the server goes away, a close event must follow.
 */
package com.valnerio.sdk.receiver;

import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.EweiWebSocket;
import com.valnerio.sdk.entity.User;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: the push connection that login starts, as a host's EweiReceiver sees it. */
public class PushNoticeTest extends StandInTestSupport {

    /** The host's receiver: records what the SDK tells it. */
    static class HostReceiver extends EweiReceiver {
        /**
         * Events in arrival order: "open", chat notices written as type, chatId and key, and
         * "close".
         */
        final List<String> events = new ArrayList<>();
        /**
         * The user from the latest chat notice, which is checked by name.
         */
        User noticeUser;

        @Override
        public void onSocketOpenMessage() {
            events.add("open");
        }

        @Override
        public void onSocketCloseMessage() {
            events.add("close");
        }

        @Override
        public void onChatNotice(String messageKey, String pushType, Integer chatId, User user) {
            events.add(pushType + " " + chatId + " " + messageKey);
            // Only the last notice's user is kept; each new notice overwrites it.
            noticeUser = user;
        }
    }

    @Test
    public void loginOpensThePushConnectionAndNoticesReachTheHost() {
        HostReceiver host = new HostReceiver();
        // The receiver is registered before login so that the open event is not missed.
        app.registerReceiver(host, EweiReceiver.getIntentFilter());

        login("demo-user");
        await(() -> host.events.contains("open"));
        // Handshake and provider subscription done: the agent's notice finds one subscriber.
        await(() -> agent("/standin/agent/chat_message", "{\"userId\":" + EweiDeskInfo.getUserId()
                + ",\"content\":\"Hello Dana\"}").get("noticed").getAsInt() == 1);
        assertTrue(EweiWebSocket.getInstance().isRunning());

        // The notice is broadcast separately from the agent's reply, so the host's list may still
        // be short and is awaited.
        await(() -> host.events.size() >= 2);
        // Index 1 is the event right after open. The regex requires digits between the type and
        // the key, and the event text doubles as the failure message.
        assertTrue(host.events.get(1), host.events.get(1).matches("chat_new_notice \\d+ ewei_provider_subscribe_key"));
        assertEquals("Dana Reed", host.noticeUser.name);

        // Shutting the server down drops the socket, and that must reach the host as close.
        server.shutdown();
        await(() -> host.events.contains("close"));
    }
}

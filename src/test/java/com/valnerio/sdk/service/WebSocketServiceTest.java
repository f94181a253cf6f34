/*
 * Checks where the push service sends the messages it receives. A chat subscription added right
 * after stopWebSocket must still deliver an agent reply on that chat to its ChatInterface as
 * webchat_message. A message on an unsubscribed chat channel, fed straight into the service's
 * socketHandler, must reach nothing. Provider pushes other than chat notices must not reach a host
 * receiver. A stop right after a start must leave no service bound. After repeated abnormal closes
 * and then destroy, no second open may follow, even after more than a minute.
 */
package com.valnerio.sdk.service;

import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.EweiWebSocket;
import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.entity.socke.ChatClose;
import com.valnerio.sdk.entity.socke.ChatLog;
import com.valnerio.sdk.entity.socke.ChatMessage;
import com.valnerio.sdk.entity.socke.ChatToTicket;
import com.valnerio.sdk.entity.socke.ChatTransfer;
import com.valnerio.sdk.listener.ChatInterface;
import com.valnerio.sdk.receiver.EweiReceiver;

import android.os.Looper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Which pushed messages the service hands on, and to whom. */
public class WebSocketServiceTest extends StandInTestSupport {

    @Test
    public void subscribedChatChannelsReachTheirHandlerAndOtherChannelsAreIgnored() {
        final List<String> calls = new ArrayList<>();
        login("demo-user");
        String user = EweiDeskInfo.getUserId();
        // The first agent message opens a chat, and its chatId is passed as both string arguments
        // of the subscription below.
        int chatId = agent("/standin/agent/chat_message", "{\"userId\":" + user + ",\"content\":\"hello\"}")
                .get("chatId").getAsInt();

        // Subscribed while the service is not bound: the subscription is made once it connects.
        EweiWebSocket.getInstance().stopWebSocket();
        EweiWebSocket.getInstance().addChatSubscribe(String.valueOf(chatId), String.valueOf(chatId), new ChatInterface() {
            public void onChatTransfer(String key, String type, ChatTransfer push) { calls.add(type); }
            public void onChatClose(String key, String type, ChatClose push) { calls.add(type); }
            public void onChatToTicket(String key, String type, ChatToTicket push) { calls.add(type); }
            public void onChatLog(String key, String type, ChatLog push) { calls.add(type); }
            // Only this callback adds the key, so a match proves both the message type and the
            // subscription it came through.
            public void onChatMessage(String key, String type, ChatMessage push) { calls.add(type + " " + key); }
            public void onChatNotice(String key, String type, Integer chatId, User user) { calls.add(type); }
        });
        String reply = "{\"userId\":" + user + ",\"chatId\":" + chatId + ",\"content\":\"third\"}";
        // Retried until the test server reports one delivery, that is, until the subscription is
        // live again after the stop.
        await(() -> agent("/standin/agent/chat_message", reply).get("delivered").getAsInt() == 1);
        // The handler is called after delivery, so the record of the call is awaited too.
        await(() -> calls.contains("webchat_message " + chatId));

        // A chat channel nobody subscribed to is ignored.
        calls.clear();
        // Chat 1 has no subscription, and the message is fed straight into the handler without
        // going through the server.
        pushService.get().socketHandler.onTextMessage("[{\"channel\":\"/provider/3001/chat/1\",\"data\":"
                + "{\"type\":\"webchat_message\",\"log\":{\"type\":\"text\",\"isPublic\":true}}}]");
        // Idling the main looper runs any dispatch that was posted, so an empty list afterwards
        // means no dispatch happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(), calls);
    }

    @Test
    public void providerPushesOtherThanChatNoticesDoNotReachTheHost() {
        final List<String> notices = new ArrayList<>();
        app.registerReceiver(new EweiReceiver() {
            @Override
            public void onChatNotice(String key, String type, Integer chatId, User user) { notices.add(type + " " + chatId); }
        }, EweiReceiver.getIntentFilter());
        login("demo-user");
        String notice = "{\"userId\":" + EweiDeskInfo.getUserId() + ",\"content\":\"hello\"}";
        // One real notice first proves the receiver works before the negative check.
        await(() -> agent("/standin/agent/chat_message", notice).get("noticed").getAsInt() == 1);
        await(() -> notices.size() == 1);

        // A chat_status_notice on the provider channel must not call onChatNotice, so the count
        // stays at one.
        pushService.get().socketHandler.onTextMessage("[{\"channel\":\"/provider/3001\",\"data\":"
                + "{\"type\":\"chat_status_notice\",\"chatId\":7003}}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notices.size());
    }

    @Test
    public void aStopBeforeTheBindingConnectsLeavesThePushStopped() {
        login("demo-user");
        EweiWebSocket.getInstance().stopWebSocket();
        EweiWebSocket.getInstance().startWebSocket();
        // Stop, start and stop run with no looper pass in between; the start's bind request must
        // not leave a bound connection behind.
        EweiWebSocket.getInstance().stopWebSocket();
        assertEquals(asList(), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void repeatedClosesWaitAMinuteAndADestroyedServiceStaysClosed() throws InterruptedException {
        final List<String> opened = new ArrayList<>();
        app.registerReceiver(new EweiReceiver() {
            @Override
            public void onSocketOpenMessage() { opened.add("open"); }
        }, EweiReceiver.getIntentFilter());
        login("demo-user");
        await(() -> opened.size() == 1);
        // Eleven closes with code 1006 come in a row before the service is destroyed.
        for (int i = 0; i < 11; i++) {
            pushService.get().socketHandler.onClose(1006, "lost");
        }
        pushService.destroy();
        // Advancing 61 seconds moves past a one-minute wait, so any reconnect the closes scheduled
        // would come due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        // Time for a connection the minute's wait might open.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the login's open may appear, because the destroyed service must not open again.
        assertEquals(1, opened.size());
    }
}

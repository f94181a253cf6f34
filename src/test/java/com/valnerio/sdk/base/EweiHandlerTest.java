/*
 * Feeds EweiHandler hand-built push frames straight through handleMessage, without a socket, and
 * records each callback as a "type key" string in calls. One assertion then checks both the order
 * and the filtering. Each test builds its handler for a single subscription, chat 7001 or ticket
 * 1001. The key passed to the callbacks is that subscription id, not the channel written in the
 * frame.
 */
package com.valnerio.sdk.base;

import android.os.Message;

import com.valnerio.sdk.entity.SocketMessage;
import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.entity.socke.ChatClose;
import com.valnerio.sdk.entity.socke.ChatLog;
import com.valnerio.sdk.entity.socke.ChatMessage;
import com.valnerio.sdk.entity.socke.ChatToTicket;
import com.valnerio.sdk.entity.socke.ChatTransfer;
import com.valnerio.sdk.entity.socke.TicketCommentPush;
import com.valnerio.sdk.entity.socke.TicketLogPush;
import com.valnerio.sdk.listener.ChatInterface;
import com.valnerio.sdk.listener.TicketInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** How a subscription's handler turns pushed messages into chat and ticket callbacks. */
@RunWith(RobolectricTestRunner.class)
public class EweiHandlerTest {
    /**
     * Callbacks append here in the order they fire.
     */
    private final List<String> calls = new ArrayList<>();

    private final ChatInterface chat = new ChatInterface() {
        public void onChatTransfer(String key, String type, ChatTransfer push) { calls.add(type + " " + key); }
        public void onChatClose(String key, String type, ChatClose push) { calls.add(type + " " + key); }
        public void onChatToTicket(String key, String type, ChatToTicket push) { calls.add(type + " " + key); }
        public void onChatLog(String key, String type, ChatLog push) { calls.add(type + " " + key); }
        public void onChatMessage(String key, String type, ChatMessage push) { calls.add(type + " " + key); }
        public void onChatNotice(String key, String type, Integer chatId, User user) { calls.add(type + " " + key); }
    };

    private final TicketInterface ticket = new TicketInterface() {
        public void onTicketChange(String key, String type, Integer[] ticketIds) {
            calls.add(type + " " + key + " " + Arrays.toString(ticketIds));
        }
        public void onTicketComment(String key, String type, TicketCommentPush push) {
            calls.add(type + " " + key + " " + push.ticketCommentId);
        }
        public void onTicketLog(String key, String type, TicketLogPush push) { calls.add(type + " " + key); }
    };

    /**
     * Each push is wrapped as a one-element JSON array on the same fixed channel. handleMessage is
     * called on the test thread, so its callbacks have run by the time the assertions are reached.
     */
    private static void push(EweiHandler handler, String data) {
        Message message = Message.obtain();
        message.obj = "[{\"channel\":\"/provider/3001/x/1\",\"data\":" + data + "}]";
        handler.handleMessage(message);
    }

    @Test
    public void chatPushesReachTheirCallbacksAndNonPublicLogsAreDropped() {
        EweiHandler handler = new EweiHandler(SocketMessage.chatMessage("7001")).addChatInterface(chat);
        push(handler, "{\"type\":\"webchat_message\",\"log\":{\"type\":\"text\",\"content\":\"hi\",\"isPublic\":true}}");
        // isPublic false is expected to produce no callback.
        push(handler, "{\"type\":\"webchat_message\",\"log\":{\"type\":\"text\",\"content\":\"note\",\"isPublic\":false}}");
        // A log entry inside webchat_message is expected to arrive through onChatLog with type
        // webchat_log.
        push(handler, "{\"type\":\"webchat_message\",\"log\":{\"type\":\"log\",\"operate\":\"accept_chat\"}}");
        push(handler, "{\"type\":\"close_chat\",\"chatId\":7001}");
        push(handler, "{\"type\":\"chat_transfer\",\"chatId\":7001}");
        push(handler, "{\"type\":\"chat_to_ticket\",\"ticketId\":1001}");
        // An unknown type produces no callback, so seven pushes give five calls.
        push(handler, "{\"type\":\"something_else\"}");

        assertEquals(asList("webchat_message 7001", "webchat_log 7001", "close_chat 7001",
                "chat_transfer 7001", "chat_to_ticket 7001"), calls);
    }

    @Test
    public void ticketPushesReachTheirCallbacksAndNonPublicCommentsAreDropped() {
        EweiHandler handler = new EweiHandler(SocketMessage.ticketMessage("1001")).addTicketInterface(ticket);
        push(handler, "{\"type\":\"ticket_comment\",\"open\":true,\"ticketCommentId\":55,\"ticketIds\":[1001]}");
        // open false is expected to be dropped, so comment 56 never shows up.
        push(handler, "{\"type\":\"ticket_comment\",\"open\":false,\"ticketCommentId\":56,\"ticketIds\":[1001]}");
        // ticket_operation is expected to be reported through onTicketChange as type
        // ticket_change.
        push(handler, "{\"type\":\"ticket_operation\",\"ticketIds\":[1001]}");
        push(handler, "{\"type\":\"ticket_change\",\"ticketIds\":[1001,1002]}");
        push(handler, "{\"type\":\"ticket_log\",\"ticketIds\":[1001]}");

        assertEquals(asList("ticket_comment 1001 55", "ticket_change 1001 [1001]",
                "ticket_change 1001 [1001, 1002]", "ticket_log 1001"), calls);
    }
}

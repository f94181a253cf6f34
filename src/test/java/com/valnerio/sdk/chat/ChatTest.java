/*
 * Drives the example host's chat and history screens against agent endpoints to check chatting
 * with service. openChat starts the chat in touch mode from a fresh BaseActivity, and type fills
 * the reply box and clicks send. rows reads the list's adapter into strings and turns log rows
 * into log: plus their operate value, so agent actions can be asserted beside texts. storedLog
 * reads the server's copy of a chat's contents through ChatHttp, which lets a test wait for a send
 * to arrive. The tests push accepts, messages, transfers and closes as an agent and check the
 * list, the reply tip and the stored chat id.
 */
package com.valnerio.sdk.chat;

import android.content.Intent;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerio.example.HostChatActivity;
import com.valnerio.example.HostChatLogActivity;
import com.valnerio.sdk.R;
import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.constants.ChatValue;
import com.valnerio.sdk.entity.ChatLogMessage;
import com.valnerio.sdk.entity.ChatPublicLogResult;
import com.valnerio.sdk.http.ChatHttp;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 6: chat with service through the example host's screens. */
public class ChatTest extends StandInTestSupport {

    private HostChatActivity openChat() {
        // A person taps and types on the screen: the window is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ChatUtils.starChatActivity(host, HostChatActivity.class);
        return nextScreen(HostChatActivity.class);
    }

    private static void type(BaseChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.eet_chat_reply)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
    }

    /** The texts of the screen's message rows (operate rows as "log:" + operate). */
    private static List<String> rows(android.app.Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list_widget_networklsit)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ChatLogMessage row = (ChatLogMessage) adapter.getItem(i);
            // Log rows become log: plus operate; other rows use content, or replyMessage when
            // content is null.
            rows.add("log".equals(row.type) ? "log:" + row.operate : row.content != null ? row.content : row.replyMessage);
        }
        return rows;
    }

    private List<String> storedLog(int chatId) {
        Result<ChatPublicLogResult> log = new Result<>();
        ChatHttp.getInstance().listChatLog(chatId, null, log);
        List<String> contents = new ArrayList<>();
        // Only content is kept, so any row without content adds a null entry.
        for (ChatLogMessage row : log.get().list) {
            contents.add(row.content);
        }
        return contents;
    }

    @Test
    public void newChatWithAgentsSendsRepliesAndEndsWhenTheAgentCloses() {
        login("demo-user");
        HostChatActivity chat = openChat();
        // Exactly one row, the welcome, must be listed before anything is typed.
        await(() -> rows(chat).size() == 1);

        // The empty send comes first, and the stored log must later hold only the two texts, so an
        // empty reply is never stored.
        type(chat, "");
        type(chat, "My brake is loose");
        await(() -> !EweiDeskInfo.getmChatId().isEmpty());
        int chatId = Integer.parseInt(EweiDeskInfo.getmChatId());
        type(chat, "It is bike 4411");
        await(() -> storedLog(chatId).contains("It is bike 4411"));
        assertEquals(2, storedLog(chatId).size());

        // The agent accepts and replies with both the user's id and the chat id, and that reply
        // must then appear in the list.
        agent("/standin/agent/chat_accept", "{\"chatId\":" + chatId + "}");
        agent("/standin/agent/chat_message", "{\"userId\":" + EweiDeskInfo.getUserId()
                + ",\"chatId\":" + chatId + ",\"content\":\"Alex here, I will send a mechanic\"}");
        await(() -> rows(chat).contains("Alex here, I will send a mechanic"));

        agent("/standin/agent/chat_close", "{\"chatId\":" + chatId + "}");
        TextView tip = chat.findViewById(R.id.tv_chat_reply_tip);
        // After the agent closes the chat, the tip must read 会话已结束 and the reply bar must be
        // hidden.
        await(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("会话已结束", tip.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_chat_reply_bottom).getVisibility());
    }

    @Test
    public void aCodeWithNoEmoticonStaysVisibleInTheReplyBox() {
        login("demo-user");
        EditText reply = openChat().findViewById(R.id.eet_chat_reply);
        // The Java literal doubles the backslash, so the box holds a backslash followed by uE03F
        // rather than one escaped character, and no ImageSpan may be put on it.
        reply.setText("The lock shows \\uE03F");
        assertEquals(0, reply.getText().getSpans(0, reply.length(), ImageSpan.class).length);
    }

    @Test
    public void robotAnswersWhereTheAssignRuleNamesIt() {
        // For this user the chat goes to the robot: the third row must be an answer mentioning
        // refund, and no chat id is set.
        login("rider-42");
        HostChatActivity chat = openChat();
        await(() -> rows(chat).size() == 1);

        type(chat, "How do refunds work?");
        await(() -> rows(chat).size() >= 3);
        assertTrue(rows(chat).toString(), rows(chat).get(2).toLowerCase().contains("refund"));
        assertEquals("", EweiDeskInfo.getmChatId());
    }

    @Test
    public void cachedChatReopensAndItsHistoryIsListed() {
        login("demo-user");
        HostChatActivity chat = openChat();
        await(() -> rows(chat).size() == 1);
        type(chat, "Is the Old Mill station open?");
        await(() -> !EweiDeskInfo.getmChatId().isEmpty());
        int chatId = Integer.parseInt(EweiDeskInfo.getmChatId());
        agent("/standin/agent/chat_accept", "{\"chatId\":" + chatId + "}");
        agent("/standin/agent/chat_message", "{\"userId\":" + EweiDeskInfo.getUserId()
                + ",\"chatId\":" + chatId + ",\"content\":\"It reopens on Monday\"}");
        // Accept, reply and a transfer to agent 9002 are pushed while the chat is open, and the
        // wait is for the transfer row.
        agent("/standin/agent/chat_transfer", "{\"chatId\":" + chatId + ",\"toAgentId\":9002}");
        await(() -> rows(chat).contains("log:transfer_chat"));
        chat.finish();

        // The reopened chat shows from the local store every row the agents' pushes brought.
        HostChatActivity resumed = openChat();
        // The reopened chat's intent must carry the cached chat id under CHAT_INFO_CHATID; -1 is
        // the default if it is absent.
        assertEquals(chatId, resumed.getIntent().getIntExtra(ChatValue.CHAT_INFO_CHATID, -1));
        await(() -> rows(resumed).containsAll(asList("log:accept_chat", "It reopens on Monday", "log:transfer_chat")));

        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The history screen for the same id must list both the agent's reply and the user's first
        // text.
        ChatUtils.startChatLogActivity(host, chatId, HostChatLogActivity.class);
        HostChatLogActivity log = nextScreen(HostChatLogActivity.class);
        await(() -> rows(log).contains("It reopens on Monday"));
        assertTrue(rows(log).contains("Is the Old Mill station open?"));
    }

    @Test
    public void agentVoiceRowsUseTheLeftLayoutInChatAndHistory() {
        login("demo-user");
        HostChatActivity chat = openChat();
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ChatUtils.startChatLogActivity(host, 7003, HostChatLogActivity.class);
        HostChatLogActivity log = nextScreen(HostChatLogActivity.class);
        // An empty ChatLogMessage with an empty Attachment is enough to build a row; true gives
        // the agent's layout, with the play icon first on both screens, while false puts the voice
        // text first.
        ChatLogMessage voice = new ChatLogMessage();
        voice.attachment = new com.valnerio.sdk.entity.Attachment();
        // The agent's side shows the play icon first, the user's side last.
        for (android.view.ViewGroup row : asList((android.view.ViewGroup) chat.getDefaultAudioView(voice, true),
                (android.view.ViewGroup) log.getDefaultAudioView(voice, true))) {
            assertEquals(R.id.iv_chat_reply_voice_play, row.getChildAt(0).getId());
        }
        assertEquals(R.id.tv_chat_reply_voice_text,
                ((android.view.ViewGroup) chat.getDefaultAudioView(voice, false)).getChildAt(0).getId());
    }

    @Test
    public void hostLeftWhileTheCachedChatLoadsKeepsNoLoadingDialog() {
        login("demo-user");
        // The agent's message creates a chat whose id is cached, so starting the chat shows a
        // loading dialog before it opens.
        int chatId = agent("/standin/agent/chat_message", "{\"userId\":" + EweiDeskInfo.getUserId()
                + ",\"content\":\"hello\"}").get("chatId").getAsInt();
        EweiDeskInfo.setmChatId(String.valueOf(chatId));
        ActivityController<BaseActivity> host = Robolectric.buildActivity(BaseActivity.class).setup();
        ChatUtils.starChatActivity(host.get(), HostChatActivity.class);
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The host is finished and destroyed while that load runs; once the chat screen has
        // started, the dialog must no longer show.
        host.get().finish();
        host.pause().stop().destroy();
        await(() -> shadowOf(app).getNextStartedActivity() != null);
        assertFalse(loading.isShowing());
    }

    @Test
    public void chatDoesNotStartBeforeTheSdkIsInitialized() {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ChatUtils.starChatActivity(host, HostChatActivity.class);
        // With no login, idling the main looper starts no screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Opened all the same, the chat and history screens close without loading.
        ChatUtils.startChatLogActivity(host, 7003, HostChatLogActivity.class);
        Intent history = shadowOf(app).getNextStartedActivity();
        // Started directly anyway, both screens finish during setup.
        assertTrue(Robolectric.buildActivity(HostChatLogActivity.class, history).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(HostChatActivity.class).setup().get().isFinishing());
    }
}

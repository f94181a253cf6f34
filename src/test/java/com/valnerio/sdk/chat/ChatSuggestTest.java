/*
 * Checks the evaluation form that follows a chat an agent turned into a ticket and closed, and how
 * that form loads its config. The first test opens a chat created by an agent message and drives
 * the ticket and close steps through agent endpoints. It submits the preset choice and then calls
 * sendChatEvaluate again to see a second rating refused. The second test loads the form online,
 * then again with caching off and the server shut down.
 */
package com.valnerio.sdk.chat;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valnerio.example.HostChatActivity;
import com.valnerio.sdk.R;
import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.Evaluate;
import com.valnerio.sdk.http.ChatHttp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a chat that the agent turned into a ticket and closed is evaluated by the user. */
public class ChatSuggestTest extends StandInTestSupport {

    @Test
    public void resolvedChatIsEvaluatedOnce() {
        login("demo-user");
        // The agent's message creates the chat and its id is read from the JSON reply; it is
        // stored in EweiDeskInfo before the chat screen starts, so the screen opens on an existing
        // chat.
        int chatId = agent("/standin/agent/chat_message", "{\"userId\":" + EweiDeskInfo.getUserId()
                + ",\"content\":\"How can I help?\"}").get("chatId").getAsInt();
        EweiDeskInfo.setmChatId(String.valueOf(chatId));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ChatUtils.starChatActivity(Robolectric.buildActivity(BaseActivity.class).setup().get(), HostChatActivity.class);
        HostChatActivity chat = nextScreen(HostChatActivity.class);

        agent("/standin/agent/chat_to_ticket", "{\"chatId\":" + chatId + "}");
        agent("/standin/agent/chat_close", "{\"chatId\":" + chatId + "}");
        View buttons = chat.findViewById(R.id.ll_ticket_solved_content);
        // The resolved buttons show only after the close reaches the open screen, so the test
        // waits for them.
        await(() -> buttons.getVisibility() == View.VISIBLE);

        chat.findViewById(R.id.btn_ticket_resolved).performClick();
        ChatSuggestActivity suggest = nextScreen(ChatSuggestActivity.class);
        // Confirm is clicked only once the solve option is checked, which the form does after its
        // config loads.
        await(() -> suggest.findViewById(R.id.rb_suggest_solve) != null
                && ((android.widget.RadioButton) suggest.findViewById(R.id.rb_suggest_solve)).isChecked());
        suggest.findViewById(R.id.tv_suggest_confirm).performClick();
        await(suggest::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(suggest).getResultCode());

        // The chat gets RESULT_OK for the form it started for a result, and it must finish on it.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(chat.isFinishing());

        Result<Object> again = new Result<>();
        // A second evaluation, even with an empty Evaluate, must come back as an error whose
        // description mentions evaluated.
        ChatHttp.getInstance().sendChatEvaluate(chatId, new Evaluate(), again);
        again.get();
        assertTrue(again.error.error_description, again.error.error_description.contains("evaluated"));
    }

    @Test
    public void theConfigsDefaultIsPresetAndAFailedConfigStillOpensTheForm() {
        login("demo-user");
        ChatSuggestActivity suggest = Robolectric.buildActivity(ChatSuggestActivity.class).setup().get();
        // The title comes from the loaded config, so once it shows, the default choice must
        // already be checked.
        await(() -> "Rate this chat".equals(((TextView) suggest.findViewById(R.id.tv_common_title)).getText().toString()));
        assertTrue(((RadioButton) suggest.findViewById(R.id.rb_suggest_solve)).isChecked());

        // Offline, with no copy of the config kept.
        EweiDeskInfo.setmUseCache(false);
        server.shutdown();
        ChatSuggestActivity offline = Robolectric.buildActivity(ChatSuggestActivity.class).setup().get();
        await(() -> "获取评价配置失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("已解决", ((RadioButton) offline.findViewById(R.id.rb_suggest_solve)).getText().toString());
    }
}

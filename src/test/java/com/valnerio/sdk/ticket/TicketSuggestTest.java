/*
 * Robolectric tests for evaluating a ticket in TicketSuggestActivity. The main test opens solved
 * ticket 1002 on the host screen, submits a solved verdict, score and suggestion, and checks the
 * server's stored evaluation. It then feeds RESULT_OK back to the ticket screen and checks that a
 * second evaluation is refused. The other tests cover a launch with no ticket and a server that
 * cannot supply the evaluation config.
 */
package com.valnerio.sdk.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.valnerio.example.HostTicketActivity;
import com.valnerio.sdk.R;
import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.Ticket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: a solved ticket is evaluated from the example host's ticket screen. */
public class TicketSuggestTest extends StandInTestSupport {

    /**
     * Returns the activity once its title reads "How did we do?", the state every test waits for
     * before touching the form.
     */
    private TicketSuggestActivity loaded(TicketSuggestActivity suggest) {
        await(() -> "How did we do?".equals(((TextView) suggest.findViewById(R.id.tv_common_title)).getText().toString()));
        return suggest;
    }

    @Test
    public void solvedTicketIsEvaluatedOnce() {
        login("demo-user");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        BaseTicketActivity.startTicketActivity(host, new Ticket(1002), HostTicketActivity.class, 0);
        HostTicketActivity screen = nextScreen(HostTicketActivity.class);
        View buttons = screen.findViewById(R.id.ll_ticket_solved_content);
        // Ticket 1002 is already solved, so the resolved and unresolved buttons appear once it
        // loads.
        await(() -> buttons.getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.btn_ticket_resolved).performClick();
        TicketSuggestActivity suggest = loaded(nextScreen(TicketSuggestActivity.class));
        // Keeps the intent the screen started for a result, to return the result later and to
        // relaunch the form with the same extras.
        Intent toSuggest = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The solved choice is checked by default, so confirming without touching it submits
        // solved as true.
        assertTrue(((RadioButton) suggest.findViewById(R.id.rb_suggest_solve)).isChecked());
        ((RatingBar) suggest.findViewById(R.id.rb_suggest_satisfaction)).setRating(4);
        ((EditText) suggest.findViewById(R.id.et_suggest_content)).setText("Refund came in two days");
        suggest.findViewById(R.id.tv_suggest_confirm).performClick();
        await(suggest::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(suggest).getResultCode());
        // The stored evaluation sits under result.ticket.evaluate, and the rating of 4 is read
        // back as the string "4".
        JsonObject evaluate = TicketFollowTest.stored(server.url(), 1002).getAsJsonObject("ticket").getAsJsonObject("evaluate");
        assertTrue(evaluate.get("solved").getAsBoolean());
        assertEquals("4", evaluate.get("score").getAsString());
        assertEquals("Refund came in two days", evaluate.get("suggestion").getAsString());

        // The form's RESULT_OK is delivered by hand; the screen then shows its finished tip and
        // hides the solved buttons.
        shadowOf(screen).receiveResult(toSuggest, Activity.RESULT_OK, null);
        TextView tip = screen.findViewById(R.id.tv_ticket_reply_deltip);
        await(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("工单已处理完毕", tip.getText().toString());
        assertEquals(View.GONE, buttons.getVisibility());

        TicketSuggestActivity again = loaded(Robolectric.buildActivity(TicketSuggestActivity.class, toSuggest).setup().get());
        again.findViewById(R.id.tv_suggest_confirm).performClick();
        // A second evaluation of the same ticket is rejected by the server, and the form shows
        // that error and stays open.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already evaluated"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void evaluationWithoutTicketOrChatClosesWithItsMessage() {
        login("demo-user");
        // Without extras the config still loads, and the missing ticket is only reported when
        // confirm is clicked.
        TicketSuggestActivity suggest = loaded(Robolectric.buildActivity(TicketSuggestActivity.class).setup().get());
        assertTrue(((RadioButton) suggest.findViewById(R.id.rb_suggest_solve)).isChecked());
        suggest.findViewById(R.id.tv_suggest_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("参数有误!", ShadowToast.getTextOfLatestToast());
        assertTrue(suggest.isFinishing());
    }

    @Test
    public void evaluationWhoseConfigCannotBeLoadedSaysSo() {
        login("demo-user");
        // The server stops before the form starts, so the config request fails.
        server.shutdown();
        TicketSuggestActivity suggest = Robolectric.buildActivity(TicketSuggestActivity.class,
                new Intent().putExtra("ticket_info", new Ticket(1002))).setup().get();
        await(() -> "获取评价配置失败!".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog is dismissed after the failure, and the solve option keeps its
        // default label.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("已解决", ((RadioButton) suggest.findViewById(R.id.rb_suggest_solve)).getText().toString());
    }
}

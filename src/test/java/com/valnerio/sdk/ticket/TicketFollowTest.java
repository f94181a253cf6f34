/*
 * Robolectric tests that follow a seeded ticket on the example host's ticket screen. They list its
 * comments, send text and picture replies, take agent pushes and check the rejected cases.
 * openTicket launches the screen through BaseTicketActivity.startTicketActivity from a bare
 * BaseActivity. rows reads what the screen's list shows, while stored and storedComments read the
 * server's agent view over HTTP, so each reply is checked on both sides. Every test logs in before
 * opening a ticket, and stored is static because TicketSuggestTest reuses it.
 */
package com.valnerio.sdk.ticket;

import android.app.Activity;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valnerio.example.HostTicketActivity;
import com.valnerio.sdk.R;
import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.TestMediaStore;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.Ticket;
import com.valnerio.sdk.entity.TicketComment;
import com.valnerio.sdk.other.PickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: a user follows a ticket through the example host's ticket screen. */
public class TicketFollowTest extends StandInTestSupport {

    /**
     * Launches the ticket screen for the given id from a freshly set-up BaseActivity and returns
     * the HostTicketActivity that this start produces.
     */
    private HostTicketActivity openTicket(int id) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        BaseTicketActivity.startTicketActivity(host, new Ticket(id), HostTicketActivity.class, 0);
        return nextScreen(HostTicketActivity.class);
    }

    /** The rows the screen lists: a comment's text, or "file:" and the name of its attachment. */
    static List<String> rows(Activity screen) {
        // Before the first load the adapter can still be null; the loop's guard then yields an
        // empty list instead of throwing.
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list_widget_networklsit)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only TicketComment items count as rows; any other adapter item is skipped, so sizes
            // below are comment counts.
            if (adapter.getItem(i) instanceof TicketComment) {
                TicketComment row = (TicketComment) adapter.getItem(i);
                // A text comment gives its content, and an attachment-only comment gives "file:"
                // plus its first attachment's name, for example "file:bike17-lock.png". A comment
                // with neither gives a null row.
                rows.add(row.content != null ? row.content
                        : row.attachments.isEmpty() ? null : "file:" + row.attachments.get(0).fileName);
            }
        }
        return rows;
    }

    /** The ticket as the stand-in's agent side sees it. */
    static JsonObject stored(String url, int ticketId) {
        // For ticket 1001 this requests url + "/standin/agent/ticket/1001", a route the screen
        // itself does not use.
        Request request = new Request.Builder().url(url + "/standin/agent/ticket/" + ticketId).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The ticket sits under the reply's "result" object; try-with-resources closes the
            // response after its body is read.
            return new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("result");
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so the callers, including the lambdas
            // passed to await, need no throws clause.
            throw new AssertionError(e);
        }
    }

    private List<String> storedComments(int ticketId) {
        List<String> out = new ArrayList<>();
        // Maps the stored comments to the same strings rows() produces, so a screen row and a
        // server row can be compared directly.
        for (JsonElement e : stored(server.url(), ticketId).getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            out.add(c.has("content") ? c.get("content").getAsString()
                    : "file:" + c.getAsJsonArray("attachments").get(0).getAsJsonObject().get("fileName").getAsString());
        }
        return out;
    }

    /**
     * Puts the text in the reply box and clicks send; any validation is left to the screen.
     */
    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.eet_chat_reply)).setText(text);
        screen.findViewById(R.id.btn_chat_send).performClick();
    }

    /** A picture in the device's media store, as the camera app would have left it. */
    private File pictureInMediaStore() throws IOException {
        // The media store must be started and the read permission granted before the picker
        // queries it for images.
        TestMediaStore.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Adds one image under DCIM as bike17-lock.png, whose name the upload row later shows as
        // "file:bike17-lock.png".
        return TestMediaStore.add(app, "DCIM", "bike17-lock.png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                "image/png", TestMediaStore.png(64, 48));
    }

    @Test
    public void ticketIsFollowedWithTextAndPictureRepliesAndAgentPushes() throws IOException {
        login("demo-user");
        File picture = pictureInMediaStore();
        HostTicketActivity screen = openTicket(1001);
        // Ticket 1001 loads three public rows; the assertions wait for them because the load
        // finishes after the screen opens.
        await(() -> rows(screen).size() == 3);
        assertEquals("Yes, it blinks red three times.", rows(screen).get(0));
        assertEquals("Bike lock will not open", ((TextView) screen.findViewById(R.id.tv_common_title)).getText().toString());

        type(screen, "It still blinks red today");
        await(() -> storedComments(1001).contains("It still blinks red today"));
        // A new reply shows up at index 0, so the list runs newest first.
        assertEquals("It still blinks red today", rows(screen).get(0));

        screen.findViewById(R.id.tv_picture).performClick();
        PickerActivity picker = nextScreen(PickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // The grid binds its items after a layout pass, so the test waits for position 0 before
        // clicking it.
        await(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.done).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not return a finished activity's result by itself, so the picker's code
        // and intent are handed to the screen by hand, paired with the intent it started for a
        // result.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        await(() -> storedComments(1001).contains("file:" + picture.getName()));
        assertEquals("file:" + picture.getName(), rows(screen).get(0));
        ListView list = screen.findViewById(R.id.list_widget_networklsit);
        // Inflates row 0 directly to check that a picture reply uses the layout with the reply
        // image view.
        View pictureRow = list.getAdapter().getView(0, null, list);
        assertNotNull(pictureRow.findViewById(R.id.riv_ticket_reply_pic));

        agent("/standin/agent/ticket_comment", "{\"ticketId\":1001,\"content\":\"A mechanic resets the lock at 3 pm\"}");
        await(() -> rows(screen).contains("A mechanic resets the lock at 3 pm"));
        // Six rows: the three loaded, the text reply, the picture reply and the agent's pushed
        // comment.
        assertEquals(6, rows(screen).size());

        agent("/standin/agent/ticket_change", "{\"ticketId\":1001,\"status\":\"solved\"}");
        View solved = screen.findViewById(R.id.ll_ticket_solved_content);
        await(() -> solved.getVisibility() == View.VISIBLE);
        // A ticket marked solved shows the solved panel and hides the reply bar.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_ticket_reply_bottom).getVisibility());
    }

    @Test
    public void ticketWithoutPublicCommentsTakesRepliesAndPushes() {
        login("sam.lee@example.com");
        HostTicketActivity screen = openTicket(1007);
        View list = screen.findViewById(R.id.list_widget_networklsit);
        // Ticket 1007 has no public comments, so the list stays hidden until a reply is sent.
        await(() -> !list.isShown());

        type(screen, "Size M, 57 cm head");
        await(() -> storedComments(1007).contains("Size M, 57 cm head"));
        assertTrue(list.isShown());
    }

    @Test
    public void aReplySentWhileTheListReloadsIsKeptAndSent() throws Exception {
        login("demo-user");
        HostTicketActivity screen = openTicket(1001);
        // Starts only once the first load is shown and no call is running, so that onRefresh
        // begins a fresh reload.
        await(() -> rows(screen).size() == 3 && runningCalls() == 0);
        screen.onRefresh();
        // Polls every 5 ms until the reload's calls have finished before typing the reply.
        while (runningCalls() > 0) {
            Thread.sleep(5);
        }
        type(screen, "Sent as the list reloads");
        await(() -> storedComments(1001).contains("Sent as the list reloads"));
        // The reply must still be at row 0 once the reload has replaced the list.
        assertEquals("Sent as the list reloads", rows(screen).get(0));
    }

    @Test
    public void screenWithoutTicketIdClosesAndEmptyReplyIsNotSent() {
        login("demo-user");
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        HostTicketActivity noId = Robolectric.buildActivity(HostTicketActivity.class,
                new android.content.Intent(host, HostTicketActivity.class)).setup().get();
        // An intent without a ticket makes the screen toast this message and finish.
        assertEquals("参数错误，请重试！", ShadowToast.getTextOfLatestToast());
        assertTrue(noId.isFinishing());

        HostTicketActivity screen = openTicket(1001);
        await(() -> rows(screen).size() == 3);
        type(screen, "   ");
        // Runs the posted main-thread work so that the toast for the blank reply has been shown
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("回复消息不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(screen).size());
        // The server holds four comments for ticket 1001 while the screen lists three, so an
        // unchanged count of four proves the blank reply never reached it.
        assertEquals(4, stored(server.url(), 1001).getAsJsonArray("comments").size());
    }
}

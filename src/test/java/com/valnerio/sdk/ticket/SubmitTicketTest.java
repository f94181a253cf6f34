/*
 * Drives the submit-ticket screen through its rows, the sub-screens each row starts for a result,
 * and the dialogs of its custom fields, then reads back what the test server stored. Helpers find
 * rows by a TicketProperty's systemFieldKey, pass each sub-screen's result back to its parent with
 * receiveResult, find dialog entries by their exact text, and turn date wheels with slow touch
 * drags. The tests cover a full submission with attachments and every kind of custom field,
 * attachment rows that keep their own upload state through recreation and scrolling, the rows of a
 * guest form, and validation that stops the user. They also cover choice fields with no options, a
 * verification code, and an upload that fails when the server goes away after the file reached it.
 */
package com.valnerio.sdk.ticket;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valnerio.sdk.R;
import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.TestMediaStore;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.Ticket;
import com.valnerio.sdk.entity.TicketListResult;
import com.valnerio.sdk.entity.TicketProperty;
import com.valnerio.sdk.entity.UploadAttachment;
import com.valnerio.sdk.http.TicketHttp;
import com.valnerio.sdk.other.PickerActivity;
import com.valnerio.sdk.widget.VerificationCodeDialog;
import com.valnerio.sdk.widget.datetimeview.WheelView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: a ticket filled through the submit screen, its sub-screens and the custom-field dialogs. */
public class SubmitTicketTest extends StandInTestSupport {

    private SubmitTicketActivity openForm() {
        // Touch mode is switched on before any screen is built.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        SubmitTicketActivity.startActivity(host);
        return nextScreen(SubmitTicketActivity.class);
    }

    /** Taps the form's row of this key. */
    private static void tapRow(SubmitTicketActivity form, String key) {
        ListView list = form.findViewById(R.id.lv_submit_ticket);
        // Rows are matched by key rather than by position, because forms differ in which rows they
        // have, as the guest form shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((TicketProperty) list.getAdapter().getItem(i)).systemFieldKey)) {
                tapItem(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void tapItem(ListView list, int position) {
        // The adapter builds a new view for the row and the click is reported with it, so rows
        // that are not on screen can be tapped too; the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The row's shown text. */
    private static String row(SubmitTicketActivity form, String key) {
        ListView list = form.findViewById(R.id.lv_submit_ticket);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((TicketProperty) list.getAdapter().getItem(i)).systemFieldKey)) {
                // The value is read from a newly built row view, so it reflects the adapter's
                // current data.
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_fixed_field_value))
                        .getText().toString();
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Opens the screen the parent started for a result, lets the user act on it, and hands its result back. */
    private <A extends Activity> void screen(Activity parent, Class<A> type, Consumer<A> act) {
        // Takes the next intent the parent started for a result and fails if it targets a screen
        // other than type.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        A screen = Robolectric.buildActivity(type, started.intent).setup().get();
        act.accept(screen);
        // Waits until the sub-screen finishes, then delivers its result code and intent to the
        // parent's onActivityResult.
        await(screen::isFinishing);
        shadowOf(parent).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void tapFinish(Activity screen) {
        screen.findViewById(R.id.tv_common_finish).performClick();
    }

    /** The text of the toast shown last, once the main looper has run. */
    private static String toast() {
        // Idling first lets toasts posted from callbacks appear before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static Dialog dialog() {
        // Waits until the latest dialog exists and is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the view showing this text in the latest dialog. */
    private static void tapText(Dialog dialog, String text) {
        View found = find(dialog.getWindow().getDecorView(), text);
        assertTrue("no " + text, found != null);
        // Climbs from the matched text toward the root. Inside a ListView row it fires the list's
        // item click for that row, since list entries answer item clicks; otherwise the text view
        // itself is clicked.
        for (View row = found; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof ListView) {
                ListView list = (ListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, position);
                return;
            }
        }
        found.performClick();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, or null when there
     * is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drags a wheel by whole items with the finger (up: later items), slowly so it does not fling. */
    private static void drag(View parent, int wheelId, int items) {
        WheelView wheel = parent.findViewById(wheelId);
        // One item is 40 dp in pixels. At density 1.5 that is 60 px, so items = 2 moves the finger
        // from y 400 to 400 - 2 * 60 = 280, and a negative count moves it down.
        float step = 40 * wheel.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        float y = 400;
        float end = y - items * step;
        // Down, two moves to the end point 400 ms apart, and up at 1200 ms: spreading the drag
        // over time keeps its speed low.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 50, end, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 50, end, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 50, end, 0));
        // The condition is always true; the call only gives await's processing a pass over the
        // wheel's pending work.
        await(() -> true);
    }

    /** Opens the custom-field row, lets the user act in its dialog, and confirms. */
    private static Dialog field(SubmitTicketActivity form, String key, Consumer<Dialog> act) {
        tapRow(form, key);
        Dialog dialog = dialog();
        act.accept(dialog);
        // The dialog is returned so callers can check whether validation kept it open.
        dialog.findViewById(R.id.tv_cf_confirm).performClick();
        return dialog;
    }

    private JsonObject standIn(String path) throws IOException {
        // Fetches the path from the test server with a plain OkHttp client and returns the result
        // object of its JSON; try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url() + path).build()).execute()) {
            return new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("result");
        }
    }

    /** Picks the one file of the picker's grid and returns it to the attachment screen. */
    private void pick(TicketAttachmentActivity attachments, String item) {
        attachments.findViewById(R.id.btn_ta_add).performClick();
        tapText(dialog(), item);
        screen(attachments, PickerActivity.class, picker -> {
            android.support.v7.widget.RecyclerView grid = picker.findViewById(R.id.recycler_view);
            // The grid must hold exactly one laid-out child, so the tap cannot pick the wrong
            // file.
            await(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
            grid.getChildAt(0).performClick();
            picker.findViewById(R.id.done).performClick();
        });
    }

    /**
     * Fills the subject and the description on their own screens, confirming each with the finish
     * button.
     */
    private void describe(SubmitTicketActivity form, String subject, String description) {
        tapRow(form, "subject");
        screen(form, TicketTopicActivity.class, s -> {
            ((EditText) s.findViewById(R.id.et_ticket_topic)).setText(subject);
            tapFinish(s);
        });
        tapRow(form, "description");
        screen(form, TicketDescriptionActivity.class, s -> {
            ((EditText) s.findViewById(R.id.et_ticket_descript)).setText(description);
            tapFinish(s);
        });
    }

    @Test
    public void aTicketFilledThroughItsScreensIsSubmittedWithItsValues() throws Exception {
        // Media and permissions come first, so the attachment picker later finds one picture and
        // one video.
        TestMediaStore.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestMediaStore.add(app, "DCIM", "brake.png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/png", TestMediaStore.png(40, 30));
        TestMediaStore.add(app, "Movies", "ride.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "video/mp4", "not really a film".getBytes());
        login("demo-user");
        SubmitTicketActivity form = openForm();

        // The padded subject is read back at the end as "Brake squeals", without the spaces.
        describe(form, "  Brake squeals  ", "The front brake squeals downhill.");
        tapRow(form, "priority");
        screen(form, TicketPriorityActivity.class, s -> {
            // Position 2 of the priority list is checked below as "high".
            tapItem(s.findViewById(R.id.lv_ticket_priority_list), 2);
            tapFinish(s);
        });
        tapRow(form, "ticketType");
        screen(form, TicketTypeActivity.class, s -> {
            ListView types = s.findViewById(R.id.list_widget_networklsit);
            // The type list is filled later, so it is awaited until all four types are present;
            // position 2 is stored as ticketType 2.
            await(() -> types.getAdapter() != null && types.getAdapter().getCount() == 4);
            tapItem(types, 2);
            tapFinish(s);
        });
        tapRow(form, "serviceCatalog");
        screen(form, TicketServiceCatalogActivity.class, s -> {
            ListView levels = s.findViewById(R.id.lv_ticket_svc_catalog_list);
            // Each catalog level opens a dialog. Bikes is chosen on the first level and Locks on
            // the second; the row then shows Locks, which is stored as serviceCatalog 11.
            tapItem(levels, 0);
            tapText(dialog(), "Bikes");
            tapItem(levels, 1);
            tapText(dialog(), "Locks");
            tapFinish(s);
        });
        tapRow(form, "description_attachment");
        screen(form, TicketAttachmentActivity.class, s -> {
            pick(s, "选取照片");
            pick(s, "选择视频");
            ListView files = s.findViewById(R.id.lv_ta_list);
            // The screen is finished only after both rows read 上传成功, so the form receives two
            // uploaded files.
            await(() -> files.getAdapter().getCount() == 2 && asList("上传成功", "上传成功").equals(asList(
                    ((UploadAttachment) files.getAdapter().getItem(0)).content,
                    ((UploadAttachment) files.getAdapter().getItem(1)).content)));
            tapFinish(s);
        });

        // 4411 passes the field's pattern; the validation test shows that 44a1 does not.
        field(form, "custom_field_11", d -> ((EditText) d.findViewById(R.id.et_cf_content)).setText("4411"));
        field(form, "custom_field_12", d -> ((EditText) d.findViewById(R.id.et_cf_content)).setText("Old Mill\nnear the gate"));
        // Option 1 of this single-choice field is stored as old-mill.
        field(form, "custom_field_13", d -> tapItem(d.findViewById(R.id.lv_cf_list), 1));
        field(form, "custom_field_14", d -> {
            // Options 0 and 2 are stored as brakes and lights, joined by a comma in any order,
            // which is why a set is compared.
            tapItem(d.findViewById(R.id.lv_cf_list), 0);
            tapItem(d.findViewById(R.id.lv_cf_list), 2);
        });
        field(form, "custom_field_15", d -> {
            // Moving each wheel of the cascade by one item gives Southbay/Hillside.
            drag(d.getWindow().getDecorView(), R.id.year, 1);
            drag(d.getWindow().getDecorView(), R.id.month, 1);
        });
        // Dragging the year wheel by -1 goes to the previous year, with the date stored as
        // lastYear.
        field(form, "custom_field_16", d -> drag(d.getWindow().getDecorView(), R.id.year, -1));
        field(form, "custom_field_17", d -> {
            drag(d.getWindow().getDecorView(), R.id.year, -1);
            // The hour and minute drags go past the start of their wheels, and the stored time is
            // 00:00:00.
            drag(d.getWindow().getDecorView(), R.id.hour, -30);
            drag(d.getWindow().getDecorView(), R.id.min, -70);
        });
        // Only the first of the range's two pickers is moved, so the range runs from lastYear to
        // today.
        field(form, "custom_field_18", d -> drag(d.findViewById(R.id.tv_cf_data1), R.id.year, -1));
        field(form, "custom_field_19", d -> d.findViewById(R.id.tb_cf_check).performClick());

        Calendar now = Calendar.getInstance();
        // lastYear keeps the current month with day 01, which is where the moved wheels are
        // expected to land; today is the current date in the same format.
        String lastYear = String.format("%d/%02d/01", now.get(Calendar.YEAR) - 1, now.get(Calendar.MONTH) + 1);
        String today = String.format("%d/%02d/%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH));
        assertEquals("已添加2个附件", row(form, "description_attachment"));
        assertEquals("Locks", row(form, "serviceCatalog"));

        tapFinish(form);
        // Success shows as a toast, which is awaited because the submission answers later.
        await(() -> "工单提交成功！".equals(toast()));
        assertTrue(form.isFinishing());

        Result<TicketListResult> mine = new Result<>();
        // The first ticket of page 1 with page size 1 is taken to be the one just sent.
        TicketHttp.getInstance().requestClientTicketList(1, 1, null, mine);
        Ticket ticket = mine.get().list.get(0);
        assertEquals("Brake squeals", ticket.subject);
        JsonObject stored = standIn("/standin/agent/ticket/" + ticket.id);
        // The test server keeps the submitted body under submitted.ticket and the attachments on
        // the first comment.
        JsonObject sent = stored.getAsJsonObject("submitted").getAsJsonObject("ticket");
        assertEquals("high", sent.get("priority").getAsString());
        assertEquals(2, sent.get("ticketType").getAsInt());
        assertEquals(11, sent.get("serviceCatalog").getAsInt());
        assertEquals("The front brake squeals downhill.", sent.get("description").getAsString());
        assertEquals("4411", sent.get("custom_field_11").getAsString());
        assertEquals("Old Mill\nnear the gate", sent.get("custom_field_12").getAsString());
        assertEquals("old-mill", sent.get("custom_field_13").getAsString());
        assertEquals(new HashSet<>(asList("brakes", "lights")),
                new HashSet<>(asList(sent.get("custom_field_14").getAsString().split(","))));
        assertEquals("Southbay/Hillside", sent.get("custom_field_15").getAsString());
        assertEquals(lastYear, sent.get("custom_field_16").getAsString());
        assertEquals(lastYear.replace('/', '-') + " 00:00:00", sent.get("custom_field_17").getAsString());
        assertEquals(lastYear + "-" + today, sent.get("custom_field_18").getAsString());
        assertEquals("true", sent.get("custom_field_19").getAsString());
        assertEquals(2, stored.getAsJsonArray("comments").get(0).getAsJsonObject().getAsJsonArray("attachments").size());
    }

    /** Takes a photo with the camera app from the attachment screen and answers its request. */
    private ShadowActivity.IntentForResult photo(TicketAttachmentActivity attachments) throws IOException {
        // Chooses the camera entry in the add dialog and writes a 64 by 48 PNG where the camera
        // intent asks, as a camera app would; delivering the result is left to the caller.
        attachments.findViewById(R.id.btn_ta_add).performClick();
        tapText(dialog(), "拍照");
        ShadowActivity.IntentForResult camera = shadowOf(attachments).getNextStartedActivityForResult();
        TestMediaStore.takePhoto(camera.intent, TestMediaStore.png(64, 48));
        return camera;
    }

    private static UploadAttachment item(ListView list, int position) {
        return (UploadAttachment) list.getAdapter().getItem(position);
    }

    @Test
    public void photosKeepToTheirRowsWhenTheScreenIsRecreatedAndScrolled() throws Exception {
        TestMediaStore.start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        login("demo-user");
        SubmitTicketActivity form = openForm();
        tapRow(form, "description_attachment");
        // A controller is kept so that the attachment screen can be recreated.
        ActivityController<TicketAttachmentActivity> screen = Robolectric.buildActivity(TicketAttachmentActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup();

        // The system ends the screen while the camera app is open; a new one gets the photo.
        ShadowActivity.IntentForResult camera = photo(screen.get());
        screen.recreate();
        // The result goes to the recreated instance with null data, so the path chosen before
        // recreation must have survived it.
        shadowOf(screen.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        ListView list = screen.get().findViewById(R.id.lv_ta_list);
        await(() -> list.getCount() == 1 && "上传成功".equals(item(list, 0).content));

        // Photos until the last one is below the visible rows.
        while (list.getLastVisiblePosition() == list.getCount() - 1) {
            camera = photo(screen.get());
            shadowOf(screen.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
            int count = list.getCount();
            // Each round waits for layout, and then for the new row to be off screen or its upload
            // to be finished, so the loop condition sees a settled list.
            await(() -> !list.isLayoutRequested() && (list.getLastVisiblePosition() < count - 1
                    || "上传成功".equals(item(list, count - 1).content)));
        }
        // The last one uploads, while the host is down, in a row that is scrolled back to the first ones.
        agent("/standin/agent/upload_outage", "{\"down\":true}");
        // The item object is kept so its state can be checked after its view has been reused.
        UploadAttachment last = item(list, list.getCount() - 1);
        // Scrolling down half a screen at a time brings the last row into view and binds its
        // progress view.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight() / 2);
        }
        // The row is bound to a progress view and has no result yet.
        assertTrue(last.tvProgress != null && last.content == null);
        // Scrolling back to the top reuses the row views, including the one bound to last.
        while (list.getFirstVisiblePosition() > 0) {
            list.scrollListBy(-list.getHeight() / 2);
        }
        await(() -> "上传失败".equals(last.content));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        List<String> uploads = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_ta_progress)).getText().toString());
            uploads.add(item(list, list.getFirstVisiblePosition() + i).content);
        }
        // Each visible view's progress text must match its own item's content; a view still tied
        // to last would show 上传失败 in another row.
        assertEquals(uploads, shown);
    }

    @Test
    public void aGuestFormShowsOneAccountRowAndTheFieldsAfterIt() {
        // The agent call selects the guest form before initialize(), and no login follows.
        agent("/standin/agent/ticket_form", "{\"uid\":\"form-app-guest\"}");
        initialize();
        ListView list = openForm().findViewById(R.id.lv_submit_ticket);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((TicketProperty) list.getAdapter().getItem(i)).systemFieldKey);
        }
        // Exactly one account row, followed by name, subject, attachments and description.
        assertEquals(asList("account", "name", "subject", "description_attachment", "description"), keys);
    }

    @Test
    public void requiredFieldsPatternsAndDateRangesStopTheUser() {
        login("demo-user");
        SubmitTicketActivity form = openForm();

        // 44a1 fails the pattern: a toast appears and the dialog stays open, so it is cancelled.
        Dialog number = field(form, "custom_field_11", d -> ((EditText) d.findViewById(R.id.et_cf_content)).setText("44a1"));
        assertEquals("输入内容格式不正确！", toast());
        assertTrue(number.isShowing());
        number.findViewById(R.id.tv_cf_cancel).performClick();
        // Moving the end date back a year puts it before the start date.
        Dialog range = field(form, "custom_field_18", d -> drag(d.findViewById(R.id.tv_cf_data2), R.id.year, -1));
        assertEquals("结束时间不能在开始时间之前", toast());
        assertTrue(range.isShowing());
        range.findViewById(R.id.tv_cf_cancel).performClick();
        // Both rows stay empty after their values were rejected; concatenating the two checks both
        // in one assertion.
        assertEquals("", row(form, "custom_field_11") + row(form, "custom_field_18"));

        tapRow(form, "subject");
        screen(form, TicketTopicActivity.class, s -> {
            ((EditText) s.findViewById(R.id.et_ticket_topic)).setText("Flat tyre");
            tapFinish(s);
        });
        // With a subject but no description, finishing is refused with a toast and the form stays
        // open.
        tapFinish(form);
        assertEquals("Description不能为空", toast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void choiceFieldsWithNoOptionsYetConfirmEmpty() {
        agent("/standin/agent/ticket_form", "{\"uid\":\"form-app-no-options\"}");
        login("demo-user");
        SubmitTicketActivity form = openForm();

        for (String key : asList("custom_field_21", "custom_field_22", "custom_field_23")) {
            // Each choice field confirms at once with nothing chosen: its dialog closes and the
            // row stays empty.
            assertFalse(key, field(form, key, d -> { }).isShowing());
            assertEquals("", row(form, key));
        }
    }

    @Test
    public void theVerificationFormSubmitsWithTheCodeItsPictureShows() throws Exception {
        agent("/standin/agent/ticket_form", "{\"uid\":\"form-app-verify\"}");
        login("demo-user");
        SubmitTicketActivity form = openForm();
        describe(form, "Refund", "I was charged twice.");

        tapRow(form, "verifyCode");
        Dialog verify = dialog();
        // The dialog's private token field is read by reflection so the test server can be asked
        // which code the picture shows.
        Field token = VerificationCodeDialog.class.getDeclaredField("token");
        token.setAccessible(true);
        String code = standIn("/standin/ticket/verify_code/" + token.get(verify)).get("code").getAsString();
        ((EditText) verify.findViewById(R.id.et_verify_code)).setText(code.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.tv_verify_confirm).performClick();
        tapFinish(form);
        await(() -> "wrong or used verification code".equals(toast()));

        tapRow(form, "verifyCode");
        // The code is fetched again for the same token before the second attempt.
        code = standIn("/standin/ticket/verify_code/" + token.get(verify)).get("code").getAsString();
        ((EditText) verify.findViewById(R.id.et_verify_code)).setText(code);
        verify.findViewById(R.id.tv_verify_confirm).performClick();
        tapFinish(form);
        await(() -> "工单提交成功！".equals(toast()));

        Result<TicketListResult> mine = new Result<>();
        TicketHttp.getInstance().requestClientTicketList(1, 1, null, mine);
        assertEquals("Refund", mine.get().list.get(0).subject);
    }

    @Test
    public void anUploadedPictureTheServerCannotSaveIsShownAsFailed() throws Exception {
        TestMediaStore.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestMediaStore.add(app, "DCIM", "brake.png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/png", TestMediaStore.png(40, 30));
        login("demo-user");
        SubmitTicketActivity form = openForm();
        tapRow(form, "description_attachment");
        TicketAttachmentActivity attachments = Robolectric.buildActivity(TicketAttachmentActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        pick(attachments, "选取照片");
        ListView files = attachments.findViewById(R.id.lv_ta_list);
        // One task at a time until the picture's upload starts: its answer then waits on the main looper.
        for (long deadline = System.currentTimeMillis() + 20_000; files.getAdapter().getCount() == 0
                || ((UploadAttachment) files.getAdapter().getItem(0)).key == null; ) {
            // The loop is bounded to 20 seconds. runOneTask moves the main looper one task at a
            // time, so the loop stops as soon as the upload has its key.
            assertTrue("no upload", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        UploadAttachment picture = (UploadAttachment) files.getAdapter().getItem(0);

        // The picture reaches the upload host; the server is gone before the SDK saves it as an attachment.
        Request uploaded = new Request.Builder().url(server.url() + "/api/attachment/" + picture.key).build();
        // Polls every 10 ms, within 20 seconds, until /api/attachment/ with the key answers 200,
        // which shows the bytes arrived.
        for (long deadline = System.currentTimeMillis() + 20_000; ; Thread.sleep(10)) {
            try (Response response = new OkHttpClient().newCall(uploaded).execute()) {
                if (response.code() == 200) {
                    break;
                }
            }
            assertTrue("not uploaded", System.currentTimeMillis() < deadline);
        }
        // The server is shut down before the main looper delivers the upload's answer, so the row
        // must end as 上传失败.
        server.shutdown();
        await(() -> "上传失败".equals(picture.content));
    }
}

/*
 * Drives the chat screen end to end under Robolectric to check that attachments sent from it reach
 * the stored chat log and can be opened again. Each test logs in and opens the host chat screen
 * through ChatUtils. It then starts a chat with a first text, so EweiDeskInfo holds a chat id
 * before anything is attached. Sends go through the picker, the camera screen, the hold-to-talk
 * button or the system camera, and each child screen's result is fed back by hand with
 * receiveResult. The list helpers read the chat's ListView adapter as ChatLogMessage rows, and
 * storedLog reads the server's copy of the log through ChatHttp so the test can wait on its size.
 */
package com.valnerio.sdk.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valnerio.example.HostChatActivity;
import com.valnerio.sdk.R;
import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.TestMediaStore;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.ChatLogMessage;
import com.valnerio.sdk.entity.ChatPublicLogResult;
import com.valnerio.sdk.http.ChatHttp;
import com.valnerio.sdk.other.AttachmentActivity;
import com.valnerio.sdk.other.CameraVideoActivity;
import com.valnerio.sdk.other.PickerActivity;
import com.valnerio.sdk.other.PlayVideoActivity;
import com.valnerio.sdk.other.SinglePreviewActivity;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.widget.media.entity.Media;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: attachments sent from the chat screen and opened from it. */
public class ChatAttachmentTest extends StandInTestSupport {

    /** A new app start opens the local message store in this test's storage (the base class keeps the last one). */
    private HostChatActivity openChat() {
        // Touch mode is set before the screen is built so clicks and touches act as they would
        // from a finger; the chat is started from a freshly set-up BaseActivity and the started
        // screen is taken with nextScreen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ChatUtils.starChatActivity(Robolectric.buildActivity(BaseActivity.class).setup().get(), HostChatActivity.class);
        return nextScreen(HostChatActivity.class);
    }

    /** Starts a chat with the agents by a first text; returns its id. */
    private int startChat(HostChatActivity chat) {
        // The text is sent only once a robot row is listed, so the welcome is already on screen
        // when the chat starts.
        await(() -> indexOf(chat, "robot") >= 0); // the welcome
        ((EditText) chat.findViewById(R.id.eet_chat_reply)).setText("Here is what happened");
        chat.findViewById(R.id.btn_chat_send).performClick();
        // The chat id stays empty until the first text opens a chat, so parseInt is only reached
        // once an id has been set; a non-numeric id would throw NumberFormatException.
        await(() -> !EweiDeskInfo.getmChatId().isEmpty());
        return Integer.parseInt(EweiDeskInfo.getmChatId());
    }

    private List<ChatLogMessage> storedLog(int chatId) {
        // The log is read through the same ChatHttp call the screen code uses, with null as the
        // second argument, and get() gives the parsed result whose list holds the rows.
        Result<ChatPublicLogResult> log = new Result<>();
        ChatHttp.getInstance().listChatLog(chatId, null, log);
        return log.get().list;
    }

    /** Taps the view showing this text in the dialog shown last (an action sheet or alert). */
    private static void tapText(View root, String text) {
        // Walks the view tree depth first and clicks every TextView whose text equals the given
        // one exactly; it does not stop at the first match, so two views with the same text are
        // both clicked, and a text that is absent clicks nothing.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tapText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private static View sheet() {
        // Takes the decor view of the dialog Robolectric recorded last, so it must be called after
        // the sheet or alert has been shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** Picks the first item the picker lists and hands the result back to the chat. */
    private void pick(HostChatActivity chat, boolean confirm) {
        // The picker's first grid item is clicked only once its view holder is bound, and then
        // done confirms the pick.
        PickerActivity picker = nextScreen(PickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        await(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.done).performClick();
        if (confirm) {
            // With confirm set, the item 仍然发送 in the latest dialog is tapped before the picker's
            // result is read; the video-file send needs this step.
            tapText(sheet(), "仍然发送");
        }
        // Robolectric does not route a finished screen's result back on its own, so the picker's
        // intent, result code and result data are handed to the chat by hand; the isFinishing
        // check makes sure the picker has already set them.
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static ChatLogMessage lastRow(Activity screen) {
        ListView list = screen.findViewById(R.id.list_widget_networklsit);
        // The last adapter item is the newest message; the list must hold at least one row.
        return (ChatLogMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    private static int indexOf(Activity screen, String type) {
        ListView list = screen.findViewById(R.id.list_widget_networklsit);
        // The null check on the adapter lets this be polled before the list has one, returning -1
        // meanwhile; the first matching row wins, e.g. for the types text, image, image it returns
        // 1 for image.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (type.equals(((ChatLogMessage) list.getAdapter().getItem(i)).type)) {
                return i;
            }
        }
        return -1;
    }

    private static ChatLogMessage rowOf(Activity screen, String type) {
        ListView list = screen.findViewById(R.id.list_widget_networklsit);
        // Unlike row, this does not check for -1, so callers use it only once the type is known to
        // be listed.
        return (ChatLogMessage) list.getAdapter().getItem(indexOf(screen, type));
    }

    /** The row of the first message of this type, as the list shows it; null while there is none. */
    private static View row(Activity screen, String type) {
        ListView list = screen.findViewById(R.id.list_widget_networklsit);
        int at = indexOf(screen, type);
        // The row view is built from the adapter with no recycled view, so it can be inspected
        // even when that row is not on screen.
        return at < 0 ? null : list.getAdapter().getView(at, null, list);
    }

    private static void touch(View view, int action) {
        // Builds a single touch event at point (5, 5) with no meta state, both times set to now,
        // and dispatches it straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void pictureVideoVoiceAndFileAreSentAndOpened() throws Exception {
        // Storage, camera and microphone permissions are granted and external storage is marked
        // mounted before anything is sent, so the picker, recorder and file writes can run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media store gets a 64 by 48 PNG in the camera folder and a WebM in movies; clip is
        // kept so its bytes can be compared with the downloaded file at the end.
        TestMediaStore.start();
        TestMediaStore.add(app, "DCIM/Camera", "lock.png", Media.TYPE_IMAGE, "image/png", TestMediaStore.png(64, 48));
        File clip = TestMediaStore.add(app, "Movies", "ride.webm", Media.TYPE_VIDEO, "video/webm",
                "webm clip of the ride".getBytes());
        login("demo-user");
        HostChatActivity chat = openChat();
        int chatId = startChat(chat);

        // A picture from the gallery.
        chat.findViewById(R.id.tv_picture).performClick();
        pick(chat, false);

        // A recorded video: the camera's surface comes from the system, the recording from the recorder.
        chat.findViewById(R.id.tv_video).performClick();
        // Robolectric builds no real surface, so each callback of the preview's holder is told by
        // hand that the surface exists, and then a 720 by 1280 RGB_565 change is emitted.
        tapText(sheet(), "录制视频");
        CameraVideoActivity camera = nextScreen(CameraVideoActivity.class);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) camera.findViewById(R.id.camera_preview))
                .getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(PixelFormat.RGB_565, 720, 1280);
        camera.findViewById(R.id.btn_takePicture).performClick();
        camera.findViewById(R.id.btn_takePicture).performClick();
        PlayVideoActivity playback = nextScreen(PlayVideoActivity.class);
        File video = new File(playback.getIntent().getStringExtra("code_video"));
        // Known bytes are written to the path given under code_video before finishing, so the
        // upload and the later download can be compared with them.
        Files.write(video.toPath(), "mp4 recording of the lock".getBytes());
        playback.findViewById(R.id.tv_common_finish).performClick();
        // Results go back up in order: playback to camera first, then camera to chat, which only
        // gets the video once the camera screen has its result.
        shadowOf(camera).receiveResult(playback.getIntent(), shadowOf(playback).getResultCode(), shadowOf(playback).getResultIntent());
        shadowOf(chat).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        // A voice message, held for more than two seconds.
        chat.findViewById(R.id.iv_chat_voice).performClick();
        View speak = chat.findViewById(R.id.btn_chat_speak);
        touch(speak, MotionEvent.ACTION_DOWN);
        // The press is held for 2100 ms of wall-clock time, polled until the deadline passes,
        // before the release ends the recording.
        long end = System.currentTimeMillis() + 2100;
        await(() -> System.currentTimeMillis() > end);
        touch(speak, MotionEvent.ACTION_UP);
        // The newest row is the voice message; known bytes are written to its local file so the
        // uploaded audio can be matched later.
        File voice = new File(lastRow(chat).attachment.localUrl);
        Files.write(voice.toPath(), "#!AMR voice".getBytes());

        // A video file that is no MP4 goes as a plain file.
        chat.findViewById(R.id.tv_video).performClick();
        tapText(sheet(), "选择视频");
        // The WebM goes through the picker with confirm set, so 仍然发送 is tapped before its result
        // returns.
        pick(chat, true);

        // Five stored rows are expected: the first text plus the picture, video, voice and file.
        await(() -> storedLog(chatId).size() == 5);
        Map<String, File> uploaded = new HashMap<>();
        for (ChatLogMessage row : storedLog(chatId)) {
            // Every row with an attachment must carry an id from its upload; the row's type is the
            // assertion message.
            assertTrue(row.type, row.attachment == null || row.attachment.id != null);
            // Maps each type to the local file its upload should match, or to null for the text;
            // the image maps to the first file in the app's image folder.
            uploaded.put(row.type, row.attachment == null ? null
                    // the picture goes as the downscaled copy the chat saved
                    : row.type.equals("image") ? new File(app.getFilesDir(), "image").listFiles()[0]
                    : row.type.equals("video") ? video : row.type.equals("audio") ? voice : clip);
        }
        // A TreeSet sorts the keys so the comparison does not depend on log order; because the
        // keys are types, a second row of the same type would shrink the set and fail here.
        assertEquals("[audio, file, image, text, video]", new TreeSet<>(uploaded.keySet()).toString());

        // Reopened, the chat shows them from its store; tapped, each is downloaded again.
        chat.finish();
        // The chat is started a second time and shows its rows from the local store; the wait is
        // on the file row, the last kind that was sent.
        HostChatActivity reopened = openChat();
        await(() -> row(reopened, "file") != null);
        row(reopened, "image").findViewById(R.id.riv_chat_reply_pic).performClick();
        nextScreen(SinglePreviewActivity.class);
        // The preview is checked only after its loading dialog closes; the file at the pictures
        // dir plus the row's contentUrl must then equal the uploaded image byte for byte.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(bytes(uploaded.get("image")),
                bytes(new File(FileUtils.getPicturesDir() + rowOf(reopened, "image").attachment.contentUrl)));

        row(reopened, "video").findViewById(R.id.iv_chat_reply_play).performClick();
        VideoView player = nextScreen(PlayVideoActivity.class).findViewById(R.id.vv_play_video);
        // The wait is for the player to get a URI; the file at that URI's path must hold the
        // recorded bytes.
        await(() -> shadowOf(player).getVideoURIString() != null);
        assertArrayEquals(bytes(uploaded.get("video")), bytes(new File(Uri.parse(shadowOf(player).getVideoURIString()).getPath())));

        // The file row opens the attachment screen, which must show the picked name; its button
        // starts the download, and the wait ends when its text becomes 打  开.
        row(reopened, "file").findViewById(R.id.tv_chat_reply_annex_dl).performClick();
        AttachmentActivity file = nextScreen(AttachmentActivity.class);
        TextView action = file.findViewById(R.id.activity_attachment_file_btn);
        assertEquals("ride.webm", ((TextView) file.findViewById(R.id.activity_attachment_file_name)).getText().toString());
        action.performClick();
        await(() -> action.getText().toString().equals("打  开"));
        // The download is found by its .webm ending in the user files dir and must equal the
        // picked clip.
        File[] downloaded = new File(FileUtils.getUserFilesDir()).listFiles((dir, name) -> name.endsWith(".webm"));
        assertArrayEquals(bytes(uploaded.get("file")), bytes(downloaded[0]));
    }

    @Test
    public void shortVoiceIsDroppedAndAFailedPhotoUploadIsResent() throws Exception {
        // Only camera and microphone permissions are granted here, with no storage read.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMediaStore.start();
        login("demo-user");
        HostChatActivity chat = openChat();
        int chatId = startChat(chat);

        chat.findViewById(R.id.iv_chat_voice).performClick();
        // A press released at once is too short: the record overlay must be hidden and no audio
        // row may be listed.
        touch(chat.findViewById(R.id.btn_chat_speak), MotionEvent.ACTION_DOWN);
        touch(chat.findViewById(R.id.btn_chat_speak), MotionEvent.ACTION_UP);
        assertEquals(View.GONE, chat.findViewById(R.id.rl_chat_reply_record).getVisibility());
        assertEquals(-1, indexOf(chat, "audio"));

        // Uploads are switched off at the agent endpoint so that the photo send fails.
        agent("/standin/agent/upload_outage", "{\"down\":true}");
        chat.findViewById(R.id.tv_camera).performClick();
        // The camera tap starts a capture intent; takePhoto supplies a 32 by 32 PNG for it, and
        // RESULT_OK is delivered with no data.
        Intent camera = shadowOf(app).getNextStartedActivity();
        TestMediaStore.takePhoto(camera, TestMediaStore.png(32, 32));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The wait is for the image row to reach sendmsg 4; only then is its failure mark looked
        // up.
        await(() -> indexOf(chat, "image") >= 0 && rowOf(chat, "image").sendmsg == 4);
        ListView list = chat.findViewById(R.id.list_widget_networklsit);
        // getChildAt takes a position among the visible children, so the adapter index is offset
        // by the first visible position; the wait ends once the row is on screen.
        await(() -> list.getChildAt(indexOf(chat, "image") - list.getFirstVisiblePosition()) != null);
        View mark = list.getChildAt(indexOf(chat, "image") - list.getFirstVisiblePosition())
                .findViewById(R.id.iv_chat_reply_failure_right);
        assertEquals(View.VISIBLE, mark.getVisibility());

        // With uploads back on, clicking the failure mark sends again; the stored log must then
        // hold two rows with the image second.
        agent("/standin/agent/upload_outage", "{\"down\":false}");
        mark.performClick();
        await(() -> storedLog(chatId).size() == 2);
        assertEquals("image", storedLog(chatId).get(1).type);
    }
}

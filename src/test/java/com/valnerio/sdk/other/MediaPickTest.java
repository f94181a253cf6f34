/*
 * Exercises MediaPicker from a plain host activity against a test media store that is seeded with
 * TestMediaStore.start and add before any picker opens. It covers multi-image picking through the
 * grid and preview, the camera intent, permission requests, size and count limits, the warning
 * dialog that comes up when one of two videos is sent, and video recording across pause and
 * resume. The grid helper waits until the adapter has the expected count and its last holder is
 * laid out, so tap can click holders by position. Results travel as Android would hand them: the
 * preview's result is fed to the picker with receiveResult, and the picker's result intent carries
 * the chosen media under select_result.
 */
package com.valnerio.sdk.other;

import android.provider.MediaStore;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.StandInTestSupport;
import com.valnerio.sdk.TestMediaStore;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.utility.MediaPicker;
import com.valnerio.sdk.widget.media.entity.Media;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: pick or record media. */
public class MediaPickTest extends StandInTestSupport {

    private static RecyclerView grid(PickerActivity picker, int items) {
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Both conditions are needed: the count can be right before the rows are laid out, and a
        // null holder would make tap throw.
        await(() -> grid.getAdapter().getItemCount() == items && grid.findViewHolderForAdapterPosition(items - 1) != null);
        return grid;
    }

    private static void tap(RecyclerView grid, int position) {
        // Clicking the holder's item view is the same as a finger tap on that grid cell.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void picturesArePickedThroughThePreviewAndAPhotoIsTaken() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestMediaStore.start();
        // Two images and one video are seeded; pickMultipleImages must list only the two pictures,
        // as grid(picker, 2) expects.
        File bell = TestMediaStore.add(app, "DCIM", "bell.png", Media.TYPE_IMAGE, "image/png", TestMediaStore.png(40, 30));
        TestMediaStore.add(app, "DCIM", "seat.png", Media.TYPE_IMAGE, "image/png", TestMediaStore.png(30, 40));
        TestMediaStore.add(app, "Movies", "ride.mp4", Media.TYPE_VIDEO, "video/mp4", "mp4".getBytes());
        BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
        MediaPicker media = new MediaPicker(caller);

        media.pickMultipleImages();
        PickerActivity picker = nextScreen(PickerActivity.class);
        RecyclerView grid = grid(picker, 2);
        tap(grid, 0);
        tap(grid, 1);
        // Both taps selected items, so the done label shows two against nine.
        assertEquals("完成(2/9)", text(picker, R.id.done));
        picker.findViewById(R.id.preview).performClick();
        PreviewActivity preview = nextScreen(PreviewActivity.class);
        // The preview opens on the first of the two selected items, hence 1/2.
        assertEquals("1/2", text(preview, R.id.bar_title));
        preview.findViewById(R.id.check_box).performClick(); // the first one, seat, is left out
        preview.findViewById(R.id.done).performClick();
        // The picker and the preview are separate Robolectric instances, so the preview's intent,
        // result code and data are passed to the picker by hand.
        shadowOf(picker).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Media> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("select_result");
        assertEquals(1, picked.size());
        // Only bell is left after the preview unchecked seat, so the single entry in select_result
        // is bell's file.
        assertEquals(bell.getAbsolutePath(), picked.get(0).path);

        // The camera app writes the photo where it is asked to, and the caller finds it there.
        media.openCamera();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = TestMediaStore.png(64, 48);
        // The 64 by 48 PNG has a different size from the seeded pictures, so a byte match can only
        // come from the new photo.
        TestMediaStore.takePhoto(camera, photo);
        assertArrayEquals(photo, Files.readAllBytes(new File(media.getImagePath()).toPath()));
    }

    @Test
    public void pickerAsksForStorageAndKeepsToItsLimits() throws Exception {
        // No permission is granted here, so both the camera and the picker must ask before doing
        // anything.
        TestMediaStore.start();
        // 5 * 1024 * 1024 + 1 is 5,242,881 bytes, one byte past 5 MB, so the picker must refuse
        // this image when it is tapped.
        TestMediaStore.add(app, "DCIM", "big.png", Media.TYPE_IMAGE, "image/png", new byte[5 * 1024 * 1024 + 1]);
        TestMediaStore.add(app, "DCIM", "chain.png", Media.TYPE_IMAGE, "image/png", TestMediaStore.png(20, 20));
        TestMediaStore.add(app, "DCIM", "pedal.png", Media.TYPE_IMAGE, "image/png", TestMediaStore.png(20, 20));
        BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
        MediaPicker media = new MediaPicker(caller);

        media.openCamera();
        // Without CAMERA, openCamera must request the permission with code 13002 and not launch
        // the camera.
        assertEquals(13002, shadowOf(caller).getLastRequestedPermission().requestCode);
        // Whatever intent was started next, it must not be an image capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).getNextStartedActivity().getAction());

        media.pickImage();
        PickerActivity picker = nextScreen(PickerActivity.class);
        // The picker itself asks for storage with code 119 and shows an empty grid until the
        // permission is granted.
        assertEquals(119, shadowOf(picker).getLastRequestedPermission().requestCode);
        assertEquals(0, ((RecyclerView) picker.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting on the shadow does not notify the activity, so the permission callback is
        // called directly with the same code.
        picker.onRequestPermissionsResult(119, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once storage can be read, all three images load.
        RecyclerView grid = grid(picker, 3);
        tap(grid, 2); // big.png: over 5 MB
        tap(grid, 1); // chain.png
        tap(grid, 0); // pedal.png: one picture at most
        picker.findViewById(R.id.done).performClick();
        // pickImage has no preview step, so the result comes straight from the picker.
        ArrayList<Media> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("select_result");
        assertEquals(1, picked.size());
        assertTrue(picked.get(0).path.endsWith("chain.png"));
    }

    @Test
    public void theMp4WarningSendsTheVideoChosenLast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestMediaStore.start();
        // ride.webm is kept as a File so its absolute path can be compared with the result at the
        // end.
        File ride = TestMediaStore.add(app, "Movies", "ride.webm", Media.TYPE_VIDEO, "video/webm", "webm".getBytes());
        TestMediaStore.add(app, "Movies", "lap.mkv", Media.TYPE_VIDEO, "video/x-matroska", "mkv".getBytes());
        new MediaPicker(Robolectric.buildActivity(BaseActivity.class).setup().get()).pickVideo();
        PickerActivity picker = nextScreen(PickerActivity.class);
        RecyclerView grid = grid(picker, 2);
        tap(grid, 0); // lap.mkv
        picker.findViewById(R.id.preview).performClick();
        PreviewActivity preview = nextScreen(PreviewActivity.class);
        preview.findViewById(R.id.done).performClick();
        // Handing the preview's result back brings up the warning instead of finishing the picker.
        shadowOf(picker).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // The dialog is kept so the same object can be tapped again after the selection changes.
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.tv_dlg_cancel).performClick();

        // Tapping position 0 again clears lap.mkv before ride.webm is chosen.
        tap(grid, 0);
        tap(grid, 1); // ride.webm instead
        picker.findViewById(R.id.done).performClick();
        // Confirming the warning now must send ride.webm, the video chosen last, and not lap.mkv.
        warning.findViewById(R.id.tv_dlg_confirm).performClick();
        ArrayList<Media> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("select_result");
        assertEquals(1, picked.size());
        assertEquals(ride.getAbsolutePath(), picked.get(0).path);
    }

    @Test
    public void aRecordingStopsWhenItsScreenPausesAndTheCameraRecordsAgainOnResume() {
        // Recording needs camera and audio, and both are granted so that recordVideo starts the
        // recording screen directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        new MediaPicker(Robolectric.buildActivity(BaseActivity.class).setup().get()).recordVideo();
        // The screen is built from the intent that was started, inside an ActivityController so
        // that it can be paused and resumed later.
        ActivityController<CameraVideoActivity> screen = Robolectric.buildActivity(CameraVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) screen.get().findViewById(R.id.camera_preview))
                .getFakeSurfaceHolder();
        // Each registered callback is told the surface exists, and a 720 by 1280 RGB_565 change is
        // then emitted, so the camera preview has a surface before recording starts.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(PixelFormat.RGB_565, 720, 1280);
        screen.get().findViewById(R.id.btn_takePicture).performClick();
        // A held wake lock is this test's sign that recording is running.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        screen.pause(); // e.g. the home button
        // Pausing must end the recording: the wake lock is released and playback of the recorded
        // file is started.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent playback = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), playback.getComponent().getClassName());
        // The recorded file's path travels in the code_video extra and ends in .mp4.
        assertTrue(playback.getStringExtra("code_video").endsWith(".mp4"));

        screen.resume();
        // After resume the same button must record again and take the wake lock again.
        screen.get().findViewById(R.id.btn_takePicture).performClick();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}

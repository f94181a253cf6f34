/*
 * Collects photo and video attachments for a ticket and hands them back to the screen that
 * launched it. The add button opens an action sheet whose four entries call MediaPicker. Results
 * come back through onActivityResult, and addLocalAttachment turns each chosen file into an
 * UploadAttachment and appends it to the adapter. The finish button sorts the adapter's items by
 * whether their attachment has a contentUrl, warns if any still lack one, and returns the finished
 * ones in the launching intent. The picker's image path is saved across recreation so a camera
 * result can still be read.
 */
package com.valnerio.sdk.ticket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.constants.CommonValue;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.entity.UploadAttachment;
import com.valnerio.sdk.http.ConfigHttp;
import com.valnerio.sdk.ticket.adapter.TicketAttachmentAdapter;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.MediaPicker;
import com.valnerio.sdk.utility.TempFileManager;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.ActionSheetDialog;
import com.valnerio.sdk.widget.ActionSheetDialog.OnSheetItemClickListener;
import com.valnerio.sdk.widget.ActionSheetDialog.SheetItemColor;
import com.valnerio.sdk.widget.dialog.ComAlertDialog;
import com.valnerio.sdk.widget.media.entity.Media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TicketAttachmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Hint shown in place of the list while there is no attachment; it is hidden once one is
     * restored or added.
     */
    private TextView tipView;

    private Button addButton;
    private ListView attachmentList;
    private TicketAttachmentAdapter adapter;

    /**
     * Created lazily on the first tap of the add button, or in onCreate when the screen is
     * restored. onActivityResult reads its image path for camera results, so one of those two must
     * have run first.
     */
    private MediaPicker mediaPicker;
    private ActionSheetDialog sheetDialog;
    private ComAlertDialog uploadWarningDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_attachment);
        initViews();
        // The camera app may outlive this instance: a new one finds the photo where the old one
        // asked for it.
        if (savedInstanceState != null) {
            mediaPicker = new MediaPicker(this);
            mediaPicker.setImagePath(savedInstanceState.getString("imagePath"));
        }

        // A token request goes out as soon as the screen opens, before any file has been chosen.
        ConfigHttp.getInstance().requestQiniuToken();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved if the add button was never tapped, because no picker exists yet.
        if (mediaPicker != null) {
            outState.putString("imagePath", mediaPicker.getImagePath());
        }
    }


    private void initViews() {
        initTitle("附件", "finish");
        setFinishClick(this);

        tipView = findViewById(R.id.tv_ta_tip);
        addButton = findViewById(R.id.btn_ta_add);
        addButton.setOnClickListener(this);

        attachmentList = findViewById(R.id.lv_ta_list);
        adapter = new TicketAttachmentAdapter(this);
        attachmentList.setAdapter(adapter);

        // Attachments chosen on an earlier visit arrive as "donelist"; with none, the list is
        // hidden and the tip stays visible.
        List<UploadAttachment> list = (List<UploadAttachment>) getIntent().getSerializableExtra("donelist");
        if (list != null && list.size() > 0) {
            tipView.setVisibility(View.GONE);
            adapter.addList(list);
        } else {
            attachmentList.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_common_finish) {
            submitAttachments();
        } else if (id == R.id.btn_ta_add) {
            showAttachmentMenu();
        }
    }


    private void showAttachmentMenu() {
        if (mediaPicker == null) {
            mediaPicker = new MediaPicker(this);
        }

        // The sheet is built once and reused, and its four items all share the same picker
        // instance.
        if (sheetDialog == null) {
            sheetDialog = new ActionSheetDialog(this)
                    .builder()
                    .setCanceledOnTouchOutside(true)
                    .setCancelable(true)
                    .addSheetItem("拍照", SheetItemColor.Gray, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            mediaPicker.openCamera();
                        }
                    })
                    .addSheetItem("选取照片", SheetItemColor.Gray, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            mediaPicker.pickImage();
                        }
                    })
                    .addSheetItem("选择视频", SheetItemColor.Gray, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            mediaPicker.pickVideo();
                        }
                    })
                    .addSheetItem("录制视频", SheetItemColor.Gray, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            mediaPicker.recordVideo();
                        }
                    });
        }
        sheetDialog.show();
    }


    /**
     * An item counts as finished once its attachment has a non-empty contentUrl. For example,
     * three items with one still empty give one incomplete and two finished, so the warning
     * appears; with none empty, the finished list is returned at once.
     */
    private void submitAttachments() {
        List<UploadAttachment> list = adapter.getList();
        List<UploadAttachment> incomplete = new ArrayList();
        List<UploadAttachment> finished = new ArrayList();

        for (UploadAttachment ua : list) {
            if (TextUtils.isEmpty(ua.attachment.contentUrl)) {
                incomplete.add(ua);
            } else {
                finished.add(ua);
            }
        }

        if (incomplete.size() > 0) {
            showUploadWarning(incomplete, finished);
        } else {
            returnAttachments(finished);
        }
    }


    private void showUploadWarning(final List<UploadAttachment> incomplist, final List<UploadAttachment> finishlist) {
        if (uploadWarningDialog == null) {
            uploadWarningDialog = new ComAlertDialog(this);
            uploadWarningDialog.setTitleName("存在上传未完成的附件，仍继续吗？")
                    .setConfirmText("仍继续")
                    .setCancelText("等待传完");
        }

        // Rebind on every call so the current lists are used
        uploadWarningDialog.setConfirmClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming marks every incomplete item as cancelled and returns only the
                // finished ones.
                for (UploadAttachment ua : incomplist) {
                    ua.isCancel = true;
                }
                returnAttachments(finishlist);
                uploadWarningDialog.dismiss();
            }
        });
        uploadWarningDialog.show();
    }


    /**
     * Reuses the launching intent as the result. It carries the bare Attachment list under
     * "attachments" and the wrapper items under "ualist", both in the same order, and then closes
     * the screen.
     */
    private void returnAttachments(List<UploadAttachment> list) {
        List<Attachment> attmentlist = new ArrayList();
        for (UploadAttachment ua : list) {
            attmentlist.add(ua.attachment);
        }

        Intent data = getIntent();
        data.putExtra("attachments", (Serializable) attmentlist);
        data.putExtra("ualist", (Serializable) list);
        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here; any other result code goes straight to the
        // superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CommonValue.REQUEST_CODE_CAMERA:
                    // The photo at the picker's path is passed through getSmallBitmap with 320 and
                    // 240, then saved as a new temporary JPEG named after the current time in
                    // milliseconds. That saved copy is the file that gets attached.
                    Bitmap bitmap = Utils.getSmallBitmap(mediaPicker.getImagePath(), 320, 240);
                    String filepath = TempFileManager.saveImageFile(this, System.currentTimeMillis() + ".jpg", bitmap);
                    addLocalAttachment(filepath);
                    break;

                case CommonValue.REQUEST_CODE_PHOTO:
                    final ArrayList<Media> list = data.getParcelableArrayListExtra("select_result");
                    if (list != null && list.size() > 0) {
                        // Each chosen photo is added in its own delayed post. delayTime is raised
                        // before every post, so three photos are added after 600, 900 and 1200
                        // milliseconds, one at a time in selection order.
                        int delayTime = 1;
                        for (final Media media : list) {
                            ++delayTime;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    addLocalAttachment(media.path);
                                }
                            }, 300 * delayTime);
                        }
                    }
                    break;

                case CommonValue.REQUEST_CODE_CAMERA_VIDEO:
                    String videopath = data.getStringExtra("code_video");
                    // The literal text "null" is treated like a missing path, and a toast is shown
                    // instead of adding anything.
                    if (TextUtils.isEmpty(videopath) || "null".equals(videopath)) {
                        showToast("无法获取视频文件！");
                    } else {
                        addLocalAttachment(videopath);
                    }
                    break;

                case CommonValue.REQUEST_CODE_VIDEO:
                    final ArrayList<Media> videos = data.getParcelableArrayListExtra("select_result");
                    if (videos != null && videos.size() > 0) {
                        // Only the first selected video is attached, even if the result holds
                        // more.
                        addLocalAttachment(videos.get(0).path);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds the attachment's name, MIME type and size from the local file and decides its kind
     * from the MIME type. It then appends the item as not cancelled and with empty progress.
     */
    private void addLocalAttachment(String url) {
        Log.i("path", "addAttachmentToList: " + url);
        Attachment attachment = new Attachment();
        String type = "";

        attachment.fileName = FileUtils.getFileName(url);
        attachment.contentType = FileUtils.getMimeType(url, this);
        attachment.size = FileUtils.getFileSize(url);

        // An unknown MIME type still counts as a picture, but no size is read, so its width and
        // height are left unset.
        if (TextUtils.isEmpty(attachment.contentType)) {
            type = "pic";
        } else if ("image/jpeg".equals(attachment.contentType) ||
                "application/x-bmp".equals(attachment.contentType) ||
                "image/png".equals(attachment.contentType) ||
                "image/gif".equals(attachment.contentType))
        {
            // The four listed image types get their pixel width and height from getImageSize; any
            // other known type counts as video with zero dimensions.
            type = "pic";
            int[] wh = FileUtils.getImageSize(url);
            attachment.width = wh[0];
            attachment.height = wh[1];
        } else {
            type = "video";
            attachment.width = 0;
            attachment.height = 0;
        }

        UploadAttachment ua = new UploadAttachment();
        ua.attachment = attachment;
        ua.localUrl = url;
        ua.isCancel = false;
        ua.ulProgress = "";
        ua.type = type;

        // The first item added swaps the tip for the list.
        if (!attachmentList.isShown()) {
            tipView.setVisibility(View.GONE);
            attachmentList.setVisibility(View.VISIBLE);
        }
        adapter.appendDataToEnd(ua);
    }

}

/*
 * Shows one attachment's name, size and type icon, and either opens a local copy or downloads one
 * first. onCreate runs initViews, then initData, which reads the Attachment extra and closes the
 * screen if it has no contentUrl. initFileState builds a local file name from the MD5 of
 * contentUrl and checks two places for an existing copy. It then calls openFile or wires the
 * button to startDownload. A successful download saves to that same name and calls openFile. The
 * downloading flag stops a second download while one is running.
 */
package com.valnerio.sdk.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.http.AttachmentHttp;
import com.valnerio.sdk.http.dao.EweiHttpAddress;
import com.valnerio.sdk.listener.DownloadCallBack;
import com.valnerio.sdk.utility.FileOpenUtils;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.Utils;

import java.io.File;

/**
 * 附件详情
 */
public class AttachmentActivity extends BaseActivity {
    private Attachment attachment;// 文件信息
    /**
     * Read from the "is_all_url" extra, which defaults to false. startAttachment never sets that
     * extra.
     */
    private boolean allUrl;// 是否是全地址

    private ImageView fileTypeIcon;// 文件类型
    private TextView fileNameView;// 文件名称
    private TextView fileSizeView;// 文件大小

    private Button actionButton; // 操作

    /**
     * The same name is used for the existence check and as the download target, so a finished
     * download is found the next time the screen opens.
     */
    private StringBuffer localFileName;// 存储于本地的文件名-皆提前获取
    private ProgressBar progressBar;// 进度[下载的进度]

    /**
     * Set to true when a download starts and back to false on either outcome in onLoadEnd.
     */
    private boolean downloading = false; // 是否正在下载。

    public static void startAttachment(Context context, Attachment attachment) {
        Intent intent = new Intent(context, AttachmentActivity.class);
        intent.putExtra("attachment_info", attachment);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_info);

        // Views are looked up first because initData writes to them.
        initViews();
        initData();
    }

    private void initData() {
        attachment = (Attachment) getIntent().getSerializableExtra("attachment_info");
        allUrl = getIntent().getBooleanExtra("is_all_url", false);

        initTitle("附件信息");

        // 检查。附件信息
        if (attachment == null || TextUtils.isEmpty(attachment.contentUrl)) {
            showToast("附件信息错误");
            finish();
            // finish() only schedules closing and does not stop this method.
            return;
        }

        fileNameView.setText(attachment.fileName);
        fileSizeView.setText(Utils.getFormatSize(attachment.size));
        FileUtils.setFileIcon(this, attachment.fileName, fileTypeIcon);
        initFileState();
    }

    // 初始化文件状态：未下载、已下载
    private void initFileState() {

        //如果所在的目录存在该文件
        // 已下载，则显示可打开状态，否则可下载
        localFileName = new StringBuffer(Utils.getMD5Name(attachment.contentUrl));
        // An extension is added only when fileName is non-null and contains '.'. For example,
        // "report.pdf" gives "<md5>.pdf", while "README" gives just "<md5>".
        String extension = attachment.fileName == null || !attachment.fileName.contains(".") ? "" : FileUtils.getExtension(attachment.fileName);
        if (!TextUtils.isEmpty(extension)) {
            localFileName.append(".").append(extension);
        }

        //本地存在
        if (FileUtils.fileExistsInFilesDir(localFileName.toString()) || FileUtils.fileExistsAt(attachment.localUrl, attachment.fileName)) {
            openFile();
        } else {
            actionButton.setText("下  载");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload();
                }
            });
        }
    }

    // 打开该文件
    private void openFile() {
        actionButton.setText("打  开");
        progressBar.setVisibility(View.INVISIBLE);

        final String url;
        // localUrl takes priority and is joined to fileName by plain concatenation, so it needs a
        // trailing separator. For example, "/dir/" plus "a.pdf".
        if (!TextUtils.isEmpty(attachment.localUrl)) {
            url = attachment.localUrl + attachment.fileName;
        } else {
            url = FileUtils.getUserFilesDir() + localFileName.toString();
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openIntent = FileOpenUtils.getOpenFileIntent(url);
                try {
                    startActivity(openIntent);
                } catch (Exception e) {
                    showToast("未找到默认打开文件方式！");
                }
            }
        });
    }

    // 开始下载.
    private void startDownload() {
        // Ignores taps while a download is running, so two downloads never write the same file at
        // once.
        if (downloading) {
            showToast("正在下载，请稍等。");
            return;
        }
        downloading = true;

        progressBar.setVisibility(View.VISIBLE);
        // Shows 5% straight away so the bar appears before any bytes arrive.
        progressBar.setProgress(5);

        // 下载地址
        String url;
        // Example: contentUrl "abc" gives host + "/api/attachment/abc". When allUrl is true,
        // contentUrl is used unchanged.
        if (!allUrl) {
            url = EweiDeskInfo.getmHost() + Utils.replaceURL(EweiHttpAddress.EWEI_TICKET_ATTACHMENT, attachment.contentUrl);
        } else {
            url = attachment.contentUrl;
        }

        // Writes into the files directory under localFileName, which is the path initFileState
        // checks.
        AttachmentHttp.getInstance().startDownload(url.trim(), new File(FileUtils.getUserFilesDir() + localFileName.toString()), new DownloadCallBack() {
            @Override
            public void onLoading(long current, long total) {
                // Each progress report posts a percentage to the main looper as msg.what. For
                // example, 512 of 1024 gives 50. If total is 0, the double division gives NaN
                // (cast to 0) or Infinity (cast to Integer.MAX_VALUE).
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        progressBar.setProgress(msg.what);
                    }
                }.sendEmptyMessage((int) (((double) current / total) * 100));
            }

            @Override
            public void onLoadEnd(final boolean success) {
                // Both outcomes touch views, so the result is handled on the UI thread.
                AttachmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            // openFile hides the bar and rewires the button to open the downloaded
                            // file.
                            openFile();
                            downloading = false;
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            downloading = false;
                            ToastUtils.showToast(R.string.network_errer);
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        fileTypeIcon = findViewById(R.id.activity_attachment_file_type);
        fileNameView = findViewById(R.id.activity_attachment_file_name);
        fileSizeView = findViewById(R.id.activity_attachment_file_size);

        progressBar = findViewById(R.id.activity_attachment_file_progress);
        actionButton = findViewById(R.id.activity_attachment_file_btn);

        // The bar stays hidden until startDownload shows it.
        progressBar.setVisibility(View.INVISIBLE);
    }
}

/*
 * Base screen for the SDK: on creation it tints the status bar and hands itself to EweiDeskInfo as
 * the context that EweiConfig.initEweiConfig requires. It owns one lazily created loading dialog,
 * which onDestroy cancels, and helpers that hide the soft keyboard and show toasts. Runtime
 * permission results go to EasyPermissions, which calls back into this activity. Subclasses call
 * initTitle after their layout is set. setFinishClick and setMoreClick act on views that initTitle
 * looks up, so they only work after it.
 */
package com.valnerio.sdk.base;

import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.loading.CommProgressDialog;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Created on the first showLoadingDialog call and then reused for the rest of the activity's
     * life.
     */
    private CommProgressDialog loadingDialog;
    protected TextView mTvTitle;//标题控件
    protected LinearLayout mLLBack;//返回上一页
    protected TextView mTvFinish;//结束页面
    protected LinearLayout mLLMore;//更多按钮

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this);
        EweiDeskInfo.setContext(this);
        System.gc();
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy so the dialog window does not stay attached to an
        // activity that is being destroyed.
        hideLoadingDialog();
        super.onDestroy();
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly on screen; a null token does
     * nothing.
     */
    public void hideSoftKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (im != null) {
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Returns true when there is nothing to act on, meaning no input service or a null field.
     * Otherwise it returns what the input method manager reports. Flag 0 hides the keyboard
     * however it was opened.
     */
    public boolean hideSoftKeyboard(EditText edittext) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        return inputManager == null || edittext == null ||
                inputManager.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
    }

    /**
     * Works like the EditText form but uses whichever view holds focus; with no focused view it
     * returns true and hides nothing.
     */
    public boolean hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        return inputManager == null || getCurrentFocus() == null ||
                inputManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
    }

    public void showLoadingDialog(String text) {
        // A finishing activity gets no dialog, since its window is going away.
        if (isFinishing()) {
            return;
        }
        if (null == loadingDialog) {
            loadingDialog = CommProgressDialog.createDialog(this);
        }
        // A second call while the dialog is up is ignored, text included; use setLoadingText to
        // change the message of a dialog that is already visible.
        if (loadingDialog.isShowing()) {
            return;
        }
        setLoadingText(text);
        loadingDialog.show();
        // 禁止点击屏幕之外关闭dialog
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    public void setLoadingText(String text) {
        // Null or empty text writes an empty message, so text from an earlier show does not
        // linger.
        if (!TextUtils.isEmpty(text)) {
            CommProgressDialog.setMessage(loadingDialog, text);
        } else {
            CommProgressDialog.setMessage(loadingDialog, "");
        }
    }

    /**
     * Cancels only while the dialog is showing, also when the activity is finishing (onDestroy).
     */
    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    /**
     * 显示文本类型的消息，时间长度是默认长度
     *
     * @param text
     */
    public void showToast(String text) {
        ToastUtils.showToast(text);
    }

    /**
     * 显示文本类型的消息，时间长度是默认长度
     *
     * @param resource
     */
    public void showToast(int resource) {
        ToastUtils.showToast(resource);
    }

    /**
     * Left empty so subclasses can override it to react to granted permissions.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The app settings dialog opens only when a permission is marked never-ask-again; an
        // ordinary denial shows nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this activity as the receiver makes EasyPermissions call onPermissionsGranted
        // and onPermissionsDenied here.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 初始化标题栏
     */
    protected void initTitle(String title) {
        // The "only" state shows the spacer and hides both the finish text and the more button.
        initTitle(title,"only");
    }

    /**
     * 初始化标题栏
     */
    protected void initTitle(String title,String state) {
        // The current layout must contain all these ids, or the setVisibility and setText calls
        // below throw on a null view.
        mTvTitle = findViewById(R.id.tv_common_title);
        mLLBack = findViewById(R.id.ll_common_back);
        mTvFinish = findViewById(R.id.tv_common_finish);
        mLLMore = findViewById(R.id.ll_common_more);

        View spanView = findViewById(R.id.view_common_span);
        // Null, empty or unrecognised states skip the switch and leave each view's visibility as
        // the layout set it.
        if(!TextUtils.isEmpty(state)) {
            switch (state) {
                case "only":
                    spanView.setVisibility(View.VISIBLE);
                    mTvFinish.setVisibility(View.GONE);
                    mLLMore.setVisibility(View.GONE);
                    break;
                case "finish":
                    spanView.setVisibility(View.GONE);
                    mTvFinish.setVisibility(View.VISIBLE);
                    mLLMore.setVisibility(View.GONE);
                    break;
                case "more":
                    spanView.setVisibility(View.GONE);
                    mTvFinish.setVisibility(View.GONE);
                    mLLMore.setVisibility(View.VISIBLE);
                    break;
            }
        }
        mTvTitle.setText(title);
        // The back area finishes this activity whatever state was chosen.
        mLLBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 设置右上角按钮事件
     * @param text
     * @param onclick
     */
    protected void setFinishClick(String text, View.OnClickListener onclick){
        // Does nothing before initTitle has run, because mTvFinish is still null.
        if (mTvFinish!=null){
            if (!TextUtils.isEmpty(text)){
                mTvFinish.setText(text);
            }else{
                // Null or empty text falls back to the default confirm label.
                mTvFinish.setText("确定");
            }
            mTvFinish.setOnClickListener(onclick);
        }
    }

    /**
     * 设置右上角按钮事件
     * @param onclick
     */
    protected void setFinishClick(View.OnClickListener onclick){
        // Keeps the default confirm label.
        setFinishClick(null,onclick);
    }

    /**
     * 设置更多按钮事件
     * @param onclick
     */
    protected void setMoreClick(View.OnClickListener onclick){
        // Like setFinishClick, this has no effect until initTitle has found the view.
        if (mLLMore!=null){
            mLLMore.setOnClickListener(onclick);
        }
    }
}

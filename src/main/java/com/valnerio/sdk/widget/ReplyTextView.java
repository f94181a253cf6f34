/*
 * Text view whose long press opens an action sheet built from its current text. The sheet lists,
 * in order, one item per ticket link on the configured help-desk domain, one per phone number, one
 * per other URL, and finally a copy item. A new ActionSheetDialog is created on each long press,
 * and the check methods append to it, so they must run after it is assigned. Ticket items appear
 * only after addClickTicket has set a listener, which receives the parsed id.
 */
package com.valnerio.sdk.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.EweiSetting;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.AlwaysLog;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.dialog.CallDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyTextView extends AppCompatTextView{
    private final static String TAG = ReplyTextView.class.getSimpleName();
    public ReplyTextView(Context context) {
        super(context);
        setOnLongClick();
    }
    public ReplyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClick();
    }
    public ReplyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnLongClick();
    }
    public void setOnLongClick(){
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyActionSheet();
                // Returning false leaves the long press unconsumed, so the view's other long-press
                // handling still runs.
                return false;
            }
        });
    }

    private ActionSheetDialog actionSheetDialog;
    public void showCopyActionSheet(){
        // Empty text opens no sheet.
        if (TextUtils.isEmpty(getText().toString())) return;
        actionSheetDialog = new ActionSheetDialog(getContext()).builder()
                .setCanceledOnTouchOutside(true)
                .setCancelable(true);
        checkTicket(getText().toString());
        checkMobile(getText().toString());
        checkUrl(getText().toString());
        actionSheetDialog.addSheetItem("复制内容", ActionSheetDialog.SheetItemColor.Blue, new  ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the whole text, not just a selection.
                cmb.setText(getText());
                ToastUtils.showToast("该消息已复制");
            }
        });
        actionSheetDialog.show();
    }
    private Pattern getResolvePattern() {
        // With subDomain demo, suffix example.com and no aloneDomain, the pattern becomes
        // http[s]?://(?:(?:demo.example.com))/console/[...]*?#/tickets/(\d+), and group 1 takes
        // the digits, such as 42 from .../console/x#/tickets/42. It is rebuilt from the current
        // settings on every call.
        StringBuilder patterns = new StringBuilder("http[s]?://(?:");
        patterns.append("(?:");
        patterns.append(EweiDeskInfo.getProviderInfo().subDomain);
        patterns.append('.');
        patterns.append(EweiSetting.getSuffix());
        // A non-empty aloneDomain adds a second accepted host as an alternative.
        if (!TextUtils.isEmpty(EweiDeskInfo.getProviderInfo().aloneDomain)) {
            patterns.append(")|(?:");
            patterns.append(EweiDeskInfo.getProviderInfo().aloneDomain);
        }
        patterns.append("))");
        patterns.append("/console/[-a-zA-Z0-9@:%_+.~#?&/=]*?#/tickets/(\\d+)");
        return Pattern.compile(patterns.toString());
    }

    private void checkTicket(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Matcher matcher = getResolvePattern().matcher(msg);
        while (matcher.find()){
            // Group 1 holds only digits, so the numeric check passes whenever a match is found,
            // and each match adds its own item.
            final String ticket = matcher.group(1).trim();
            AlwaysLog.i(TAG,"checkTicket:"+ticket);
            // Without a listener no ticket item is added, yet checkUrl still leaves such links out
            // of the visit items.
            if (!TextUtils.isEmpty(ticket)&& Utils.isNumeric(ticket) && clickTicketListener!=null) {
                actionSheetDialog.addSheetItem("打开工单："+ticket, ActionSheetDialog.SheetItemColor.Blue, new  ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        clickTicketListener.onClick(Integer.parseInt(ticket));
                    }
                });
            }
        }
    }

    private ClickTicketListener clickTicketListener;

    /**
     * 增加点击事件
     * @param clickTicketListener
     */
    public void addClickTicket(ClickTicketListener clickTicketListener){
        this.clickTicketListener = clickTicketListener;
    }
    public interface ClickTicketListener{
        void onClick(int ticketId);
    }
    private void checkUrl(String msg) {
        if (TextUtils.isEmpty(msg)) {return;}
        String reg = "(http://|ftp://|https://|www)[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*";
        Matcher matcher = Pattern.compile(reg).matcher(msg.trim());
        while (matcher.find()) {
            final String url = matcher.group();
            LogUtils.i(TAG,"checkUrl:"+url);

            Matcher resolveMatcher = getResolvePattern().matcher(url);
            // Links that fully match the ticket pattern belong to checkTicket, so they never get a
            // visit item.
            if (resolveMatcher.matches()) {continue;}

            actionSheetDialog.addSheetItem("访问:"+url, ActionSheetDialog.SheetItemColor.Blue, new  ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    try {
                        Uri uri = Uri.parse(getUrl(url.trim()));
                        Intent intent =new Intent(Intent.ACTION_VIEW,uri);
                        // The context need not be an Activity, and starting an activity from
                        // another context needs a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }catch (Exception e){
                        ToastUtils.showToast("访问错误，未找到默认浏览器！");
                        LogUtils.i(TAG,e.toString());
                    }
                }
            });
        }
    }

    private static String getUrl(String url){
        // The test uses contains, so a scheme anywhere in the string counts.
        if (url.contains("http://")||url.contains("https://")||url.contains("ftp://"))
        return url;
        else return "http://"+url;
    }

    private void checkMobile(String msg) {
        if (TextUtils.isEmpty(msg)) {return;}
        // The first alternative is 1 followed by ten digits, such as 12345678901; the landline
        // forms need a leading 0 and a dash, such as 012-12345678, with an optional extension of
        // up to four digits. The $ binds only to the four-digit area form, so that form is found
        // only at the end of the text.
        String reg = "(1\\d{10})|((0\\d{2}-\\d{8}(-\\d{1,4})?)|(0\\d{3}-\\d{7,8}(-\\d{1,4})?)$)";//正则匹配电话和手机
        Matcher matcher = Pattern.compile(reg).matcher(msg);
        while (matcher.find()){
            final String phone = matcher.group();
            LogUtils.i(TAG,"checkMobile:"+phone);
            actionSheetDialog.addSheetItem("拨打:"+phone, ActionSheetDialog.SheetItemColor.Blue, new  ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    // Tapping the item opens CallDialog for the matched number instead of dialling
                    // directly.
                    new CallDialog(getContext())
                            .setPhone(phone)
                            .show();
                }
            });
        }
    }
}

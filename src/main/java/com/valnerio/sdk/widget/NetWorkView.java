/*
 * Builds the full-area error or empty-data page that NetWorkList inserts in place of its list: one
 * inflated view holding an image, a message, an action button and a progress bar. updateView
 * chooses the image, text and button state for a type code. A tap on the button swaps it for the
 * progress bar before forwarding to the listener, and the next updateView restores the button.
 * getParams supplies layout params created once from the first height passed in.
 */
package com.valnerio.sdk.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnerio.sdk.R;

public class NetWorkView {
    private View thisView;
    private LinearLayout.LayoutParams thisParams;
    private TextView tv_networkMsg;//提示文字
    private TextView tv_networkBtn;//按钮文字
    private ImageView iv_networkBg;//提示背景图片
    private ProgressBar pbNetworkLoding;//提示点击按钮的等待
    /**
     * Replaced through setListener, where a null argument keeps the current one.
     */
    private View.OnClickListener onClickListener;//按钮点击事件
    public NetWorkView(Context context) {
        initView(context);
    }

    private void initView(Context context) {
        thisView = LayoutInflater.from(context).inflate(R.layout.view_for_network,null);
        tv_networkMsg = thisView.findViewById(R.id.network_msg);
        tv_networkBtn = thisView.findViewById(R.id.network_btn);
        iv_networkBg = thisView.findViewById(R.id.network_bg);
        pbNetworkLoding = thisView.findViewById(R.id.network_pb);
        // Hiding the button and showing the bar gives feedback and blocks repeat taps until
        // updateView runs again.
        tv_networkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null!=tv_networkBtn){tv_networkBtn.setVisibility(View.GONE);}
                if(null!=pbNetworkLoding){pbNetworkLoding.setVisibility(View.VISIBLE);}
                if (null!=onClickListener) {onClickListener.onClick(view);}
            }
        });
    }

    // 0：网络错误；1、2：没有数据；3：没有数据且不显示按钮
    public void updateView(int type){
        // Reset first so a page shown again after a tap offers the button instead of the spinner.
        if(null!=tv_networkBtn){tv_networkBtn.setVisibility(View.VISIBLE);}
        if(null!=pbNetworkLoding){pbNetworkLoding.setVisibility(View.GONE);}
        // Any type outside 0 to 3 only resets the button and bar, leaving the previous image and
        // message.
        switch (type) {
            case 0:
                iv_networkBg.setImageResource(R.mipmap.network_wangluo_bg);
                setMsg("网络错误，建议检查后重试");
                tv_networkBtn.setText("点击重试");
                break;
            case 1:
                iv_networkBg.setImageResource(R.mipmap.network_tongzhi_bg);
                setMsg("暂时没有新的数据");
                tv_networkBtn.setText("点击刷新");
                break;
            case 2:
                iv_networkBg.setImageResource(R.mipmap.network_wugd_bg);
                setMsg("暂时没有新的数据");
                tv_networkBtn.setText("点击刷新");
                break;
            case 3:
                iv_networkBg.setImageResource(R.mipmap.network_tongzhi_bg);
                setMsg("暂时没有新的数据");
                // Type 3 hides both the button and the bar, so this page cannot reach the
                // listener.
                if(null!=tv_networkBtn){tv_networkBtn.setVisibility(View.GONE);}
                if(null!=pbNetworkLoding){pbNetworkLoding.setVisibility(View.GONE);}
                break;
        }
    }

    public void setListener(View.OnClickListener onClickListener) {
        if (null!=onClickListener){this.onClickListener = onClickListener;}
    }

    public void setMsg(String msg) {
        tv_networkMsg.setText(msg);
    }

    public View getView(){ return thisView;}

    public LinearLayout.LayoutParams getParams(int height) {
        if (null==thisParams){
            // A height of 0, as before the container is laid out, means fill the parent; the first
            // result is cached and later heights are ignored.
            if (height==0)
                thisParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            else
                thisParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        }
        return thisParams;
    }
}

/*
 * Wraps a ListView inside a SwipeRefreshLayout and adds pull-up loading, an elastic drag effect, a
 * centred progress view and a swappable error or empty-data page. Every touch passes through
 * dispatchTouchEvent first, which records the gesture's down and up Y positions. canLoadMore
 * combines those positions with the last visible row to decide when loadData shows the footer and
 * fires OnLoadListener.onLoadMore, and stopLoad must be called afterwards to clear the loading
 * state. When pull loading is off, the same gesture instead drags this view by half the finger
 * travel and animation springs it back. The isShowLoading and isNetWorkViewShow flags keep the
 * progress view and the NetWorkView page from showing together.
 */
package com.valnerio.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerio.sdk.R;

public class NetWorkList extends LinearLayout {
    /**
     * Created lazily by getNetWorkView and always read through that getter.
     */
    private NetWorkView mwNetWorkView;
    private SwipeRefreshLayout swipeRefreshView;//下拉控件
    private ListView netListView;
    /**
     * Set through setLoading(true) in loadData and cleared by stopLoad; while it is true
     * canLoadMore returns false, so a second onLoadMore is not fired before the first finishes.
     */
    private boolean isLoading;//是否正在刷新数据
    /**
     * When false the list touch listener ignores every event, which disables both the elastic drag
     * and the spring-back.
     */
    private boolean isAnimation=true;//是否开启动画

    /**
     * The same footer instance is added by setLoading(true) and removed by setLoading(false), and
     * setAdapter adds and removes it once.
     */
    private final View mFooterView;
    private final View mHeaderView;
    /**
     * Minimum upward travel in pixels, taken from the platform, for a gesture to count as a
     * pull-up in canLoadMore.
     */
    private final int mScaledTouchSlop;
    public NetWorkList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mFooterView = View.inflate(getContext(), R.layout.view_footer, null);
        mHeaderView = View.inflate(getContext(), R.layout.view_head, null);
        mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // innerLayout must be assigned before invalidateView runs, because the swipe layout and
        // list are then found by id through this view's hierarchy, so the inflated layout has to
        // contain both ids.
        innerLayout = (FrameLayout) View.inflate(getContext(),R.layout.widget_networklist,null);
        addView(innerLayout);
        // The attribute array is recycled inside invalidateView once it has been read.
        invalidateView(context.obtainStyledAttributes(attrs,R.styleable.NetWorkList));
    }
    private FrameLayout innerLayout;

    private void invalidateView(TypedArray obtainAttrs) {
        swipeRefreshView = findViewById(R.id.sr_widget_networklsit);
        swipeRefreshView.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshView.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);

        netListView = findViewById(R.id.list_widget_networklsit);

        setListViewOnScroll();

        // When null the list keeps its layout defaults and pullLoad and pullRefresh both stay
        // false, because the setters below are then never reached.
        if (null==obtainAttrs) {return;}
        // Divider and selector default to the trans colour resource and the divider height to 0,
        // so an unstyled list reserves no divider space.
        int list_divider = obtainAttrs.getColor(R.styleable.NetWorkList_list_divider,getResources().getColor(R.color.trans));
        double list_dividerHeight = obtainAttrs.getDimension(R.styleable.NetWorkList_list_dividerHeight,0f);
        int list_listSelector = obtainAttrs.getColor(R.styleable.NetWorkList_list_listSelector, getResources().getColor(R.color.trans));
        boolean list_smoothScrollbar = obtainAttrs.getBoolean(R.styleable.NetWorkList_list_smoothScrollbar, true);
        boolean list_headerDividersEnabled = obtainAttrs.getBoolean(R.styleable.NetWorkList_list_headerDividersEnabled, true);
        boolean list_footerDividersEnabled = obtainAttrs.getBoolean(R.styleable.NetWorkList_list_footerDividersEnabled, true);
        netListView.setSelector(new ColorDrawable(list_listSelector));
        netListView.setDivider(new ColorDrawable(list_divider));
        // The dimension is truncated toward zero, so 1.5px becomes 1.
        netListView.setDividerHeight((int) list_dividerHeight);
        netListView.setSmoothScrollbarEnabled(list_smoothScrollbar);
        // The footer-divider attribute is what toggles pull-up loading and the header-divider
        // attribute toggles pull-to-refresh; neither is passed to the ListView's own header or
        // footer divider settings.
        setPullLoadEnable(list_footerDividersEnabled);
        setPullRefreshEnable(list_headerDividersEnabled);
        obtainAttrs.recycle();
    }

    /**
     * 动画开启
     * @param animation
     */
    public void setAnimation(boolean animation){ isAnimation = animation; }

    /**
     * Y of the previous event seen by the list listener; 0 means there is no previous point, so
     * the first move uses its own Y and yields a delta of 0.
     */
    private float lastTouchY;
    private void setListViewOnScroll() {
        netListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With pull-up loading enabled, a change of scroll state while the last row is
                // visible after a pull-up gesture triggers onLoadMore.
                if (canLoadMore()&&pullLoad) {
                    loadData();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        netListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Events are only observed: the listener always returns false so the ListView
                // still scrolls, and it does nothing while the spring-back plays or when animation
                // is switched off.
                if (!animationFinish||!isAnimation){ return false;}
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = ev.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        lastTouchY = 0;
                        // A non-empty saved rectangle means the view was dragged, so it is sprung
                        // back.
                        if (isNeedAnimation()){ animation();}
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // moveY is positive when the finger moves up: a previous Y of 500 and a
                        // current Y of 480 give 20.
                        float previousY = lastTouchY == 0 ? ev.getY() : lastTouchY;
                        float currentY = ev.getY();
                        int moveY = (int) (previousY - currentY);
                        lastTouchY = currentY;
                        // The elastic drag applies only when pull-up loading is off; with loading
                        // on, the same bottom-of-list gesture fires onLoadMore instead.
                        if (canLoadMore()&&!pullLoad) {
                            // 首次移动只记录原始位置
                            if (normal.isEmpty()){ normal.set(getLeft(),getTop(),getRight(),getBottom()); break;}
                            // The shift is half the finger travel for a resistance feel, so a
                            // moveY of 20 moves the whole view up by 10 pixels.
                            layout(getLeft(),getTop()-moveY/2,getRight(),getBottom()-moveY/2);
                        }
                        break;
                }
                return false;
            }
        });
    }
    /**
     * This view's bounds before the first elastic drag; an empty rectangle means no drag is
     * pending, which is what isNeedAnimation checks.
     */
    private Rect normal = new Rect();
    /**
     * False while the spring-back plays, so new touches cannot move the view mid-animation.
     */
    private boolean animationFinish = true;
    //撤回动画
    public void animation(){
        TranslateAnimation ta =
                new TranslateAnimation(0, 0,0,normal.top-getTop());
        ta.setDuration(200);
        ta.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { animationFinish = false; }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) {
                // The animation only moves the drawing, so the real bounds are restored with
                // layout after clearing it, and normal is emptied so the next drag records a fresh
                // origin.
                clearAnimation();
                layout(normal.left,normal.top,normal.right,normal.bottom);
                normal.setEmpty();
                animationFinish = true;
            }
        });
        startAnimation(ta);
    }
    //判断是否需要动画
    public boolean isNeedAnimation(){ return !normal.isEmpty(); }

    private float mDownY,mUpY;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move at the bottom can start a load, but once loadData has set isLoading,
                // canLoadMore stays false for the rest of the gesture.
                if (canLoadMore()&&pullLoad) {
                    loadData();
                }
                break;
            case MotionEvent.ACTION_UP:
                mUpY = ev.getY();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
    private boolean canLoadMore() {
        // A down Y of 800 and an up Y of 700 give 100, which counts as a pull-up when the slop is
        // smaller; after setLoading(false) both are 0, so this is false until a new gesture ends.
        boolean pulledUp = (mDownY - mUpY) >= mScaledTouchSlop;     // 是否是上拉操作
        boolean atLastItem = false;// 对于ListView和GridView
        if (netListView != null && netListView.getAdapter() != null) {
            // The last visible position equals the count minus one only when the final row is on
            // screen; with no list or adapter this stays false.
            atLastItem = netListView.getLastVisiblePosition() == (netListView.getAdapter().getCount() - 1);
        }
        return pulledUp && atLastItem && !isLoading;
    }
    private void loadData() {
        // Without a listener nothing happens and no footer is shown.
        if (mOnLoadListener != null) {
            setLoading(true);
            mOnLoadListener.onLoadMore();
        }
    }
    /**
     * @param loading 是否加载中
     */
    public void setLoading(boolean loading) {
        // Adding the footer at this point works because setAdapter has already prepared the
        // ListView to accept footers.
        isLoading = loading;
        if (isLoading) {
            netListView.addFooterView(mFooterView);
        } else {
            netListView.removeFooterView(mFooterView);
            // Zeroing the gesture positions keeps canLoadMore false until the next completed
            // pull-up.
            mDownY = 0;
            mUpY = 0;
        }
    }
    //添加头部头布局
    public void addHeaderView(){
        if (netListView != null && null != mHeaderView) {
            netListView.addHeaderView(mHeaderView);
        }
    }
    //移除头部头布局
    public void removeHeaderView(){
        if (netListView != null && null != mHeaderView) {
            netListView.removeHeaderView(mHeaderView);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l){
        netListView.setOnItemClickListener(l);
    }
    public void setAdapter(BaseAdapter adapter) {
        // Adding a footer before setAdapter makes the ListView wrap the adapter, so later
        // addFooterView calls in setLoading work on older platform versions; removing it straight
        // away means no footer shows at first.
        netListView.addFooterView(mFooterView);
        netListView.setAdapter(adapter);
        netListView.removeFooterView(mFooterView);
    }

    /**
     * 是否可以上拉加载
     */
    private boolean pullLoad;
    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
    }

    private boolean pullRefresh;
    /**
     * 是否可以下拉刷新
     */
    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
        // The swipe layout's enabled flag is what actually blocks the pull-down gesture.
        if (swipeRefreshView!=null)
            swipeRefreshView.setEnabled(pullRefresh);
    }

    /**
     * 停止刷新或加载状态
     */
    public void stopLoad() {
        // Ends both the pull-down spinner and a pull-up load, so it applies after either callback
        // finishes its work.
        if (swipeRefreshView!=null) swipeRefreshView.setRefreshing(false);
        setLoading(false);
    }
    /**
     * ListView item number
     */
    public int getCount() {
        // The ListView's own count, which includes any header or footer rows currently attached.
        return netListView != null ? netListView.getCount() : 0;
    }

    public ListView getListView(){ return netListView;}

    //============================NetWorkView==========================
    /**
     * 显示无网络
     * @param onClickListener
     */
    public void showNoNetWork(View.OnClickListener onClickListener) {
        setNoNetClickListener(onClickListener);
        showNoNetWork();
    }

    /**
     * 显示无网络
     */
    public void showNoNetWork() {
        // The progress view is removed first so the two overlays never show at once.
        if (isShowLoading){
            innerLayout.removeView(lodingView);
            isShowLoading = false;
        }
        // The flag guards addView so the page is attached only once, because adding a view that
        // already has a parent throws.
        if (!isNetWorkViewShow){
            if (swipeRefreshView!=null) swipeRefreshView.setVisibility(GONE);
            // The page goes in at index 0 of this LinearLayout, next to innerLayout, with a height
            // taken from innerLayout's current height; NetWorkView caches those params, so only
            // the first call's height counts, and a height of 0 before layout gives MATCH_PARENT.
            addView(getNetWorkView().getView(),0,getNetWorkView().getParams(innerLayout.getHeight()));
        }
        // Type 0 selects the network-error image, message and retry button.
        getNetWorkView().updateView(0);
        requestLayout();
        isNetWorkViewShow = true;
    }

    /**
     * 设置点击事件
     * @param onClickListener
     */
    public void setNoNetClickListener(View.OnClickListener onClickListener){
        if (null!=onClickListener){getNetWorkView().setListener(onClickListener);}
    }

    /**
     * 设置提示
     * @param onClickListener
     * @param msg
     */
    public void showNoNetWork(View.OnClickListener onClickListener,String msg) {
        setNoNetClickListener(onClickListener);
        showNoNetWork();
        // The message is set after showNoNetWork because updateView there overwrites the text.
        showNetMsg(msg);
    }

    /**
     * 显示无数据页面
     * @param type
     */
    public void showNoData(int type) {
        if (isShowLoading){
            if (null!=innerLayout&&null!=lodingView){
                innerLayout.removeView(lodingView);
            }
            isShowLoading = false;
        }
        if (!isNetWorkViewShow){
            if (swipeRefreshView!=null) swipeRefreshView.setVisibility(GONE);
            addView(getNetWorkView().getView(),0,getNetWorkView().getParams(innerLayout.getHeight()));
        }
        // type picks the image and text in NetWorkView.updateView; any value outside 0 to 3 keeps
        // the previous image and message.
        getNetWorkView().updateView(type);
        requestLayout();
        isNetWorkViewShow = true;
    }

    /**
     * 显示无数据页面
     * @param type
     */
    public void showNoData(int type,String msg) {
        showNoData(type);
        showNetMsg(msg);
    }

    /**
     * 显示自定义提示
     * @param msg
     */
    public void showNetMsg(String msg) {
        getNetWorkView().setMsg(msg);
    }

    /**
     * 隐藏无网络页面
     */
    public void hideNetWork() {
        if (isShowLoading){
            if (null!=innerLayout&&null!=lodingView){
                innerLayout.removeView(lodingView);
            }
            isShowLoading = false;
        }
        // The page is detached only when attached, while the flag is cleared in every case.
        if (isNetWorkViewShow){
            removeView(getNetWorkView().getView());
            if (swipeRefreshView!=null) swipeRefreshView.setVisibility(VISIBLE);
        }
        isNetWorkViewShow = false;
    }
    private boolean isNetWorkViewShow;//是否正在显示无网络页面
    private NetWorkView getNetWorkView(){
        // The page is created once and reused, so its listener and cached layout params persist
        // across shows.
        if (null==mwNetWorkView) {mwNetWorkView = new NetWorkView(getContext()); }
        return mwNetWorkView;
    }
    //========================================下拉回调=============================
    /**
     * 刷新与加载更多回调
     */
    public interface OnLoadListener {
        void onRefresh();
        void onLoadMore();
    }

    /**
     * 设置加载更多
     * @param onLoadListener
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        // A null listener is ignored and keeps any earlier one.
        if (null==onLoadListener) { return; }
        mOnLoadListener = onLoadListener;
        swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mOnLoadListener.onRefresh();
            }
        });
        // The page's button also calls onRefresh, replacing any listener given earlier to
        // setNoNetClickListener; a later non-null setNoNetClickListener replaces this one in turn.
        getNetWorkView().setListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                mOnLoadListener.onRefresh();
            }
        });
    }

    private OnLoadListener mOnLoadListener;
    //======================================进度条======================================
    //进度条
    private boolean isShowLoading;//是否正在显示进度条
    private View lodingView;
    private TextView tbLoadingMsg;

    /**
     * 显示进度条
     */
    public void showLoadingDialog() {
        showLoadingDialog(null);
    }

    /**
     * 显示进度条
     * @param msg
     */
    public void showLoadingDialog(String msg) {
        // Never shown over the error page or twice.
        if (isShowLoading||isNetWorkViewShow){return;}
        // A list that already has rows keeps them on screen instead of showing the progress view.
        if (null!=netListView&&null!=netListView.getAdapter()&&netListView.getAdapter().getCount()>0){return;}
        // Inflated once and reused; its centred params are reset each time before it is added to
        // innerLayout.
        if (null==lodingView) {
            lodingView = View.inflate(getContext(),R.layout.comm_progress_dialog,null);
            tbLoadingMsg = lodingView.findViewById(R.id.tv_loading_msg);
        }
        if (null==lodingView||null==tbLoadingMsg) {return;}
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        lodingView.setLayoutParams(layoutParams);
        isShowLoading = true;
        innerLayout.addView(lodingView);
        if (null!=tbLoadingMsg) tbLoadingMsg.setVisibility(VISIBLE);
        // A null or empty message falls back to the default loading text.
        if (TextUtils.isEmpty(msg)) {
            tbLoadingMsg.setText("数据加载中...");
        } else {
            tbLoadingMsg.setText(msg);
        }
    }


    public void setSelection(final int position) {
        if (netListView != null) {
            // Posting defers the selection until after pending layout, so it still applies when
            // called right after setAdapter.
            netListView.post(new Runnable() {
                @Override
                public void run() {
                    netListView.setSelection(position);
                }
            });
        }
    }
}

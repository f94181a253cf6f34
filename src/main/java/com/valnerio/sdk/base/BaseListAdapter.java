/*
 * Keeps a list of items for a ListView and leaves layout, holder creation and binding to
 * subclasses. For each new row, getView inflates getLayout() once and stores the holder from
 * getViewHolder in the view's tag. It then passes that holder, the item and its position to
 * bindView. Each add, append and remove method notifies the list view itself.
 */
package com.valnerio.sdk.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<Data>  extends BaseAdapter {

    private Context mContext;
    private List<Data> mDatas;

    public BaseListAdapter(Context context) {
        this.mContext = context;
        if (mDatas == null) {
            mDatas = new ArrayList<Data>();
        }
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * Replaces the contents, but a null or empty list is ignored, so this cannot clear the
     * adapter; removeAll does that.
     */
    public void addList(List<Data> datas) {
        if (datas != null && datas.size() > 0) {
            mDatas.clear();
            mDatas.addAll(datas);
            notifyDataSetChanged();
        }
    }

    public void appendList(List<Data> datas) {
        if (datas != null && datas.size() > 0 && mDatas != null) {
            mDatas.addAll(datas);
            notifyDataSetChanged();
        }
    }

    public void appendData(Data data){
        if (data != null && mDatas != null) {
            // Inserts at the front, so the newest item is shown first.
            mDatas.add(0,data);
            notifyDataSetChanged();
        }
    }

    public void appendDataToEnd(Data data){
        if (data !=null && mDatas != null){
            mDatas.add(data);
            notifyDataSetChanged();
        }
    }

    public void appendData(int index,Data data){
        // The index must be an existing position: with 3 items, 0 to 2 are accepted and 3 is
        // refused, so adding at the end goes through appendDataToEnd.
        if (data != null && mDatas != null && index >= 0 && index < mDatas.size()) {
            mDatas.add(index,data);
            notifyDataSetChanged();
        }
    }

    public void removeData(int index){
        if (mDatas != null && index >= 0 && index < mDatas.size()) {
            mDatas.remove(index);
            notifyDataSetChanged();
        }
    }

    public void removeAll(){
        if(mDatas != null){
            mDatas.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's own list, so changes made through it show only after a notify.
     */
    public List<Data> getList(){
        return mDatas;
    }

    public void setData(int index,Data data){
        // Does not call notifyDataSetChanged, and an index outside the list throws.
        mDatas.set(index,data);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Data getItem(int position) {
        // Out-of-range or negative positions give null instead of throwing.
        if (mDatas == null || mDatas.size() == 0 || mDatas.size() <= position || position < 0) {
            return null;
        }
        return mDatas.get(position);
    }

    protected abstract int getLayout();

    protected abstract AbstractViewHolder getViewHolder(View convertView);

    protected abstract void bindView(AbstractViewHolder holder, Data data, int postion);

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when rows before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(getLayout(), null);
            convertView.setTag(getViewHolder(convertView));
        }
        bindView((AbstractViewHolder) convertView.getTag(), mDatas.get(position), position);
        return convertView;
    }

    protected abstract class AbstractViewHolder {
    }

}

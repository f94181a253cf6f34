/*
 * List adapter whose rows can use different layouts. Each item is wrapped in a DataType that
 * records the view type getType returned when the item was added. getView uses that type to pick
 * the layout, create a holder and bind. The adapter does not report a view type count, so the
 * ListView can recycle rows across types. Recycled rows are therefore checked against the holder's
 * stored type and re-inflated on a mismatch. Add, append and remove methods notify the view;
 * resetDatas does not.
 */
package com.valnerio.sdk.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract  class BaseMultiLayoutAdapter<Data> extends BaseAdapter {

    private Context context;

    /**
     * One entry per row, in display order.
     */
    private List<DataType> dataTypes;

    public BaseMultiLayoutAdapter(Context context){
        this.context = context;
        if (dataTypes == null) {
            dataTypes = new ArrayList<DataType>();
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds a new list of the bare items, or returns null rather than an empty list when there
     * are none.
     */
    public List<Data> getDatas(){
        if (dataTypes!=null && dataTypes.size()>0){
            List<Data> list = new ArrayList<>();
            for (DataType d : dataTypes){
                list.add(d.data);
            }
            return list;
        }
        return null;
    }

    /**
     * Same as addDatas but without notifyDataSetChanged, so the list view shows the new contents
     * only after a later notify.
     */
    public void resetDatas(List<Data> list){
        if (list == null || list.size()<=0){
            return;
        }
        if (dataTypes == null){
            return;
        }
        dataTypes.clear();
        DataType dataType ;
        for (Data data : list){
            dataType = new DataType();
            dataType.viewType = getType(data);
            dataType.data = data;
            dataTypes.add(dataType);
        }
    }

    /**
     * A null or empty list leaves the current rows untouched, so this cannot clear the adapter;
     * removeAllData does that.
     */
    public void addDatas(List<Data> list){
        if (list == null || list.size()<=0){
            return;
        }
        if (dataTypes == null){
            return;
        }
        dataTypes.clear();
        DataType dataType ;
        for (Data data : list){
            dataType = new DataType();
            dataType.viewType = getType(data);
            dataType.data = data;
            dataTypes.add(dataType);
        }
        notifyDataSetChanged();
    }

    public void appendDatas(List<Data> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        if (dataTypes == null) {
            return;
        }
        DataType dataType ;
        for (Data data : list) {
            dataType = new DataType();
            dataType.viewType = getType(data);
            dataType.data = data;
            dataTypes.add(dataType);
        }
        notifyDataSetChanged();
    }

    public void appendDatasToHead(List<Data> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        if (dataTypes == null) {
            return;
        }
        DataType dataType ;
        for (Data data : list) {
            dataType = new DataType();
            dataType.viewType = getType(data);
            dataType.data = data;
            // Each item goes to index 0 in turn, so the batch ends up reversed: adding [a, b, c]
            // in front of x gives c, b, a, x.
            dataTypes.add(0,dataType);
        }
        notifyDataSetChanged();
    }

    public void addData(Data data){
        if (data != null && dataTypes != null) {
            DataType dataType = new DataType();
            dataType.viewType = getType(data);
            dataType.data = data;
            dataTypes.add(dataType);
            notifyDataSetChanged();
        }
    }

    public void addDataToHead(Data data){
        if (data != null && dataTypes != null) {
            DataType dataType = new DataType();
            dataType.viewType = getType(data);
            dataType.data = data;
            dataTypes.add(0,dataType);
            notifyDataSetChanged();
        }
    }

    public void removeData(int index){
        if (dataTypes != null && index >= 0 && index < dataTypes.size()) {
            dataTypes.remove(index);
            notifyDataSetChanged();
        }
    }

    public void removeAllData(){
        if(dataTypes != null){
            dataTypes.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataTypes.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null; the raw item is returned, not its DataType wrapper.
        if (dataTypes == null || dataTypes.size() <= position) {
            return null;
        }
        return dataTypes.get(position).data;
    }

    /**
     * 设置数据的类型
     * @param data
     * @return
     */
    protected abstract int getType(Data data);

    /**
     * 要显示的视图布局
     * @param type
     * @return
     */
    protected abstract int getLayout(int type);

    /**
     * 视图布局
     * @param convertView
     * @param viewType
     * @return
     */
    protected abstract AbstractViewHolder getViewHolder(View convertView,int viewType);

    /**
     * 控件绑定数据
     * @param holder
     * @param data
     * @param viewType
     * @param postion
     */
    protected abstract void bindView(AbstractViewHolder holder, Data data,int viewType, int postion);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AbstractViewHolder holder;
        // The type comes from the stored DataType, so getType is not called again when rows are
        // drawn.
        int viewType = dataTypes.get(position).viewType;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getLayout(viewType), null);
            holder = getViewHolder(convertView,viewType);
            convertView.setTag(holder);
        }else{
            holder = (AbstractViewHolder) convertView.getTag();
            // With items of type 0 and 1 at positions 0 and 1, scrolling can offer the type-0 row
            // to position 1. That position then gets a freshly inflated type-1 layout instead of a
            // mismatched holder.
            if (holder.viewType != viewType){
                convertView = LayoutInflater.from(context).inflate(getLayout(viewType), null);
                holder = getViewHolder(convertView,viewType);
                convertView.setTag(holder);
            }
        }
        bindView(holder,dataTypes.get(position).data,viewType, position);
        return convertView;
    }

    protected abstract class AbstractViewHolder{

        /**
         * Subclass holders must pass the viewType they were built for to this constructor; a
         * holder carrying a different type is re-inflated on every getView.
         */
        int viewType;

        public AbstractViewHolder(int viewtype)  {
            viewType = viewtype;
        }
    }

    /**
     * getType runs once when the item is added, so later changes to the item do not change its
     * layout.
     */
    protected class DataType implements Serializable{
        int viewType;//数据类型（例如：图文、文本）
        Data data;
    }
}

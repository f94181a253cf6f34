/*
 * Backs a list of name/value options where any number can be checked, with the checked state kept
 * in a map from option name to option value. The constructor seeds the map from preselected
 * options, clickItem toggles one entry and redraws, and bindView reads the map for every row.
 * getSelectedItem turns the map into the comma-joined result.
 */
package com.valnerio.sdk.widget.customfielddialog.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.entity.NameValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class CustomFieldMultiOptionAdapter extends BaseListAdapter<NameValue> {
	/**
	 * Keyed by name, so two options sharing a name are checked and unchecked together and
	 * contribute one value.
	 */
	private Map<String,String> mMapSelected = new HashMap<String,String>();

	public CustomFieldMultiOptionAdapter(Context context, List<NameValue> selectedDatas) {
		super(context);
		
		// A null or empty list leaves the map empty, so no row starts checked.
		initSelectedItem(selectedDatas);
	}

	
	private void initSelectedItem(List<NameValue> selectedDatas) {
		if (selectedDatas != null && selectedDatas.size() > 0) {
			ListIterator<NameValue> iterator = selectedDatas.listIterator();
			while(iterator.hasNext()) {
				NameValue nv = iterator.next();
				mMapSelected.put(nv.name, nv.value);
			}
		}
	}
	
	public void clickItem(NameValue nv) {
		String value = mMapSelected.get(nv.name);
		// A name with no stored value is added; otherwise it is removed. With a and c checked,
		// tapping c leaves only a.
		if (TextUtils.isEmpty(value)) {
			mMapSelected.put(nv.name, nv.value);
		} else {
			mMapSelected.remove(nv.name);
		}
		
		notifyDataSetChanged();
	}
	
	public String  getSelectedItem() {
		StringBuffer stringBuffer = new StringBuffer();
		
		// HashMap iteration order is unspecified, so "a,c" may come back as "c,a"; it need not
		// follow the list order.
		Iterator<Map.Entry<String, String>> it = mMapSelected.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if (stringBuffer.toString().isEmpty()) {
				stringBuffer.append(entry.getValue());
			} else {
				stringBuffer.append("," + entry.getValue());
			}
		}
		
		return stringBuffer.toString();
	}
	

	@Override
	protected int getLayout() {
		return R.layout.listview_item_customfield_option;
	}

	@Override
	protected AbstractViewHolder getViewHolder(View convertView) {
		MultiOptionViewHolder viewHolder = new MultiOptionViewHolder();
		viewHolder.checkIcon = convertView.findViewById(R.id.iv_cf_option);
		viewHolder.valueText = convertView.findViewById(R.id.tv_cf_value);
		return viewHolder;
	}

	@Override
	protected void bindView(AbstractViewHolder holder, NameValue item, int position) {
		MultiOptionViewHolder viewHolder = (MultiOptionViewHolder) holder;
		
		// The unchecked icon is set first so a row never keeps the checked icon from an earlier
		// binding.
		viewHolder.checkIcon.setImageResource(R.mipmap.gongdan_weixuanzhong);
		String value = mMapSelected.get(item.name);
		if (!TextUtils.isEmpty(value)) {
			viewHolder.checkIcon.setImageResource(R.mipmap.gongdan_xuanzhong);
		}
		
		viewHolder.valueText.setText(item.value);
	}

	private class MultiOptionViewHolder extends AbstractViewHolder {
		ImageView checkIcon;
		TextView valueText;
	}
}

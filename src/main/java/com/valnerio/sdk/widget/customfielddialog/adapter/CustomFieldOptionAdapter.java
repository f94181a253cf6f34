package com.valnerio.sdk.widget.customfielddialog.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.entity.NameValue;
import com.valnerio.sdk.utility.Utils;

/**
 * Backs a single-choice option list holding at most one chosen item, compared with other rows by
 * name.
 */
public class CustomFieldOptionAdapter extends BaseListAdapter<NameValue> {
	private NameValue mNameValue;
	
	public CustomFieldOptionAdapter(Context context, NameValue initItem) {
		super(context);
		
		mNameValue = initItem;
	}

	/**
	 * Returns the new choice so the caller can keep its own copy in step.
	 */
	public NameValue clickItem(NameValue newNameValue) {
		if (mNameValue != null) {
			// Tapping the chosen item again clears the choice (a chosen, tap a gives null); any
			// other item replaces it. A chosen item with an empty name is never cleared this way
			// and is simply replaced.
			if (!TextUtils.isEmpty(mNameValue.name) && Utils.equals(mNameValue.name, newNameValue.name)) {
				mNameValue = null;
			} else {
				mNameValue = newNameValue;
			}
		} else {
			mNameValue = newNameValue;
		}
		
		notifyDataSetChanged();
		return mNameValue;
	}

	@Override
	protected int getLayout() {
		return R.layout.listview_item_customfield_option;
	}

	@Override
	protected AbstractViewHolder getViewHolder(View convertView) {
		OptionViewHolder viewHolder = new OptionViewHolder();
		viewHolder.checkIcon = convertView.findViewById(R.id.iv_cf_option);
		viewHolder.valueText = convertView.findViewById(R.id.tv_cf_value);
		return viewHolder;
	}

	@Override
	protected void bindView(AbstractViewHolder holder, NameValue item, int position) {
		OptionViewHolder viewHolder = (OptionViewHolder) holder;
		
		// The icon is reset before the check so a rebound row does not keep a stale checked state.
		viewHolder.checkIcon.setImageResource(R.mipmap.gongdan_weixuanzhong);
		// An empty name never matches, so such an option never shows as checked even while it is
		// the choice.
		if (mNameValue != null && !TextUtils.isEmpty(mNameValue.name) && mNameValue.name.equals(item.name)) {
			viewHolder.checkIcon.setImageResource(R.mipmap.gongdan_xuanzhong);
		}
		
		viewHolder.valueText.setText(item.value);
	}

	private class OptionViewHolder extends AbstractViewHolder {
		ImageView checkIcon;
		TextView valueText;
	}
}

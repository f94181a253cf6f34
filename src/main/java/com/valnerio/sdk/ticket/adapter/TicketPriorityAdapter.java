/*
 * Lists ticket priorities as single-choice rows, where tapping the chosen one again clears the
 * choice. The selection is one NameValue matched by name, and every select call redraws the list
 * so that each row's icon follows it.
 */
package com.valnerio.sdk.ticket.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.entity.NameValue;
import com.valnerio.sdk.utility.Utils;

public class TicketPriorityAdapter extends BaseListAdapter<NameValue> {

	private NameValue selected;

	public TicketPriorityAdapter(Context context, NameValue selectedItem) {
		super(context);
		selected = selectedItem;
	}

	/**
	 * Toggles by name: with nothing chosen, or a chosen item whose name is empty, the tapped item
	 * becomes selected; tapping the item whose name matches the selection clears it, so selecting
	 * High twice leaves null.
	 */
	public void select(int position) {
		NameValue value = getItem(position);
		if (selected == null || TextUtils.isEmpty(selected.name)) {
			selected = value;
		} else {
			if (Utils.equals(selected.name, value.name)) {
				selected = null;
			} else {
				selected = value;
			}
		}
		notifyDataSetChanged();
	}
	
	public NameValue getSelected() {
		return selected;
	}

	@Override
	protected int getLayout() {
		return R.layout.listview_item_ticket_priority;
	}

	@Override
	protected AbstractViewHolder getViewHolder(View v) {
		PriorityViewHolder holder = new PriorityViewHolder();
		holder.icon = v.findViewById(R.id.iv_ticket_priority_option);
		holder.nameText = v.findViewById(R.id.tv_ticket_priority_name);
		return holder;
	}

	@Override
	protected void bindView(AbstractViewHolder holder, NameValue nameValue, int position) {
		PriorityViewHolder item = (PriorityViewHolder) holder;
		// The unselected icon is set first so a bound row never keeps a selected icon from an
		// earlier item.
		item.icon.setImageResource(R.mipmap.gongdan_weixuanzhong);
		if (selected != null && Utils.equals(nameValue.name, selected.name)) {
			item.icon.setImageResource(R.mipmap.gongdan_xuanzhong);
		}

		item.nameText.setText(nameValue.name);
	}

	private class PriorityViewHolder extends AbstractViewHolder {
		ImageView icon;
		TextView nameText;
	}

}

/*
 * Lists ticket types as single-choice rows with a mark on the chosen type. select replaces the
 * selection and redraws the list, and bindView compares ids, so the selection passed to the
 * constructor matches its row even if it is a different object.
 */
package com.valnerio.sdk.ticket.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.entity.TicketType;
import com.valnerio.sdk.utility.Utils;

public class TicketTypeAdapter extends BaseListAdapter<TicketType> {

	private TicketType selected;

	public TicketTypeAdapter(Context context, TicketType type) {
		super(context);
		selected = type;
	}

	/**
	 * Unlike the priority list there is no toggle: tapping the chosen type keeps it chosen.
	 */
	public void select(int position) {
		selected = getItem(position);
		notifyDataSetChanged();
	}

	public TicketType getSelected() {
		return selected;
	}

	@Override
	protected int getLayout() {
		return R.layout.listview_item_ticket_type;
	}

	@Override
	protected AbstractViewHolder getViewHolder(View v) {
		TicketTypeViewHolder holder = new TicketTypeViewHolder();
		holder.icon = v.findViewById(R.id.iv_ticket_type_option);
		holder.nameText = v.findViewById(R.id.tv_ticket_type_name);
		return holder;
	}

	@Override
	protected void bindView(AbstractViewHolder holder, TicketType model, int position) {
		TicketTypeViewHolder item = (TicketTypeViewHolder) holder;
		// Reset to the unselected icon before the id check so rows never carry a stale mark.
		item.icon.setImageResource(R.mipmap.gongdan_weixuanzhong);
		if (selected != null && Utils.equals(selected.id, model.id)) {
			item.icon.setImageResource(R.mipmap.gongdan_xuanzhong);
		}

		item.nameText.setText(model.name);
	}

	private class TicketTypeViewHolder extends AbstractViewHolder {
		ImageView icon;
		TextView nameText;
	}

}

/*
 * Shows service catalog entries as a dialog list, one row per entry holding only its name. The
 * three overrides give the base list adapter a row layout, a holder that finds the title view
 * once, and a bind step that copies each entry's name into that view.
 */
package com.valnerio.sdk.ticket.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.entity.ServiceCatalog;

public class DialogServiceCatalogAdapter extends BaseListAdapter<ServiceCatalog> {

	public DialogServiceCatalogAdapter(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.dialog_listview_item_ticket_svc_catalog;
	}

	@Override
	protected AbstractViewHolder getViewHolder(View v) {
		DialogServiceCatalogViewHolder holder = new DialogServiceCatalogViewHolder();
		holder.titleText = v.findViewById(R.id.tv_svc_ctg_item);
		return holder;
	}

	@Override
	protected void bindView(AbstractViewHolder holder, ServiceCatalog model, int position) {
		DialogServiceCatalogViewHolder catalogHolder = (DialogServiceCatalogViewHolder) holder;
		catalogHolder.titleText.setText(model.name);
	}

	private class DialogServiceCatalogViewHolder extends AbstractViewHolder {
		TextView titleText;
	}

}

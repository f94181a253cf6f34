/*
 * Lists the service catalog items offered when submitting a ticket, showing each item's title in
 * one text view. The base list adapter gets the row layout from getLayout, a holder with the title
 * view from getViewHolder, and fills that view in bindView.
 */
package com.valnerio.sdk.ticket.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.entity.StringObject;

/**
 * 提交工单-展示服务目录
 */
public class ServiceCatalogAdapter extends BaseListAdapter<StringObject> {

	public ServiceCatalogAdapter(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.listview_item_ticket_service_catalog;
	}

	@Override
	protected AbstractViewHolder getViewHolder(View v) {
		ServiceCatalogViewHolder holder = new ServiceCatalogViewHolder();
		holder.titleText = v.findViewById(R.id.tv_svc_catalog_name);
		return holder;
	}

	@Override
	protected void bindView(AbstractViewHolder holder, StringObject model, int position) {
		ServiceCatalogViewHolder catalogHolder = (ServiceCatalogViewHolder) holder;
		// The text comes from the item's title field.
		catalogHolder.titleText.setText(model.title);
	}

	private class ServiceCatalogViewHolder extends AbstractViewHolder {
		TextView titleText;
	}

}

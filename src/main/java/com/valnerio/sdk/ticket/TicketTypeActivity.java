/*
 * Lets the user pick a ticket type from a list loaded from the server. The current type and a
 * "required" flag come from the intent, and the adapter tracks which row is selected. The confirm
 * action returns the selection under "type". When the type is not required, a placeholder row at
 * the top lets the user clear the type.
 */
package com.valnerio.sdk.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.TicketType;
import com.valnerio.sdk.entity.TicketTypeResult;
import com.valnerio.sdk.http.TicketHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.ticket.adapter.TicketTypeAdapter;
import com.valnerio.sdk.widget.NetWorkList;

/**
 * 编辑工单类型
 */
public class TicketTypeActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private static final String TAG = TicketTypeActivity.class.getSimpleName();

	private NetWorkList typeList;
	private TicketTypeAdapter adapter;
	private TicketType currentType;
	private boolean required;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_type);
		// May be null when the ticket has no type yet. The adapter receives it so it can mark the
		// matching row.
		currentType = (TicketType) getIntent().getSerializableExtra("type");
		required = getIntent().getBooleanExtra("required", false);//不可为空
		setupViews();
		loadTypes();
	}

	private void setupViews() {
		initTitle("工单类型", "finish");
		setFinishClick("确定", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Picking the placeholder row, id -1, returns null, meaning no type.
				TicketType selectedType = adapter.getSelected();
				if (selectedType != null && (selectedType.id == -1)){
					selectedType = null;
				}
				Intent data = getIntent().putExtra("type", selectedType);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		typeList = findViewById(R.id.lv_ticket_type_list);

		adapter = new TicketTypeAdapter(this, currentType);
		typeList.setAdapter(adapter);
		typeList.setOnItemClickListener(this);
		// The no-network view retries the whole load when tapped.
		typeList.setNoNetClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTypes();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow adapter order, which includes the placeholder at 0 when it was
		// inserted.
		adapter.select(position);
	}

	private void loadTypes() {
		showLoadingDialog(null);
		TicketHttp.getInstance().getTypeList(new RequestListener() {
			@Override
			public void onSuccess(Object o, boolean fresh) {
				onTypesLoaded((TicketTypeResult)o, fresh);
			}

			@Override
			public void onFailure(HttpErrorInfo errorInfo) {
				onTypesLoaded(null, false);
			}
			public void onTypesLoaded(TicketTypeResult result, boolean fresh) {
				hideLoadingDialog();
				// Only a result with fresh true fills the list. Anything else shows the
				// no-network view.
				if (fresh && result != null && result.ticketTypes != null){
					adapter.addList(result.ticketTypes);
					// When a type is optional, a "-" row with id -1 is inserted at position 0.
					// Confirm later turns that id into null.
					if (!required) {
						// 可選擇選項
						TicketType placeholder = new TicketType();
						placeholder.id=-1;
						placeholder.name="-";
						adapter.appendData(0, placeholder);
					}

					// Without a current type that has an id, position 0 is selected. That row is
					// the placeholder when a type is optional, or the first server type when one
					// is required.
					if (!(currentType != null && currentType.id != null)){
						//选中默认
						adapter.select(0);
					}
				}else {
					typeList.showNoNetWork();
				}
			}
		});
	}
}

/*
 * Shows a custom field's JSON-encoded options as a single-choice list and returns the value of the
 * chosen option. initDialog parses the options, preselects the entry whose value equals the stored
 * field value, and hands it to a CustomFieldOptionAdapter. Each tap goes through the adapter's
 * clickItem, whose return value replaces selnv, so the dialog and the adapter hold the same
 * selection that confirm later reads.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;
import com.valnerio.sdk.entity.NameValue;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.widget.customfielddialog.adapter.CustomFieldOptionAdapter;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class OptionDialog extends AbstractCustomFieldDialog {

	public static final String TAG = OptionDialog.class.getSimpleName();
	
	private ListView listOption;
	private CustomFieldOptionAdapter optionAdapter;

	/**
	 * The current choice, or null when nothing is chosen; confirm turns null into "".
	 */
	private NameValue selnv;
	/**
	 * Starts as an empty list; on a parse error it keeps whatever list it held before, from this
	 * initial value or an earlier initDialog call.
	 */
	private List<NameValue> datas = new ArrayList<NameValue>();

	private boolean isOnlyShow;
	
	public OptionDialog(BaseActivity context) {
		super(context);

	}

    private void initDialog() {
		// Cleared first so that a choice from a previously shown field cannot survive when no
		// option matches the new value.
		selnv = null;
    	TypeToken<List<NameValue>> listType = new TypeToken<List<NameValue>>() {};
		try {
			datas = GsonHelper.getGson().fromJson(customField.customFieldOptions, listType.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		if (datas != null && datas.size() > 0) {
			// The first option whose value equals the stored value wins; with options a, b and
			// stored "b", b is checked.
			for (NameValue nv : datas) {
				if (nv.value.equals(customField.value)) {
					selnv = nv;
					break;
				}
			}
		}
		
		optionAdapter = new CustomFieldOptionAdapter(getContext(), selnv);
		listOption.setAdapter(optionAdapter);
		optionAdapter.addList(datas);
		optionAdapter.notifyDataSetChanged();
	}

	@Override
	public void updateData(CustomField data) {
		if (equalsData(data)) {
			return;
		}
		super.updateData(data);

		initDialog();
	}

	public void setOnlyShow(boolean isOnlyShow) {
		this.isOnlyShow = isOnlyShow;
		setCancelConfirm(!this.isOnlyShow);
	}

	@Override
	protected void initViewHolder(View dialogContentView) {
		listOption = dialogContentView.findViewById(R.id.lv_cf_list);
		listOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!OptionDialog.this.isOnlyShow) {
					// Tapping the already chosen row clears the choice: with a chosen, tapping a
					// sets selnv to null, and confirm then returns "".
					selnv =optionAdapter.clickItem(optionAdapter.getItem(position));
				}
			}
		});
		
		setConfirmListener(new ConfirmonClickListener() {
			@Override
			public void confirmClick(View v) {
				String selectedValue = "";
				if (selnv != null) {
					selectedValue = selnv.value;
				}
				
				if (returnListener != null) {
					returnListener.returnResult(selectedValue);
				}
				dismiss();
			}
		});
	}
    
    @Override
	protected int getLayout() {
		return R.layout.dialog_ticket_customfield_option;
	}
}

/*
 * Shows a custom field's JSON-encoded options as a list where several entries can be checked, and
 * returns the checked option values joined by commas. updateData stores the field and calls
 * initDialog, which parses the options, finds the previously stored values and hands both to a
 * CustomFieldMultiOptionAdapter that owns the selection from then on. Row taps toggle entries in
 * that adapter unless the dialog is show-only, and confirm reads the joined string back from it.
 * initViewHolder must have run before updateData, because initDialog writes to listOption.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;
import com.valnerio.sdk.entity.NameValue;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.widget.customfielddialog.adapter.CustomFieldMultiOptionAdapter;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MultiOptionDialog extends AbstractCustomFieldDialog {

	public static final String TAG = MultiOptionDialog.class.getSimpleName();

	private ListView listOption;
	private CustomFieldMultiOptionAdapter multiOptAdapter;

	/**
	 * Set by setOnlyShow and read on every row tap; while true, taps leave the selection
	 * unchanged.
	 */
	private boolean isOnlyShow;

	public MultiOptionDialog(BaseActivity context) {
		super(context);
	}

    /**
     * Builds the option list from the customFieldOptions JSON. If parsing fails or yields no
     * options, the list gets an adapter with no rows, so confirm returns "".
     */
    private void initDialog() {
		List<NameValue> validDatas = null;
		
    	TypeToken<List<NameValue>> listType = new TypeToken<List<NameValue>>() {};
		try {
			// On a syntax error the exception is printed and validDatas stays null, so the else
			// branch builds an empty adapter instead of letting the error escape.
			validDatas = GsonHelper.getGson().fromJson(customField.customFieldOptions, listType.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// 获取原先选择的值列表
		if (validDatas != null && validDatas.size() > 0) {
			
			// Matching here is by value, but the adapter keys its selection by option name, so
			// repeated matches of one option (stored value "a,a") end up as a single checked
			// entry.
			final List<NameValue> selectedDatas = new ArrayList<NameValue>();
			
			if (!TextUtils.isEmpty(customField.value)) {
				// The stored value is a comma-separated list matched against option values, the
				// same values confirm returns. For example, "a,c" with options a, b and c
				// preselects a and c.
				String[] tmpAry = customField.value.split(",");
				if (tmpAry.length > 0) {
					ListIterator<NameValue> iterator = validDatas.listIterator();
					while (iterator.hasNext()) {
						NameValue tmpNameValue = iterator.next();
						for (int i = 0; i < tmpAry.length; i++) {
							if (tmpNameValue.value.equals(tmpAry[i])) {
								selectedDatas.add(tmpNameValue);
							}
						}
					}
				}
			}
			// The adapter is created with the preselection and attached before the options are
			// added, and notifyDataSetChanged then redraws the rows with their checked icons.
			multiOptAdapter = new CustomFieldMultiOptionAdapter(getContext(), selectedDatas);
			listOption.setAdapter(multiOptAdapter);
			multiOptAdapter.addList(validDatas);
			multiOptAdapter.notifyDataSetChanged();
		} else {
			multiOptAdapter = new CustomFieldMultiOptionAdapter(getContext(), null);
			listOption.setAdapter(multiOptAdapter);
		}
	}

	@Override
	public void updateData(CustomField data) {
		// When equalsData reports the same field, this returns before initDialog, so the current
		// adapter and any checks the user has made are kept.
		if (equalsData(data)) {
			return;
		}
		super.updateData(data);

		initDialog();
	}

	public void setOnlyShow(boolean isOnlyShow) {
		this.isOnlyShow = isOnlyShow;
		// The inverse is passed on, so show-only mode calls setCancelConfirm with false.
		setCancelConfirm(!this.isOnlyShow);
	}

	@Override
	protected void initViewHolder(View dialogContentView) {
		listOption = dialogContentView.findViewById(R.id.lv_cf_list);
		listOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!MultiOptionDialog.this.isOnlyShow) {
					multiOptAdapter.clickItem(multiOptAdapter.getItem(position));
				}
			}});
		
		setConfirmListener(new ConfirmonClickListener() {
			@Override
			public void confirmClick(View v) {
				// The adapter joins the checked values with commas; with nothing checked this is
				// "", and that empty string is still passed to returnListener.
				String selectedValue = multiOptAdapter.getSelectedItem();
				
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

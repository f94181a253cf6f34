/*
 * Edits a single free-text custom field whose keyboard type and hint depend on the field's type
 * string. updateData stores the field and calls initDialog, which configures etContent and fills
 * in the stored value. Confirm does not return directly; it passes the typed text to
 * validationResult. setOnlyShow and initDialog both use etContent, so initViewHolder must run
 * first.
 */
package com.valnerio.sdk.widget.customfielddialog;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.CustomField;

public class TextDialog extends AbstractCustomFieldDialog {

	public static final String TAG = TextDialog.class.getSimpleName();

	private EditText etContent;

	public TextDialog(BaseActivity context) {
		super(context);
	}

    private void initDialog() {
		// This title-based hint is kept only when type is empty or not listed below; a known type
		// replaces it with its own hint.
		String hint = "请输入" + customField.title;
		// With an empty type, no input type is set here, so the EditText keeps whatever its layout
		// defines.
		if (!TextUtils.isEmpty(customField.type)) {
			switch (customField.type) {
			case "text":
				etContent.setInputType(InputType.TYPE_CLASS_TEXT);
				hint = "请输入文本";
				break;
			case "number":
				etContent.setInputType(InputType.TYPE_CLASS_NUMBER);
				hint = "请输入数字";
				break;
			case "currency":
				etContent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				hint = "请输入浮点数";
				break;
			case "phone":
				etContent.setInputType(InputType.TYPE_CLASS_PHONE);
				hint = "请输入电话号码";
				break;
			case "mobile_phone":
				etContent.setInputType(InputType.TYPE_CLASS_PHONE);
				hint = "请输入手机号码";
				break;
			// IP addresses get the phone keypad, which offers digits and dots.
			case "ip":
				etContent.setInputType(InputType.TYPE_CLASS_PHONE);
				hint = "请输入IP地址";
				break;
			case "url":
				etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				hint = "请输入URL链接";
				break;
			case "email":
				etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				hint = "请输入Email地址";
				break;
			default:
				etContent.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			}
		}
		// Non-empty notes override any hint chosen above, including the type-specific one.
		if (!TextUtils.isEmpty(customField.notes)) {
			etContent.setHint(customField.notes);
		} else {
			etContent.setHint(hint);
		}
		etContent.setText(customField.value);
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
		setCancelConfirm(!isOnlyShow);
		// Disabling the EditText stops edits in show-only mode, alongside the change to the
		// confirm and cancel buttons.
		etContent.setEnabled(!isOnlyShow);
	}

	@Override
	protected void initViewHolder(View dialogContentView) {
		etContent = dialogContentView.findViewById(R.id.et_cf_content);
		setConfirmListener(new ConfirmonClickListener() {
			@Override
			public void confirmClick(View v) {
				validationResult(etContent.getText().toString());
			}
		});
	}

	@Override
	protected int getLayout() {
		return R.layout.dialog_ticket_customfield_text;
	}
}

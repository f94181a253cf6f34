/*
 * Builds a support-ticket form from the form definition cached in EweiDeskInfo, shows it as a
 * list, collects input and submits it. populateProperties sorts the cached fields and turns each
 * into a TicketProperty row, prefilling from the signed-in user and from custom-field defaults.
 * Tapping a row either opens a child activity, whose answer returns through onActivityResult, or
 * opens a dialog whose listener writes into the same row. The shared properties list is both the
 * adapter's content and the submit source. submitTicket walks it in order, maps each row into a
 * request map and sends it through TicketHttp with any verification code and token.
 */
package com.valnerio.sdk.ticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiConfig;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.adapter.FixedFieldsAdapter;
import com.valnerio.sdk.constants.TicketValue;
import com.valnerio.sdk.entity.CustomField;
import com.valnerio.sdk.entity.FormFields;
import com.valnerio.sdk.entity.FormResult;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.entity.NameValue;
import com.valnerio.sdk.entity.ServiceCatalog;
import com.valnerio.sdk.entity.TicketProperty;
import com.valnerio.sdk.entity.TicketType;
import com.valnerio.sdk.entity.UploadAttachment;
import com.valnerio.sdk.entity.Via;
import com.valnerio.sdk.http.TicketHttp;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.utility.LogUtils;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.widget.VerificationCodeDialog;
import com.valnerio.sdk.widget.customfielddialog.AbstractCustomFieldDialog;
import com.valnerio.sdk.widget.customfielddialog.DialogManage;
import com.valnerio.sdk.widget.customfielddialog.TextDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SubmitTicketActivity extends BaseActivity implements
		ListView.OnItemClickListener {
	private static final String TAG = SubmitTicketActivity.class
			.getSimpleName();
	private ListView listView;
	private FixedFieldsAdapter adapter;
	/**
	 * Rows in display order; the adapter is filled from this list, so a list position from
	 * onItemClick indexes straight into it.
	 */
	private List<TicketProperty> properties = new ArrayList<TicketProperty>();
	/**
	 * Set from the attachment screen's "ualist" extra; its ids are joined on submit and it is
	 * passed back as "donelist" when that screen reopens.
	 */
	private List<UploadAttachment> attachments;
	/**
	 * Options parsed from the priority field's customFieldOptions; null when that field has no
	 * custom field, and then tapping the priority row does nothing.
	 */
	private List<NameValue> priorityList = new ArrayList<>();
	private VerificationCodeDialog verificationDialog;

	/**
	 * Set together with verifyCode by the verification dialog's callback and passed to TicketHttp
	 * on submit.
	 */
	private String verifyToken;
	private String verifyCode;

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, SubmitTicketActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_ticket);
		// Without prior SDK initialisation the screen logs an error and is finished.
		if (!EweiConfig.isInitializer()) {
			LogUtils.error(TAG, "请先初始化sdk");
			finish();
		}
		initViews();
		initForm();
	}

	private void initForm() {
		// The form definition must already be cached; if it is missing, a toast is shown and the
		// screen closes.
		if (EweiDeskInfo.getTicketFormResult() != null) {
			populateProperties(EweiDeskInfo.getTicketFormResult());
		} else {
			ToastUtils.showToast("获取工单表单失败，请重试!");
			finish();
		}

	}

	private void populateProperties(FormResult result) {
		// A null or empty field list leaves the screen with no rows and the adapter untouched.
		if (result.formFields == null || result.formFields.size() == 0)
			return;

		List<FormFields> fields = result.formFields;

		// Sorts the cached FormResult's own list in place, and the removals below also change that
		// cached list.
		Collections.sort(fields, fieldComparator);
		// With a known user id, the email, externalId and mobilePhone fields are dropped, so no
		// account row is built.
		if (EweiDeskInfo.getUser() != null
				&& !TextUtils.isEmpty(EweiDeskInfo.getUserId())) {
			Iterator<FormFields> iterator = fields.iterator();
			while (iterator.hasNext()) {
				FormFields field = iterator.next();
				if (Utils.equals(field.fieldName, "email")
						|| Utils.equals(field.fieldName, "externalId")
						|| Utils.equals(field.fieldName, "mobilePhone")) {
					iterator.remove();
				}
			}
		}

		if (adapter != null)
			adapter.removeAll();

		properties = new ArrayList<>();

		// Once an account row has been added, later identity fields are skipped, so the form shows
		// one account row.
		boolean accountAdded = false;

		// Example: with no user and sorted fields [email, mobilePhone, subject], email becomes the
		// account row, mobilePhone is skipped, and subject is added, giving two rows.
		for (FormFields field : fields) {
			TicketProperty property = new TicketProperty();
			property.name = field.showName;
			property.notes = field.tip;
			property.required = field.required;
			property.systemFieldKey = field.fieldName;
			property.content = "";
			property.value = "";
			if (field.customField != null) {
				property.customField = field.customField;
				// A default fills both the shown text and the submitted value with the same
				// string.
				if (!TextUtils.isEmpty(field.customField.defaultValue)) {// 默认值
					property.content = field.customField.defaultValue;
					property.value = field.customField.defaultValue;
				}
			}
			if (Utils.equals(field.fieldName, "email")
					|| Utils.equals(field.fieldName, "externalId")
					|| Utils.equals(field.fieldName, "mobilePhone")) {
				if (accountAdded)
					continue;
				accountAdded = true;
				// The row is renamed to account; submitTicket later decides from the entered text
				// which identity key it is sent as.
				property.systemFieldKey = "account";
				property.name = "账号";
				property.notes = "请输入账号";
			} else if (Utils.equals(property.systemFieldKey, "name")
					&& EweiDeskInfo.getUser() != null && !TextUtils.isEmpty(EweiDeskInfo.getUser().name)) {
				property.content = EweiDeskInfo.getUser().name;
				property.value = EweiDeskInfo.getUser().name;
			} else if (Utils.equals(property.systemFieldKey,
					"contactMobilePhone")
					&& EweiDeskInfo.getUser() != null && !TextUtils.isEmpty(EweiDeskInfo.getUser().contactMobilePhone)) {
				property.content = EweiDeskInfo.getUser().contactMobilePhone;
				property.value = EweiDeskInfo.getUser().contactMobilePhone;
			} else if (Utils.equals(property.systemFieldKey, "contactEmail")
					&& EweiDeskInfo.getUser() != null && !TextUtils.isEmpty(EweiDeskInfo.getUser().contactEmail)) {
				property.content = EweiDeskInfo.getUser().contactEmail;
				property.value = EweiDeskInfo.getUser().contactEmail;
			} else if (Utils.equals(property.systemFieldKey, "description")) {
				// The attachment row is added before the description row, so it appears directly
				// above it, showing the current attachment count.
				TicketProperty descAtt = new TicketProperty();
				descAtt.name = "描述附件";
				descAtt.systemFieldKey = "description_attachment";
				descAtt.required = false;
				if (attachments != null && attachments.size() > 0) {
					descAtt.content = String.format("已添加%1$d个附件",
							attachments.size());
				} else {
					descAtt.content = "";
				}
				properties.add(descAtt);
			} else if (Utils.equals(property.systemFieldKey, "priority")) {
				// When the default content matches an option's value, that NameValue becomes the
				// value; otherwise the value stays a string, which submitTicket does not send for
				// priority.
				priorityList = property.customField == null ? null : GsonHelper.parseList(
						property.customField.customFieldOptions, NameValue[].class);
				NameValue find = findNameValue(property.content, priorityList);
				if (find != null)
					property.value = find;
			}
			properties.add(property);
		}


		adapter.addList(properties);
	}

	/**
	 * Linear search returning the first option whose value equals the given string, or null when
	 * the list is null or nothing matches.
	 */
	private NameValue findNameValue(String value, List<NameValue> list) {
		if (list == null)
			return null;

		for (NameValue nameValue : list) {
			if (Utils.equals(nameValue.value, value)) {
				return nameValue;
			}
		}
		return null;
	}

	/**
	 * Must run before initForm, because populateProperties fills the adapter created here.
	 */
	private void initViews() {
		initTitle("提交工单", "finish");
		setFinishClick("提交", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitTicket();

			}
		});

		listView = findViewById(R.id.lv_submit_ticket);
		adapter = new FixedFieldsAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private void submitTicket() {

		Map<String, Object> source = new HashMap<>();

		// Attachment ids are joined with commas, e.g. ids 12 and 34 give "12,34".
		if (attachments != null && attachments.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (UploadAttachment attachment : attachments) {
				if (sb.length() == 0) {
					sb.append("" + attachment.attachment.id);
				} else
					sb.append("," + attachment.attachment.id);
			}
			source.put("attachmentIds", sb.toString());
		}

		if(!TextUtils.isEmpty(verifyCode)){
			source.put("verifyCode",verifyCode);
		}

		// Checks rows in display order and stops at the first required row with empty content,
		// showing its name in a toast; the partly built map is discarded and nothing is sent.
		for (TicketProperty property : properties) {
			if (TextUtils.isEmpty(property.content) && property.required) {
				ToastUtils.showToast(property.name + "不能为空");
				return;
			}

			switch (property.systemFieldKey) {
			case "priority":
				if (property.value != null
						&& property.value instanceof NameValue) {
					source.put("priority", ((NameValue) property.value).value);
				}
				break;
			case "account":
				if (Utils.isEmail(property.content)) {
					source.put("email", property.content);
				} else if (Utils.isMobileNO(property.content)) {
					source.put("mobilePhone", property.content);
				} else {
					source.put("externalId", property.content);
				}
				break;
			case "ticketType":
				if (property.value != null
						&& property.value instanceof TicketType) {
					source.put("ticketType", ((TicketType) property.value).id);
				}
				break;
			case "serviceCatalog":
				if (property.value != null
						&& property.value instanceof ServiceCatalog) {
					source.put("serviceCatalog",
							((ServiceCatalog) property.value).id);
				}
				break;
			// Other rows send their value under their own key; for the attachment row that is the
			// list stored by onActivityResult.
			default:
				source.put(property.systemFieldKey, property.value);

				break;
			}

		}

		source.put("via", new Via(EweiDeskInfo.getSdkConfig()));

		// Both callbacks below hide this dialog before anything else.
		showLoadingDialog("");

		TicketHttp.getInstance().submitTicket(source,verifyCode,verifyToken, new RequestListener() {

			@Override
			public void onSuccess(Object data, boolean fresh) {
				hideLoadingDialog();
				// When fresh is false, the loading dialog is hidden and the screen stays open
				// with no message.
				if (fresh) {
					ToastUtils.showToast("工单提交成功！");
					finish();
				}
			}

			@Override
			public void onFailure(HttpErrorInfo e) {
				hideLoadingDialog();

				if (e != null
						&& !TextUtils.isEmpty(e.error_description)) {
					ToastUtils.showToast(e.error_description);
				} else {
					ToastUtils.showToast("工单提交失败！");
				}
			}
		});
	}

	/**
	 * Orders fields by orderKey, and by id's natural order when orderKeys are equal.
	 */
	private static final Comparator fieldComparator = new Comparator() {
		public int compareFields(FormFields f1, FormFields f2) {
			int c = f1.orderKey.compareTo(f2.orderKey);
			if (c == 0)
				c = f1.id.compareTo(f2.id);
			return c;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareFields((FormFields) o1, (FormFields) o2);
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Rows without a key are not interactive.
		final TicketProperty property = (TicketProperty) parent.getAdapter()
				.getItem(position);
		if (TextUtils.isEmpty(property.systemFieldKey)) {
			return;
		}
		switch (property.systemFieldKey) {
		case "subject":
			// Each child activity is started with a request code that onActivityResult matches to
			// the row it updates.
			Intent intent = new Intent(this, TicketTopicActivity.class);
			intent.putExtra("topic", property.content);
			startActivityForResult(intent, TicketValue.REQUEST_TICKET_TOPIC);
			break;
		case "description":
			intent = new Intent(this, TicketDescriptionActivity.class);
			intent.putExtra("ticket_description", property.content);
			startActivityForResult(intent, TicketValue.REQUEST_TICKET_DESCRIPTION);
			break;
		case "priority":
			// The current choice is passed only when the value is already a NameValue, so an
			// unmatched default opens with no selection.
			if (priorityList != null) {
				intent = new Intent(this, TicketPriorityActivity.class);
				intent.putExtra("priority", property.value instanceof NameValue ? (NameValue) property.value : null);
				intent.putExtra("priorityList",
						(Serializable) priorityList);
                startActivityForResult(intent, TicketValue.REQUEST_TICKET_PRIORITY);
			}
			break;
		case "ticketType":
			intent = new Intent(this, TicketTypeActivity.class);
			intent.putExtra("required", property.required);
			intent.putExtra("type", property.value instanceof TicketType ? (TicketType) property.value : null);
            startActivityForResult(intent, TicketValue.REQUEST_TICKET_TYPE);
			break;
		case "serviceCatalog":
			// Opened without the current selection.
			intent = new Intent(this, TicketServiceCatalogActivity.class);
            startActivityForResult(intent, TicketValue.REQUEST_TICKET_SVC_CTG);
			break;
		case "description_attachment":
			intent = new Intent(this, TicketAttachmentActivity.class);
			if (attachments != null && attachments.size() > 0) {
				intent.putExtra("donelist", (Serializable) attachments);
			}
            startActivityForResult(intent, TicketValue.REQUEST_TICKET_ATTACHMENT);
			break;
		case "verifyCode":
			// Created once and reused; its callback stores the token and code and shows the code
			// in the verifyCode row.
			if (verificationDialog == null) {
				verificationDialog = new VerificationCodeDialog(
						this, new VerificationCodeDialog.RequestListener() {

							@Override
							public void requestInfo(String token, String code) {
								verifyCode = code;
								verifyToken = token;
								updateProperty("verifyCode", code, code);

							}
						});
			}

			verificationDialog.show();
			break;
		// Name and phone rows share one text dialog, with phone using the mobile_phone input type.
		case "name":
		case "phone":
			final TextDialog textDialog = new TextDialog(this);
			CustomField field = new CustomField();
			field.title = property.name;
			field.value = property.content;
			if (property.systemFieldKey.equals("phone")) {
				field.type = "mobile_phone";
			}
			field.type = property.systemFieldKey.equals("phone") ? "mobile_phone"
					: "text";
			textDialog.updateData(field);
			textDialog.setOnlyShow(false);
			textDialogListener(textDialog, position);
			break;
		case "contactMobilePhone":
			final TextDialog textMobilePhoneDialog = new TextDialog(this);
			field = new CustomField();
			field.title = property.name;
			field.value = property.content;
			// Accepts 11 digits beginning with 1.
			field.regexpForValidation = "^1\\d{10}$";
			field.type = "mobile_phone";
			textMobilePhoneDialog.updateData(field);
			textMobilePhoneDialog.setOnlyShow(false);
			textDialogListener(textMobilePhoneDialog, position);
			break;
		case "contactEmail":
			final TextDialog emailDialog = new TextDialog(this);
			field = new CustomField();
			field.title = property.name;
			field.value = property.content;
			field.type = "email";
			field.regexpForValidation = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			emailDialog.updateData(field);
			emailDialog.setOnlyShow(false);
			textDialogListener(emailDialog, position);
			break;
		// populateProperties only produces the account key; the raw identity keys would open the
		// same account dialog.
		case "account":
		case "email":
		case "mobilePhone":
		case "externalId":
			final TextDialog accountDialog = new TextDialog(this);
			field = new CustomField();
			field.title = "账户";
			field.value = property.content;
			field.type = "text";
			accountDialog.updateData(field);
			accountDialog.setOnlyShow(false);
			textDialogListener(accountDialog, position);
			break;
		default:
			if (property.customField != null) {
				// The row's own CustomField object is modified, so its value persists between
				// taps.
				field = property.customField;
				// The dialog opens on the row's current content, as the text rows above do.
				field.value = property.content;
				// Created once and reused; the return listener is replaced on each tap so the
				// result goes to the row just tapped.
				if (dialogManage == null) {
					dialogManage = new DialogManage();
				}
				dialogManage.setIsLock(false);
				dialogManage
						.setReturnListener(new AbstractCustomFieldDialog.ReturnListener() {

							@Override
							public void returnResult(String content) {
								properties.get(position).content = content;
								properties.get(position).value = content;
								adapter.notifyDataSetChanged();
							}
						});
				dialogManage.showDialog(this, field);
			}
			break;
		}

	}

	/**
	 * The typed text becomes both content and value of the row at the given position, then the
	 * list is refreshed.
	 */
	private void textDialogListener(final TextDialog textDialog,
			final int position) {
		textDialog.setReturnListener(new AbstractCustomFieldDialog.ReturnListener() {

			@Override
			public void returnResult(String content) {
				properties.get(position).content = content;
				properties.get(position).value = content;
				adapter.notifyDataSetChanged();
			}
		});
		textDialog.showDialog();
	}

	private DialogManage dialogManage;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result returns before the super call; results other than RESULT_OK change
		// nothing.
		if (data == null)
			return;
		if (resultCode == RESULT_OK) {
			Serializable value;
			String txt = "";
			switch (requestCode) {
			case TicketValue.REQUEST_TICKET_TOPIC:
				txt = data.getStringExtra("topic");
				updateProperty("subject", txt, txt);
				break;
			case TicketValue.REQUEST_TICKET_TYPE:
				// A null type clears the row: the text stays empty and the value becomes null.
				value = data.getSerializableExtra("type");
				if (value != null) {
					txt = ((TicketType) value).name;
				}
				updateProperty("ticketType", txt, value);
				break;
			case TicketValue.REQUEST_TICKET_SVC_CTG:
				value = data
						.getSerializableExtra("svcCtg");
				// A catalog with a null id keeps the text empty but is still stored as the value.
				if (value != null && ((ServiceCatalog) value).id != null) {
					txt = ((ServiceCatalog) value).name;
				}
				updateProperty("serviceCatalog", txt, value);
				break;
			case TicketValue.REQUEST_TICKET_PRIORITY:
				value = data.getSerializableExtra("priority");
				if (value != null) {
					txt = ((NameValue) value).name;
				}
				updateProperty("priority", txt, value);
				break;
			case TicketValue.REQUEST_TICKET_DESCRIPTION:
				txt = data.getStringExtra("ticket_description");
				updateProperty("description", txt, txt);
				break;
			case TicketValue.REQUEST_TICKET_ATTACHMENT:
				// Two extras are read: "attachments" drives the row's count text and value, while
				// "ualist" replaces the attachments field used for submit ids; e.g. three items
				// show a count of 3.
				List<UploadAttachment> list = (List<UploadAttachment>) data
						.getSerializableExtra("attachments");
				this.attachments = (List<UploadAttachment>) data
						.getSerializableExtra("ualist");
				if (list != null && list.size() > 0) {
					txt = String.format("已添加%1$d个附件", list.size());
				} else {
					txt = "";
				}
				updateProperty("description_attachment", txt, list);
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Updates only the first row with a matching key and refreshes the list; with no match nothing
	 * changes.
	 */
	private void updateProperty(String key, String content, Object value) {
		for (TicketProperty p : properties) {
			if (Utils.equals(key, p.systemFieldKey)) {
				p.content = content;
				p.value = value;
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}

}

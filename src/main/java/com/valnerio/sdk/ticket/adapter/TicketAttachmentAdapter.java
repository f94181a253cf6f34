/*
 * Lists the attachments picked for a new ticket and uploads each one when its row is first bound.
 * Binding draws a thumbnail and type label, wires the cancel icon, and starts an upload for items
 * without a key. Upload callbacks then find their item by key and write progress and the result
 * into the row's progress view. Cancelling marks the item and removes its row, and once a file has
 * an uploaded location it also asks the server to delete it.
 */
package com.valnerio.sdk.ticket.adapter;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.entity.UploadAttachment;
import com.valnerio.sdk.http.AttachmentHttp;
import com.valnerio.sdk.listener.UploadInterface;
import com.valnerio.sdk.utility.UploadUtils;
import com.valnerio.sdk.utility.Utils;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpProgressHandler;

import java.util.UUID;

/**
 * 提交工单-展示已选择的附件
 */
public class TicketAttachmentAdapter extends BaseListAdapter<UploadAttachment> {

	/**
	 * Created once per adapter from the activity and used to start every upload.
	 */
	private UploadUtils uploadUtils;
	
	public TicketAttachmentAdapter(BaseActivity context) {
		super(context);
		this.uploadUtils = new UploadUtils(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.listview_item_ticket_attachment;
	}

	@Override
	protected AbstractViewHolder getViewHolder(View v) {
		AttachmentViewHolder holder = new AttachmentViewHolder();
		holder.thumbnail = v.findViewById(R.id.iv_ta_thumbnail);
		holder.typeText = v.findViewById(R.id.tv_ta_type);
		holder.progressText = v.findViewById(R.id.tv_ta_progress);
		holder.cancelIcon = v.findViewById(R.id.iv_ta_cancel);
		return holder;
	}

	private class AttachmentViewHolder extends AbstractViewHolder {
		ImageView thumbnail;
		TextView typeText;
		TextView progressText;
		ImageView cancelIcon;
	}

	@Override
	protected void bindView(AbstractViewHolder holder, final UploadAttachment model, final int position) {
		AttachmentViewHolder attHolder = (AttachmentViewHolder) holder;

		Bitmap bitmap = null;
		// Only pic and video get a thumbnail and a label; for any other type both views are left
		// untouched.
		switch (model.type) {
		case "pic":
			bitmap = Utils.getSmallBitmap(model.localUrl, 320, 240);
			attHolder.typeText.setText("[图片]");
			break;
		case "video":
			bitmap = Utils.getVideoThumbnail(model.localUrl, 180, 120, MediaStore.Video.Thumbnails.MICRO_KIND);
			attHolder.typeText.setText("[视频]");
			break;
		}

		if (bitmap != null) {
			attHolder.thumbnail.setImageBitmap(bitmap);
		}
		// The stored status text puts the upload result back when the row is bound again.
		if (!TextUtils.isEmpty(model.content)) {
			attHolder.progressText.setText(model.content);
		}

		attHolder.cancelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting isCancel makes the running upload's cancellation signal report true.
				model.isCancel = true;
				removeAttachment(position);
			}
		});

		// Upload callbacks write their progress and result text into this view, while its tag
		// says it still shows this item (a recycled row is bound to another one).
		model.tvProgress = attHolder.progressText;
		attHolder.progressText.setTag(model);
		// startUpload sets the key at once, so each item starts a single upload however often it
		// is rebound.
		if (TextUtils.isEmpty(model.key)) {
			startUpload(model, position);
		}
	}
	
	private void startUpload(final UploadAttachment model, final int position) {
		// A random UUID with its dashes dropped, 32 hex characters, names the upload and lets the
		// callbacks find the item.
		final String key = UUID.randomUUID().toString().replace("-", "");
		model.key = key;
		this.uploadUtils.creatBuilder(model.localUrl, model.attachment.fileName, model.attachment.contentType, true, new UploadInterface() {
			@Override
			public void uploadResult(boolean success, String key, boolean saved, Integer attachmentId) {
				model.key = key;
				if (success && attachmentId != null) {
					// The returned key becomes the attachment's content location, which
					// removeAttachment later sends for deletion.
					model.attachment.contentUrl = key;
					model.content = "上传成功";
					Attachment att = model.attachment;
					att.id = attachmentId;

					// Looks the item up again, since rows above it may have been removed meanwhile.
					// If it is no longer in the list, the list is left unchanged.
					int index = getList().indexOf(model);
					UploadAttachment uploadAtt = getItem(index);
					if (uploadAtt != null) {
						uploadAtt.attachment = att;
						setData(index, uploadAtt);
					}

					if (model.tvProgress.getTag() == model) {
						((TextView) model.tvProgress).setText("上传成功");
					}
				} else {
					model.content = "上传失败";
					if (model.tvProgress.getTag() == model) {
						((TextView) model.tvProgress).setText("上传失败");
					}
				}
			}

		}).upload(key, false, new UpProgressHandler() {
			@Override
			public void progress(String key, double percent) {
				// percent is a fraction, so 0.456 gives 45 and shows as 已上传: 45%.
				int progress = (int) (percent * 100);
				UploadAttachment attm = findByKey(key);
				if (attm != null && attm.tvProgress != null && attm.tvProgress.getTag() == attm) {
					((TextView) attm.tvProgress).setText(String.format("已上传: %1$d%%", progress));
				}
			}
		}, new UpCancellationSignal() {
			@Override
			public boolean isCancelled() {
				// An item that can no longer be found by key, for example after its row was
				// removed, cancels the upload.
				UploadAttachment attm = findByKey(key);
				if (attm != null) {
					return attm.isCancel;
				} else {
					return true;
				}
			}
		});
	}
	
	private void removeAttachment(final int position) {
		// Items without an uploaded location only lose their row, since there is nothing on the
		// server to delete.
		UploadAttachment uploadAtt = getItem(position);
		if (uploadAtt == null
				|| (uploadAtt.attachment == null
				|| TextUtils.isEmpty(uploadAtt.attachment.contentUrl))) {
			removeData(position);
			return;
		}
		
		final String contentUrl = uploadAtt.attachment.contentUrl;

		// The location is copied out before the row goes, and the delete request passes no
		// listener, so its outcome is not reported.
		removeData(position);

		AttachmentHttp.getInstance().deleteAttachment(contentUrl, null);
	}
	
	/**
	 * Linear scan comparing keys with Utils.equals; returns the first match, or null.
	 */
	private UploadAttachment findByKey(String key) {
		for (UploadAttachment attm : getList()) {
			if (Utils.equals(attm.key, key)) {
				return attm;
			}
		}

		return null;
	}

}

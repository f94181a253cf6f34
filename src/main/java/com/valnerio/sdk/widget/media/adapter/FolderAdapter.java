/*
 * Backs a folder list. Each row shows a cover loaded through Glide from the folder's first media,
 * a count string, and a marker on the row at selectIndex. setSelectIndex moves the marker.
 * getSelectMedias returns that folder's own live list rather than a copy. updateAdapter swaps in a
 * new folder list and moves the marker back to the first row.
 */
package com.valnerio.sdk.widget.media.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valnerio.sdk.R;
import com.valnerio.sdk.widget.media.entity.Folder;
import com.valnerio.sdk.widget.media.entity.Media;

import java.io.File;
import java.util.ArrayList;

/**
 * 相册列表：封面、名称、数量，选中的一行带标记。
 */
public class FolderAdapter extends BaseAdapter {
	private ArrayList<Folder> folders;
	private Context context;
	/**
	 * This must stay within folders, because getSelectMedias indexes with it directly.
	 */
	private int selectIndex = 0;

	public FolderAdapter(ArrayList<Folder> folders, Context context) {
		this.folders = folders;
		this.context = context;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Folder getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.media_folder_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Folder folder = getItem(position);
		ArrayList<Media> medias = folder.getMedias();
		holder.name.setText(folder.name);
		holder.count.setText(context.getString(R.string.media_folder_count, medias.size()));
		// INVISIBLE rather than GONE keeps the marker's space, so marked and unmarked rows line
		// up.
		holder.indicator.setVisibility(position == selectIndex ? View.VISIBLE : View.INVISIBLE);
		if (medias.isEmpty()) {
			// Clearing first cancels any load still bound to this recycled view, so an older cover
			// cannot land on an empty folder's row.
			Glide.with(context).clear(holder.cover);
			holder.cover.setImageResource(R.color.media_thumb_bg);
		} else {
			Glide.with(context).load(new File(medias.get(0).path))
					.apply(RequestOptions.centerCropTransform().placeholder(R.color.media_thumb_bg))
					.into(holder.cover);
		}
		return convertView;
	}

	public void setSelectIndex(int index) {
		selectIndex = index;
		notifyDataSetChanged();
	}

	public ArrayList<Media> getSelectMedias() {
		return folders.get(selectIndex).getMedias();
	}

	/**
	 * The picker shows the first folder after each delivery, so the mark goes back to it.
	 */
	public void updateAdapter(ArrayList<Folder> list) {
		this.folders = list;
		selectIndex = 0;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView cover;
		TextView name;
		TextView count;
		View indicator;

		ViewHolder(View view) {
			cover = view.findViewById(R.id.folder_cover);
			name = view.findViewById(R.id.folder_name);
			count = view.findViewById(R.id.folder_count);
			indicator = view.findViewById(R.id.folder_indicator);
		}
	}
}

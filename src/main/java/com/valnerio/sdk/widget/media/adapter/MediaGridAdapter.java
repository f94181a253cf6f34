/*
 * Binds a thumbnail grid with a cell height computed from screen width and keeps its own selection
 * list, seeded from the constructor. A tap can always remove an item. Adding is refused with a
 * toast at the count limit or when the file exceeds maxSize. Only an actual change redraws the
 * cell and notifies the listener, which receives the live selection list.
 */
package com.valnerio.sdk.widget.media.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valnerio.sdk.R;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.media.PickerConfig;
import com.valnerio.sdk.widget.media.entity.Media;

import java.io.File;
import java.util.ArrayList;

/**
 * 媒体缩略图网格。点击切换选择，超过 maxSelect 个或大于 maxSize 的文件不能选。
 */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MyViewHolder> {
	private ArrayList<Media> medias;
	private Context context;
	/**
	 * This is a private copy of the passed selection, so later edits to the caller's list do not
	 * reach it. Membership uses Media.equals, which compares paths.
	 */
	private ArrayList<Media> selectMedias = new ArrayList<>();
	private int maxSelect;
	private long maxSize;
	private int itemSize;
	private OnRecyclerViewItemClickListener mOnItemClickListener;

	public MediaGridAdapter(ArrayList<Media> list, Context context, ArrayList<Media> select, int max, long maxSize) {
		if (select != null) {
			this.selectMedias.addAll(select);
		}
		this.medias = list;
		this.context = context;
		this.maxSelect = max;
		this.maxSize = maxSize;
		int span = PickerConfig.GridSpanCount;
		// Screen width minus the gaps between columns, split evenly: with 4 columns, 4 px gaps and
		// a 1080 px screen, (1080 - 12) / 4 = 267.
		this.itemSize = (context.getResources().getDisplayMetrics().widthPixels - PickerConfig.GridSpace * (span - 1)) / span;
	}

	public interface OnRecyclerViewItemClickListener {
		void onItemClick(View view, Media media, ArrayList<Media> selectMedias);
	}

	public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}

	static class MyViewHolder extends RecyclerView.ViewHolder {
		ImageView mediaImage;
		View maskView;
		TextView checkView;
		TextView videoMark;

		MyViewHolder(View view) {
			super(view);
			mediaImage = view.findViewById(R.id.media_image);
			maskView = view.findViewById(R.id.media_mask);
			checkView = view.findViewById(R.id.media_check);
			videoMark = view.findViewById(R.id.media_video_mark);
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.media_grid_item, parent, false);
		// Fixing the height to the computed cell width makes each cell square.
		view.getLayoutParams().height = itemSize;
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, int position) {
		final Media media = medias.get(position);
		Glide.with(context).load(new File(media.path))
				.apply(RequestOptions.centerCropTransform().placeholder(R.color.media_thumb_bg))
				.into(holder.mediaImage);
		boolean selected = selectMedias.contains(media);
		holder.checkView.setSelected(selected);
		holder.maskView.setVisibility(selected ? View.VISIBLE : View.GONE);
		holder.videoMark.setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal is checked first so a selected item can always be deselected, even at
				// the limit or when oversized.
				if (selectMedias.contains(media)) {
					selectMedias.remove(media);
				} else if (selectMedias.size() >= maxSelect) {
					Toast.makeText(context, context.getString(R.string.media_max_count, maxSelect), Toast.LENGTH_SHORT).show();
					return;
				} else if (media.size > maxSize) {
					Toast.makeText(context, context.getString(R.string.media_max_size, Utils.getFormatSize(maxSize)), Toast.LENGTH_SHORT).show();
					return;
				} else {
					selectMedias.add(media);
				}
				// The position is read at click time rather than captured at bind time, since the
				// item may have moved since binding.
				notifyItemChanged(holder.getAdapterPosition());
				if (mOnItemClickListener != null) {
					// The listener gets the adapter's own list, so changes it makes show up in the
					// grid's selection.
					mOnItemClickListener.onItemClick(v, media, selectMedias);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return medias.size();
	}

	public void updateAdapter(ArrayList<Media> list) {
		this.medias = list;
		notifyDataSetChanged();
	}

	public ArrayList<Media> getSelectMedias() {
		return selectMedias;
	}

	public void updateSelectAdapter(ArrayList<Media> select) {
		selectMedias.clear();
		if (select != null) {
			selectMedias.addAll(select);
		}
		notifyDataSetChanged();
	}
}

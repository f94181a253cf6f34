/*
 * Shows the picked media one per page in a ViewPager and lets the user uncheck or recheck each
 * item before returning. The page position always indexes the incoming list, so unchecking an item
 * never removes its page. Each page change refreshes the title, the checkbox and the done-button
 * count from the working selection. Both exits go through finishWith, which hands the current
 * selection back.
 */
package com.valnerio.sdk.other;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnerio.sdk.R;
import com.valnerio.sdk.widget.media.entity.Media;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through the items chosen in PickerActivity; each can be unchecked and checked again.
 * It always answers with "select_result": 1990 on back, 19901026 on done.
 */
public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

	private ArrayList<Media> preRawList;
	/**
	 * The working selection. The checkbox adds to and removes from this list only, while
	 * preRawList stays fixed as the page source.
	 */
	private ArrayList<Media> selectMedias = new ArrayList<>();
	private int maxCount;
	private TextView barTitle;
	private Button doneButton;
	private CheckBox checkBox;
	private ViewPager viewPager;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_preview_view);
		maxCount = getIntent().getIntExtra("max_select_count", 9);
		preRawList = getIntent().getParcelableArrayListExtra("pre_raw_List");
		if (preRawList == null) {
			preRawList = new ArrayList<>();
		}
		// Every incoming item starts selected.
		selectMedias.addAll(preRawList);

		barTitle = findViewById(R.id.bar_title);
		doneButton = findViewById(R.id.done);
		checkBox = findViewById(R.id.check_box);
		viewPager = findViewById(R.id.viewpager);
		findViewById(R.id.btn_back).setOnClickListener(this);
		doneButton.setOnClickListener(this);
		checkBox.setOnClickListener(this);

		viewPager.setAdapter(new PreviewAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// ViewPager does not fire onPageSelected for the first page, so page 0 is shown by hand.
		showPage(0);
	}

	private void showPage(int position) {
		// For example, position 0 of 3 items gives "1/3".
		barTitle.setText((position + 1) + "/" + preRawList.size());
		// The range check keeps an empty list from throwing. The checked state is membership in
		// selectMedias, so it depends on Media's equality.
		checkBox.setChecked(position < preRawList.size() && selectMedias.contains(preRawList.get(position)));
		updateDoneText();
	}

	private void updateDoneText() {
		doneButton.setText(getString(R.string.done) + "(" + selectMedias.size() + "/" + maxCount + ")");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finishWith(1990);
		} else if (id == R.id.done) {
			finishWith(19901026);
		} else if (id == R.id.check_box) {
			int position = viewPager.getCurrentItem();
			// With an empty list, getCurrentItem is 0 and there is nothing to toggle.
			if (position >= preRawList.size()) {
				return;
			}
			Media media = preRawList.get(position);
			if (checkBox.isChecked()) {
				// Prevents a duplicate entry if the same item is checked again.
				if (!selectMedias.contains(media)) {
					selectMedias.add(media);
				}
			} else {
				selectMedias.remove(media);
			}
			// Shows the selection size against maxCount; for example, 2 items with the default of
			// 9 gives "(2/9)".
			updateDoneText();
		}
	}

	@Override
	public void onBackPressed() {
		finishWith(1990);
	}

	private void finishWith(int resultCode) {
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("select_result", selectMedias);
		setResult(resultCode, intent);
		finish();
	}

	private class PreviewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return preRawList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity test is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(PreviewActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Loads the item's local file path with Glide, fitted into the page.
			Glide.with(PreviewActivity.this).load(new File(preRawList.get(position).path)).into(imageView);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view of a page that scrolls out of range.
			container.removeView((View) object);
		}
	}
}

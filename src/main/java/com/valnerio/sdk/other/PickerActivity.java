/*
 * Lets the user pick images, videos or both from device storage and returns the chosen Media list
 * as the "select_result" extra. The "select_mode" extra (100 images, 101 all, 102 video) chooses
 * the title, the loader and the default size limit. The loader reports folders through onData: the
 * first folder fills the grid, and the folder popup switches between folders. MediaGridAdapter
 * holds the selection, capped by "max_select_count" and "max_select_size". Back, done and the
 * preview's finish all go through done, which in video mode can ask for confirmation before
 * returnResult sends the list.
 */
package com.valnerio.sdk.other;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valnerio.sdk.R;
import com.valnerio.sdk.utility.Utils;
import com.valnerio.sdk.widget.dialog.ComAlertDialog;
import com.valnerio.sdk.widget.media.PickerConfig;
import com.valnerio.sdk.widget.media.adapter.FolderAdapter;
import com.valnerio.sdk.widget.media.adapter.MediaGridAdapter;
import com.valnerio.sdk.widget.media.adapter.SpacingDecoration;
import com.valnerio.sdk.widget.media.data.DataCallback;
import com.valnerio.sdk.widget.media.data.ImageLoader;
import com.valnerio.sdk.widget.media.data.MediaLoader;
import com.valnerio.sdk.widget.media.data.VideoLoader;
import com.valnerio.sdk.widget.media.entity.Folder;
import com.valnerio.sdk.widget.media.entity.Media;
import com.valnerio.sdk.widget.media.utils.ScreenUtils;

import java.util.ArrayList;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class PickerActivity extends AppCompatActivity implements View.OnClickListener, DataCallback {

	Button doneButton;
	RecyclerView recyclerView;
	Button categoryButton;
	Button previewButton;
	MediaGridAdapter mediaAdapter;
	private ComAlertDialog confirmDialog;
	/** The selection the confirm dialog sends, set on each done. */
	private ArrayList<Media> confirmMedias;

	private FolderAdapter folderAdapter;
	ListPopupWindow folderPopup;
	Intent intent;
	/**
	 * Set by setTitleBar and read by setupRecyclerView and done.
	 */
	private int selectMode;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.intent = getIntent();
		setContentView(R.layout.media_main_view);
		recyclerView = findViewById(R.id.recycler_view);
		findViewById(R.id.btn_back).setOnClickListener(this);
		// This has to run before setupRecyclerView, because it sets selectMode, which the default
		// size limit depends on.
		setTitleBar();
		doneButton = findViewById(R.id.done);
		categoryButton = findViewById(R.id.category_btn);
		previewButton = findViewById(R.id.preview);

		doneButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		previewButton.setOnClickListener(this);
		setupRecyclerView();
		setupFolderPopup();
		loadMedia();
	}

	public void setTitleBar() {
		// 101：全部，100：图片，102：视频
		selectMode = intent.getIntExtra("select_mode", 101);
		// Any mode other than 100, 101 or 102 leaves the layout's title unchanged.
		if (selectMode == 101) {
			((TextView) findViewById(R.id.bar_title)).setText(getString(R.string.select_title));
		} else if (selectMode == 100) {
			((TextView) findViewById(R.id.bar_title)).setText(getString(R.string.select_image_title));
		} else if (selectMode == 102) {
			((TextView) findViewById(R.id.bar_title)).setText(getString(R.string.select_video_title));
		}
	}

	void setupRecyclerView() {
		GridLayoutManager layoutManager = new GridLayoutManager(this, PickerConfig.GridSpanCount);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new SpacingDecoration(PickerConfig.GridSpanCount, PickerConfig.GridSpace));
		recyclerView.setHasFixedSize(true);
		ArrayList<Media> list = new ArrayList<>();
		// Holds the items to preselect; it is null when the caller passed no "default_list".
		ArrayList<Media> pre_list = intent.getParcelableArrayListExtra("default_list");
		int maxCount = intent.getIntExtra("max_select_count", 9);
		// The default is 5 * 1024 * 1024 = 5,242,880 bytes for image mode and 180 * 1024 * 1024 =
		// 188,743,680 bytes otherwise; both fit in an int before widening. A "max_select_size"
		// extra replaces either value.
		long maxSize = selectMode == 100 ? 5 * 1024 * 1024 : 180 * 1024 * 1024;
		maxSize = intent.getLongExtra("max_select_size", maxSize);
		mediaAdapter = new MediaGridAdapter(list, this, pre_list, maxCount, maxSize);
		recyclerView.setAdapter(mediaAdapter);
	}

	void setupFolderPopup() {
		ArrayList<Folder> folderList = new ArrayList<>();
		folderAdapter = new FolderAdapter(folderList, this);
		folderPopup = new ListPopupWindow(this);
		folderPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		folderPopup.setAdapter(folderAdapter);
		// 60% of screen height, e.g. 2000 px gives a 1200 px popup.
		folderPopup.setHeight((int) (ScreenUtils.getScreenHeight(this) * 0.6));
		folderPopup.setAnchorView(findViewById(R.id.footer));
		folderPopup.setModal(true);
		folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter first records the chosen folder, and getSelectMedias then returns
				// that folder's media, which replace the grid contents.
				folderAdapter.setSelectIndex(position);
				categoryButton.setText(folderAdapter.getItem(position).name);
				mediaAdapter.updateAdapter(folderAdapter.getSelectMedias());
				folderPopup.dismiss();
			}
		});
	}

	@AfterPermissionGranted(119)
	void loadMedia() {
		// Without the permission this asks for it with code 119; once it is granted,
		// EasyPermissions calls this method again through the @AfterPermissionGranted(119)
		// annotation.
		if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// The mode is also the loader id; any mode other than 100, 101 or 102 starts no
			// loader, so the grid stays empty.
			int mode = intent.getIntExtra("select_mode", 101);
			if (mode == 101) {
				getLoaderManager().initLoader(mode, null, new MediaLoader(PickerActivity.this, this));
			} else if (mode == 100) {
				getLoaderManager().initLoader(mode, null, new ImageLoader(PickerActivity.this, this));
			} else if (mode == 102) {
				getLoaderManager().initLoader(mode, null, new VideoLoader(PickerActivity.this, this));
			}
		} else {
			EasyPermissions.requestPermissions(this, PickerActivity.this.getString(R.string.READ_EXTERNAL_STORAGE), 119, Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onData(ArrayList<Folder> list) {
		// Expects at least one folder, since the first one is shown and named on the category
		// button.
		applyFolderMedias(list);
		categoryButton.setText(list.get(0).name);
		folderAdapter.updateAdapter(list);
	}

	void applyFolderMedias(ArrayList<Folder> mediaFolderList) {
		mediaAdapter.updateAdapter(mediaFolderList.get(0).getMedias());
		updateButtonText();
		// Set again on each data delivery and replaces the earlier listener; each tap on an item
		// refreshes the counts.
		mediaAdapter.setOnItemClickListener(new MediaGridAdapter.OnRecyclerViewItemClickListener() {
			@Override
			public void onItemClick(View view, Media media, ArrayList<Media> selectMedias) {
				updateButtonText();
			}
		});
	}

	void updateButtonText() {
		int maxCount = intent.getIntExtra("max_select_count", 9);
		// E.g. 3 selected with the default max of 9 gives done "(3/9)" and preview "(3)".
		doneButton.setText(getString(R.string.done) + "(" + mediaAdapter.getSelectMedias().size() + "/" + maxCount + ")");
		previewButton.setText(getString(R.string.preview) + "(" + mediaAdapter.getSelectMedias().size() + ")");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			// Back returns an empty list with RESULT_OK rather than cancelling.
			done(new ArrayList<Media>());
		} else if (id == R.id.category_btn) {
			if (folderPopup.isShowing()) {
				folderPopup.dismiss();
			} else {
				folderPopup.show();
			}
		} else if (id == R.id.done) {
			done(mediaAdapter.getSelectMedias());
		} else if (id == R.id.preview) {
			// With nothing selected, the preview shows a toast and is not opened.
			if (mediaAdapter.getSelectMedias().size() <= 0) {
				Toast.makeText(this, getString(R.string.select_null), Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, PreviewActivity.class);
			intent.putExtra("max_select_count", this.intent.getIntExtra("max_select_count", 9));
			intent.putExtra("pre_raw_List", mediaAdapter.getSelectMedias());
			// Request code 200 is matched in onActivityResult.
			startActivityForResult(intent, 200);
		}
	}

	public void done(final ArrayList<Media> selectMedias) {
		// Only video mode with a non-empty selection is checked, and only the first item's
		// extension is compared with ".mp4".
		if (selectMode == 102 && selectMedias != null && !selectMedias.isEmpty()) {
			String suffix = selectMedias.get(0).extension;
			if (!Utils.equals(suffix, ".mp4")) {
				// Stored on each call, so the dialog, which is built only once, always sends the
				// latest selection and not the one from its first showing.
				confirmMedias = selectMedias;
				if (confirmDialog == null) {
					confirmDialog = new ComAlertDialog(this)
							.setTitleName("您发送的视频不是标准 MP4 格式，iOS及网页用户无法播放")
							.setCancelText("取消").setConfirmText("仍然发送")
							.setConfirmClickDismiss()
							.setConfirmClick(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									confirmDialog.dismiss();
									returnResult(confirmMedias);
								}
							});
				}
				confirmDialog.show();
			} else {
				returnResult(selectMedias);
			}
		} else {
			returnResult(selectMedias);
		}
	}

	private void returnResult(ArrayList<Media> selectMedias) {
		// The result always has RESULT_OK; a cancel from the dialog simply leaves the picker open.
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("select_result", selectMedias);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// done has already set an OK result with an empty list and finished the activity before
		// the default back handling runs.
		done(new ArrayList<Media>());
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passing the result to EasyPermissions lets it call the @AfterPermissionGranted method.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200 && data != null) {
			ArrayList<Media> selectList = data.getParcelableArrayListExtra("select_result");
			// 1990：预览页返回，19901026：预览页完成选择
			if (resultCode == 1990) {
				// The selection edited in the preview replaces the adapter's selection, and the
				// counts are refreshed to match.
				mediaAdapter.updateSelectAdapter(selectList);
				updateButtonText();
			} else if (resultCode == 19901026) {
				done(selectList);
			}
		}
	}
}

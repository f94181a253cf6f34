/*
 * Receives the folder list that MediaLoader builds on each load.
 */
package com.valnerio.sdk.widget.media.data;

import com.valnerio.sdk.widget.media.entity.Folder;

import java.util.ArrayList;

/**
 * 媒体加载结果。列表不为空，第一个是“全部”文件夹。
 */
public interface DataCallback {
	void onData(ArrayList<Folder> list);
}

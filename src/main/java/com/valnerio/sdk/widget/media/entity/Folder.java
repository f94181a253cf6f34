/*
 * Holds a folder's display name and a growing media list; getMedias returns the live list, not a
 * copy.
 */
package com.valnerio.sdk.widget.media.entity;

import java.util.ArrayList;

/**
 * 一个相册（文件夹）及其中的媒体
 */
public class Folder {
	public String name;
	private ArrayList<Media> medias = new ArrayList<>();

	public Folder(String name) {
		this.name = name;
	}

	public void addMedias(Media media) {
		medias.add(media);
	}

	public ArrayList<Media> getMedias() {
		return medias;
	}
}

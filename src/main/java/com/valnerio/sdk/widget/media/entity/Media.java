/*
 * Describes one local image or video row from MediaStore. It derives its extension from the path
 * and can pass through a Parcel. Equality and hash use only the path.
 */
package com.valnerio.sdk.widget.media.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * 一个本地图片或视频。相等以 path 判断，网格与预览之间的选择才能对上。
 */
public class Media implements Parcelable {
	public static final int TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
	public static final int TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

	public String path;// 绝对路径
	public String name;
	public String extension;// 带点，如 ".mp4"
	public long time;// 添加时间（秒）
	public int mediaType;
	public long size;// 字节
	public int id;
	public String parentDir;// 所在文件夹名

	public Media(String path, String name, long time, int mediaType, long size, int id, String parentDir) {
		this.path = path;
		this.name = name;
		// A dot counts only after the last slash, so "/a.b/photo" gets an empty extension while
		// "/dcim/x.jpg" gets ".jpg".
		if (path != null && path.lastIndexOf(".") > path.lastIndexOf("/")) {
			this.extension = path.substring(path.lastIndexOf("."));
		} else {
			this.extension = "";
		}
		this.time = time;
		this.mediaType = mediaType;
		this.size = size;
		this.id = id;
		this.parentDir = parentDir;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one side without
	 * the other scrambles values.
	 */
	protected Media(Parcel in) {
		path = in.readString();
		name = in.readString();
		extension = in.readString();
		time = in.readLong();
		mediaType = in.readInt();
		size = in.readLong();
		id = in.readInt();
		parentDir = in.readString();
	}

	public boolean isVideo() {
		return mediaType == TYPE_VIDEO;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(name);
		dest.writeString(extension);
		dest.writeLong(time);
		dest.writeInt(mediaType);
		dest.writeLong(size);
		dest.writeInt(id);
		dest.writeString(parentDir);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Media> CREATOR = new Creator<Media>() {
		@Override
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Media)) {
			return false;
		}
		Media other = (Media) o;
		// Two items with the same path are equal even when id or size differ, which lets contains
		// and remove match items rebuilt from a Parcel.
		return path == null ? other.path == null : path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}
}

/*
 * Contract for views showing a local image file under a scale type.
 */
package com.valnerio.sdk.widget.preview;

/**
 * 可缩放的大图显示
 */
public interface IntensifyImage {

	enum ScaleType {
		/** 整张图片适应视图，居中 */
		FIT_AUTO
	}

	void setScaleType(ScaleType scaleType);

	/** 本地文件路径 */
	void setImage(String path);
}

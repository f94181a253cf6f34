package com.valnerio.sdk.widget.media;

/**
 * 媒体选择器的常量
 */
public class PickerConfig {
	/** 网格列数 */
	public static final int GridSpanCount = 4;
	/** 网格间距（px） */
	public static final int GridSpace = 4;
}

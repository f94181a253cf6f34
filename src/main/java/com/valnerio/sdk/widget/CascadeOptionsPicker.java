/*
 * Drives a two-level cascading picker on two wheels of a supplied layout: the year wheel lists
 * parent names and the month wheel lists the children of the selected parent. initData parses a
 * JSON array of items into a parent list and a map from parent index to child names, then binds
 * both adapters. When the parent wheel stops scrolling, the listener reloads the child wheel for
 * the new parent. getDataInfo reads the pair back as parent/child.
 */
package com.valnerio.sdk.widget;

import android.content.Context;
import android.view.View;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.utility.GsonHelper;
import com.valnerio.sdk.widget.datetimeview.OnWheelScrollListener;
import com.valnerio.sdk.widget.datetimeview.StringWheelAdapter;
import com.valnerio.sdk.widget.datetimeview.WheelView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CascadeOptionsPicker {

	private WheelView mWvParents;
	private WheelView mWvChildren;
	private StringWheelAdapter parentsAdapter;
	private StringWheelAdapter childrenAdapter;
	private List<String> parentsData;
	private HashMap<Integer, List<String>> childrenData;

	public CascadeOptionsPicker(BaseActivity activity, View view, String strData) {
		mWvParents = view.findViewById(R.id.year);
		mWvChildren = view.findViewById(R.id.month);
		mWvParents.setVisibility(View.VISIBLE);
		mWvChildren.setVisibility(View.VISIBLE);
		parentsAdapter = new StringWheelAdapter(activity);
		childrenAdapter = new StringWheelAdapter(activity);
		initData(strData);
	}

	/**
	 * Unlike the other constructor, this one loads no data; initData must be called before
	 * getDataInfo or a scroll, since parentsData and childrenData are created there.
	 */
	public CascadeOptionsPicker(Context context, View view) {
		mWvParents = view.findViewById(R.id.year);
		mWvChildren = view.findViewById(R.id.month);
		mWvParents.setVisibility(View.VISIBLE);
		mWvChildren.setVisibility(View.VISIBLE);
		parentsAdapter = new StringWheelAdapter(context);
		childrenAdapter = new StringWheelAdapter(context);
	}

	public void setEnabled(boolean enabled) {
		if (mWvParents != null) {
			mWvParents.setEnabled(enabled);
		}
		if (mWvChildren != null) {
			mWvChildren.setEnabled(enabled);
		}
	}

	/**
	 * Gson fills these by field name: each item has a name and optional children of the same
	 * shape, and only one child level is used.
	 */
	class CascadeItem implements Serializable {
		String name;

		List<CascadeItem> children;
	}

	class CascadeData implements Serializable {
		List<CascadeItem> items;
	}

	// 组织数据
	public void initData(String strData) {
		// Wraps the array so it parses as CascadeData; e.g.
		// [{"name":"A","children":[{"name":"a1"},{"name":"a2"}]}] gives parentsData [A] and
		// childrenData {0:[a1,a2]}.
		String json = "{\"items\":" + strData + "}";
	
		parentsData = new ArrayList<String>();
		childrenData = new HashMap<Integer, List<String>>();
		
		Type type = new TypeToken<CascadeData>() {}.getType();
		final Gson gson = GsonHelper.getGson();
		
		CascadeData allItems = gson.fromJson(json, type);

		if (allItems != null) {
			if (allItems.items != null && allItems.items.size() > 0) {
				for (int i = 0; i < allItems.items.size(); i++) {
					parentsData.add(allItems.items.get(i).name);
					List<String> childList = new ArrayList<String>();
					// A parent without a children list gets no child items.
					if (allItems.items.get(i).children != null) {
						for (CascadeItem childrenItem : allItems.items.get(i).children) {
							childList.add(childrenItem.name);
						}
					}
					// Keyed by the parent's position, matching the parent wheel's item index.
					childrenData.put(i, childList);
				}
				
			}
		}

		parentsAdapter.setTheValue(parentsData);
		// Children start as those of parent 0, matching the initial parent selection below.
		childrenAdapter.setTheValue(childrenData.get(0));
		mWvParents.setViewAdapter(parentsAdapter);
		mWvChildren.setViewAdapter(childrenAdapter);
		mWvParents.setCurrentItem(0);
		mWvChildren.setCurrentItem(0);
		mWvParents.addScrollingListener(scrollListener);
	}

	private OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Each time the parent wheel settles, the child wheel is refilled and reset to its
			// first item.
			initChildren(mWvParents.getCurrentItem());
		}
	};

	private void initChildren(int parentIndex) {
		if (parentIndex >= 0 && parentIndex < parentsData.size()) {
			childrenAdapter.setTheValue(childrenData.get(parentIndex));
			mWvChildren.setViewAdapter(childrenAdapter);
			mWvChildren.setCurrentItem(0);
		}
	}

	public String getDataInfo() {
		if (childrenAdapter == null || parentsData.isEmpty()) {
			return "";
		} else {
			// Joins the selected parent and child with a slash, e.g. A/a2 when the child wheel
			// sits on its second item.
			return parentsData.get(mWvParents.getCurrentItem()) + "/" + childrenAdapter.getItemText(mWvChildren.getCurrentItem()).toString();
		}
	}


}

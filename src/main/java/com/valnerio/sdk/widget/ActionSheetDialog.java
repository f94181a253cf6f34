/*
 * Builds a bottom sheet dialog from a list of coloured text items plus a cancel row. builder()
 * must be called first, because setCancelable, setCanceledOnTouchOutside and show all use the
 * dialog and views it creates. Items may be added before or after builder(), since show() rebuilds
 * every row from sheetItemList each time it is called.
 */
package com.valnerio.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom action sheet: a list of text items plus a cancel entry. Tapping an item dismisses the
 * sheet, then calls the item's listener. It can be shown again and again; the rows are rebuilt
 * from the items on each show.
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout contentLayout;
    private ScrollView contentScroll;
    private List<SheetItem> sheetItemList = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_action_sheet, null);
        // The minimum width is the full display width, so the sheet spans the screen.
        view.setMinimumWidth(Utils.getDisplayWidth(context));
        contentScroll = view.findViewById(R.id.sv_action_sheet_content);
        contentLayout = view.findViewById(R.id.ll_action_sheet_content);
        TextView cancelView = view.findViewById(R.id.tv_action_sheet_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the sheet; no item listener is called.
                dialog.dismiss();
            }
        });
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // Bottom-left gravity with zero offsets and MATCH_PARENT width pins the sheet to the
            // bottom edge across the whole width.
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
        return addSheetItem(new SheetItem(strItem, color, listener));
    }

    public ActionSheetDialog addSheetItem(SheetItem item) {
        sheetItemList.add(item);
        return this;
    }

    /**
     * Returns the number of items added so far, not the items themselves.
     */
    public int getSheetItems() {
        return sheetItemList.size();
    }

    private void setSheetItems() {
        // Clearing the rows first stops repeated show() calls from adding duplicate rows.
        contentLayout.removeAllViews();
        int size = sheetItemList.size();
        // More than 7 rows scroll inside half the screen height.
        ViewGroup.LayoutParams params = contentScroll.getLayoutParams();
        // For example, 8 items on a screen 1920 px tall give a scroll area 960 px high.
        params.height = size > 7 ? Utils.getDisplayHeight(context) / 2 : ViewGroup.LayoutParams.WRAP_CONTENT;
        contentScroll.setLayoutParams(params);
        float density = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < size; i++) {
            final int index = i;
            final SheetItem item = sheetItemList.get(i);
            TextView textView = new TextView(context);
            textView.setText(item.name);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.ewei_action_sheet_item_bg);
            // An item without a colour is drawn in Blue.
            SheetItemColor color = item.color == null ? SheetItemColor.Blue : item.color;
            textView.setTextColor(Color.parseColor(color.getName()));
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (45 * density + 0.5f)));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the listener runs. The listener gets the
                    // item's position in the order it was added.
                    dialog.dismiss();
                    if (item.itemClickListener != null) {
                        item.itemClickListener.onClick(index);
                    }
                }
            });
            contentLayout.addView(textView);
            // A 1 px divider goes between rows only, never after the last one.
            if (i < size - 1) {
                View line = new View(context);
                line.setBackgroundColor(Color.parseColor("#DDDDDD"));
                contentLayout.addView(line, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    public void show() {
        setSheetItems();
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        /**
         * which is the zero-based index of the tapped item in sheetItemList.
         */
        void onClick(int which);
    }

    public static class SheetItem {
        String name;
        OnSheetItemClickListener itemClickListener;
        SheetItemColor color;

        public SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
            this.name = name;
            this.color = color;
            this.itemClickListener = itemClickListener;
        }
    }

    public enum SheetItemColor {
        /**
         * Each colour holds a hex text that Color.parseColor reads when the rows are built.
         */
        Blue("#037BFF"), Gray("#666666"), Red("#FD4A2E");

        private String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

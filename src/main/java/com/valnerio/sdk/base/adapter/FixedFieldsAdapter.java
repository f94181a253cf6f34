package com.valnerio.sdk.base.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseListAdapter;
import com.valnerio.sdk.entity.TicketProperty;

/**
 * 提交工单-表单字段. One row per TicketProperty: its name (marked when required) and its content,
 * or its notes as a grey hint while the content is empty.
 */
public class FixedFieldsAdapter extends BaseListAdapter<TicketProperty> {

    public FixedFieldsAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.listview_item_fixed_field;
    }

    @Override
    protected AbstractViewHolder getViewHolder(View convertView) {
        FieldViewHolder holder = new FieldViewHolder();
        holder.nameText = convertView.findViewById(R.id.tv_fixed_field_name);
        holder.requiredText = convertView.findViewById(R.id.tv_fixed_field_required);
        holder.valueText = convertView.findViewById(R.id.tv_fixed_field_value);
        return holder;
    }

    @Override
    protected void bindView(AbstractViewHolder holder, TicketProperty property, int position) {
        FieldViewHolder fieldHolder = (FieldViewHolder) holder;
        fieldHolder.nameText.setText(property.name);
        fieldHolder.requiredText.setVisibility(property.required ? View.VISIBLE : View.INVISIBLE);
        // The notes show as the TextView's hint, so they appear grey only while there is no content.
        fieldHolder.valueText.setText(property.content);
        fieldHolder.valueText.setHint(property.notes);
    }

    private class FieldViewHolder extends AbstractViewHolder {
        TextView nameText;
        TextView requiredText;
        TextView valueText;
    }
}

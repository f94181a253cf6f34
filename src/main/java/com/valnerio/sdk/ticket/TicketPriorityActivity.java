/*
 * Shows the priorities passed in as "priorityList" and returns the chosen one under "priority".
 * The adapter receives the incoming "priority" to mark as selected, and tapping a row changes the
 * selection through adapter.select. The confirm button reads adapter.getSelected into the result.
 */
package com.valnerio.sdk.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.entity.NameValue;
import com.valnerio.sdk.ticket.adapter.TicketPriorityAdapter;

import java.util.List;

public class TicketPriorityActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private TicketPriorityAdapter adapter;

    private List<NameValue> priorities;
    private NameValue selectedPriority;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_priority);
        selectedPriority = (NameValue) getIntent().getSerializableExtra("priority");
        priorities = (List<NameValue>) getIntent().getSerializableExtra("priorityList");

        initViews();
    }


    private void initViews() {
        initTitle("优先级", "finish");
        setFinishClick("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected, an entry with empty name and value is returned instead of
                // null, so the caller always receives a "priority" extra.
                NameValue selected = adapter.getSelected();
                if (selected == null) {
                    selected = new NameValue();
                    selected.name = "";
                    selected.value = "";
                }
                Intent data = getIntent().putExtra("priority", selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        listView = findViewById(R.id.lv_ticket_priority_list);
        adapter = new TicketPriorityAdapter(this, selectedPriority);
        adapter.addList(priorities);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Without an incoming priority, the first row is selected by default.
        if (selectedPriority == null) {
            adapter.select(0);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.select(position);
    }


}

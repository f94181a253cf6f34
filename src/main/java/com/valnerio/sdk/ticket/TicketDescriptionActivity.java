/*
 * Lets the user edit a ticket's description, starting from the "ticket_description" extra, and
 * returns the new text under the same key only when it has changed.
 */
package com.valnerio.sdk.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.utility.Utils;

public class TicketDescriptionActivity extends BaseActivity {
    private String description;
    private EditText descriptionText;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_descript);

        description = getIntent().getStringExtra("ticket_description");
        initViews();
    }


    private void initViews() {
        initTitle("描述", "finish");
        setFinishClick("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(descriptionText);
                String text = descriptionText.getText().toString();
                // Empty text, or text equal to the starting description, closes the screen without
                // setting a result, so the caller keeps its old value. Only changed, non-empty
                // text is put into the launching intent and returned.
                if (TextUtils.isEmpty(text) || Utils.equals(text, description)) {
                    finish();
                } else {
                    Intent data = getIntent().putExtra("ticket_description", text);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        descriptionText = findViewById(R.id.et_ticket_descript);
        descriptionText.setText(description);
    }

}

/*
 * Checks every field with the parser MeasurementProcessor uses before anything is returned, so the
 * caller can only get values that its own setParams will read.
 */
package com.a885.osight.base07;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits MeasurementProcessor's parameters, one field a key of MeasurementProcessor.PARAM_KEYS,
 * prefilled from the intent's extras. OK returns them under the same keys; a field that
 * MeasurementProcessor.parseList refuses keeps the screen open.
 */
public class ParamSetActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Same order as MeasurementProcessor.PARAM_KEYS; index i pairs a field with its key in both
     * onCreate and onClick.
     */
    private static final int[] FIELDS = {R.id.param_circumference, R.id.param_chainring, R.id.param_cogs};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_set);
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) findViewById(FIELDS[i])).setText(getIntent().getStringExtra(MeasurementProcessor.PARAM_KEYS[i]));
        }
        findViewById(R.id.button_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        for (int i = 0; i < FIELDS.length; i++) {
            String text = ((EditText) findViewById(FIELDS[i])).getText().toString();
            // The first refused field ends the click with a toast. Extras already put into data
            // are dropped and no result is set, so the screen stays open.
            try {
                MeasurementProcessor.parseList(text);
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.param_refused, Toast.LENGTH_SHORT).show();
                return;
            }
            // The raw text, not the parsed floats, is returned, so the caller parses it again.
            data.putExtra(MeasurementProcessor.PARAM_KEYS[i], text);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}

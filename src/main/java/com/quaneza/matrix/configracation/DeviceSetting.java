/*
 * Shows the five reader values that DeviceList passes as string extras, one "NAME: value" line
 * each in EXTRAS order, in a single TextView.
 */
package com.quaneza.matrix.configracation;

import android.os.Bundle;
import android.widget.TextView;

import com.quaneza.matrix.configracation.tool.BaseActivity;

/**
 * The reader tapped in DeviceList: shows the values that DeviceList hands over.
 */
public class DeviceSetting extends BaseActivity {

    private static final String[] EXTRAS = {"DEVICE_NAME", "DEVICE_ADDRESS", "DEVICE_SEARCH", "DEVICE_KEYSTATE", "DEVICE_RSSI"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        for (String extra : EXTRAS) {
            // A missing extra appends the text null, since StringBuilder appends a null String
            // that way.
            text.append(extra).append(": ").append(getIntent().getStringExtra(extra)).append('\n');
        }
        TextView info = new TextView(this);
        info.setText(text);
        setContentView(info);
    }
}

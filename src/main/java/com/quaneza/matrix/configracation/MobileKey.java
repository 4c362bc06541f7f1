/*
 * Launch screen: reads the typed mobile key and opens DeviceList with the doubled key as its
 * search extra.
 */
package com.quaneza.matrix.configracation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quaneza.matrix.configracation.tool.BaseActivity;
import com.quaneza.matrix.configracation.tool.Tool;

/**
 * The launcher: the user types the 4-digit mobile key and searches for the readers that hold it.
 */
public class MobileKey extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobilekey);
        final EditText keyText = findViewById(R.id.mobileKey);
        findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileKey.this, DeviceList.class);
                // The text is read on each click and doubled by Tool, so 1234 becomes 11223344,
                // while ToolTest shows 123 falling back to 62120080.
                intent.putExtra(DeviceList.EXTRAS_DEVICE_SEARCHKEY,
                        new Tool(MobileKey.this).addDoubleStringWithMobileKey(keyText.getText().toString()));
                startActivity(intent);
            }
        });
    }
}

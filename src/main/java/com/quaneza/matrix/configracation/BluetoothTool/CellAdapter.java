/*
 * List adapter for the reader search: callers add BluetoothDevice entries in order and clear them,
 * and each row shows a device's name over its address in the platform's two-line item layout.
 * Positions index straight into the one backing list, which both getItem and getItemInDeviceList
 * read.
 */
package com.quaneza.matrix.configracation.BluetoothTool;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the reader list: each shows a reader's name and address.
 */
public class CellAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

    public CellAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Neither refreshes the list nor checks for duplicates, so the caller calls
     * notifyDataSetChanged after adding, and a device added twice shows twice.
     */
    public void addDeviceInList(BluetoothDevice device) {
        deviceList.add(device);
    }

    public void clearDeviceList() {
        deviceList.clear();
        notifyDataSetChanged();
    }

    public BluetoothDevice getItemInDeviceList(int position) {
        return deviceList.get(position);
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change after a clear.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when no recycled row is given.
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = deviceList.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}

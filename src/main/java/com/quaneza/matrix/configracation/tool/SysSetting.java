/*
 * A plain mutable bag of device, license, signal, sound and communication settings with starting
 * defaults; callers read and assign the public fields directly, with no validation or change
 * notification.
 */
package com.quaneza.matrix.configracation.tool;

public class SysSetting {
    public SysSetting() {
    }
    public String company_name = "Sample Devices Co";

    /**
     * Text settings start as empty strings, not null, so callers can use string methods on them
     * before any value is stored.
     */
    public String sim_id = "";

    public String active_code = "";

    public String card_id = "";

    public String license_key1 = "";
    public String license_key2 = "";
    public int license_key_index = 1;

    public int rssi_level = 1;

    public int rssi_value = 60;

    public int swipe_type = 0;

    public boolean playSoundEnable = false;

    public boolean vibrateEnable = true;

    public int sys_key_num = 1;

    public String comm_key1 = "";
    public String comm_key2 = "";
    public String comm_key_search = "";

    public int bt_power_level = 2;

}

package com.quaneza.matrix.configracation.tool;

import android.app.Application;

public class MyApplication extends Application {

    /**
     * Delivers messages to the handler of the screen that made it (DeviceList sets it).
     */
    public static MessageListener messageListener;

    /**
     * DeviceListTest puts the reader's communication key in comm_key2 here.
     */
    public SysSetting sysInfo = new SysSetting();
}

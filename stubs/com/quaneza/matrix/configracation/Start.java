/*
 * The start. Robolectric is the app's host here: this class does only the phone's part (Bluetooth on,
 * location on, the permission prompt answered), then uses the app as a person would: it types the key
 * given as -Dkey into MobileKey, presses its button, opens the screen that MobileKey started, lets the
 * scan run and prints what that screen shows. -Dreaders=ACX100=11223344,MYTI20=55667788 puts stand-in
 * readers (name=key, see StandInReader) in range; -Dtap=N then taps row N (from 1) and prints the screen
 * that opens. The tests use the same host steps.
 */
package com.quaneza.matrix.configracation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        hostReady(true);
        String[] given = System.getProperty("readers", "").split(",");
        List<StandInReader> readers = new ArrayList<StandInReader>();
        for (int i = 0; i < given.length; i++) {
            if (given[i].contains("=")) {
                String[] nameKey = given[i].split("=");
                readers.add(new StandInReader(nameKey[0], String.format("00:11:22:33:44:%02X", i + 1), nameKey[1], "0102030405", 0xA8));
            }
        }
        StandInReader[] inRange = readers.toArray(new StandInReader[0]);
        Activity screen = openStartedActivity(System.getProperty("key", "1234"));
        answerPermissions(screen, true);
        runFor(2000 + 3500 * inRange.length, inRange);
        printScreen(screen);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            System.out.println("Tapping row " + tap);
            shadowOf(screen).clearNextStartedActivities();
            tapRow(screen, Integer.parseInt(tap) - 1);
            runFor(5000, inRange);
            Intent opened = shadowOf(screen).getNextStartedActivity();
            printScreen(opened == null ? screen : Robolectric.buildActivity(DeviceSetting.class, opened).setup().get());
        }
    }

    /** The phone's settings: Bluetooth on, and location on or off. */
    public static void hostReady(boolean locationOn) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(locationOn);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
    }

    /** Types the key into MobileKey, presses its button and opens the activity that it started. */
    public static Activity openStartedActivity(String key) throws ClassNotFoundException {
        MobileKey mobileKey = Robolectric.setupActivity(MobileKey.class);
        ((EditText) mobileKey.findViewById(R.id.mobileKey)).setText(key);
        mobileKey.findViewById(R.id.searchBtn).performClick();
        Intent started = shadowOf(mobileKey).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Answers the screen's last permission prompt as the user would: allow all, or deny all. */
    public static void answerPermissions(Activity screen, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Lets real time pass, moving the app's clock with it, while the main looper runs what the app's
     * timer threads post to it and the readers in range advertise.
     */
    public static void runFor(long millis, StandInReader... inRange) throws InterruptedException {
        runUntil(millis, null, inRange);
    }

    /** runFor that stops early once done is true; says whether it is. */
    public static boolean runUntil(long millis, BooleanSupplier done, StandInReader... inRange) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (System.currentTimeMillis() < end && (done == null || !done.getAsBoolean())) {
            for (StandInReader reader : inRange) {
                reader.advertise();
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done != null && done.getAsBoolean();
    }

    /** Taps a row of the screen's list. */
    public static void tapRow(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The rows that the screen's list shows: name and address of each reader. */
    public static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText()
                    + "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /** What the screen shows: its rows, the latest toast and an open dialog. */
    public static void printScreen(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof TextView) {
            System.out.println(((TextView) content).getText());
        }
        if (screen.findViewById(R.id.listView) != null) {
            List<String> rows = rows(screen);
            System.out.println("Rows listed: " + rows.size());
            for (String row : rows) {
                System.out.println("  " + row);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
    }
}

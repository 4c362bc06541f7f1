/*
 * The start. Robolectric is the app's host here: this class does only the phone's part (Bluetooth on,
 * location on, the permission prompt answered), then uses the app as a person would: it types the key
 * given as -Dkey into MobileKey, presses its button, opens the screen that MobileKey started, lets the
 * scan run and prints what that screen shows. The tests use the same host steps.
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
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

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
        Activity screen = openStartedActivity(System.getProperty("key", "1234"));
        answerPermissions(screen, true);
        runFor(2000);
        printScreen(screen);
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

    /** Lets real time pass while the main looper runs what the app's timer threads post to it. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: its rows, the latest toast and an open dialog. */
    public static void printScreen(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View list = screen.findViewById(R.id.listView);
        ListAdapter adapter = list == null ? null : ((ListView) list).getAdapter();
        int rows = adapter == null ? 0 : adapter.getCount();
        System.out.println("Rows listed: " + rows);
        for (int i = 0; i < rows; i++) {
            View row = adapter.getView(i, null, (ListView) list);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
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

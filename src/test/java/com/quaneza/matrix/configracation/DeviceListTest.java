/*
 * Robolectric tests of the reader search screen, DeviceList, opened from MobileKey with key 1234.
 * Each test prepares the host with hostReady, opens the list and answers the permission request,
 * then runs the main looper for a set time or until a condition holds, passing the StandInReader
 * objects in range meanwhile. They check the search key handed over, the toast or location dialog
 * when nothing is found or permission is denied, the back and idle-timeout navigation, which
 * readers get listed, and how a tapped row succeeds or fails depending on the reader's answers.
 */
package com.quaneza.matrix.configracation;

import static com.quaneza.matrix.configracation.Start.answerPermissions;
import static com.quaneza.matrix.configracation.Start.hostReady;
import static com.quaneza.matrix.configracation.Start.openStartedActivity;
import static com.quaneza.matrix.configracation.Start.rows;
import static com.quaneza.matrix.configracation.Start.runFor;
import static com.quaneza.matrix.configracation.Start.runUntil;
import static com.quaneza.matrix.configracation.Start.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaneza.matrix.configracation.tool.MyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void mobileKeyOpensTheListWithTheDoubledKey() throws Exception {
        hostReady(true);
        Activity screen = openStartedActivity("1234");
        assertTrue(screen instanceof DeviceList);
        // The typed 1234 reaches DeviceList with each digit doubled: 1 2 3 4 becomes 11 22 33 44.
        assertEquals("11223344", screen.getIntent().getStringExtra(DeviceList.EXTRAS_DEVICE_SEARCHKEY));
    }

    @Test
    public void noReaderWithLocationOnSaysNoneFound() throws Exception {
        hostReady(true);
        answerPermissions(openStartedActivity("1234"), true);
        // No reader is passed in, so 1.5 s of looper time ends with the not-found toast.
        runFor(1500);
        assertEquals("Did not find any bluetooth devices.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noReaderWithLocationOffAsksToTurnItOn() throws Exception {
        hostReady(false);
        Activity screen = openStartedActivity("1234");
        answerPermissions(screen, true);
        runFor(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.alert_gps), shadowOf(dialog).getMessage());
        // With location off the dialog replaces the not-found toast rather than joining it.
        assertNull(ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets whatever the click queued run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedPermissionSaysTheSearchCannotRun() throws Exception {
        hostReady(true);
        answerPermissions(openStartedActivity("1234"), false);
        assertEquals("Will not be able to search to the bluetooth device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToMobileKey() throws Exception {
        hostReady(true);
        Activity screen = openStartedActivity("1234");
        screen.findViewById(R.id.backBtn).performClick();
        assertEquals(MobileKey.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Back both starts MobileKey and finishes the list, so the list is not left behind it.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void idleScreenReturnsToLoginAfterTheRegisterTime() throws Exception {
        hostReady(true);
        Activity screen = openStartedActivity("1234");
        long registerTime = Long.parseLong(screen.getString(R.string.comeBackRigisterTime));
        // Drops what was started while opening, so the checks below see only what the idle timer
        // starts.
        shadowOf(screen).clearNextStartedActivities();
        // One second short of the register time nothing has started; the last second then brings
        // LoginActivity, so the timer counts from opening the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(registerTime - 1000));
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    private static final String KEY = "11223344";
    private static final String COMM_KEY = "0102030405";

    private static StandInReader reader(String name, int number, String key) {
        // Addresses end in 0 and the number, so only 1 to 9 give a well-formed address; every
        // reader gets COMM_KEY and RSSI level 0xA8.
        return new StandInReader(name, "00:11:22:33:44:0" + number, key, COMM_KEY, 0xA8);
    }

    /** Opens the list for key 1234 with these readers in range and waits until it lists one. */
    private static DeviceList listed(StandInReader... inRange) throws Exception {
        hostReady(true);
        final DeviceList screen = (DeviceList) openStartedActivity("1234");
        answerPermissions(screen, true);
        // Fails the test if nothing is listed within 8 s of looper time.
        assertTrue(runUntil(8000, () -> !rows(screen).isEmpty(), inRange));
        return screen;
    }

    @Test
    public void listsOnlyReadersHoldingTheSearchedKey() throws Exception {
        hostReady(true);
        final DeviceList screen = (DeviceList) openStartedActivity("1234");
        final List<Integer> loadingWhileAsked = new ArrayList<Integer>();
        // ACX100 records the loading view's visibility each time the app opens a GATT connection
        // to it, before the reader takes that connection.
        StandInReader acx = new StandInReader("ACX100", "00:11:22:33:44:01", KEY, COMM_KEY, 0xA8) {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                loadingWhileAsked.add(screen.findViewById(R.id.loading).getVisibility());
                super.onNewGattConnection(gatt);
            }
        };
        // MYTI20 holds another key and PHONE1 holds the searched one, yet the expected rows show
        // neither, so a matching key alone does not get a reader listed.
        StandInReader[] inRange = {acx, reader("MYTI20", 2, "55667788"), reader("PHONE1", 3, KEY)};
        answerPermissions(screen, true);
        assertTrue(runUntil(8000, () -> !rows(screen).isEmpty(), inRange));
        assertEquals(Collections.singletonList("ACX100  00:11:22:33:44:01"), rows(screen));
        // ACX100 was connected exactly once, with the loading view showing, and the view is gone
        // once the row is listed.
        assertEquals(Collections.singletonList(View.VISIBLE), loadingWhileAsked);
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void readersAreFoundOnceTheUserTurnsBluetoothOnInThePrompt() throws Exception {
        hostReady(true);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth off and no always-on BLE scan, so the reader passed in below cannot be found
        // until Bluetooth is turned on.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        final DeviceList screen = (DeviceList) openStartedActivity("1234");
        answerPermissions(screen, true);
        StandInReader reader = reader("ACX100", 1, KEY);
        runFor(1500, reader);
        shadowOf(adapter).setEnabled(true);
        // Delivers RESULT_OK for ACTION_REQUEST_ENABLE as if the user accepted the prompt; the
        // adapter is switched on first.
        shadowOf(screen).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        assertTrue(runUntil(8000, () -> !rows(screen).isEmpty(), reader));
        assertEquals(Collections.singletonList("ACX100  00:11:22:33:44:01"), rows(screen));
    }

    @Test
    public void refreshListsWhatIsInRangeNow() throws Exception {
        DeviceList screen = listed(reader("ACX100", 1, KEY));
        // onRefresh empties the rows at once; the next 5 s pass only ACX200, so ACX100 no longer
        // shows and ACX200 is the one row.
        screen.onRefresh();
        assertTrue(rows(screen).isEmpty());
        runFor(5000, reader("ACX200", 2, KEY));
        assertEquals(Collections.singletonList("ACX200  00:11:22:33:44:02"), rows(screen));
    }

    @Test
    public void tappedReaderOpensItsSettings() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).sysInfo.comm_key2 = COMM_KEY;
        // Before this, sysInfo.comm_key2 is set to COMM_KEY, the same value the reader answers
        // with.
        final DeviceList screen = listed(reader("ACX100", 1, KEY));
        tapRow(screen, 0);
        // A successful tap finishes the list; the intent it started is then fed to a real
        // DeviceSetting to read what it shows.
        assertTrue(runUntil(3000, () -> screen.isFinishing()));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        ViewGroup content = Robolectric.buildActivity(DeviceSetting.class, opened).setup().get().findViewById(android.R.id.content);
        TextView shown = (TextView) content.getChildAt(0);
        // DEVICE_RSSI is the reader's RSSI level 0xA8 in decimal, 10 * 16 + 8 = 168, and
        // DEVICE_SEARCH is the doubled key 11223344.
        assertEquals("DEVICE_NAME: ACX100\nDEVICE_ADDRESS: 00:11:22:33:44:01\nDEVICE_SEARCH: 11223344\n"
                + "DEVICE_KEYSTATE: 2\nDEVICE_RSSI: 168\n", shown.getText().toString());
    }

    @Test
    public void readerRefusingTheKeyOrAnsweringShortFailsTheTapAtOnce() throws Exception {
        StandInReader reader = reader("ACX100", 1, KEY);
        DeviceList screen = listed(reader);
        // From now on the reader holds 55667788 rather than the searched 11223344, and it answers
        // an info request carrying any key but its own with "Data Err".
        reader.setKey("55667788");
        shadowOf(screen).clearNextStartedActivities();
        tapRow(screen, 0);
        runFor(3000, reader);
        assertEquals("Connect reader fails,tag again", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The second tap gets a one-byte info answer, 0xEE, which also counts as a failure.
        reader.answerInfoWith((byte) 0xEE);
        tapRow(screen, 0);
        runFor(3000, reader);
        assertEquals("Connect reader fails,tag again", ShadowToast.getTextOfLatestToast());
        // Neither tap opened DeviceSetting.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void silentReaderFailsTheTapAfterItsTimeout() throws Exception {
        StandInReader reader = reader("ACX100", 1, KEY);
        DeviceList screen = listed(reader);
        // The reader now never answers info requests, so only a timeout can end the tap.
        reader.leaveInfoUnanswered();
        shadowOf(screen).clearNextStartedActivities();
        tapRow(screen, 0);
        runFor(2000, reader);
        // No answer and no toast 2 s after the tap; by 4.5 s the timeout has fired, so its length
        // lies between the two.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Connect reader fails,tag again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

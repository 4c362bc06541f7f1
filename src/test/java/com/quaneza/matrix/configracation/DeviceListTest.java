package com.quaneza.matrix.configracation;

import static com.quaneza.matrix.configracation.Start.answerPermissions;
import static com.quaneza.matrix.configracation.Start.hostReady;
import static com.quaneza.matrix.configracation.Start.openStartedActivity;
import static com.quaneza.matrix.configracation.Start.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void mobileKeyOpensTheListWithTheDoubledKey() throws Exception {
        hostReady(true);
        Activity screen = openStartedActivity("1234");
        assertTrue(screen instanceof DeviceList);
        assertEquals("11223344", screen.getIntent().getStringExtra(DeviceList.EXTRAS_DEVICE_SEARCHKEY));
    }

    @Test
    public void noReaderWithLocationOnSaysNoneFound() throws Exception {
        hostReady(true);
        answerPermissions(openStartedActivity("1234"), true);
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
        assertNull(ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
        assertTrue(screen.isFinishing());
    }

    @Test
    public void idleScreenReturnsToLoginAfterTheRegisterTime() throws Exception {
        hostReady(true);
        Activity screen = openStartedActivity("1234");
        long registerTime = Long.parseLong(screen.getString(R.string.comeBackRigisterTime));
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(registerTime - 1000));
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}

package br.com.belrarix.bombash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.HostPieces;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {
    @Before public void setUp() throws Exception { Env.start(); }

    @Test public void listConnectWithConsentFollowStatusAndDisconnect() throws Exception {
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        Env.waitFor(() -> activity.refreshButton.isEnabled());
        assertEquals(3, activity.serverSpinner.getAdapter().getCount());
        assertEquals("Korea Republic of · 30 ms · 60.0 Mbps", activity.serverSpinner.getAdapter().getItem(0));
        activity.serverSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IP informado pelo servidor: 198.51.100.10", activity.hintText.getText().toString());

        activity.connectButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(401, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("Japan · 198.51.100.10", service.getStringExtra("server"));
        HostPieces.startServices(RuntimeEnvironment.getApplication());
        assertTrue(BelraRixVpnService.running);
        Env.waitFor(() -> BelraRixVpnService.status.equals("Conectada a 198.51.100.10:443"));
        SystemClock.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Conectada a 198.51.100.10:443", activity.statusText.getText().toString());
        assertFalse(activity.connectButton.isEnabled());

        activity.disconnectButton.performClick();
        HostPieces.startServices(RuntimeEnvironment.getApplication());
        SystemClock.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BelraRixVpnService.running);
        assertEquals("Desconectada", activity.statusText.getText().toString());
        assertTrue(activity.connectButton.isEnabled());
    }

    @Test public void licencesRefusedConsentAndBack() throws Exception {
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        Env.waitFor(() -> activity.refreshButton.isEnabled());
        activity.connectButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        activity.refreshButton.performClick();
        assertFalse(activity.refreshButton.isEnabled());
        Env.waitFor(() -> activity.refreshButton.isEnabled());
        android.view.ViewGroup root = (android.view.ViewGroup) activity.hintText.getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("gpvpn"));
        root.getChildAt(root.getChildCount() - 3).performClick();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests for AppOnInstallReceiver. They check that a referrer saved directly, or
 * delivered by an install-referrer broadcast, is read back. They check that retrieval falls back
 * to the package name, or to "organic" for a null context, and that the broadcast reaches other
 * exported receivers for the same action. The app's C2D permission is also checked.
 */
package net.brivevio.unilocalnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.garlevel.supermarket.Manifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppOnInstallReceiverTest {
    static final String ACTION = "com.android.vending.INSTALL_REFERRER";
    /**
     * Static because the framework instantiates the receivers, so only static state collects their
     * deliveries across tests.
     */
    static final List<ComponentName> received = new ArrayList<>();

    public static class OtherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getComponent());
        }
    }

    /**
     * Inherits the recording behaviour, so it would show up in received if it were wrongly
     * delivered to.
     */
    public static class HiddenReceiver extends OtherReceiver {
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private void broadcast(String referrer) {
        context.sendBroadcast(new Intent(ACTION).putExtra("referrer", referrer));
        // sendBroadcast delivers on the main looper, so draining it makes receivers run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the receiver and an ACTION filter with the shadow package manager, making it
     * discoverable to package-manager queries for that action.
     */
    private ComponentName addOtherReceiver(String name, boolean exported) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = context.getPackageName();
        info.name = name;
        info.exported = exported;
        ComponentName component = new ComponentName(info.packageName, name);
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(component, new IntentFilter(ACTION));
        return component;
    }

    @Test
    public void savedReferrerIsRetrieved() {
        AppOnInstallReceiver.saveCSIReferrer(context, "utm_source=shop");
        assertEquals("utm_source=shop", AppOnInstallReceiver.retrieveCSIReferrer(context));
    }

    @Test
    public void retrieveFallsBackToPackageNameOrOrganic() {
        assertEquals("com.garlevel.supermarket", AppOnInstallReceiver.retrieveCSIReferrer(context));
        assertEquals("organic", AppOnInstallReceiver.retrieveCSIReferrer(null));
    }

    @Test
    public void installReferrerBroadcastSavesDecodedReferrer() {
        // Exactly one decode pass is expected: %3D becomes =, %26 becomes &, and %2520 becomes
        // %20, not a space.
        broadcast("utm_source%3Dads%26utm_term%3Da%2520b");
        assertEquals("utm_source=ads&utm_term=a%20b", AppOnInstallReceiver.retrieveCSIReferrer(context));
    }

    @Test
    public void emptyReferrerSavesNothing() {
        broadcast("");
        // Nothing is stored for an empty referrer, so retrieval falls back to the package name.
        assertEquals("com.garlevel.supermarket", AppOnInstallReceiver.retrieveCSIReferrer(context));
    }

    @Test
    public void broadcastIsForwardedToExportedReceiversOnly() {
        received.clear();
        ComponentName exported = addOtherReceiver(OtherReceiver.class.getName(), true);
        addOtherReceiver(HiddenReceiver.class.getName(), false);
        broadcast("utm_source%3Dads");
        // Entries are intent.getComponent(), so forwarded intents must name their target
        // component.
        assertEquals(List.of(exported), received);
    }

    @Test
    public void c2dMessageIsTheAppsSignaturePermission() throws Exception {
        PermissionInfo info = context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals("com.garlevel.supermarket", info.packageName);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
    }
}

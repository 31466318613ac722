/*
 * Checks gimAssist's start-up: every main-screen view exists, the options menu has its search
 * item, and a toast reports that BLE is not supported. It also checks the location permission
 * request and its result, and the jump to location settings when both providers are off.
 */
package com.a885.osight.base07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void opensWithItsViewsAndMenuSaysThatBleIsMissingAndAsksForLocation() {
        gimAssist a = Robolectric.buildActivity(gimAssist.class).setup().get();
        int[] ids = {R.id.textview_devicename, R.id.textTL, R.id.textTR, R.id.textLL, R.id.textLR, R.id.sample_text,
                R.id.disp_text, R.id.TextUnitTL, R.id.textUnitTR, R.id.textUnit1L, R.id.textUnit1R, R.id.textUnit2L,
                R.id.textUnit2R, R.id.textUnit3L, R.id.textUnit3R, R.id.textCycLR, R.id.textCYCL, R.id.textCYCR,
                R.id.textGearDisp, R.id.textGPS, R.id.line_chart, R.id.button_connect, R.id.button_disconnect,
                R.id.buttonAC, R.id.buttonParam};
        for (int id : ids) {
            // The resource entry name is the failure message, so a missing view is reported by its
            // id.
            assertNotNull(a.getResources().getResourceEntryName(id), a.findViewById(id));
        }
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertEquals("search", menu.findItem(R.id.menuitem_search).getTitle().toString());
        assertEquals(a.getString(R.string.ble_is_not_supported), ShadowToast.getTextOfLatestToast());
        // The permission request goes out with request code 1985, and that code must be handed
        // back to onRequestPermissionsResult.
        assertEquals(1985, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The first result is denied and the second granted. With this mix, the activity still
        // registers itself as a location listener.
        a.onRequestPermissionsResult(1985, shadowOf(a).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        LocationManager location = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(location).getLocationUpdateListeners().contains(a));
    }

    @Test
    public void opensLocationSettingsWhenGpsAndNetworkAreOff() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and both providers are disabled before the activity is built,
        // because the check runs during setup().
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        gimAssist a = Robolectric.buildActivity(gimAssist.class).setup().get();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}

package com.galritro.doznut;

import static host.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.belvatix.doznut.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {
    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.signPackage();
    }

    /** Job 1: the start loads "<site domain>/?app_device_code=<device code>" from the API. */
    @Test
    public void job1_startLoadsSiteWithDeviceCode() throws Exception {
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        WebView wb = act.findViewById(R.id.mainWb);
        runUntil("main page", () -> shadowOf(wb).getLastLoadedUrl() != null);

        String deviceCode = new ClsSetting(act).getDeviceCode();
        assertEquals("http://demo.site-test.example/?app_device_code=" + deviceCode, shadowOf(wb).getLastLoadedUrl());
        JSONObject device = new JSONObject(AppHost.server().state()).getJSONArray("devices").getJSONObject(0);
        assertEquals(deviceCode, device.getString("device_code"));
    }
}

/*
 * Checks, under Robolectric, the plain rules that the app's screens rely on. These are ClsDn's
 * link rewriting against the domain lists stored in ClsSetting, the toast end marker, the security
 * code accepted by the test server, how settings read "Y", and the badge cap. It also covers how
 * the album folder screen lays out and limits photos from the PhotoStore provider. Each test
 * writes the settings it needs before it builds the object under test.
 */
package com.galritro.doznut;

import static host.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric gives each test a fresh application, so settings written in one test don't reach
     * another.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Stores the site domain, the device code and both domain lists as JSON strings, then builds
     * the ClsDn they are read through.
     */
    private ClsDn domains() {
        ClsSetting setting = new ClsSetting(app);
        new ClsPreferences(app).setPreferences(app, "appData", "siteDomain", "http://demo.site-test.example");
        setting.setDeviceCode("DEV0042");
        setting.setPersonalDomainList("[\"demo.site-test.example\",\"www.demo-shop.example\"]");
        setting.setLocalMoveDomainList("[\"pay.site-test.example\"]");
        return new ClsDn(app);
    }

    @Test
    public void personalDomainsBecomeSitePaths() {
        ClsDn dn = domains();
        // Hosts on the personal list match whatever their case or scheme, and only the path and
        // query are returned.
        assertEquals("/item/1", dn.checkPersonalDomain("https://WWW.Demo-Shop.example/item/1"));
        // The path and query keep their own case ("/Item/AbC?Q=Z") even though the scheme and host
        // are upper case.
        assertEquals("/Item/AbC?Q=Z", dn.checkPersonalDomain("HTTPS://www.demo-shop.example/Item/AbC?Q=Z"));
        assertEquals("/board", dn.checkPersonalDomain("http://demo.site-test.example/board"));
        assertEquals("/shop?x=1", dn.checkPersonalDomain("/shop?x=1"));
        assertEquals("http://example.org/page", dn.checkPersonalDomain("example.org/page"));
        assertEquals("https://example.org/page", dn.checkPersonalDomain("https://example.org/page"));
        // An empty link, or one whose path is "/null", falls back to the site root with the device
        // code set in domains().
        assertEquals("/?app_device_code=DEV0042", dn.checkPersonalDomain(""));
        assertEquals("/?app_device_code=DEV0042", dn.checkPersonalDomain("http://x.example/null"));
    }

    /** The end marker closes the toast that shows, and shows none itself. */
    @Test
    public void toastEndMarker() {
        // "end" alone shows nothing, so the count stays at 0.
        ClsDn.showToast(app, "end");
        assertEquals(0, ShadowToast.shownToastCount());
        ClsDn.showToast(app, "저장되었습니다");
        // The marker cancels the toast just shown without counting as a toast of its own, so the
        // count is 1.
        ClsDn.showToast(app, "end");
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void localMoveDomains() {
        ClsDn dn = domains();
        // The host is matched against the local-move list regardless of case.
        assertTrue(dn.checkLocalMoveDomainList("https://PAY.site-test.example/order"));
        assertFalse(dn.checkLocalMoveDomainList("https://www.example.org/pay"));
        // After the list is emptied, the same host no longer matches.
        new ClsSetting(app).setLocalMoveDomainList("");
        assertFalse(dn.checkLocalMoveDomainList("https://pay.site-test.example/order"));
    }

    @Test
    public void securityCodeIsTheOneTheServerChecks() throws Exception {
        String code = new ClsDn(app).createSecurityCode();
        assertTrue(server().validSecurityCode(code));
        // Every occurrence of the character at index 5 is replaced by 'A', or by 'B' if it already
        // was 'A'. The code therefore differs in at least one place, and the server must reject
        // it.
        assertFalse(server().validSecurityCode(code.replace(code.charAt(5), code.charAt(5) == 'A' ? 'B' : 'A')));
    }

    @Test
    public void settingsReadYesOnlyForY() {
        ClsSetting setting = new ClsSetting(app);
        // These are the defaults: push alarm on, do-not-disturb off, login off.
        assertTrue(setting.getPushAlarm());
        assertFalse(setting.getDoNotDisturb());
        assertFalse(setting.isUseLogin());
        // Setting lower-case "y" reads as false, so only upper-case "Y" counts as yes.
        setting.setPushAlarm("y");
        assertFalse(setting.getPushAlarm());
        setting.setUseLogin("Y");
        assertTrue(setting.isUseLogin());
        assertEquals("setting_alarm_alarm_popup_always_receive", setting.getPushAlarmPopup());
    }

    @Test
    public void badgeCountIsCappedAt99() throws Exception {
        Include_Tabbar tabbar = new Include_Tabbar(app, new JSONObject());
        // 99 is shown as it is, 100 becomes "99+", and 0 stays "0".
        assertEquals("99", tabbar.checkBadgecnt(99));
        assertEquals("99+", tabbar.checkBadgecnt(100));
        assertEquals("0", tabbar.checkBadgecnt(0));
    }

    /** The photo screen of one folder of the phone's photo store. */
    private ActAlbumListSub folder(String path) {
        // listPath is the photo's parent folder with a trailing slash, for example .../DCIM/Trip/.
        Intent open = new Intent(app, ActAlbumListSub.class).putExtra("listPath", new File(path).getParent() + "/");
        // setup runs create, start and resume, so the list is filled before the activity is
        // returned.
        return Robolectric.buildActivity(ActAlbumListSub.class, open).setup().get();
    }

    /** A folder's photos go three to a row, newest first; the last row keeps its empty sides empty. */
    @Test
    public void photosPackedThreeToARow() throws Exception {
        PhotoStore photos = PhotoStore.install();
        String path = null;
        // Date taken 1..8 makes P8 the newest. Eight photos three to a row give 3 rows: P8 P7 P6,
        // P5 P4 P3, and P2 P1 with an empty right cell.
        for (int i = 1; i <= 8; i++) {
            path = photos.add("Trip", "P" + i + ".jpg", i);
        }
        ListView grid = folder(path).findViewById(R.id.album_list_sub_list_grid);
        ListAdapter rows = grid.getAdapter();
        assertEquals(3, rows.getCount());
        DnAlbumListSubData first = (DnAlbumListSubData) rows.getItem(0);
        assertTrue(first.getLeftImageFilePath().endsWith("P8.jpg"));
        assertTrue(first.getRightImageFilePath().endsWith("P6.jpg"));
        DnAlbumListSubData last = (DnAlbumListSubData) rows.getItem(2);
        assertTrue(last.getLeftImageFilePath().endsWith("P2.jpg"));
        assertTrue(last.getCenterImageFilePath().endsWith("P1.jpg"));
        assertNull(last.getRightImageFilePath());
        // The empty cell is INVISIBLE rather than GONE, so it still takes up its width in the row.
        View lastRow = rows.getView(2, null, grid);
        assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.album_list_sub_right_img).getVisibility());
    }

    /** Picking more photos than the max_upload_cnt text allows is refused with that text. */
    @Test
    public void pickingStopsAtTheUploadLimit() throws Exception {
        PhotoStore photos = PhotoStore.install();
        String path = null;
        // Twelve photos fill exactly four rows of three.
        for (int i = 1; i <= 12; i++) {
            path = photos.add("Many", "M" + i + ".jpg", i);
        }
        ActAlbumListSub folder = folder(path);
        ListView grid = folder.findViewById(R.id.album_list_sub_list_grid);
        // Clicks all twelve cells in order. Only the first ten are taken, and the last two are
        // refused.
        for (int row = 0; row < 4; row++) {
            View view = grid.getAdapter().getView(row, null, grid);
            for (int cell : new int[]{R.id.album_list_sub_left_img, R.id.album_list_sub_center_img, R.id.album_list_sub_right_img}) {
                view.findViewById(cell).performClick();
            }
        }
        // The counter stops at 10.
        assertEquals("10", ((TextView) folder.findViewById(R.id.album_list_sub_upload_cnt)).getText().toString());
        // The toast uses a custom view, and its toast_text holds the limit message.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(app.getString(R.string.KR_max_upload_cnt), toast.getText().toString());
    }
}

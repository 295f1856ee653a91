/*
 * The phone's part, played by Robolectric: starts the API server replacement and the sign-in
 * token endpoints' stand-in, signs the app's package and mounts external storage as a phone does
 * for an installed app, reports the network, and runs the main looper while the app works. main()
 * launches ActMain this way and prints what its first screen shows; the tests use the same parts.
 * Run: mvn -B -q test-compile exec:exec -Pstart   (see README)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.galritro.doznut.ActMain;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static ApiServer server;
    private static TokenServer tokenServer;

    /** Starts the API server replacement and, beside it, the sign-in token endpoints' stand-in. */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer(80, Paths.get("stubs/server/site.properties"));
            server.start();
            tokenServer = new TokenServer(443, Paths.get("stubs/server/tokens.p12"), "tokenstand");
            tokenServer.start();
        }
        return server;
    }

    public static TokenServer tokenServer() throws Exception {
        server();
        return tokenServer;
    }

    /** What an installed app has on a phone: a signed package and mounted external storage. */
    public static void preparePhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void runUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Turns Wi-Fi and mobile data on or off, as the phone's connectivity reports them. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /** Starts ActMain online and runs it until the site is loaded and the tab bar is built. */
    public static ActMain startApp() throws Exception {
        server();
        preparePhone();
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        WebView wb = act.findViewById(R.id.mainWb);
        ViewGroup tabs = act.findViewById(R.id.scroll_addView);
        ViewGroup options = act.findViewById(R.id.tabbar_option_menu_linear);
        runUntil("the first screen", () -> shadowOf(wb).getLastLoadedUrl() != null && tabs.getChildCount() == 5
                && options.getChildCount() == 2);
        return act;
    }

    @Test
    public void launch() throws Exception {
        ActMain act = startApp();
        WebView wb = act.findViewById(R.id.mainWb);
        ViewGroup tabs = act.findViewById(R.id.scroll_addView);
        ViewGroup options = act.findViewById(R.id.tabbar_option_menu_linear);
        System.out.println("main WebView loads: " + shadowOf(wb).getLastLoadedUrl());
        System.out.println("tabs built: " + tabs.getChildCount());
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView text = options.getChildAt(i).findViewById(R.id.option_text);
            System.out.println("option menu item: " + text.getText());
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

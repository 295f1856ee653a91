/*
 * Reads and writes the push registration ID, and stores the app version, under two fixed keys
 * through BasePreferenceUtil's get and put. The constructor is private, and instance makes a new
 * wrapper on every call.
 */
package dalnevan;

import android.content.Context;

/**
 * The push registration ID and the app version it was registered under.
 */
public class PreferenceUtil extends BasePreferenceUtil {
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private PreferenceUtil(Context context) {
        super(context);
    }

    public static PreferenceUtil instance(Context context) {
        return new PreferenceUtil(context);
    }

    public String regId() {
        return get(PROPERTY_REG_ID);
    }

    public void putRegId(String regId) {
        put(PROPERTY_REG_ID, regId);
    }

    public void putAppVersion(int appVersion) {
        put(PROPERTY_APP_VERSION, appVersion);
    }
}

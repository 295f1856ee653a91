/*
 * Registers the device with GCM and keeps the registration id in PreferenceUtil. initGcm checks
 * for Play services, loads any stored id into gcmId, and starts registerInBackground. That method
 * calls register on an AsyncTask with retries, sends the resulting id through dnApi.setGcmId, and
 * stores it together with the app's version code. GcmIntentService also calls getRegistrationId to
 * request the push count.
 */
package dalnevan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galritro.doznut.ClsDn;
import com.galritro.doznut.ClsDnApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMethod {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * initGcm sets this field, and the background task creates it if it is still null.
     */
    private GoogleCloudMessaging _gcm;
    /**
     * After initGcm this holds the stored id, and after a successful register it holds the new id.
     * The field is public and is written from the background thread.
     */
    public String gcmId;
    private Context gcmCon = null;
    private ClsDn dn = null;
    private ClsDnApi dnApi = null;

    /**
     * In a new object these fields are still null, so each one is set exactly once here from the
     * given context.
     */
    public GcmMethod(Context context) {
        if(this.gcmCon == null)
            this.gcmCon = context;
        if(dn == null)
            dn = new ClsDn(context);
        if(dnApi == null)
            dnApi = new ClsDnApi(context);
    }

    /**
     * Returns false and starts no registration when Play services are unavailable.
     */
    public Boolean initGcm() {
        if (checkPlayServices()) {

            _gcm = GoogleCloudMessaging.getInstance(this.gcmCon);
            gcmId = getRegistrationId();

            dn.dnLog("d", "initGcmOK - " + gcmId + " /// " + _gcm.toString());

            registerInBackground();

            return true;
        } else {
            return false;
        }
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                JSONObject errorJsonObj = new JSONObject();
                try {

                    dn.dnLog("d", "doInBackgroundOK1");
                    if (_gcm == null)
                        _gcm = GoogleCloudMessaging.getInstance(gcmCon.getApplicationContext());

                    // Counts failed register attempts in this run.
                    Integer cntI = 0;

                    // 등록 실패 시 최대 10회까지 재시도
                    while(true) {
                        // A fresh object is made on every attempt, so only the last failure's
                        // details are sent.
                        errorJsonObj = new JSONObject();
                        try {

                            gcmId = _gcm.register(SENDER_ID);
                            msg = "Device registered, registration ID=" + gcmId;
                            break;

                        } catch (Exception e) {
                            cntI++;
                            e.printStackTrace();
                            // Attempts 1 to 9 each wait 300 ms and retry. The 10th failure sends
                            // an app_gcmError report with the message and stack trace and leaves
                            // the loop, so there are at most 10 register calls and about 2.7 s of
                            // waiting.
                            if(cntI != 10) {
                                Thread.sleep(300);
                            } else {
                                try {

                                    errorJsonObj.put("type", "app_gcmError");
                                    String error_log = e.getMessage() + "\n";
                                    for ( StackTraceElement ste : e.getStackTrace()){
                                        error_log += ste.toString()+"\n" ;
                                    }
                                    errorJsonObj.put("error_log", error_log);

                                } catch (JSONException e_sub) {
                                    e_sub.printStackTrace();
                                }

                                dnApi.setError(errorJsonObj);
                                // Only initGcm starts this task, so gcmId here is still the stored
                                // id or an empty string. The toast therefore appears only when no
                                // id was ever stored.
                                if(gcmId.equals("")) {
                                    // 백그라운드 스레드에서는 토스트를 띄울 수 없으므로 메인 스레드에서 표시
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(gcmCon, "GCM ID 가져오기를 실패했습니다. 네트워크 상태를 확인하시고 앱을 다시 실행해 주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                break;
                            }
                        }
                    }
                    dn.dnLog("d", "doInBackgroundOK");
                    // The id is forwarded and stored only when it is not empty, so a failed run
                    // keeps the old stored id.
                    if(!dn.isEmpty(gcmId)) {
                        dnApi.setGcmId(gcmId);
                        storeRegistrationId(gcmId);
                    }

                } catch (Exception e) {
                    // Any other exception, such as an interrupted sleep, becomes the message that
                    // onPostExecute logs.
                    msg = "Error :" + e.getMessage();
                    e.printStackTrace();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                dn.dnLog("e", "|" + msg + "|");
            }

        }.execute(null, null, null);
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(gcmCon);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) gcmCon, 9000).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns an empty string rather than null when no id is stored.
     */
    public String getRegistrationId() {
        final String registrationId = PreferenceUtil.instance(gcmCon.getApplicationContext()).regId();

        if (TextUtils.isEmpty(registrationId))
            return "";

        return registrationId;
    }

    private void storeRegistrationId(String regId) {
        final int appVersion = getAppVersion();
        // The id and the current versionCode are saved side by side.
        PreferenceUtil.instance(gcmCon.getApplicationContext()).putRegId(regId);
        PreferenceUtil.instance(gcmCon.getApplicationContext()).putAppVersion(appVersion);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = gcmCon.getPackageManager().getPackageInfo(gcmCon.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so a failure is rethrown
            // as an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}

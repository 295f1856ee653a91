/*
 * Shared helper that the app's screens build around one Context, mostly an ActMain. It logs with
 * the caller's location, checks connectivity, prepares a storage folder, and toggles the loading
 * bar on the main activity. It also starts activities with a slide-up transition, reuses one
 * toast, and hashes and Base64-encodes an hourly security code. The camera/album chooser gates
 * each action on runtime permissions and leaves the capture target in the static mImageCaptureUri
 * before starting request 100, so the result handler must read it from there. URLs are rewritten
 * against JSON domain lists from ClsSetting, and NetworkImageBitmapReturn downloads bitmaps off
 * the UI thread and hands them to a DoznutInterface.
 */
package com.galritro.doznut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvatix.doznut.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ClsDn {

    private Context dnCon = null;

    /**
     * Keeps the given Context for every later call; setting is built from the same Context and is
     * later used by checkPersonalDomain for the device code.
     */
    public ClsDn(Context dnCon) {
        if(this.dnCon == null) {
            this.dnCon = dnCon;
        }

        setting = new ClsSetting(dnCon);
    }

    ClsSetting setting = null;

    /**
     * Folder name appended to a storage root by getCacheFolder; the slashes on both ends let
     * callers join it directly to an absolute path.
     */
    public static String tempDir = "/.Dn/";

    /**
     * Returns the value stored under "appData"/"siteDomain", or "" when nothing has been saved;
     * checkPersonalDomain uses it as the fallback page.
     */
    public String getSiteDomain() {
        ClsPreferences cp = new ClsPreferences(dnCon);

        return cp.getPreferences(dnCon, "appData", "siteDomain", "");
    }

    /**
     * Chooses between the production and test API base from the app_server string resource; any
     * value other than exactly "real" selects the test server.
     */
    public String getApiUrl() {
        String apiUrl = "";

        if("real".contentEquals(dnCon.getString(R.string.app_server))) {
            apiUrl = "https://api.service.example";
        } else {
            apiUrl = "http://api.service-test.example";
        }

        return apiUrl;
    }

    // objective-c의 NSLog 기능
    // 클래스명, 메소드명, 라인번호 표시
    public void dnLog(String type, String rowDate) {
        // Frame 3 is read as the frame of dnLog's caller, so the log shows where logging was
        // requested rather than dnLog itself; a type other than d, i, w, e or v logs nothing.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String className = ste[3].getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();

        String fullData = "[" + className + "." + methodName + "():" + lineNumber + "]" + rowDate;

        switch (type) {
            case "d":
                Log.d("cocoa", fullData);
                break;
            case "i":
                Log.i("cocoa", fullData);
                break;
            case "w":
                Log.w("cocoa", fullData);
                break;
            case "e":
                Log.e("cocoa", fullData);
                break;
            case "v":
                Log.v("cocoa", fullData);
                break;
        }
    }

    // 인터넷 연결 체크
    public Boolean getNetworkConnectionStatus() {
        // Counts only Wi-Fi and mobile links as connected; a network of any other type leaves the
        // result false.
        Boolean isConnected = false;

        ConnectivityManager cm = (ConnectivityManager) dnCon.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiAvailable = false;
        boolean isMobileAvailable = false;

        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(networkInfo != null) {
            isWifiAvailable = networkInfo.isConnected();
        }

        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(networkInfo != null) {
            isMobileAvailable = networkInfo.isConnected();
        }

        if(isWifiAvailable || isMobileAvailable) {
            isConnected = true;
        } else {
            isConnected = false;
        }

        return isConnected;
    }

    // 앱종료
    public void finishApp() {
        // Finishes only the activity held in the static ActMain.mainAct, and does nothing when it
        // is null.
        ActMain am = ActMain.mainAct;

        if(am != null) {
            am.finish();
        }
    }

    // 파일scan
    public void mediaScan(File file) {
        // Asks the media scanner to index one file so it appears in gallery apps; any failure is
        // printed and ignored.
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(file));
            dnCon.sendBroadcast(mediaScanIntent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 캐쉬 폴더 생성 및 호출
    @SuppressLint("SdCardPath")
    public String getCacheFolder() {
        String dirPaths = "";

        // Falls back to the system root when external storage is not mounted; mkdir creates only
        // the last folder level, and the path is returned even if creation failed.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dirPaths = Environment.getRootDirectory().getAbsolutePath() + tempDir;
        } else {
            dirPaths = Environment.getExternalStorageDirectory().getAbsolutePath() + tempDir;
        }

        File dirFile = new File(dirPaths);
        if(!dirFile.exists()) {
            dirFile.mkdir();
        }

        return dirPaths;
    }

    // 로딩바 보여주기
    public void showLoading() {
        // Works on ActMain's launchLoading view, so it must run on the UI thread; both showLoading
        // and hideLoading do nothing until mainAct is set.
        ActMain am = ActMain.mainAct;

        if(am != null) {
            LinearLayout launchLoading = (LinearLayout) am.findViewById(R.id.launchLoading);
            launchLoading.setVisibility(View.VISIBLE);
        }
    }

    // 로딩바 숨기기
    public void hideLoading() {
        ActMain am = ActMain.mainAct;

        if(am != null) {
            LinearLayout launchLoading = (LinearLayout) am.findViewById(R.id.launchLoading);
            launchLoading.setVisibility(View.GONE);
        }
    }

    // 엑티비티 이동(하단에서 위로 이동)
    public void moveActivity(Activity act, Class<?> cls) {
        Intent intent = new Intent(act, cls);
        act.startActivity(intent);
        act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
    }

    // 엑티비티 이동(하단에서 위로 이동)
    public void moveActivityDatas(Activity act, Class<?> cls, HashMap<String, String> data) {
        Intent intent = new Intent(act, cls);

        // Every entry becomes a String extra under its own key, so the target activity reads them
        // with getStringExtra.
        Iterator<String> keys = data.keySet().iterator();

        while(keys.hasNext()) {
            String key = keys.next();
            String value = data.get(key);

            intent.putExtra(key, value);
        }

        act.startActivity(intent);
        act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
    }

    /**
     * One toast and one inflated layout are kept statically and reused, so a new message replaces
     * the text of the toast already on screen instead of stacking another one.
     */
    private static Toast toast;
    private static View layout;
    /**
     * The text "end" is a command, not a message: it cancels the current toast and shows nothing.
     * The toast is built from the application context so that it does not hold an activity.
     */
    public static void showToast(Context ctx, String text) {
        if(text.equals("end")) {
            if(toast != null) {
                toast.cancel();
            }
            return;
        }

        if(toast == null) {
            toast = new Toast(ctx.getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 200);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        if(layout == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.custom_toast, null, false);

            toast.setView(layout);
        }

        TextView textView = (TextView)layout.findViewById(R.id.toast_text);
        textView.setText(text);

        toast.show();
    }

    // BASE64
    public String getBase64encode(String text) {
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline. A 128-character
        // hash becomes 172 Base64 characters, so the security code contains line breaks.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    // BASE64
    public String getBase64decode(String text) {
        // Decodes with the platform default charset, mirroring getBase64encode.
        return new String(Base64.decode(text, Base64.DEFAULT));
    }

    // SHA512
    public String encryptSha512(String pw) {
        String result = "";
        String output = "";

        try {
            // A SHA-512 digest is 64 bytes, so the result is 128 lowercase hex characters; if the
            // algorithm is missing the method returns "".
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(pw.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                byte b = messageDigest[i];
                // A negative byte sign-extends, so (byte)0xAB gives "ffffffab", and the last two
                // characters keep "ab"; a small byte such as 5 gives "5" and is padded to "05".
                output = Integer.toHexString(b);
                while(output.length() < 2) {
                    output = "0" + output;
                }

                hexString.append(output.substring(output.length() - 2));

                result = hexString.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Set just before the camera intent starts, so the handler for request code 100 can find the
     * photo, which the camera app does not return itself.
     */
    public static Uri mImageCaptureUri;
    // 카메라 및 갤러리 선택 팝업
    public void showSelCameraAlbumDialog(final Activity act, String albumType) {
        // Stores albumType in the settings, where the album screen or the result handler can read
        // it after this dialog closes.
        ClsSetting cs = new ClsSetting(dnCon);
        cs.setAlbumType(albumType);

        final Dialog dialog = new Dialog(act);

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_select_camera_album, new RelativeLayout(act), false);

        LinearLayout album = (LinearLayout) layout.findViewById(R.id.custom_select_album);
        TextView albumText = (TextView) layout.findViewById(R.id.custom_select_album_text);

        LinearLayout camera = (LinearLayout) layout.findViewById(R.id.custom_select_camera);
        TextView cameraText = (TextView) layout.findViewById(R.id.custom_select_camera_text);

        final ClsLang lang = new ClsLang(act);
        albumText.setText(lang.getLang("custom_select_album_text"));
        cameraText.setText(lang.getLang("custom_select_camera_text"));

        album.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // These checks cast dnCon to ActMain, so on Android M and above the helper
                    // must have been built with the main activity. While any permission is missing
                    // the dialog stays open, and the user can tap again after granting.
                    if(dnCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        // The permission dialog explains and asks again once the user has denied. In
                        // both cases the chooser stays open, so the user can tap again after granting.
                        if(((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                ((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showPermissionDialog("permission_storage", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 11, lang);
                        } else {
                            showPermissionDialog("permission_storage", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 11, lang);
                        }

                        return;
                    }
                }

                // The chooser closes only once permission is in place, before the album screen
                // slides up.
                dialog.dismiss();

                moveActivity(act, ActAlbumList.class);
                act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
            }
        });

        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(dnCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            dnCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        if(((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                ((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                ((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showPermissionDialog("permission_camera", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 12, lang);
                        } else {
                            showPermissionDialog("permission_camera", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 12, lang);
                        }

                        return;
                    }
                }

                dialog.dismiss();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The file name has one-second resolution, for example dn_ plus the date, an
                // underscore and the time, then .jpg; two captures in the same second would share
                // one name.
                Date now = new Date();
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String strNow = simpleDate.format(now);
                String fileName = "dn_" + strNow + ".jpg";

                mImageCaptureUri = Uri.fromFile(new File(getCacheFolder(), fileName));

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mImageCaptureUri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", new File(getCacheFolder(), fileName));
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                act.startActivityForResult(intent, 100);
            }
        });

        // The dialog ignores outside taps and normal cancelling; only the back key, handled below,
        // or a successful choice closes it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dialog.dismiss();
                }

                // Returning false lets the key event continue to normal handling after the dialog
                // is dismissed.
                return false;
            }
        });

        dialog.show();
    }

    //0 2자리로 포맷
    public String getNumberFormat(int data) {
        String rtnData = "" + data;

        // Pads only values under 10, so 7 becomes "07" and 12 stays "12"; negative numbers also
        // get the leading zero.
        if(data < 10) {
            rtnData = "0" + data;
        }

        return rtnData;
    }

    // 디바이스 정보 가져오기
    public HashMap<String, String> getDeviceInfo() {
        // All values are strings: the operator name goes through string concatenation, so a null
        // becomes "null", and the SDK level becomes text such as "28".
        TelephonyManager tm = (TelephonyManager)dnCon.getSystemService(Context.TELEPHONY_SERVICE);

        HashMap<String, String> info = new HashMap<>();
        info.put("product", tm.getNetworkOperatorName()+"");
        info.put("model", android.os.Build.MODEL);
        info.put("serial", android.os.Build.SERIAL);
        info.put("manufacturer", android.os.Build.MANUFACTURER);
        info.put("version", String.valueOf(android.os.Build.VERSION.SDK_INT));

        return info;
    }

    // 앱뱃지 업데이트
    public void updateIconBadge(String tabName, Context context, int count) {
        // Broadcasts the count to launchers that listen for this badge action, naming this package
        // and its launcher activity. The count is then also saved in the in-app tab bar when one
        // exists.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));
        context.sendBroadcast(intent);

        try {
            if (Include_Tabbar.include_Tabbar != null) {
                Include_Tabbar.include_Tabbar.saveBadgecnt(tabName, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds this package's own launcher activities and returns the first one's class name, or ""
     * when the query finds none.
     */
    private String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        if(resolveInfoList != null && resolveInfoList.size() > 0) {
            ResolveInfo resolveInfo = resolveInfoList.get(0);
            return resolveInfo.activityInfo.name;
        }

        return "";
    }

    /**
     * Hashes "doz", the day, hour and year, "studio", and the hour, year and month with SHA-512,
     * then Base64-encodes the hex text. The code therefore changes every hour and follows the
     * device's default time zone; Locale.KOREA affects only how the fields are formatted.
     */
    public String createSecurityCode() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        String createDateTime = new SimpleDateFormat("HHyyyyMM", Locale.KOREA).format(date);
        createDateTime = getBase64encode(encryptSha512("doz" + new SimpleDateFormat("ddHHyyyy", Locale.KOREA).format(date) + "studio" + createDateTime));

        return createDateTime;
    }

    /**
     * Turns a URL into a path the app can load relative to its site, or into an absolute http URL.
     * A JSON parse error is printed and the URL is then treated as unmatched.
     */
    public String checkPersonalDomain(String url) {
        Boolean isComplete = false;

        // Any URL containing "null" anywhere, not only the word alone, is discarded and replaced
        // by the site's default page.
        if(url.contains("null")) {
            url = "";
        }

        // An empty URL becomes the site domain plus "/?app_device_code=" and this device's code.
        if(url.equals("")) {
            url = getSiteDomain() + "/?app_device_code=" + setting.getDeviceCode();
        }

        String personalDomainList = new ClsSetting(dnCon).getPersonalDomainList();

        String cUrl = url.toLowerCase();

        // Paths that already start with "/" are left as they are and skip the domain list.
        if(url.startsWith("/")) {
            isComplete = true;
        } else if(!"".contentEquals(personalDomainList)) {
            try {
                JSONArray json = new JSONArray(personalDomainList);

                for (int i = 0; i < json.length(); i++) {
                    String personalDomain = json.getString(i);

                    personalDomain = personalDomain.toLowerCase();

                    dnLog("d", cUrl + " => " + personalDomain);

                    if (cUrl.contains(personalDomain)) {
                        // Only the domain and the scheme go, in any case; the path keeps its case.
                        url = url.replaceAll("(?i)" + Pattern.quote(personalDomain), "");

                        url = url.replaceAll("(?i)https://", "");
                        url = url.replaceAll("(?i)http://", "");

                        isComplete = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!isComplete) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
        }

        dnLog("d", url);

        return url;
    }

    /**
     * Returns true when the lowercased URL contains any entry of the local-move list as a
     * substring; an empty list or unparsable JSON gives false.
     */
    public Boolean checkLocalMoveDomainList(String url) {
        Boolean rslt = false;

        String localMoveDomainList = new ClsSetting(dnCon).getLocalMoveDomainList();

        String cUrl = url.toLowerCase();

        if(!"".contentEquals(localMoveDomainList)) {
            try {
                JSONArray json = new JSONArray(localMoveDomainList);

                for (int i = 0; i < json.length(); i++) {
                    String personalDomain = json.getString(i);

                    personalDomain = personalDomain.toLowerCase();

                    dnLog("d", cUrl + " => " + personalDomain);

                    if (cUrl.contains(personalDomain)) {
                        rslt = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rslt;
    }

    /**
     * Formats the current time with the caller's SimpleDateFormat pattern in the default locale;
     * an invalid pattern throws IllegalArgumentException.
     */
    public String getDate(String type) {
        Locale locale = Locale.getDefault();

        return new SimpleDateFormat(type, locale).format(System.currentTimeMillis());
    }

    /**
     * Returns null when the package lookup fails, so callers must check before reading version
     * fields.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;

        try {
            pInfo = dnCon.getPackageManager().getPackageInfo(dnCon.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo;
    }

    // 키보드 숨기기
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the main activity's decor view, so the keyboard closes
        // whichever view in that window has focus.
        imm.hideSoftInputFromWindow(ActMain.mainAct.getWindow().getDecorView().getWindowToken(), 0);
    }

    // 키보드 보여주기
    public void showKeyboard() {
        ActMain am = ActMain.mainAct;

        if(am != null) {
            InputMethodManager imm = (InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Shows the keyboard for ActMain's focused view; with none focused there is nothing to
            // type into.
            if(am.getCurrentFocus() != null) {
                imm.showSoftInput(am.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * Context.getColor exists from M; older versions go through Resources, where the same call is
     * deprecated in newer versions.
     */
    public int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Same split as getColor, with Lollipop as the level where Context.getDrawable appears.
     */
    public Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * Builds a state parameter from the main web view's current back_url query value, joining the
     * parts with "|".
     */
    public String getUrlstate(boolean merge,String domain, String mb_id){
        Uri uri = Uri.parse(ActMain.mainWb.getUrl());
        // getQueryParameter decodes the value, so back_url=page%3D2 gives "/?page=2"; with merge
        // set the result is "&state=/?page=2|dom|id|merge". A missing back_url yields "/?null".
        String sData = "/?"+ uri.getQueryParameter("back_url");

        String backParam;
        if(merge){
            backParam = String.format("&state=%s|%s|%s|%s", sData, domain, mb_id, "merge");
        }else{
            backParam = String.format("&state=%s|%s|%s", sData, domain, mb_id);
        }

        return backParam;
    }

    /**
     * Returns the ISO language code of the configured locale, for example "ko", not a full tag
     * with a region.
     */
    public String getLanguage(){
        String rtn = "";
        Locale systemLocale = dnCon.getResources().getConfiguration().locale;
        rtn = systemLocale.getLanguage();
        return rtn;
    }

    /**
     * The one button, labelled with the "dialog_confirm" text, only starts the system permission
     * request; the outcome arrives in ActMain's permission callback under requestCode, which is 11
     * for storage and 12 for camera here.
     */
    public void showPermissionDialog(String msgKey, final String[] permission, final int requestCode, ClsLang lang) {
        AlertDialog.Builder builder = new AlertDialog.Builder(dnCon);

        builder.setMessage(lang.getLang(msgKey))
                .setCancelable(false)
                .setNegativeButton(lang.getLang("dialog_confirm"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(((ActMain) dnCon),
                                permission, requestCode);
                    }
                }).show();
    }

    /**
     * Whitespace-only strings, empty maps, empty lists and empty object arrays count as empty.
     * Every other non-null object counts as non-empty, including an empty Set or an int[] of
     * length zero.
     */
    public boolean isEmpty(Object object) {
        if (object == null) return true;
        if ((object instanceof String) && (((String) object).trim().length() == 0)) {
            return true;
        }
        if (object instanceof Map) {
            return ((Map) object).isEmpty();
        }
        if (object instanceof List) {
            return ((List) object).isEmpty();
        }
        if (object instanceof Object[]) {
            return (((Object[]) object).length == 0);
        }
        return false;
    }

    //네트워크 이미지 비트맵으로 반환
    public static class NetworkImageBitmapReturn extends AsyncTask<String, Void, Bitmap> {
        /**
         * Selects the callback: "add" or "change" pass the bitmap on, while "old" or any other
         * value makes onPostExecute do nothing.
         */
        String actionStr;
        int viewId;
        /**
         * Static, so it is shared by every instance: it remembers the last URL requested by any
         * task.
         */
        static String old_image = "";
        Bitmap bm;

        /**
         * With this constructor viewId stays 0, so the callback receives view id 0.
         */
        public NetworkImageBitmapReturn(DoznutInterface doznutInterface, String actionStr) {
            this.doznutInterface = doznutInterface;
            this.actionStr = actionStr;
        }

        public NetworkImageBitmapReturn(DoznutInterface doznutInterface, String actionStr, int viewId) {
            this.doznutInterface = doznutInterface;
            this.actionStr = actionStr;
            this.viewId = viewId;
        }

        private DoznutInterface doznutInterface;

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                // A request for the same URL as the previous one downloads nothing and is marked
                // "old". The URL is stored before the download, so a later request for it is
                // skipped even if this download fails.
                if(old_image.equals(strings[0])) {
                    actionStr = "old";
                    return null;
                } else {
                    // decodeStream returns null for data it cannot decode, and that null reaches
                    // the callback unchanged.
                    old_image = strings[0];
                    URL url = new URL(strings[0]);
                    try (InputStream in = url.openStream()) {
                        bm = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bm;
        }

        /**
         * Runs on the UI thread once doInBackground returns; any exception thrown by the callback
         * is printed and not passed on.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                switch (actionStr) {
                    case "add":
                        doznutInterface.addImage(viewId, bitmap);
                        break;
                    case "change":
                        doznutInterface.changeImage(viewId, bitmap);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

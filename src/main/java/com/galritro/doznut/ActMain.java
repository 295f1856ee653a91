/*
 * Hosts the app's main screen: a WebView that loads the configured site and connects it to native
 * features. onCreate builds the helper objects, shows a launch image for two seconds, checks the
 * network, registers for GCM and hashes the signing key. WebView setup lives in initWeb, reached
 * through initMainStep2; it loads the site with the device code and then acts on any push payload.
 * The chrome client and onActivityResult share the pending file-chooser callbacks and the camera
 * photo path, and a newer chooser request first answers an older pending callback with null. Back
 * presses first ask the page's SITE_MEMBER script, and a console error from that script falls back
 * to actionKeyDown.
 */
package com.galritro.doznut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvatix.doznut.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.util.helper.Utility;

import dalnevan.GcmMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.TextUtils;

/**
 * The static fields mainAct, mainWb and the option-menu views are overwritten by each created
 * instance, so they refer to the most recent activity once onCreate and initWeb have run.
 */
public class ActMain  extends AppCompatActivity {
    private Context mainCon = null;
    public ClsDn dn = null;
    ProgressBar progressBar;
    private ImageView launchImg =null;
    private UtilDebug utilDebug;
    private ClsLang lang = null;
    public static ActMain mainAct;
    public static WebView mainWb;
    private ClsDnApi dnApi = null;
    private ClsSetting setting = null;
    private ClsPreferences preferences = null;
    private ClsBackPressClose backPressClose = null;
    /**
     * Pre-Lollipop file chooser callback. openFileChooser sets it, and onActivityResult clears it
     * after delivering one Uri or null.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Request code used for both chooser paths; the RESULT_OK handling in onActivityResult does
     * not compare against it and serves any request code that reaches its final branch.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Request code for a camera capture. onActivityResult reads that capture's Uri from
     * dn.mImageCaptureUri, resizes the image and uploads it.
     */
    private int CAMERA=100;
    /**
     * Camera output path with a "file:" prefix, set when onShowFileChooser creates a temp image;
     * onActivityResult strips the prefix to test whether the camera actually wrote a photo.
     */
    private String mCameraPhotoPath;
    /**
     * Lollipop+ chooser callback; the WebView expects one answer per request, so a leftover one is
     * answered with null before a new request replaces it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private static final String TYPE_IMAGE ="image/*";
    private NetworkStatusCheck receiver = null;
    /**
     * Push payload from the launching or newest intent; pushAction only acts when it holds a
     * push_Idx key.
     */
    private HashMap<String, String> pushData = new HashMap<String, String>();
    /**
     * Permission request codes; onRequestPermissionsResult only reacts to
     * MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE.
     */
    public int MY_PERMISSION_REQUEST_STORAGE = 10;
    public int MY_PERMISSION_REQUEST_LOCATION = 11;
    public int MY_PERMISSION_REQUEST_CAMERA = 12;
    public int MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE = 13;

    /**
     * One dialog is reused by the JS alert and confirm handlers, and each call rebinds its button
     * listeners to the current JsResult.
     */
    private DnDialog dnDialog = null;

    public static View include_scroll;
    public static CardView tabbar_option_menu;
    public static FrameLayout option_menu_click_another_space;
    public static CallbackManager callbackManager;
    WbClient wbClient;

    /**
     * Stays empty until GCM registration succeeds in initMainStep1; onPause skips the badge update
     * while it is empty.
     */
    String gcmid = "";

    // 다운로드 이벤트 받는 리스너
    DownloadListener downloadListener = new DownloadListener() {
         @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // Hands the file to the system DownloadManager. The WebView's cookies for the URL go
            // along as a header so downloads behind a login still authenticate. The file name is
            // guessed from the URL, Content-Disposition and MIME type, and the file lands in the
            // public Downloads folder with a notification on completion.
            try {
                dn.dnLog("e",url+ "\n" + contentLength +"\n"+ contentDisposition +"\n"+mimeType);
                //파일은 다운로드 받는거 알림
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.setDescription(getResources().getString(R.string.app_name));
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(),  R.string.KR_toast_download, Toast.LENGTH_LONG).show();
            } catch (Exception e){
                // Any failure while building or enqueuing the request lands here. If storage write
                // permission is missing, it is requested under code 110, which
                // onRequestPermissionsResult does not handle, so the download only starts when the
                // page triggers it again.
                if (ContextCompat.checkSelfPermission(ActMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Both branches show the same toast and make the same request; the rationale
                    // check only chooses between identical paths.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ActMain.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(getBaseContext(),"첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(ActMain.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                110);
                    } else {
                        Toast.makeText(getBaseContext(),"첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(ActMain.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                110);
                    }
                }
            }
        }
    };

    // 뷰 이벤트를 받을 수 있는 다양한 메소드를 가지고 있는 크롬 뷰
    WbChromeClient webChromeClient = new WbChromeClient(this){

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            onHideCustomView();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // onKeyDown sends SITE_MEMBER.isDialogOpen() to site pages; when a page lacks that
            // object, the resulting console error is the signal to fall back to native back
            // handling.
            if(consoleMessage.message().contains("SITE_MEMBER is not defined")){
                actionKeyDown();
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Feeds the 0–100 page progress to the bar that initWeb tints with the brand color.
            progressBar.setProgress(newProgress);
        }

        /**
         *  위치정보 사용 요청을 항상 허용
         * @param origin 위치정보가 있는 주소(URL)(String)
         * @param callback 콜백객체(GeolocationPermissions.Callback)
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants the request with retain set to false, so the grant is not kept beyond the
            // current page and later pages prompt again, again being granted here.
            callback.invoke(origin , true , false);
        }

        // webbrowser에서 file 라디오버튼으로 파일업로드를 해야할때.

        // For Android Version < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Only this overload stores the callback and launches a picker, and that picker is
            // limited to images whatever type the page asked for.
            dn.dnLog("d", "For Android Version < 3.0");

            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i,"File Chooser"), INPUT_FILE_REQUEST_CODE);
        }

        // For Android Version 3.0+
        // For 3.0 <= Android Version < 4.1
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            dn.dnLog("d", "For 3.0 <= Android Version < 4.1");
            // The legacy overloads funnel down to the single-argument version, so acceptType and
            // capture are dropped.
            openFileChooser(uploadMsg);
        }

        //For Android Version 4.1+
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            dn.dnLog("d", "4.1+");
            openFileChooser(uploadMsg, acceptType);
        }

        // For Android Version 5.0+

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // On Marshmallow+, if storage write, storage read or camera is not granted, no chooser
            // opens. The permission dialog may be shown, and returning false tells the WebView the
            // callback will not be used, so the user taps the file input again after granting.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (mainCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||mainCon.checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED ) {
                    // No explanation needed; request the permission
                    if (!mainAct.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !mainAct.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                            || !mainAct.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        String[] permissionArr = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
                        dn.showPermissionDialog("permission_storage", permissionArr, 11, lang);
                    }
                    return false;
                }
            }

            dn.dnLog("d", "For Android 5.0+");
            // Answering an older pending callback with null releases it before the new one takes
            // its place.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            // The camera option is added only if some activity handles image capture and a temp
            // file could be created for its output.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    dn.dnLog("d", " Unable to Image File ");
                    ex.printStackTrace();
                }

                if (photoFile != null) {
                    // The "file:" prefix lets the path parse as a file Uri when it is handed back
                    // to the page; onActivityResult checks this file's size to see whether a photo
                    // was taken.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    // EXTRA_OUTPUT makes the camera write the full image into the temp file
                    // instead of returning a thumbnail in the result intent.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    // Without a file to write to, the camera intent is dropped and only the
                    // gallery picker remains.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            // With multiple selection, several picks come back as ClipData instead of a single
            // data string, which onActivityResult handles separately.
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);


            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The chooser uses the gallery picker as its main target and adds the camera intent,
            // when there is one, as an extra option.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Returning true promises the WebView that mFilePathCallback will be answered, which
            // onActivityResult does on both its OK and non-OK paths.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }

        private File createImageFile() throws IOException {
            // A timestamp to the second plus the random suffix from createTempFile keeps names
            // unique. The file is created empty in the public Pictures directory and the camera
            // fills it.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_"+timeStamp+"_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            return imageFile;
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Replaces the browser alert with the app dialog; with cancel hidden, confirm is the
            // only button that releases the JsResult the page is blocked on.
            dnDialog.setTitle(getString(R.string.app_name));
            dnDialog.setBody(message);
            dnDialog.hideCancleBtn();
            dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dnDialog.closeDialog();
                    result.confirm();
                }
            });
            dnDialog.showDialog();
            return true;
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Cancel and confirm call result.cancel and result.confirm, making the page's
                // confirm() return false or true; returning true suppresses the WebView's own
                // dialog.
                dnDialog.setTitle(getString(R.string.app_name));
                dnDialog.setBody(message);
                dnDialog.btnCancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dnDialog.closeDialog();
                        result.cancel();
                    }
                });
                dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dnDialog.closeDialog();
                        result.confirm();
                    }
                });
                dnDialog.showDialog();
            return true;
        }
    };
    

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // mainWb is only assigned in initWeb, so it can be null here. The WebView's onResume
            // is invoked reflectively, and any failure is only logged.
            if(mainWb!=null) {
                Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mainWb, (Object[]) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(mainWb!=null) {
            // Each return to the foreground asks the page to run its appPageReload function.
            mainWb.loadUrl("javascript:appPageReload()");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A deep-link URL on the site's own host opens inside the WebView; anything else goes
        // through moveUrl, which may hand it to an external browser.
        if(intent.getDataString()!=null && !"".equals(intent.getDataString())){
                String dataUrl = intent.getDataString();
                if (isSiteUrl(dataUrl)) {
                    mainWb.loadUrl(dataUrl);
                } else {
                    moveUrl(dataUrl);
                }
                intent.setData(Uri.parse(""));
        }
        // Replaces any earlier payload; an intent without this extra sets pushData to null, which
        // pushAction tolerates.
        pushData  = (HashMap<String, String>) intent.getSerializableExtra("pushData");
        pushAction();
    }

    private boolean isSiteUrl(String url) {
        // Matches only when the scheme is http or https and the host equals the site domain's host
        // ignoring case. A link whose host differs only in capital letters counts as the site,
        // while a subdomain or another scheme does not.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String siteHost = Uri.parse(dn.getSiteDomain()).getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && siteHost != null && host.equalsIgnoreCase(siteHost);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mainWb!=null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mainWb, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The push count comes from a network call, so it runs off the UI thread; it is skipped
        // until GCM registration has produced an id.
        new AsyncTask<Void, Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                if(gcmid!=null && !"".equals(gcmid)) {
                    dn.updateIconBadge("alarm", mainCon, dnApi.getPushCnt(gcmid));
                }
                return null;
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the system recreates the activity from saved state, the activity is closed at once,
        // and returning here keeps the rest of onCreate from rebuilding the static view and
        // WebView references.
        if(savedInstanceState != null) {
            // 저장된 상태로 다시 생성된 경우 바로 종료
            finish();
            return;
        }

        setContentView(R.layout.act_main);
        overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_hold);

        mainCon = this;

        // These helpers are created first because showLaunchImg and initMainStep1 call into dn,
        // lang and the web client built below.
        if (lang == null) {
            lang = new ClsLang(mainCon);
        }

        if (dn == null) {
            dn = new ClsDn(mainCon);
        }

        if (backPressClose == null) {
            backPressClose = new ClsBackPressClose(this);
        }

        if(setting == null){
            setting = new ClsSetting(mainCon);
        }

        if(preferences == null){
            preferences = new ClsPreferences(mainCon);
        }

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Every created instance overwrites mainAct, so it names the latest activity.
        mainAct=ActMain.this;

        include_scroll = findViewById(R.id.include_scroll);
        tabbar_option_menu = (CardView) findViewById(R.id.tabbar_option_menu);
        option_menu_click_another_space = (FrameLayout) findViewById(R.id.option_menu_click_another_space);

        /*
          SDK 미적용시 기능동작이상 방지.
         */
        try {
            // SDK setup failures are only logged so the rest of onCreate still runs, in which case
            // callbackManager may not be created.
            KakaoSDK.init(new KakaoSDKAdapter());

            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
        }catch (Exception e){
            e.printStackTrace();
        }

        if(dnDialog == null) {
            dnDialog = new DnDialog(mainCon);
        }
        utilDebug = new UtilDebug(mainCon);
        // WbClient shares the dialog and progress bar with this activity. It must exist before
        // initMainStep1 hands it the GCM id and before the launch timer clears its isFirstStart
        // flag.
        wbClient = new WbClient(mainCon, dnDialog, progressBar);

        // The launch image shows first, then the network check and GCM registration run; the
        // WebView itself is set up later through initMainStep2.
        showLaunchImg();
        initMainStep1();

        // Runs after initMainStep1 because the hash is only stored when dnApi exists, which is
        // only after the network check has passed.
        setKeyHash(mainCon);

        // Notification channels exist only from Android O; earlier versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.createNotificationChannel();
        }
    }

    public String setKeyHash(Context context) {
        // Returns null on every path; its effect is passing each signing certificate's hash to
        // dnApi.
        PackageInfo packageInfo = Utility.getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (packageInfo == null)
            return null;

        for (Signature signature : packageInfo.signatures) {
            try {
                // The "SHA" algorithm name yields a SHA-1 digest, which is then Base64-encoded
                // without line breaks.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashkey = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                if (dnApi != null) {
                    dnApi.setHashKey(hashkey);
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e("cocoa", "HashKeyError");
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the connectivity receiver added by setBackgroundNetworkStatus and destroys
        // the WebView before the base teardown.
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
        if (mainWb != null) {
            mainWb.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void finish() {
        super.finish();
        // The exit animation pairs with the slide-in from onCreate and also runs for the early
        // finish on restored state.
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_bottom);
    }

    public void pushAction(){
        // The string returned by dnApi.pushRead is routed like any other link through moveUrl.
        if(pushData!=null && pushData.get("push_Idx")!=null) {
            moveUrl(dnApi.pushRead(pushData));
        }
    }


    /**
     * 네트워크 연결 상태 체크후 앱 정보 및 GCM 초기화.
     */
    private void initMainStep1(){
        // When offline, nothing else is built and the retry button in the dialog calls this method
        // again. When online, app info is fetched, and a successful GCM registration shares its id
        // with the web client.
        if(dn.getNetworkConnectionStatus()){
            dn.dnLog("d","networkOK");
            if (dnApi == null) {
                dnApi = new ClsDnApi(mainCon);
            }
            GcmMethod gcm = new GcmMethod(mainCon);
            dnApi.initAppInfo();
            if(gcm.initGcm()){
                dn.dnLog("d","gcmOK");
                gcmid= gcm.gcmId;
                wbClient.setgcmid(gcmid);
            }
        }else {
            showNetworkCheckDialog();
            dn.dnLog("d","showNetworkCheckDialogOK");
        }
    }

    /**
     * 웹뷰 초기화 및 네트워크 상태 리시버 등록.
     */
    public void initMainStep2() {
        // Builds and loads the WebView, then starts watching connectivity; onDestroy removes that
        // receiver.
        dn.dnLog("e", "iniMainStep2 OS Version " + Build.VERSION.SDK_INT);
        initWeb();
        setBackgroundNetworkStatus();
    }

    /**
     * 딜레이후 런치이미지 감추기.
     */
    private void showLaunchImg(){
        if (launchImg == null){
            launchImg = (ImageView) findViewById(R.id.launchImg);
        }
        // getIdentifier returns 0 when no ic_launch mipmap exists, in which case a loading
        // indicator stands in for the image.
        int resourceId = getResources().getIdentifier("ic_launch", "mipmap", getPackageName());
        if (resourceId > 0) {
            launchImg.setImageDrawable(dn.getDrawable(mainCon,resourceId));
            launchImg.setVisibility(View.VISIBLE);
        }else{
            dn.showLoading();
        }
        // After 2000 ms both the image and the loading indicator are hidden, whichever was shown,
        // and the web client stops treating loads as the first start.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dn.hideLoading();
                launchImg.setVisibility(View.GONE);
                wbClient.isFirstStart = false;
            }
        }, 2000);

    }


    public void PostImageUploadComplete(String item) {
        // item is inserted unquoted into the script call, so the caller must pass a valid
        // JavaScript literal such as a quoted string or a JSON object.
        mainWb.loadUrl("javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete(" + item + ")");
    }

    /**
     * 외부 브라우저 유알엘 이동시키기.
     * @param url String url
     */
    public void moveUrl(String url) {
        // Absolute http or https links leave the app in an external browser, and anything else is
        // treated as a path on the site. For example, /board/1 loads the site domain plus /board/1
        // in the WebView, while a bare / does nothing.
        String intentUrl = dn.checkPersonalDomain(url);

        if(intentUrl.startsWith("http://") ||intentUrl.startsWith("https://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl)));
        }else {
            if(!"/".contentEquals(intentUrl)) {
                String loadUrl = dn.getSiteDomain() + intentUrl;
                if(dn.isEmpty(loadUrl)){
                    loadUrl = "/";
                }
                mainWb.loadUrl(loadUrl);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        dn.dnLog("e",mainWb.getHitTestResult().getType()+" : "+mainWb.getHitTestResult().getExtra());

        Boolean saveState = false;
        // The save menu is offered only for image hits. On Marshmallow+ without storage
        // permission, the permission is requested with code 13 and no menu appears, so the user
        // long-presses again after granting.
        if(mainWb.getHitTestResult().getType() == WebView.HitTestResult.IMAGE_TYPE) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (mainCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (mainAct.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mainAct.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    // No explanation needed; request the permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE);
                }else {
                    saveState = true;
                }
            } else {
                saveState = true;
            }

            if (saveState == true) {
                menu.setHeaderTitle("사진저장");
                menu.add(0, 1, 0, "이미지저장");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The hit test of the last touched element supplies the image URL through getExtra; the
        // menu item id is not examined, so any selection starts the download.
        final WebView.HitTestResult result = mainWb.getHitTestResult();
        new AsyncTask<String, Integer, HttpResponse>() {
            @Override
            protected HttpResponse doInBackground(String... params) {
                try {
                    // Runs off the UI thread because it opens a connection and writes to storage;
                    // the 50-second connect and read timeouts bound each phase.
                    URL urlCn = new URL(result.getExtra());
                    HttpURLConnection conn = (HttpURLConnection) urlCn.openConnection();

                    conn.setConnectTimeout(50 * 1000);
                    conn.setUseCaches(true);
                    conn.setReadTimeout(50 * 1000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "image/png");
                    conn.connect();


                    // The extension comes only from the URL, e.g. a URL ending in photo.jpg gives
                    // .jpg. The file is named by the current timestamp and goes into a folder
                    // named after the app under external storage.
                    String fileType = "." + MimeTypeMap.getFileExtensionFromUrl(result.getExtra());
                    String SAVE_FOLDER = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)+"/";

                    // A non-200 response saves nothing and falls through to return null.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        File fileCacheItem = new File(SAVE_FOLDER,dn.getDate("yyyyMMdd_HHmmss")+fileType);
                        File dirFile = new File(SAVE_FOLDER);
                        if(!dirFile.exists()){
                            dirFile.mkdirs();
                        }

                        OutputStream out = new FileOutputStream(fileCacheItem);
                        InputStream is = conn.getInputStream();
                        // Gzip-encoded bodies are unwrapped so the saved bytes are the image
                        // itself.
                        if ("gzip".equals(conn.getContentEncoding())) {
                            is = new GZIPInputStream(is);
                        }

                        byte[] buffer = new byte[2048];
                        int readBytes = 0;
                        float totalReadBytes = 0.0f;
                        try {
                            while((readBytes = is.read(buffer)) > 0) {
                                out.write(buffer, 0, readBytes);
                                totalReadBytes += readBytes;
                                publishProgress((int) totalReadBytes / conn.getContentLength() * 100);
                            }
                        } catch (IOException e) {
                            // A failed copy deletes the partial file and rethrows to the outer
                            // handler, which only logs the error; finally closes both streams on
                            // every path.
                            fileCacheItem.delete();
                            throw e;
                        } finally {
                            is.close();
                            out.close();
                        }

                        dn.mediaScan(fileCacheItem);

                        return null;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
        return super.onContextItemSelected(item);
    }

    /**
     * 메인 웹페이지 셋팅.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWeb(){

        // Clearing the cache including disk files makes each setup fetch the site fresh.
        mainWb = (WebView) findViewById(R.id.mainWb);
        mainWb.clearCache(true);

        CookieSyncManager.createInstance(mainWb.getContext());

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        //웹뷰에서 네이티브앱으로의 통신을 위해 Bridge 객체 추가
        mainWb.addJavascriptInterface(new DnJavascript(mainCon), "dozAndroidBridge");

        //웹 뷰 기능 관련
        mainWb.getSettings().setJavaScriptEnabled(true); // 자바스크립트  html5 지원
        mainWb.getSettings().setGeolocationEnabled(true); // 위치 정보사용

        mainWb.getSettings().setLoadWithOverviewMode(true); //WebView에서 컨텐츠를 화면의 width 사이즈에 맞게 조절
        mainWb.getSettings().setUseWideViewPort(true);// html 태그 중 viewport 지원여부
        mainWb.getSettings().setGeolocationDatabasePath(mainCon.getFilesDir().getPath());     // 위치정보 데이터베이스 경로

        mainWb.getSettings().setDatabaseEnabled(true); // 데이터베이스 지원여부
        mainWb.getSettings().setLoadsImagesAutomatically(true);
        mainWb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 디폴트값으로 캐시동작


        // 하드웨어 가속을 활성화
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer from KitKat, software layer below it.
            mainWb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mainWb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 웹브라우저 기능 활성화
        mainWb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);  //랜더링 우선순위 높게
        mainWb.getSettings().setSupportZoom(true); //줌 기능 enable disable 설정
        mainWb.getSettings().setBuiltInZoomControls(true);    //확대 축소 컨트롤 설정
        // With multiple windows off, links that target a new window load in this same WebView.
        mainWb.getSettings().setSupportMultipleWindows(false);
        mainWb.getSettings().setSaveFormData(false);    // 폼 데이터 저장하지 않음
        mainWb.getSettings().setJavaScriptCanOpenWindowsAutomatically(false); // 새창 여는것 허용여부

        //웹뷰 스크롤관련 설정
        mainWb.setHorizontalScrollBarEnabled(false);
        mainWb.setVerticalScrollBarEnabled(true);
        mainWb.setVerticalScrollbarOverlay(true);
        mainWb.getSettings().setDomStorageEnabled(true);    //로컬 스토리지 허용.


        mainWb.setWebViewClient(wbClient);
        // Appends a fixed marker to the default user agent so the server can tell app requests
        // from browser traffic.
        String useragent = mainWb.getSettings().getUserAgentString() + "DOZNUT_ANDROID_APP";
        mainWb.getSettings().setUserAgentString(useragent);

        mainWb.setDownloadListener(downloadListener);

        // 복사방지
        if (setting.getCopyProtection().equals("Y")) {
            mainWb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The start URL is the site domain with the device code passed as the app_device_code
        // query parameter.
        String domainUrl = dn.getSiteDomain() + "/?app_device_code=" + setting.getDeviceCode();

        registerForContextMenu(mainWb);

        // 불필요한 컨트롤바들을 지워준다.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mainWb.getSettings().setDisplayZoomControls(false);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mainWb.getSettings().setTextZoom(100);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page may not load http resources. Third-party cookies, off by default from
            // Lollipop, are turned on for this WebView.
            mainWb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            CookieManager.getInstance();
            // 서드파티 쿠키 허용
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(mainWb, true);
        }

        mainWb.setWebChromeClient(webChromeClient);

        String bcColor = setting.getBrandColor();
        dn.dnLog("e",setting.getBrandColor());
        String sbColorStr = setting.getUseBrandColorInStatusBar();
        int barColor;

        // The brand color is either an rgba() string, split on commas with alpha dropped
        // (rgba(255,128,0,0.5) gives red 255, green 128, blue 0), or a hex string, where a short
        // #f0a expands to #ff00aa before parseColor.
        if(bcColor.contains("rgba")){
            barColor = Color.rgb(
                    Integer.parseInt(bcColor.split(",")[0].replace("rgba(", "")),
                    Integer.parseInt(bcColor.split(",")[1]),
                    Integer.parseInt(bcColor.split(",")[2]));
        }else {
            if(bcColor.length() == 4){
                bcColor = String.format("#%s%s%s%s%s%s",bcColor.charAt(1),bcColor.charAt(1),bcColor.charAt(2),bcColor.charAt(2),bcColor.charAt(3),bcColor.charAt(3));
            }
            barColor = Color.parseColor(bcColor);
        }

        // Only the clip layer with id progress_bar is tinted, so just the bar's fill takes the
        // brand color; this requires the progress drawable to be a LayerDrawable.
        Drawable progressDrawable = progressBar.getProgressDrawable();
        LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
        ClipDrawable progress = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.progress_bar);
        progress.setColorFilter(barColor, PorterDuff.Mode.SRC_IN);

        if (sbColorStr.equals("Y")) {
            // When the setting is Y, the status bar gets a darker shade of the brand color.
            setStatusBarColor(this, darkenColor(barColor));
        }

        // The start URL is requested before the launch intent's push payload is read, so a push
        // link is loaded or opened after it.
        mainWb.loadUrl(domainUrl);

        pushData  = (HashMap<String, String>) getIntent().getSerializableExtra("pushData");
        pushAction();

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results are routed in this order: the Kakao session claims its own results first, code
        // 999 is parsed as a Google sign-in result, 64206 goes to the Facebook callback manager,
        // and everything else reaches the camera and chooser handling.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        } else if(requestCode ==999) {
            final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                new AsyncTask<String, String, String>() {

                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            if (result.getSignInAccount().getServerAuthCode() != null) {
                                // Exchanges the server auth code for an access token, using the
                                // client id and secret from the google preferences and an empty
                                // redirect URI; the network call is why this runs in the
                                // background.
                                final String token = new GoogleAuthorizationCodeTokenRequest(new NetHttpTransport(),
                                        JacksonFactory.getDefaultInstance(), "https://www.googleapis.com/oauth2/v4/token", preferences.getPreferences(mainCon, "google", "client_id", ""),
                                        preferences.getPreferences(mainCon, "google", "client_secret", ""), result.getSignInAccount().getServerAuthCode(), "").execute().getAccessToken();

                                // WebView calls must run on the main thread, so the OAuth URL
                                // carrying the token and the suffix from dn.getUrlstate is loaded
                                // through a main-looper handler.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String googleTokenUrl = dn.getSiteDomain()+"/oauth" + "?code=" + token  + dn.getUrlstate(preferences.getPreferences(mainCon, "google", "isMarge", "N").equals("Y"),"google",setting.getUsedLoginBtn());
                                        mainWb.loadUrl(googleTokenUrl);
                                    }
                                });

                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        return null;
                    }
                }.execute();
            }else {
                Toast.makeText(mainCon, R.string.KR_socail_google_error,Toast.LENGTH_SHORT).show();
                dn.dnLog("e", "google status code : " + result.getStatus().getStatusCode());
            }
        }else  if (requestCode == 64206) {
            // 페이스북 로그인 결과
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }else{
            super.onActivityResult(requestCode, resultCode, data);

            //camera
            if(requestCode==CAMERA) {
                // A cancelled capture returns here, before the chooser handling below runs.
                if (resultCode==RESULT_CANCELED) return;

                Uri _imageUri = dn.mImageCaptureUri;
                ClsImageUtil clsImageUtil = new ClsImageUtil(mainCon);
                // The image is resized and written to the cache folder, then uploaded as a profile
                // image when the album type is join, or otherwise as a one-item list of post
                // images; the bitmap is recycled afterwards.
                Bitmap bm = clsImageUtil.resizeImg(_imageUri);

                if (bm != null) {
                    String imgPath = clsImageUtil.saveBitmapToImg(bm,dn.getCacheFolder());
                    if("join".contentEquals(setting.getAlbumType())){
                        dnApi.setProfileImgeUpload(imgPath);
                    }else{
                        ArrayList<String> imgPaths = new ArrayList<>();
                        imgPaths.add(imgPath);
                        dnApi.postImgeMultUpload(imgPaths);
                    }
                    ClsImageUtil.recycle(bm);
                }
            }

            // RESULT_OK delivers the picked files; any other result answers the pending callbacks
            // with a null or parsed value so the page can open a chooser again.
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    dn.dnLog("d", " LOLLIPOP+ ");
                    // for 5.0+
                    if (mFilePathCallback == null) {
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    } else {
                        Uri[] results = null;
                        // A non-empty camera temp file wins over the intent data. Otherwise a
                        // single pick comes back as the data string, and several picks come back
                        // as ClipData, e.g. three gallery images give an array of three Uris.
                        String dataString = mCameraPhotoPath == null ? "" : mCameraPhotoPath.replace("file:/","/");
                        // File.length returns 0 for a missing file or an empty path, so an unused
                        // temp file or an absent camera path falls through to the intent data.
                        if (new File(dataString).length() > 0){
                            // If there is not data, then we may have taken a photo
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }else {
                            dataString = data == null ? null : data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            } else if (data != null && data.getClipData() != null) {
                                results = new Uri[data.getClipData().getItemCount()];
                                for(int i = 0 ; i < data.getClipData().getItemCount() ; i++ ) {
                                    results[i] = data.getClipData().getItemAt(i).getUri();
                                }
                            }
                        }
                        mFilePathCallback.onReceiveValue(results);
                        // Clearing the callback after answering keeps a later result from
                        // answering it a second time.
                        mFilePathCallback = null;
                    }
                } else {
                    dn.dnLog("d", " LOLLIPOP- ");
                    if (null == mUploadMessage ) {
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    } else {
                        // Pre-Lollipop pickers return one Uri through getData, and null is passed
                        // when there is no data.
                        Uri result = data == null ? null : data.getData();
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }

                }
            } else {
                dn.dnLog("d", "NOT INPUT_FILE_REQUEST_CODE");
                // parseResult gives null for a cancelled result, which tells the WebView no file
                // was chosen.
                if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);

                mFilePathCallback = null;
                mUploadMessage = null;
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private Uri getResultUri(Intent data) {
        // On Lollipop+ the data string is used as is, while older versions resolve it to a real
        // file path with a file: prefix. With no data string, the camera photo path is used, or
        // null if no photo was set up.
        Uri result = null;
        if (data != null && !TextUtils.isEmpty(data.getDataString())) {
            String filePath = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePath = data.getDataString();
            } else {
                filePath = "file:" + UtilRealPath.getRealPath(this, data.getData());
            }
            result = Uri.parse(filePath);
        }else {
            result = (mCameraPhotoPath != null) ? Uri.parse(mCameraPhotoPath) : null;
        }
        return result;
    }

    /**
     * 하드웨어 백키 이벤트 정의.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed by page: where the URL contains the saved site domain, the page's
        // SITE_MEMBER.isDialogOpen() decides, and elsewhere actionKeyDown handles it. The method
        // returns false for every key.
        boolean siteMember = false;
        try {
            ClsPreferences preferences = new ClsPreferences(mainCon);
            String url = mainWb.getUrl();
            // The default "No URL" makes the check false when no domain was saved; a null URL
            // throws and is caught, also leaving it false.
            siteMember = url.contains(preferences.getPreferences(mainCon, "appData", "siteDomain", "No URL"));
        } catch (Exception e){
            e.printStackTrace();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(siteMember) {
               mainWb.loadUrl("javascript:SITE_MEMBER.isDialogOpen()");
            }else{
                actionKeyDown();
            }
        }

        return false;
    }

    private FragBackPressedListener mFragBackPressedListener;
    /**
     * A registered fragment listener takes over onBackPressed until it is replaced; passing null
     * restores the default behavior.
     */
    public void setOnKeyBackPressedListener(FragBackPressedListener listener) {
        mFragBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (mFragBackPressedListener != null) {
            mFragBackPressedListener.onBackKey();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 하드웨어 백키 액션.
     */
    public void actionKeyDown() {
        // 페이지 뒤로가기.

        try {
            // Posting through the WebView runs these steps on the UI thread after the current
            // event. The order is: an open URL_FRAG fragment goes back through onBackPressed, then
            // an open option menu is closed, then page history is used, and only then
            // backPressClose decides about leaving.
            mainWb.post(new Runnable() {
                public void run() {
                    final FragmentManager manager = getFragmentManager();
                    Fragment urlFrag =  manager.findFragmentByTag("URL_FRAG");

                    if(urlFrag != null){
                        onBackPressed();
                    }else {
                        if (tabbar_option_menu.getVisibility() == View.VISIBLE) {
                            tabbar_option_menu.setVisibility(View.GONE);
                            option_menu_click_another_space.setVisibility(View.GONE);
                        } else {
                            if(mainWb!=null && mainWb.canGoBack() && mainWb.getUrl()!=null) {
                                // Drops the URL's last character and tests whether the site domain
                                // contains the rest. For the home page, which is the domain
                                // followed by a slash, the test matches, so backPressClose runs
                                // instead of goBack and the history behind the home page is not
                                // walked.
                                if(!dn.getSiteDomain().contains(mainWb.getUrl().substring(0,mainWb.getUrl().length()-1))){
                                    mainWb.goBack();
                                }else{
                                    backPressClose.onBackPressedMain();
                                }
                            }else {
                                backPressClose.onBackPressedMain();
                            }
                        }
                    }
                }
            });

        } catch (Exception E) {
            // If posting fails, for example because mainWb was never set up, the activity closes.
            E.printStackTrace();
            finish();
        }
    }

    /**
     * 사진 저장용 외부저장소 접근 권한 획득 동의여부
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the photo-save request is handled; a denial shows a toast, and a grant does nothing
        // further, so the user opens the menu again.
        if(requestCode == MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE) {
            if (grantResults.length > 0) {
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    dn.showToast(mainCon, "사진 저장기능을 사용하기 위해서는 외부저장소 접근 권한이 필요합니다.");
                }
            }
        }
    }


    /**
     * 네트워크 상태 체크 다이얼로그 꾸며주기.
     */
    private void showNetworkCheckDialog(){
        // Neither touches outside nor back can cancel this dialog. The user must pick retry, which
        // reruns initMainStep1 and may show a fresh dialog, or end, which finishes the activity.
        final Dialog noticeDialog = new Dialog(mainCon);
        LayoutInflater layoutInflater = (LayoutInflater)mainCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = new RelativeLayout(mainCon);
        View pushMsgDialog = layoutInflater.inflate(R.layout.network_check, relativeLayout, false);

        TextView popupNoticeTitleTv = (TextView)pushMsgDialog.findViewById(R.id.pushMsgTitle);
        TextView retryBtn =(TextView) pushMsgDialog.findViewById(R.id.networkStatusRestartBtn);
        TextView endBtn =(TextView) pushMsgDialog.findViewById(R.id.networkStatusEndBtn);

        popupNoticeTitleTv.setText(lang.getLang("network_status_check"));
        retryBtn.setText(lang.getLang("network_status_restart"));
        endBtn.setText(lang.getLang("network_status_end"));

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
                initMainStep1();
            }
        });

        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
                finish();
            }
        });

        noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.setCancelable(false);
        noticeDialog.setContentView(pushMsgDialog);
        noticeDialog.show();
    }

    /**
     * 네트워크 접속상태 체크 리시버 등록.
     */
    private void setBackgroundNetworkStatus(){
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if(receiver==null) {
            receiver = new NetworkStatusCheck();
        }
        // Connectivity broadcasts go to NetworkStatusCheck, which is reused across calls and
        // unregistered in onDestroy.
        this.registerReceiver(receiver, intentFilter);
    }

    public static void setStatusBarColor(Activity activity, int statusColor) {
        // Does nothing below Lollipop. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the color
        // to take effect, and the translucent-status flag is cleared so it cannot override the
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(statusColor);
        }
    }

    /** Use to set status bar color to a darker Tone of primary color
     * @param color Color
     */
    @ColorInt
    int darkenColor(@ColorInt int color) {
        // Scales the HSV value by 0.8 and keeps hue and saturation, with the result opaque: pure
        // red (255,0,0) has value 1.0, becomes 0.8, and ends up at about (204,0,0).
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel()
    {
        // Create a notification manager object.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Create the NotificationChannel with all the parameters.
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_id), lang.getLang("notification_channel_name")
                    , NotificationManager.IMPORTANCE_HIGH);

            // For a channel id that already exists, the system keeps the user's own changes to
            // importance and alerts, so calling this on every start does not reset them.
            notificationChannel.setDescription(lang.getLang("notification_channel_setting"));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            // Durations alternate off and on in milliseconds: wait 100, vibrate 200, wait 100,
            // vibrate 200.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            // The lock screen shows that a notification arrived but hides its content.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(notificationChannel);
    }
}

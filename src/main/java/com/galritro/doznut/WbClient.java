package com.galritro.doznut;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belvatix.doznut.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WbClient extends WebViewClient {
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";

    String fragmentTag = "URL_FRAG";
    ClsDn dn;
    ClsDnApi dnApi;
    DnDialog dnDialog;
    AppCompatActivity actMain;
    ClsLang lang;
    ClsSetting setting;
    FragmentManager fragmentManager;
    boolean isFirstStart;
    ProgressBar progressBar;
    String gcmid;
    Boolean endRedirect;

    WbClient(Context context, DnDialog dnDialog, ProgressBar progBar){
        dn = new ClsDn(context);
        dnApi = new ClsDnApi(context);
        this.dnDialog = dnDialog;
        actMain = (ActMain)context;
        lang = new ClsLang(context);
        setting = new ClsSetting(context);
        isFirstStart = true;
        progressBar = progBar;
        fragmentManager = actMain.getFragmentManager();
        endRedirect = false;
    }

    //받아온 Error 정의처리
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        try{
            JSONObject jsonError = new JSONObject();
            jsonError.put("type", "app_WebviewHttpError");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                jsonError.put("error_log", errorResponse.getReasonPhrase());
            }else{
                jsonError.put("error_log", "onReceivedHttpError");
            }
            dnApi.setError(jsonError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, 0, description, "");
        String err = "";

        switch(errorCode){
            case WebViewClient.ERROR_AUTHENTICATION:
                err = "ERROR_AUTHENTICATION";
                break;
            case WebViewClient.ERROR_BAD_URL:
                err = "ERROR_BAD_URL";
                break;
            case WebViewClient.ERROR_CONNECT:
                err = "ERROR_CONNECT";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                err = "ERROR_FAILED_SSL_HANDSHAKE";
                break;
            case WebViewClient.ERROR_FILE:
                err = "ERROR_FILE";
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                err = "ERROR_FILE_NOT_FOUND";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                err = "ERROR_HOST_LOOKUP";
                break;
            case WebViewClient.ERROR_IO:
                err = "ERROR_IO";
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                err = "ERROR_PROXY_AUTHENTICATION";
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                err = "ERROR_REDIRECT_LOOP";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                err = "ERROR_TIMEOUT";
                break;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                err = "ERROR_TOO_MANY_REQUESTS";
                break;
            case WebViewClient.ERROR_UNKNOWN:
                err = "ERROR_UNKNOWN";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                err = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                err = "ERROR_UNSUPPORTED_SCHEME";
                break;
        }
        dn.dnLog("d", "Error : " + err);
        if(view.canGoBack()){
            view.goBack();
        }
        String errorLog = "["+err+"] description : " + description + " / failingUrl : " + failingUrl;
        try{
            JSONObject jsonError = new JSONObject();
            jsonError.put("type", "app_WebviewReceivedError");
            jsonError.put("error_log", errorLog);
            dnApi.setError(jsonError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        dn.dnLog("e", "error : " + view.getUrl());
        String sslLang = "";
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                sslLang = "이 사이트의 보안 인증서는 아직 유효하지 않습니다. 연결을 중단합니다.";
                break; //아직 유효하지 않은 인증서
            case SslError.SSL_EXPIRED:
                sslLang = "이 사이트의 보안 인증서가 만료되었습니다. 연결을 중단합니다.";
                break; //날짜 만료로 인한 오류
            case SslError.SSL_IDMISMATCH:
                sslLang = "이 사이트의 보안 인증서는 호스트이름과 일치하지 않습니다. 연결을 중단합니다.";
                break; //호스트 이름이 일치하지 않음
            case SslError.SSL_UNTRUSTED:
                sslLang = "이 사이트의 보안 인증서는 신뢰할 수 없습니다. 연결을 중단합니다.";
                break;
            default:
                sslLang = "보인 인증서에 오류가 있습니다. 연결을 중단합니다.";
        }
        // 사용자에게 알리고, 확인하면 연결을 중단한다
        dnDialog.setTitle(actMain.getString(R.string.app_name));
        dnDialog.setBody(sslLang);
        dnDialog.hideCancleBtn();
        dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dnDialog.closeDialog();
                handler.cancel();
            }
        });
        dnDialog.showDialog();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if(!isFirstStart) {
            progressBar.setVisibility(View.VISIBLE);
        }
        dn.dnLog("e", "시작 : " + getCurrentTimeStamp());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        dn.dnLog("e", url);
        progressBar.setVisibility(View.GONE);

        if(actMain.getIntent().getDataString() != null && "" != actMain.getIntent().getDataString()){
            String linkUrl = actMain.getIntent().getDataString();
            if(isAppLink(linkUrl)){
                view.loadUrl(linkUrl);
            }
            actMain.getIntent().setData(Uri.parse(""));
        }
        dn.dnLog("e", "끝 : " + getCurrentTimeStamp());
        view.loadUrl("javascript:var element = document.getElementById('ios_site_member_code').value;var imagepath = document.getElementById('imagepath').value; dozAndroidBridge.checkLogin(element,imagepath)");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused){
                if (gcmid != null && !("".equals(gcmid))) {
                    dn.updateIconBadge("alarm", actMain, dnApi.getPushCnt(gcmid));
                }
                return null;
            }
        }.execute();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if((url.contains("https") && actMain.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) || actMain.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                if(!actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) || !actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                    dn.showPermissionDialog(
                            "permission_location",
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            10,
                            lang
                    );
                }
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        dn.dnLog("e", url);
        if(url.startsWith("ispmobile://")){
            //ISP
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            actMain.startActivity(intent);
            return true;
        }else if(url.startsWith("market://")){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            actMain.startActivity(intent);
            return true;
        }else if(url.startsWith("setting://")){
            dn.moveActivity(actMain, ActSetting.class);
                    actMain.overridePendingTransition(R.anim.anim_slide_in_bottom ,R.anim.anim_hold);
        }else if(url.startsWith("finish://")){
            actMain.finish();
        }else if(url.startsWith("tel:")){
            ///Action string representing the intent to make a telephone call, with the pointed phone number as its data.
            Intent intentTel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            actMain.startActivity(intentTel);
        }else if(url.startsWith("sms:") || url.startsWith("mailto:")){
            ///Action string representing the intent to send a message, with the pointed address as its data.
            Intent intentMail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            actMain.startActivity(intentMail);
        }else if(url.startsWith("intent:")){
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                Uri uri = Uri.parse(intent.getDataString());
                try {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
                    actMain.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    actMain.startActivity(marketIntent);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
            return true;
        }else if(url.contains("talk.naver.com")){
            //네이버톡!!
            Intent intentTalk = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            actMain.startActivity(intentTalk);
            return true;
        }else{
            boolean isMainListBackDo = false;
            String checkedUrl = dn.checkPersonalDomain(url);
            Boolean localMoveDomain = dn.checkLocalMoveDomainList(url);
            if (checkedUrl.startsWith("/") == true || localMoveDomain) {
                if(localMoveDomain == true) {
                    ActMain.mainWb.getSettings().setUserAgentString(USER_AGENT);
                }
                isMainListBackDo = true;
            }else{
                // http/https 주소는 새 창(FragmentWeb)으로 연다
                if ((!url.contains("vguardend://") && checkedUrl.startsWith("http://")) || checkedUrl.startsWith("https://")) {
                    try{
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        FragmentWeb webFragment = new FragmentWeb();
                        Bundle bundle = new Bundle(1);
                        bundle.putString("Url",url);
                        webFragment.setArguments(bundle);
                        fragmentTransaction.setCustomAnimations(R.animator.frag_anim_slide_in_left, R.animator.frag_anim_hold);
                        fragmentTransaction.add(R.id.mainLayout, webFragment, fragmentTag);
                        fragmentTransaction.commit();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            return !isMainListBackDo;
        }
        return true;
    }
    /*
    * Log Date 추출
    * */
    public String getCurrentTimeStamp(){
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            String currentTimeStamp = dateFormat.format(new Date());

            return currentTimeStamp;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }



    public void setgcmid(String id){
        gcmid = id;
    }

    private boolean isAppLink(String link){
        String scheme = Uri.parse(link).getScheme();
        if(scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))){
            return false;
        }
        return dn.checkPersonalDomain(link).startsWith("/") || dn.checkLocalMoveDomainList(link);
    }
}

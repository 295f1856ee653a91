/*
 * Wraps the app's server API. Each public method builds a form map from the site code string
 * resource, the unit and device codes held in ClsSetting and, for most calls, a per-call security
 * code from ClsDn, then posts it to an ApiUrl path through the shared Volley queue. Replies are
 * written into ClsSetting, preferences, the icon badge or the main activity. Most calls return at
 * once and act in their listeners, while checkReceiveAlarm, getPushCnt and imgDownload block on a
 * RequestFuture. Startup chains initAppInfo into setSiteDomain and then into
 * ActMain.initMainStep2, and image uploads run in AsyncTasks that post multipart bodies with
 * Apache HttpClient and close the album screens afterwards.
 */
package com.galritro.doznut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.belvatix.doznut.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;
import volley.DoVolleyErrorListener;

/**
 * Instances hold no per-request state; every method reads the current settings when it runs, so
 * calls made through the same object after initAppInfo's reply see the unit and device codes that
 * reply stored.
 */
public class ClsDnApi {

    private Context dnApiCon 	= null;				//컨텍스트
    private ClsDn dn 			= null;			//기본 env
    /**
     * Base address that every endpoint path is appended to, e.g. ApiUrl + "/android/set_error.cm";
     * it is taken from ClsDn once, in the constructor.
     */
    private String ApiUrl 		= "";			//기본 api 주소
    private ClsSetting setting  = null;			//설정 클래스
    /**
     * Read once from the static ActMain.mainAct at construction, so it is null if no main activity
     * existed then, and a main activity created later is not seen through this field.
     */
    private ActMain main = null;				//메인액티비티
    private ClsImageUtil imageUtil = null;				//이미지유틸
    private ClsLang lang = null;			//랭귀지유틸리티

    /**
     * Field initializers run before this body, so each null or empty test is true on construction
     * and every helper is built here from the given context; setSiteDomain's error path and the
     * cached-image branch of actionStartImage cast this context to Activity, so it must be one for
     * those paths.
     */
    public ClsDnApi(Context $context) {
        if(dnApiCon == null) {
            dnApiCon = $context;
        }

        if(dn == null) {
            dn = new ClsDn(dnApiCon);
        }

        if("".contentEquals(ApiUrl)) {
            ApiUrl = dn.getApiUrl();
        }

        if(imageUtil == null) {
            imageUtil = new ClsImageUtil(dnApiCon);
        }

        if(setting == null) {
            setting = new ClsSetting(dnApiCon);
        }

        if(lang == null) {
            lang = new ClsLang(dnApiCon);
        }

        main = ActMain.mainAct;
    }

    /**
     * 사이트 도메인 조회
     */
    public void setSiteDomain() {
        dn.dnLog("d", "start");
        String url = ApiUrl + "/android/get_site_domain.cm";
        final String s_code = dn.createSecurityCode();
        final String site_code = dnApiCon.getString(R.string.site_code);
        String unit_code = setting.getUnitCode();

        HashMap<String, String> params = new HashMap<>();
        // The site code is added only when non-empty, while unit_code and s_code are always sent.
        if(!TextUtils.isEmpty(site_code)|| !site_code.equals("")) {
            params.put("site_code", site_code);
        }

        params.put("unit_code", unit_code);
        params.put("s_code", s_code);

        // The request is only built here; nothing goes over the network until it is added to the
        // queue at the end of the method.
        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, params,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            dn.dnLog("e", response.toString());
                            // Every key is optional, and a missing or JSON-null value skips its
                            // block, so an empty reply stores nothing and never advances the main
                            // activity.
                            if(response.length() > 0 && !response.isNull("site_domain")) {
                                // The domain is stored in the appData preferences before
                                // initMainStep2 is called, so it is already saved when the next
                                // startup step runs.
                                ClsPreferences pref = new ClsPreferences(dnApiCon);
                                pref.setPreferences(dnApiCon, "appData", "siteDomain", response.getString("site_domain"));
                                main.initMainStep2();
                            }

                            if(response.length() > 0 &&!response.isNull("domain_list")) {
                                JSONArray domain_list =  response.getJSONArray("domain_list");
                                dn.dnLog("d", domain_list.toString());
                                // The array is saved as its JSON text, not as a JSONArray object.
                                setting.setPersonalDomainList(domain_list.toString());
                            }

                            if(response.length() > 0 && !response.isNull("local_move_domain_list")) {
                                //개인 로컬 domain 체크용
                                JSONArray local_move_domain_list =  response.getJSONArray("local_move_domain_list");
                                dn.dnLog("d", local_move_domain_list.toString());
                                setting.setLocalMoveDomainList(local_move_domain_list.toString());
                            }

                        } catch (NumberFormatException ne) {
                            ne.printStackTrace();
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        // Throwable.addSuppressed exists from API 19, hence the KITKAT annotation;
                        // it attaches the request URL to the error before DoVolleyErrorListener's
                        // own handling receives it.
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("d", error.toString());
                        ClsLang lang = new ClsLang(dnApiCon);
                        // initMainStep2 is never reached on this path, so after the network error
                        // toast the activity is finished; this line casts the context to Activity.
                        dn.showToast(dnApiCon, lang.getLang("network_error"));
                        ((Activity)dnApiCon).finish();
                    }
                });

        // The method returns as soon as the request is queued, and every effect happens later in
        // the listeners.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);
    }

    /**
     * 리뉴얼된 앱이 있는지 체크
     */
    public void getNewVersion() {
        dn.dnLog("d", "start");
        String url = ApiUrl + "/android/get_new_version.cm";
        final String s_code = dn.createSecurityCode();
        final String site_code = dnApiCon.getString(R.string.site_code);
        String unit_code = setting.getUnitCode();

        HashMap<String, String> params = new HashMap<>();
        // Unlike setSiteDomain, site_code is added here without an emptiness test.
        params.put("site_code", site_code);
        params.put("unit_code", unit_code);
        params.put("s_code", s_code);

        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Only a present, non-null new_version_code is stored, as text; no
                            // comparison with the installed version happens here, and parse errors
                            // are only logged.
                            if(response.length() > 0 && !response.isNull("new_version_code")) {
                                setting.setNewVersionCode(response.getString("new_version_code"));  //새로운버전코드를 stting 에 저장한다.
                            }

                        } catch (NumberFormatException ne) {
                            ne.printStackTrace();
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("d", error.toString());
                    }
                });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);
    }

    /**
     * 푸시 읽음 처리
     * @param $params
     * @return String pushMsgUrl
     */
    public String pushRead(HashMap<String, String> $params) {
        String url = ApiUrl + "/android/set_push_read.cm";
        HashMap<String, String> param = new HashMap<>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("unit_code", setting.getUnitCode());
        param.put("device_code", setting.getDeviceCode());
        // The caller's map is read with the key push_Idx, written with a capital I, while the
        // server field is push_idx; a missing key makes get return null.
        param.put("push_idx", $params.get("push_Idx"));

        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getInt throws JSONException when push_cnt is absent or not a number,
                        // which leaves the badge unchanged.
                        int cnt = response.getInt("push_cnt");
                        dn.updateIconBadge("alarm", dnApiCon, cnt);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            },
            new DoVolleyErrorListener(this) {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    dn.dnLog("d", error.toString());
                }
            });

        // The read request is only queued, so the URL below is returned before the server answers
        // and the badge changes later.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);

        String pushMsgUrl = "";
        // The caller's pushMsgUrl goes through checkPersonalDomain before it is returned, and that
        // call receives null when the key is absent.
        pushMsgUrl = $params.get("pushMsgUrl");
        /** 개인 도메인 체크 */
        pushMsgUrl = dn.checkPersonalDomain(pushMsgUrl);

        return pushMsgUrl;
    }

    /**
     * 앱의 에러 발생 시 로그를 서버로 전송
     * @param params
     */
    public void setError(JSONObject params) {
        String url = ApiUrl + "/android/set_error.cm";

        HashMap param = new HashMap<>();
        // All puts share one try, so the first failure stops the rest but the request below is
        // still sent with whatever was filled; e.g. a params object without use_commnet still
        // sends type and error_log.
        try {
            param.put("site_code", dnApiCon.getString(R.string.site_code));
            param.put("app_name", dnApiCon.getString(R.string.app_name));
            param.put("package_name", dn.getPackageInfo().packageName);
            // The int versionCode is joined with an empty string to turn it into text for the form
            // map.
            param.put("app_version_code", dn.getPackageInfo().versionCode+"");
            param.put("android_version", dn.getDeviceInfo().get("version"));
            param.put("phone_model", dn.getDeviceInfo().get("model"));
            param.put("manufacturer", dn.getDeviceInfo().get("manufacturer"));
            param.put("product", dn.getDeviceInfo().get("product"));
            // The timestamp uses the pattern yyyy-MM-dd HH:mm, so it is precise only to the
            // minute.
            param.put("use_crash_date", dn.getDate("yyyy-MM-dd HH:mm"));

            param.put("type", params.getString("type"));
            param.put("error_log", params.getString("error_log"));
            param.put("use_commnet", params.getString("use_commnet"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    dn.dnLog("e", response.toString());
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dn.dnLog("d", error.toString());

                }
            });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);
    }

    /**
     * Gcm id update
     * @param $id
     */
    public void setGcmId(String $id) {
        String url = ApiUrl + "/android/set_gcm_id_new.cm";
        HashMap<String, String> deviceInfo = dn.getDeviceInfo();

        HashMap<String, String> param = new HashMap<>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("gcm_id", $id);
        // The device is identified only by the serial from getDeviceInfo; no unit code or security
        // code goes with this call.
        param.put("device_serial", deviceInfo.get("serial"));

        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        dn.dnLog("i", response.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },
            new DoVolleyErrorListener(this) {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    dn.dnLog("i", error.toString());
                }
            });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);

    }

    /**
     * 메서드명 : initAppInfo
     * 앱 초기 정보를 조회하여 설정값을 저장하고, 사이트 도메인을 조회한다.
     */
    public void initAppInfo() {
        String url = ApiUrl + "/android/init_app_info.cm";
        String s_code = dn.createSecurityCode();
        HashMap<String, String> deviceInfo = dn.getDeviceInfo();

        HashMap<String, String> param = new HashMap<>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        // The language is sent uppercased, and the reply's language is also uppercased before it
        // is compared below.
        param.put("language", dn.getLanguage().toUpperCase());
        param.put("device_type", "android");
        param.put("device_serial", deviceInfo.get("serial"));
        param.put("device_manufacturer", deviceInfo.get("manufacturer"));
        param.put("device_model", deviceInfo.get("model"));
        param.put("app_version", dn.getPackageInfo().versionCode+"");
        param.put("version_string", dn.getPackageInfo().versionName);
        param.put("system_version", deviceInfo.get("version"));
        param.put("s_code", s_code);

        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only SUCCESS and INSPECTION are handled, and any other msg does nothing;
                        // a missing msg throws JSONException into the catch.
                        if( "SUCCESS".contentEquals(response.getString("msg")) ) {
                            dn.dnLog("i", response.toString());
                            // These getString calls need each key, so a missing brand_color or
                            // unit_code aborts the rest of the block, including setSiteDomain, and
                            // startup stops after the catch logs it.
                            setting.setBrandColor(response.getString("brand_color"));  //브랜드 컬러
                            dn.dnLog("e", response.getString("brand_color"));
                            setting.setUseBrandColorInStatusBar(response.getString("use_brand_color_in_status_bar"));  //상태바 브랜드 컬러 적용 여부
                            setting.setUnitCode(response.getString("unit_code"));  //발송의 단위코드 값을 담는다.
                            setting.setCopyProtection(response.getString("copy_protection"));  //복사 방지

                            // getBoolean accepts a JSON boolean or the strings true and false, and
                            // the result is stored as Y or N.
                            if (response.getBoolean("isSitelogin")) {
                                setting.setUseLogin("Y");
                            } else {
                                setting.setUseLogin("N");
                            }

                            // contains is used rather than equals, so a stored value that includes
                            // the server's code counts as a match; e.g. stored KO with server ko
                            // changes nothing, while stored KO with server en saves EN and reloads
                            // strings through setLang(true).
                            if(!setting.getLanguage().contains(response.getString("language").toUpperCase())) {
                                setting.setLanguage(response.getString("language").toUpperCase());
                                lang.setLang(true);
                            }

                            // device_code and native_hash_key are kept only when present, so a
                            // reply without them leaves the earlier stored values in place.
                            if(!response.isNull("device_code")) {
                                setting.setDeviceCode(response.getString("device_code"));
                            }

                            if(!response.isNull("native_hash_key")) {
                                String nkey = response.getString("native_hash_key");
                                // The hash key is written through ClsDn's own setting object
                                // rather than this class's field, and setHashKey reads it back
                                // from the same place.
                                dn.setting.setNativeHashKey(nkey);
                            }

                            // The tab bar is built only for a non-empty object and is attached to
                            // main, the activity captured at construction.
                            if(!response.isNull("tabbar_data") && response.getJSONObject("tabbar_data").length() != 0) {
                                JSONObject tabbar = response.getJSONObject("tabbar_data");
                                Include_Tabbar includeTabbar = new Include_Tabbar(main, tabbar);
                                includeTabbar.view();
                            }

                            // After the tab bar is made, so that its alarm tab shows this count.
                            if(!response.isNull("push_cnt")) {
                                int cnt = response.getInt("push_cnt");
                                dn.updateIconBadge("alarm", dnApiCon, cnt);
                            }

                            // setSiteDomain runs after setUnitCode on the same setting object, so
                            // it sends the unit code that was just received.
                            setSiteDomain();

                        } else if("INSPECTION".contentEquals(response.getString("msg"))) {
                            InspectionDialog inspectionDialog = new InspectionDialog(dnApiCon, response.getString("end_date"), response.getString("content"));
                            inspectionDialog.setCancelable(false);
                            inspectionDialog.getWindow().setGravity(Gravity.CENTER);
                            inspectionDialog.show();
                        }

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            },
            new DoVolleyErrorListener(this) {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    dn.dnLog("i", error.toString());
                    // Unlike setSiteDomain's failure, the activity is not finished here; the user
                    // sees only the network error toast.
                    Toast.makeText(main, new ClsLang(dnApiCon).getLang("network_error"), Toast.LENGTH_SHORT).show();	//error발생시
                }
            });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);
    }

    /**
     * 각 푸시 수신 확인
     * @param $idx
     */
    public void updateReceivePush(String $idx) {
        String url = ApiUrl + "/android/update_receive_push.cm";
        HashMap<String, String> param = new HashMap<>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("unit_code", setting.getUnitCode());
        param.put("alarm_idx", $idx);
        param.put("device_code", setting.getDeviceCode());

        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The reply is only logged, and nothing local changes.
                    dn.dnLog("e", response.toString());
                }
            },
            new DoVolleyErrorListener(this) {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    dn.dnLog("i", error.toString());
                }
            });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);
    }

    /**
     * 각 푸시 수신여부 조회
     * @param $idx
     * @return
     */
    public boolean checkReceiveAlarm(String $idx) {
        String url = ApiUrl + "/android/check_receive_push.cm";
        HashMap<String, String> param = new HashMap<>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("unit_code", setting.getUnitCode());
        param.put("alarm_idx", $idx);
        param.put("device_code", setting.getDeviceCode());

        // The future itself is the success listener, so a parsed JSONObject completes it directly.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
            future,
            new DoVolleyErrorListener(this) {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    dn.dnLog("d", error.toString());
                    // The request's error listener is this wrapper, not the future, so forwarding
                    // the error here is what ends get() with an ExecutionException; without it a
                    // failed request would leave get() waiting.
                    future.onErrorResponse(error);
                }
            });


        // setRequest ties the future to the queued request, so cancelling the future cancels the
        // request.
        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq));

        boolean result = false;
        try {
            // get() has no timeout and blocks the calling thread until a reply or a forwarded
            // error completes the future.
            JSONObject response = future.get();
            if (response.length() > 0 && !response.isNull("isReceive")) {
                // Only an exact Y gives true; any other value, a missing key, an error or an
                // interruption leaves the result false.
                result = "Y".contentEquals(response.getString("isReceive")) ? true : false;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (NumberFormatException ne) {
            ne.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return result;
    }

    /**
     * Synchronous like checkReceiveAlarm: it waits on a RequestFuture with no timeout and returns
     * 0 whenever the count cannot be read.
     */
    public int getPushCnt(final String $gcmId){
        String url = ApiUrl + "/android/get_push_cnt.cm";
        final String s_code = dn.createSecurityCode();
        HashMap<String, String> params = new HashMap<>();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("gcm_id", $gcmId);
        params.put("s_code", s_code);

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, params,
            future,
            new DoVolleyErrorListener(this) {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    dn.dnLog("d", error.toString());
                    future.onErrorResponse(error);
                }
            });

        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq));

        int pushCnt = 0;
        try {
            JSONObject response = future.get();
            if (response.length() > 0 && !response.isNull("push_cnt")) {
                // push_cnt is read as text and then parsed, so 7 and "7" both give 7, while "7a"
                // throws NumberFormatException, which is caught below, and 0 is returned.
                pushCnt = Integer.valueOf(response.getString("push_cnt"));	//차후에 JsonObject 형태로 타입캐스팅 요망
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (NumberFormatException ne) {
            ne.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }

        dn.dnLog("d", "pushCnt : " + pushCnt);
        return pushCnt;
    }

    /**
     * 런치 이미지 로드
     * @param $img
     * @param $isReCreateLaunchImg
     */
    @SuppressLint("SdCardPath")
    public void getLaunchImg(final NetworkImageView $img, final String $isReCreateLaunchImg) {
        final String s_code = dn.createSecurityCode();
        String url = ApiUrl + "/android/get_launch_img.cm";
        HashMap<String, String> param = new HashMap<>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("unit_code", setting.getUnitCode());
        param.put("s_code", s_code);

        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String launchImgUrl = "";
                    String isUrlChanged = "N";
                    String isLaunchImg = "N";

                    String cacheFolder = dn.getCacheFolder();
                    String site_code = dnApiCon.getString(R.string.site_code);
                    // The cached launch image is named cache folder + site code + _launchImg.png;
                    // launchImgDownload writes this same name and actionStartImage reads it.
                    File tempFile = new File(cacheFolder + site_code + "_launchImg.png");

                    dn.dnLog("e", response.toString());
                    try {
                        if (!response.isNull("launch_img_url")) {
                            launchImgUrl = response.getString("launch_img_url");
                            String oldLaunchImgUrl = setting.getLaunchImgUrl();

                            dn.dnLog("d", "new : "+launchImgUrl);
                            dn.dnLog("d", "old : "+oldLaunchImgUrl);
                            // A changed URL is saved at once and flagged, so the image is
                            // downloaded again even when a cached file exists.
                            if(!launchImgUrl.contentEquals(oldLaunchImgUrl)) {
                                isUrlChanged = "Y";
                                setting.setLaunchImgUrl(launchImgUrl);
                            }
                        }

                        // is_launch_img defaults to N when absent, which skips the image and shows
                        // the loading view.
                        if (!response.isNull("is_launch_img")) {
                            isLaunchImg = response.getString("is_launch_img");
                        }

                    } catch (NumberFormatException ne) {
                        ne.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }


                    /**
                     * img 처리
                     */
                    //이미지 불러오기 셋팅
                    final String tempLaunchImgUrl = dn.getSiteDomain() + launchImgUrl;

                    // launch_img_url is treated as a path appended to the site domain, so when it
                    // is missing the request goes to the bare domain.
                    if("Y".contentEquals(isLaunchImg)) {
                        // A download is needed when the URL changed, when the caller passes Y, or
                        // when no cached file exists; e.g. same URL, file present and N give
                        // false, so the cached file is shown instead.
                        final boolean isImageDown = "Y".contentEquals(isUrlChanged) || "Y".contentEquals($isReCreateLaunchImg) || !tempFile.exists() ? true : false;

                        // This request fetches the image once as a probe; on success
                        // actionStartImage is called with the same URL, which loads it into the
                        // view.
                        ImageRequest imgReq = new ImageRequest(tempLaunchImgUrl, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                actionStartImage($img, tempLaunchImgUrl, isImageDown);
                            }
                        }, 0, 0, null, new DoVolleyErrorListener(ClsDnApi.this) {
                            @Override
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            public void onErrorResponse(VolleyError error) {
                                error.addSuppressed(new Throwable(tempLaunchImgUrl));
                                super.onErrorResponse(error);

                                if(tempLaunchImgUrl.contains("http://")) {
                                    actionStartImage($img, tempLaunchImgUrl.replace("http://", "https://"), isImageDown);
                                } else if(tempLaunchImgUrl.contains("https://")) {
                                    actionStartImage($img, tempLaunchImgUrl.replace("https://", "http://"), isImageDown);
                                } else {
                                    actionStartImage($img, tempLaunchImgUrl, isImageDown);
                                }
                            }
                        });

                        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(imgReq);

                    } else {
                        // With no launch image configured, the loading view is shown straight
                        // away.
                        dn.showLoading();
                    }
                }
            },
            new DoVolleyErrorListener(this) {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    // A failed lookup is only logged, so neither the image nor the loading view is
                    // shown.
                    dn.dnLog("d", error.toString());

                }
            });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);
    }

    /**
     * 이미지 업데이트 시작
     * @param $img
     * @param $launchImgUrl
     * @param $isImageDown
     */
    public void actionStartImage(final NetworkImageView $img, String $launchImgUrl, boolean $isImageDown) {
        dn.dnLog("e", $launchImgUrl);

        // Download path: the view loads the URL, stays visible for 2 seconds, and
        // launchImgDownload fetches the same URL again to refresh the cached file for the next
        // launch.
        if($isImageDown) {
            // A new ImageLoader is made on every call, so its in-memory LruCache, which counts
            // entries because sizeOf is not overridden and holds at most 10 bitmaps, lives only as
            // long as this loader.
            $img.setImageUrl($launchImgUrl, new ImageLoader(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue(),
                    new ImageLoader.ImageCache() {
                        private final LruCache<String, Bitmap>
                                mCache = new LruCache<>(10);
                        @Override
                        public void putBitmap(String key, Bitmap bitmap) {
                            mCache.put(key, bitmap);
                        }
                        @Override
                        public Bitmap getBitmap(String key) {
                            return mCache.get(key);
                        }
                    }));

            $img.setVisibility(View.VISIBLE);

            // new Handler() binds to the current thread's Looper, so this branch must run on a
            // Looper thread; after 2000 ms the view is hidden.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    $img.setVisibility(View.GONE);
                }
            }, 2000);

            launchImgDownload($launchImgUrl);

        } else {
            // The thread only hands the work to the UI thread, so the cached file is decoded on
            // the UI thread; this branch casts the context to Activity.
            new Thread(new Runnable() { // 별도 쓰레드에서 할일 끝내고 다시 메인 쓰레드에 리턴할때 사용
                public void run() {
                    ((Activity)dnApiCon).runOnUiThread(new Runnable() {

                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void run() {	//이쪽에서는 UI thread의 변경 작업이 가능하다.
                            // decodeFile returns null for a missing or unreadable file;
                            // getLaunchImg is then called with Y, which forces a download and
                            // returns through the first branch.
                            Bitmap bitmap = BitmapFactory.decodeFile(dn.getCacheFolder()+dnApiCon.getString(R.string.site_code)+"_launchImg.png");
                            if(bitmap == null) {
                                getLaunchImg($img, "Y");
                            } else {
                                BitmapDrawable drawable = new BitmapDrawable(dnApiCon.getResources(), bitmap);
                                // The cached bitmap becomes the view's background, not its image
                                // source; setBackgroundDrawable covers APIs below 16.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    $img.setBackgroundDrawable(drawable);
                                } else {
                                    $img.setBackground(drawable);
                                }

                                $img.setVisibility(View.VISIBLE);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable(){
                                    @Override
                                    public void run() {
                                        $img.setVisibility(View.GONE);
                                    }
                                }, 2000);
                            }
                        }
                    });
                }
            }).start();

        }



    }

    /**
     * 런치 이미지 로컬에 저장
     * @param $launchImgUrl
     */
    private void launchImgDownload(String $launchImgUrl) {
        // Overwrites the cache file that getLaunchImg checks and actionStartImage reads; with a
        // null error listener, a failed fetch leaves the old file in place.
        ImageRequest imgReq = new ImageRequest($launchImgUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                String cacheFolder = dn.getCacheFolder();
                String output = cacheFolder+dnApiCon.getString(R.string.site_code)+"_launchImg.png";
                File f = new File(output);
                FileOutputStream fo;

                try {
                    fo = new FileOutputStream(f);
                    // PNG is lossless, so the quality value 100 does not change the output.
                    response.compress(Bitmap.CompressFormat.PNG, 100, fo);
                    fo.close();
                    dn.mediaScan(f);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 0, null, null);

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(imgReq);
    }

    /**
     * 이미지 다운로드
     * @param $imgUrl
     * @return
     */
    public Bitmap imgDownload(String $imgUrl) {
        dn.dnLog("e", $imgUrl);
        // Blocking fetch limited to 5 seconds; null is returned on a timeout, an interruption or a
        // failure.
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        Bitmap result = null;

        // No error listener is given, so a failed download never completes the future; the wait
        // ends through the timeout and returns null after the full 5 seconds.
        ImageRequest imgReq =new ImageRequest($imgUrl, future, 0, 0, null, null);
        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(imgReq));

        try {
            result = future.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            dn.dnLog("e", "error1 : " + e.getMessage());
        } catch (ExecutionException e) {
            e.printStackTrace();
            dn.dnLog("e", "error2 : " + e.getMessage());
        } catch (NumberFormatException ne) {
            ne.printStackTrace();
            dn.dnLog("e", "error3 : " + ne.getMessage());
        } catch (TimeoutException e) {
            e.printStackTrace();
            dn.dnLog("e", "error4 : " + e.getMessage());
        }

        dn.dnLog("e", "push img - 7");
        return result;
    }

    /**
     * 로그인 아이디 서버에 셋팅
     * @param params
     */
    public void setLogin(String params) {
        final String member_code = params;
        String url = ApiUrl + "/android/set_login2.cm";

        final String s_code = dn.createSecurityCode();
        final String device_code = setting.getDeviceCode();
        HashMap<String, String> param = new HashMap<>();
        param.put("site_code", dnApiCon.getString(R.string.site_code));
        param.put("unit_code", setting.getUnitCode());
        param.put("s_code", s_code);
        param.put("member_code", member_code);
        param.put("device_code", device_code);

        DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Any successful reply sets the login status to Y without reading its content,
                    // while a failure leaves the status as it was and shows a toast.
                    dn.dnLog("e", response.toString());
                    setting.setLoginStatus("Y");
                }
            },
            new DoVolleyErrorListener(this) {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onErrorResponse(VolleyError error) {
                    error.addSuppressed(new Throwable(url));
                    super.onErrorResponse(error);
                    dn.dnLog("d", error.toString());
                    ClsLang lang = new ClsLang(dnApiCon);
                    dn.showToast(dnApiCon, lang.getLang("network_error"));
                }
            });

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);
    }

    /**
     * 프로필 이미지 업데이트 처리
     * @param imgPath
     */
    public void setProfileImgeUpload(String imgPath) {
        // The upload runs off the UI thread; the caller gets no result, and the task closes the
        // album screens when it finishes.
        setProfileImgeUploadTask setProfileImgeUploadTask = new setProfileImgeUploadTask();
        setProfileImgeUploadTask.execute(imgPath);
    }

    public void postImgeUpload(String imgPath, int idx) {
        try {
            // Path and index are packed into one JSON string because the task takes String
            // parameters; the index later decides the is_last flag.
            JSONObject params = new JSONObject();
            params.put("path", imgPath);
            params.put("index", String.valueOf(idx));
            postImgeUploadTask postImgeUploadTask = new postImgeUploadTask();
            postImgeUploadTask.execute(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void postImgeMultUpload(ArrayList<String> imgPath){
        // An empty list starts no task.
        if(imgPath.size() > 0) {
            postImgeMultUploadTask postImgeMultUploadTask = new postImgeMultUploadTask();
            postImgeMultUploadTask.execute(imgPath);

        }
    }


    /**
     * 네이티브 해쉬 키 적용
     * @param _hashKey
     */
    public void setHashKey(String _hashKey) {
        // A send is needed when no key is stored or the stored key differs; e.g. stored abc with
        // new abc skips the request, stored abc with new xyz sends it, and an empty stored key
        // sends even when the new key is also empty.
        String ckHash = dn.setting.getNativeHashKey();
        Boolean isCk = false;
        isCk = "".contentEquals(ckHash) ? true : isCk;
        isCk = !ckHash.contentEquals(_hashKey) ? true : isCk;

        if(isCk) {
            String url = ApiUrl + "/android/set_hash_key.cm";
            HashMap<String, String> param = new HashMap<>();
            param.put("site_code", dnApiCon.getString(R.string.site_code));
            param.put("hash_key", _hashKey);
            DnVolleyRequest jsonObjReq = new DnVolleyRequest(Request.Method.POST, url, param,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The server's hash_code, not the key sent, is stored; a reply
                                // without it stores an empty string, so the next call sends again.
                                String hash_code = !response.isNull("hash_code") ? response.getString("hash_code") : "";
                                dn.setting.setNativeHashKey(hash_code);

                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    },
                    new DoVolleyErrorListener(this) {
                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                        public void onErrorResponse(VolleyError error) {
                            error.addSuppressed(new Throwable(url));
                            super.onErrorResponse(error);
                            dn.dnLog("e","4444");
                            dn.dnLog("i", error.toString());
                            Toast.makeText(main, new ClsLang(dnApiCon).getLang("network_error"), Toast.LENGTH_SHORT).show();	//error발생시
                        }
                    });

            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonObjReq);
        }
    }


    /*************************** 클래스 *******************************/

    /***********************************************************************
     * 프로필 이미지 업데이트
     ***********************************************************************/
    private class setProfileImgeUploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread: it copies the picked image into the cache folder with
            // copyImg, posts that copy as the files part with target member, and returns the reply
            // body, or an empty string after an I/O error.
            String result = "";

            String site_code = dnApiCon.getString(R.string.site_code);
            String unit_code = setting.getUnitCode();
            String s_code	 = dn.createSecurityCode();

            String path	= params[0];

            String serverUrl = ApiUrl + "/android/set_profile_img_upload.cm";
            ClsImageUtil Iu = new ClsImageUtil(dnApiCon);
            String copyImgPath = Iu.copyImg(path, dn.getCacheFolder());

            //업로드 대상 이미지
            final File postFile = new File(copyImgPath);

            //경계선
            String boundary = "-------------" + System.currentTimeMillis();

            // Each upload gets its own builder in BROWSER_COMPATIBLE mode with a UTF-8 charset and
            // a boundary built from the current time in milliseconds.
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
            multipartEntityBuilder.setBoundary(boundary);

            // If the copy did not produce a readable file, opening it during execute throws an
            // IOException, which is caught below, and the result stays empty.
            multipartEntityBuilder.addPart("files", new FileBody(postFile));

            //안드로이드는 is_image를 들어오지 않기 때문에 강제로 추가하기 위함
            multipartEntityBuilder.addTextBody("temp", "Y");

            //파라메터 추가 start
            multipartEntityBuilder.addTextBody("site_code", site_code);
            multipartEntityBuilder.addTextBody("unit_code", unit_code);
            multipartEntityBuilder.addTextBody("s_code", s_code);
            multipartEntityBuilder.addTextBody("target", "member");	//target : 이미지가 올라가기 위해서 선언 필요
            multipartEntityBuilder.addTextBody("device_code", setting.getDeviceCode());
            //파라메터 추가 end

            try {
                // A new DefaultHttpClient is made per upload, and execute blocks this background
                // thread until the server answers.
                HttpClient client = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(serverUrl);
                HttpEntity builder = multipartEntityBuilder.build();
                postRequest.setEntity(builder);
                HttpResponse response = client.execute(postRequest);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String buff = null;

                try {
                    // Each line gets a newline appended, so a one-line reply ends with a trailing
                    // newline.
                    while ((buff = bufferedReader.readLine()) != null) {
                        stringBuilder.append(buff + "\n");
                    }
                } finally {
                    // Only the underlying stream is closed; the reader wraps it.
                    inputStream.close();
                }
                result =  stringBuilder.toString();

                // mediaScan runs only after the reply has been read without error.
                dn.mediaScan(postFile);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Both album screens are read from their static fields at completion time and finished
            // whether or not the upload succeeded.
            ActAlbumList albumListAct = ActAlbumList.albumListAct;
            ActAlbumListSub albumListSubAct = ActAlbumListSub.albumListSubAct;

            if(albumListAct != null) {			//앨범창 닫기
                albumListAct.finish();
            }

            if(albumListSubAct != null) {		//앨범서브창 닫기
                albumListSubAct.finish();
            }

            JSONObject resultObj = null;
            try {
                String _url = "";
                String _idx = "";

                // An empty result, as left by a failed upload, skips parsing; a body that is not
                // JSON throws JSONException, which is only logged.
                if(!"".contentEquals(result)) {
                    resultObj = new JSONObject(result);

                    if(!resultObj.isNull("url")) {
                        _url = resultObj.getString("url");
                    }

                    if(!resultObj.isNull("tmpIdx")) {
                        _idx = resultObj.getString("tmpIdx");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads one post image; unlike the profile task, the file part is post_images, the target is
     * post, and the reply is handed to the main activity.
     */
    private class postImgeUploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String site_code = dnApiCon.getString(R.string.site_code);
            String unit_code = setting.getUnitCode();
            String s_code	 = dn.createSecurityCode();
            String cnt = "";
            String copyImgPath = "";
            try {
                // A malformed parameter string is caught and sets copyImgPath to an empty string.
                JSONObject pObj = new JSONObject(params[0]);
                String path = pObj.getString("path");
                cnt = pObj.getString("index");
                copyImgPath = imageUtil.copyImg(path, dn.getCacheFolder());

            } catch (JSONException e) {
                e.printStackTrace();
                copyImgPath = "";
            }

            String serverUrl = ApiUrl + "/android/post_img_upload.cm";

            //업로드 대상 이미지
            final File postFile = new File(copyImgPath);

            //경계선
            String boundary = "-------------" + System.currentTimeMillis();

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
            multipartEntityBuilder.setBoundary(boundary);


            // is_last is Y only for index 0, so indexes 2, 1 and 0 send N, N and Y.
            multipartEntityBuilder.addPart("post_images", new FileBody(postFile));

            //하나의 포스팅에 여러장의 이미지를 업로드 하기 위해서는 이미지의 시작과 끝을 알려야 한다.
            multipartEntityBuilder.addTextBody("is_last", Integer.valueOf(cnt) == 0 ? "Y" : "N");	//n/y
            //안드로이드는 is_image를 들어오지 않기 때문에 강제로 추가하기 위함
            multipartEntityBuilder.addTextBody("temp", "Y");

            //파라메터 추가 start
            multipartEntityBuilder.addTextBody("site_code", site_code);
            multipartEntityBuilder.addTextBody("unit_code", unit_code);
            multipartEntityBuilder.addTextBody("s_code", s_code);
            multipartEntityBuilder.addTextBody("target", "post");	//target : 이미지가 올라가기 위해서 선언 필요
            multipartEntityBuilder.addTextBody("device_code", setting.getDeviceCode());
            //파라메터 추가 end

            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(serverUrl);
                HttpEntity builder = multipartEntityBuilder.build();
                postRequest.setEntity(builder);
                HttpResponse response = client.execute(postRequest);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String buff = null;

                try {
                    while ((buff = bufferedReader.readLine()) != null) {
                        stringBuilder.append(buff + "\n");
                    }
                } finally {
                    inputStream.close();
                }
                // The body is returned directly, and any I/O error falls through to the empty
                // string below.
                return stringBuilder.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ActAlbumList albumListAct = ActAlbumList.albumListAct;
            ActAlbumListSub albumListSubAct = ActAlbumListSub.albumListSubAct;

            if(albumListAct != null) {			//앨범창 닫기
                albumListAct.finish();
            }

            if(albumListSubAct != null) {		//앨범서브창 닫기
                albumListSubAct.finish();
            }

            if(!"".contentEquals(result)) {
                dn.dnLog("d", result);
                // This local shadows the field and reads ActMain.mainAct again, so a main activity
                // created after this ClsDnApi still receives the result; nothing is delivered when
                // none exists.
                ActMain main = ActMain.mainAct;

                if(main != null) {
                    main.PostImageUploadComplete(result);
                }


            }
        }
    }

    /**
     * Uploads a list of images one after another in a single background run, marks only the final
     * one as last, and forwards each reply to the main activity as it arrives.
     */
    private class postImgeMultUploadTask extends AsyncTask<ArrayList<String>, Void, String> {
        String site_code = "";
        String unit_code = "";

        ActMain main = null;
        ActAlbumListSub albumListSub = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the site code, unit code and activity
            // references are captured once before any upload and shared by every image.
            site_code = dnApiCon.getString(R.string.site_code);
            unit_code = setting.getUnitCode();

            if(main == null) {
                main = ActMain.mainAct;
            }

            if(albumListSub == null) {
                albumListSub = ActAlbumListSub.albumListSubAct;
            }
        }

        @Override
        protected String doInBackground(ArrayList<String>... imgArr) {
            String result	 = "";
            // One security code serves every image in the batch.
            String s_code	 = dn.createSecurityCode();

            ArrayList<String> pathList = imgArr[0];
            if(pathList.size() > 0) {
                for(int i=0; i < pathList.size(); i++) {
                    String path = pathList.get(i);

                    String imgPath = "";
                    // Paths containing .gif are uploaded from the original file without copyImg;
                    // all other paths are copied into the cache folder first.
                    if(!path.contains(".gif")) {
                        imgPath = imageUtil.copyImg(path, dn.getCacheFolder());

                    } else {
                        imgPath = path;
                    }

                    dn.dnLog("d", path);

                    final int cnt = i;
                    String serverUrl = ApiUrl + "/android/post_img_upload.cm";

                    //업로드 대상 이미지
                    final File postFile = new File(imgPath);

                    //경계선
                    String boundary = "-------------" + System.currentTimeMillis();

                    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                    multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
                    multipartEntityBuilder.setBoundary(boundary);


                    // is_last is Y only for the final index, so three paths give N, N and Y, the
                    // reverse of postImgeUpload's rule.
                    multipartEntityBuilder.addPart("post_images", new FileBody(postFile));

                    //하나의 포스팅에 여러장의 이미지를 업로드 하기 위해서는 이미지의 시작과 끝을 알려야 한다.
                    multipartEntityBuilder.addTextBody("is_last", cnt == pathList.size()-1 ? "Y" : "N");	//n/y
                    //안드로이드는 is_image를 들어오지 않기 때문에 강제로 추가하기 위함
                    multipartEntityBuilder.addTextBody("temp", "Y");

                    //파라메터 추가 start
                    multipartEntityBuilder.addTextBody("site_code", site_code);
                    multipartEntityBuilder.addTextBody("unit_code", unit_code);
                    multipartEntityBuilder.addTextBody("s_code", s_code);
                    multipartEntityBuilder.addTextBody("target", "post");	//target : 이미지가 올라가기 위해서 선언 필요
                    multipartEntityBuilder.addTextBody("device_code", setting.getDeviceCode());
                    //파라메터 추가 end

                    try {
                        // Uploads are sequential: each execute blocks until its reply arrives
                        // before the next image starts, and a failed image is logged and skipped.
                        HttpClient client = new DefaultHttpClient();
                        HttpPost postRequest = new HttpPost(serverUrl);
                        HttpEntity builder = multipartEntityBuilder.build();
                        postRequest.setEntity(builder);
                        HttpResponse response = client.execute(postRequest);
                        InputStream inputStream = response.getEntity().getContent();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        StringBuilder stringBuilder = new StringBuilder();
                        String buff = null;

                        try {
                            while ((buff = bufferedReader.readLine()) != null) {
                                stringBuilder.append(buff + "\n");
                            }
                        } finally {
                            inputStream.close();
                        }
                        final String imgDataJson =  stringBuilder.toString();

                        if(!"".contentEquals(imgDataJson)) {
                            dn.dnLog("d", imgDataJson);
                            if(main != null) {
                                // The reply is passed to the UI thread through runOnUiThread so
                                // that PostImageUploadComplete runs there; the extra thread only
                                // schedules that call.
                                new Thread(new Runnable() { // 별도 쓰레드에서 할일 끝내고 다시 메인 쓰레드에 리턴할때 사용
                                    @Override
                                    public void run() {
                                        main.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {	//이쪽에서는 UI thread의 변경 작업이 가능하다.
                                                dn.dnLog("d", "ok");
                                                main.PostImageUploadComplete(imgDataJson);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                        // result keeps the last reply read, and onPostExecute receives that value.
                        result = imgDataJson;

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The album screens close once, after every image has been tried; each reply has
            // already gone to the main activity.
            super.onPostExecute(result);
            ActAlbumList albumListAct = ActAlbumList.albumListAct;
            ActAlbumListSub albumListSubAct = ActAlbumListSub.albumListSubAct;

            if(albumListAct != null) {			//앨범창 닫기
                albumListAct.finish();
            }

            if(albumListSubAct != null) {		//앨범서브창 닫기
                albumListSubAct.finish();
            }
        }
    }
}

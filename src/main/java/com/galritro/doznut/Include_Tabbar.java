/*
 * Builds a bottom tab bar and a pop-up option menu from a JSON description, and wires their clicks
 * to the main web view and activity. The constructor takes views shared by ActMain. view() then
 * reads sizes and items, converts sizes from dp to pixels, and starts one image download per tab
 * and per option item, each tagged with a position. addImage(position, bitmap) uses that position
 * to build the item, apply its attributes and append it to the tab row or the option list.
 * tabTagList, filled in addImage, lets saveBadgecnt find a tab by its type later, and the Handler
 * made in view() carries badge updates to the UI thread.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tabbar 자체 생성 및 초기화 관련 클래스.
 */
public class Include_Tabbar implements DoznutInterface{
    /**
     * Tag counter for tab icons. view() resets it and each addImage call for a tab advances it by
     * one. Click handlers read the tag back as an index into tabItems.
     */
    static int rivId = 0;
    /**
     * Last badge count given to saveBadgecnt. Because it is static, every instance shares it, and
     * addImage reads it to decide whether a newly added badge tab starts hidden (0) or shown.
     */
    static int badgecnt;
    ClsSetting setting;
    Context mContext;
    JSONObject tabCommonData =null, jsonObject=null;    // tab common data, 전체 tab data
    JSONArray tabItems=null, optionTabItems=null;   // tabItems list, optionMenuTabItemList(global var.)
    RelativeLayout badge_view=null;
    TextView badge_cnt =null;
    /**
     * Holds the most recently added tab icon; the rest of the same addImage call configures and
     * wires it through this field.
     */
    RoundedImageView tabbar_action;
    ImageView tabbar_option_action_image;
    TextView tabbar_option_action_text;
    /**
     * Loaded from the "common" JSON block in dp; view() overwrites them with pixel values, so they
     * are in pixels after view().
     */
    int tabHeight = 0, tabOptionMenuHeight=0, tabOptionMenuWidth=0;
    /**
     * clickItem is the row of the option item being built; optionClickSetting attaches its
     * listener to whatever this field holds, so it must be assigned first.
     */
    LinearLayout tabbar_linear, tabbar_option_linear, clickItem; //tab menu layout & option tabMenu layout
    ClsDn dn;
    ClsLang lang;   //  언어별 문자열
    /**
     * When two items share a type, the later position overwrites the earlier one.
     */
    JSONObject tabTagList;  // tabTagList 각 tab type별 index값
    View include_scroll;    //  include_scroll
    CardView tabbar_option_menu;    //  tabbar_option_menu (tab menu중 option menu global var.)
    FrameLayout option_menu_click_another_space;    //  option_menu 활성화 되었을때 ~이외에 부분 클릭시 none of option menu
    /**
     * Created in view() on the calling thread's looper; saveBadgecnt posts to it, so view() must
     * run first.
     */
    Handler handler; //  handler (for  runnable)

    /**
     * The constructor overwrites this, so it points at the most recently constructed instance.
     */
    public static Include_Tabbar include_Tabbar = null;
    /* =================================
     * constructor
     * =================================*/
    public Include_Tabbar(Context context, JSONObject json){
        this.mContext = context;
        this.jsonObject = json;
        setting = new ClsSetting(context);
        dn = new ClsDn(context);
        lang = new ClsLang(context);
        // These views come from ActMain's static fields, so ActMain must assign them before
        // construction; view() and the option-menu methods use them without null checks.
        include_scroll =  ActMain.include_scroll;
        tabbar_option_menu = ActMain.tabbar_option_menu;
        include_Tabbar = this;
        option_menu_click_another_space =  ActMain.option_menu_click_another_space;

        tabTagList = new JSONObject();
    }


    /*=================================
    * view method : view 호출시 시작 되는 일련의 프로세스 진행(view 초기화 & 세팅)
    * =================================*/
    public void view(){
        // Resetting the counter makes icon tags start at 0 again each time the bar is rebuilt.
        rivId = 0;
        handler = new Handler();    // handler setting
        tabbar_linear = (LinearLayout)include_scroll.findViewById(R.id.scroll_addView);    // tabbar_linear
        tabbar_option_linear = (LinearLayout)tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear); // tabbar_option_linear

        try{
            tabCommonData = jsonObject.getJSONObject("common");
            tabHeight = tabCommonData.getInt("height");
            tabOptionMenuHeight = tabCommonData.getInt("option_menu_height");
            tabOptionMenuWidth = tabCommonData.getInt("option_menu_width");

            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // Converts dp to px as value * densityDpi / 160: a height of 50 on a 480 dpi screen
            // gives 50 * 3 = 150 px, and at 160 dpi the value is unchanged.
            tabHeight = Math.round(tabHeight * (((float) metrics.densityDpi / 160)));
            tabOptionMenuHeight = Math.round(tabOptionMenuHeight * (((float) metrics.densityDpi / 160)));
            tabOptionMenuWidth = Math.round(tabOptionMenuWidth * (((float) metrics.densityDpi / 160)));

            tabItems = jsonObject.getJSONArray("items");

            // optionTabItems
            JSONObject optionTabInfo = tabItems.getJSONObject(tabItems.length() - 1);
            // The option list is read from the last element of items, which must carry an
            // "option_menu" array. Otherwise a JSONException jumps to the catch, no downloads
            // start and the bar is not made visible.
            optionTabItems = optionTabInfo.getJSONArray("option_menu");

            // tabbrbar height
            ViewGroup.LayoutParams height = include_scroll.getLayoutParams();
            height.height = tabHeight;
            include_scroll.setLayoutParams(height);

            ViewGroup.LayoutParams height_option = tabbar_option_menu.getLayoutParams();
            // The card is sized to hold every option row: 48 dp rows at 320 dpi become 96 px, and
            // three options give 288 px.
            height_option.height = tabOptionMenuHeight * optionTabItems.length();
            tabbar_option_menu.setLayoutParams(height_option);

            // add tab action image
            for(int i=0; i<tabItems.length(); i++){
                ClsDn.NetworkImageBitmapReturn networkImageBitmapReturn = null;
                try {
                    // Tab items get positions 0 to n-1, where n is the tab count; addImage treats
                    // every position below n as a tab.
                    networkImageBitmapReturn = new ClsDn.NetworkImageBitmapReturn(Include_Tabbar.this, "add", i);
                    networkImageBitmapReturn.execute(dn.getApiUrl() + tabItems.getJSONObject(i).getString("photo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for(int i=0; i<optionTabItems.length(); i++){
                ClsDn.NetworkImageBitmapReturn networkImageBitmapReturn = null;
                try {
                    // Option images continue the numbering after the tab items, so addImage tells
                    // them apart by the tab count.
                    networkImageBitmapReturn = new ClsDn.NetworkImageBitmapReturn(Include_Tabbar.this, "add", tabItems.length() + i);
                    networkImageBitmapReturn.execute(dn.getApiUrl() + optionTabItems.getJSONObject(i).getString("photo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Reached only when every required JSON read above succeeded.
            include_scroll.setVisibility(View.VISIBLE);

        }catch(JSONException ex){
            // A missing key in the common block or items aborts the rest of the setup; fields keep
            // whatever was assigned before the failure.
            dn.dnLog("e", ex.getMessage());
        }
    }// view


    /*=================================
    * getMaskedBitmap method()
    * ic_launcher 이미지로 라운드 drawable 생성 후 그 bitmap 반환 (전달된 bitmap은 사용하지 않음)
    * =================================*/
    private Bitmap getMaskedBitmap(Bitmap bitmap, float radius){
        Bitmap dummyImage = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(mContext.getResources(), dummyImage);
        dr.setCornerRadius(radius);
        dr.setAntiAlias(true);
        return dr.getBitmap();
    }


    /*=================================
   * addImage method
   * 각각의 tabMenu & optionTabMenu attribute setting(tabMenu function & option setting)
   * =================================*/
    @Override
    public void addImage(final int position, final Bitmap bitmap){

        // Defaults used whenever the attribute reads below fail.
        String bg_color="ffffff";
        int icon_height = 30, icon_width=30;
        Boolean is_icon_round = false, is_disable=false, is_badge=false;
        double disable_tab_icon_alpha=1;

        // setting the attributes
        try{
            // For option positions (at or above the tab count), the first getJSONObject fails, so
            // option rows always keep the defaults: white background, 30x30 icon, no badge and
            // alpha 1. For a tab, one missing key skips the reads after it, so those attributes
            // keep their defaults.
            is_icon_round = tabItems.getJSONObject(position).getBoolean("is_icon_round");
            is_disable = tabItems.getJSONObject(position).getBoolean("is_disable");
            is_badge = tabItems.getJSONObject(position).getBoolean("is_badge");
            // Stored as a percentage, so 40 becomes an alpha of 0.4; getLong drops any fractional
            // part first.
            disable_tab_icon_alpha = tabCommonData.getLong("disable_tab_icon_alpha") * 0.01;
            icon_width = tabItems.getJSONObject(position).getInt("icon_width");
            icon_height = tabItems.getJSONObject(position).getInt("icon_height");
            bg_color = tabItems.getJSONObject(position).getString("background_color");
        }catch(JSONException ex){
            dn.dnLog("e", ex.getMessage());
        }

        // tab layout inflator
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        String type="";
        LinearLayout tab_lay = (LinearLayout)inflater.inflate(R.layout.item_tabbar, null);

        // tabbar option menu layout inflator
        String optionTabMenuText = "";
        LinearLayout tabbar_option_lay = (LinearLayout)inflater.inflate(R.layout.item_tabbar_option_menu, null);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // The icon size is converted like the bar height: 30 dp at 240 dpi gives 45 px.
        int convertedHeight = Math.round(icon_height * (((float) metrics.densityDpi / 160)));
        int convertedWidth = Math.round(icon_width * (((float) metrics.densityDpi / 160)));

        // tabbar menu setting
        if(position < tabItems.length()){
            try{
                // The type is recorded with its position so saveBadgecnt can later find this tab
                // by type.
                type = tabItems.getJSONObject(position).getString("type");
                // put data to tagList
                tabTagList.put(type,position);
            }catch(JSONException ex){
                dn.dnLog("e", ex.getMessage());
            }
            tabbar_action = (RoundedImageView)tab_lay.findViewById(R.id.tab_round_icon);
            // Each tab gets weight 1 and the full bar height, so tabs share the row width equally.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight);
            params2.weight = 1.0f;
            tab_lay.setLayoutParams(params2);
            // bg_color is hex without the '#'. A malformed value makes Color.parseColor throw
            // IllegalArgumentException, which nothing here catches.
            tab_lay.setBackgroundColor(Color.parseColor("#"+bg_color));
            ViewGroup.LayoutParams layoutParams = tabbar_action.getLayoutParams();
            layoutParams.height  = convertedHeight;
            layoutParams.width  = convertedWidth;
            tabbar_action.setLayoutParams(layoutParams);
            tabbar_action.mutateBackground(false);

            tabbar_action.setImageBitmap(bitmap);
        }
        // tabbar_option_menu setting
        else if(position >= tabItems.length()){
            try{
                // Option positions are shifted back by the tab count: with 4 tabs, position 5
                // reads option index 1. The text is a key resolved through ClsLang.
                optionTabMenuText = optionTabItems.getJSONObject(position - tabItems.length()).getString("option_text");
                optionTabMenuText = lang.getLang(optionTabMenuText);
                type = optionTabItems.getJSONObject(position - tabItems.length()).getString("type");
                // put data to tagList
                tabTagList.put(type,position);
            }catch(JSONException ex){
                dn.dnLog("e", ex.getMessage());
            }
            tabbar_option_action_image = (ImageView)tabbar_option_lay.findViewById(R.id.option_image);
            tabbar_option_action_text = (TextView)tabbar_option_lay.findViewById(R.id.option_text);
            clickItem = (LinearLayout) tabbar_option_lay.findViewById(R.id.tabbar_option_menu_item);
            // Each option row is given the whole menu height (row height times option count) and
            // weight 1.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(tabOptionMenuWidth, tabOptionMenuHeight * optionTabItems.length());
            params2.weight = 1.0f;
            tabbar_option_lay.setLayoutParams(params2);
            tabbar_option_lay.setBackgroundColor(Color.parseColor("#"+bg_color));
            ViewGroup.LayoutParams layoutParams = tabbar_option_action_image.getLayoutParams();
            layoutParams.height  = convertedHeight;
            layoutParams.width  = convertedWidth;
            tabbar_option_action_image.setLayoutParams(layoutParams);
            tabbar_option_action_image.setImageBitmap(bitmap);

            ViewGroup.LayoutParams layoutParams2 = tabbar_option_action_text.getLayoutParams();
            layoutParams2.height  = convertedHeight;
            tabbar_option_action_text.setLayoutParams(layoutParams2);
            tabbar_option_action_text.setText(optionTabMenuText);
        }

        // 로그인 기능을 사용하지 않으면 my 탭 비활성화
        if("my".contentEquals(type) && !setting.isUseLogin()){
            tabbar_action.setAlpha((float)disable_tab_icon_alpha);
            tabbar_action.setEnabled(false);
        }

        // 뱃지 설정
        if(is_badge){
            badge_view = (RelativeLayout) tab_lay.findViewById(R.id.badge_view);
            badge_cnt = (TextView) tab_lay.findViewById(R.id.badge_cnt);
            // A zero count hides the badge. Any other count is shown through checkBadgecnt, so 150
            // appears as "99+".
            if(badgecnt == 0){
                badge_view.setVisibility(View.GONE);
            }else{
                badge_view.setVisibility(View.VISIBLE);
                badge_cnt.setText(checkBadgecnt(badgecnt));
            }
        }

        if(position < tabItems.length()){
            // 아이콘 라운드 설정
            tabbar_action.setOval(is_icon_round);

            // 비활성화 탭 설정
            if (is_disable){
                tabbar_action.setEnabled(false);
                tabbar_action.setAlpha((float)disable_tab_icon_alpha);
            }
            tabbar_action.setTag(rivId++);
            tabbar_action.setTileModeX(Shader.TileMode.REPEAT);
            tabbar_action.setTileModeY(Shader.TileMode.REPEAT);

            // Every tab except type "optionMenu" loads a URL into the main web view; the
            // "optionMenu" tab toggles the option card instead.
            if(!"optionMenu".contentEquals(type)){
                tabbar_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // An open option menu is closed before the new page loads.
                            if(checkOptionMenuVisible()){
                                turnOffOptionMenu();
                            }
                            String goUrl = tabItems.getJSONObject((int)view.getTag()).getString("url");
                            // URLs containing "openAppAction" are used as a format string, and
                            // setting.getLoginStatus() fills their placeholder; other URLs load
                            // unchanged.
                            if(goUrl.contains("openAppAction")){
                                ActMain.mainWb.loadUrl(String.format(goUrl, setting.getLoginStatus()));
                            }else{
                                ActMain.mainWb.loadUrl(goUrl);
                            }

                        }catch(org.json.JSONException ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }else{
                tabbar_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!checkOptionMenuVisible()){
                            turnOnOptionMenu();
                            // The overlay shown with the menu closes it on any tap outside the
                            // card; this listener is set again each time the menu opens.
                            option_menu_click_another_space.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    turnOffOptionMenu();
                                }
                            });
                        }else{
                            turnOffOptionMenu();
                        }
                    }
                });
            }
            // Tabs are appended in the order addImage is called, and saveBadgecnt and changeImage
            // index this row's children by that order.
            tabbar_linear.addView(tab_lay);
        }else if(position >= tabItems.length()){
            // clickItem was taken from this row just above, so the listener lands on this option
            // row.
            optionClickSetting(type);
            tabbar_option_linear.addView(tabbar_option_lay);
        }
    }// addImage method end


    /*=================================
    * checkOptionMenuVisible method : 현재 option menu 활성화 여부 체크
    * =================================*/
    public Boolean checkOptionMenuVisible(){
        // Only GONE counts as hidden; INVISIBLE is reported as visible.
        if(tabbar_option_menu.getVisibility() == View.GONE){
            return false;
        }else{
            return true;
        }
    }// checkOptionMenuVisible  end


    /*=================================
    * turnOnOptionMenu method : optionMenu On
    * 1. option menu 활성화
    * 2. option menu가 활성화 되었을때 ~이외에 부분 클릭시 none of option menu
    * =================================*/
    public void turnOnOptionMenu(){
        // The overlay is shown together with the card so that taps outside the card reach its
        // listener.
        tabbar_option_menu.setVisibility(View.VISIBLE);
        option_menu_click_another_space.setVisibility(View.VISIBLE);
    }// turnOnOptionMenu end


    /*=================================
    * turnOffOptionMenu method : optionMenu Off
    * option menu 비 활성화
    * =================================*/
    public void turnOffOptionMenu(){
        tabbar_option_menu.setVisibility(View.GONE);
        option_menu_click_another_space.setVisibility(View.GONE);
    }// turnOffOptionMenu end


    /*=================================
    * optionClickSetting method : optionMenu item event setting
    * option menu의 attrbute값에 따른 동작 구성
    * =================================*/
    public void optionClickSetting(String type){
        // Only these two types get a listener; a row of any other type has no click action.
        switch(type){
            case "optionMenuAppSetting":
                clickItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        turnOffOptionMenu();
                        Intent intent = new Intent(ActMain.mainAct, ActSetting.class);
                        ActMain.mainAct.startActivity(intent);
                    }
                });
                break;
            case "optionMenuAppFinish":
                clickItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishes the main activity directly, without hiding the menu first.
                        ActMain.mainAct.finish();
                    }
                });
                break;
        }
    }// optionClickSetting end

    /*=================================
    * changeImage method : tab menu 아이콘 이미지 교체
    * =================================*/
    @Override
    public void changeImage(final int position, final Bitmap bitmap){
        // position is a child index in tabbar_linear, so it is valid only for tab rows already
        // added. For any other value getChildAt returns null and the next line throws
        // NullPointerException.
        LinearLayout tab_lay = (LinearLayout)tabbar_linear.getChildAt(position);
        RoundedImageView tabbar_changeAction = (RoundedImageView)tab_lay.findViewById(R.id.tab_round_icon);
        tabbar_changeAction.setImageBitmap(bitmap);
        tabbar_linear.invalidate();
    }

    /*=================================
    * saveBadgecnt method : 뱃지 cnt 저장
    * =================================*/
    public void saveBadgecnt(String tag, final int cnt){
        // 전역변수 값 변동
        badgecnt = cnt;

        // 타겟 vadge view 설정
        try{
            // tag is an item type recorded by addImage. An unknown tag throws JSONException, which
            // is logged with no UI change, although badgecnt has already changed.
            int index = tabTagList.getInt(tag);
            LinearLayout tab_lay = (LinearLayout) tabbar_linear.getChildAt(index);
            final RelativeLayout badgeview = (RelativeLayout) tab_lay.findViewById(R.id.badge_view);
            final TextView badgecntview = (TextView) tab_lay.findViewById(R.id.badge_cnt);

            // 실행
            Runnable r = new Runnable() {
                public void run() {
                    // The guard reads the badge_cnt field, which addImage sets only after a badge
                    // tab was added; before that, the posted update does nothing.
                    if (badge_cnt != null) {
                        if (cnt == 0){
                            badgeview.setVisibility(View.GONE);
                        } else{
                            badgeview.setVisibility(View.VISIBLE);
                            badgecntview.setText(checkBadgecnt(cnt));
                        }
                    }

                }
            };
            // Posting through the handler from view() runs the change on that handler's thread, so
            // this method can be called from another thread.
            handler.post(r);
        }catch(JSONException ex){
            dn.dnLog("e", ex.getMessage());
        }
    }// saveBadgecnt end

    /*=================================
    * checkBadgecnt method : 뱃지 표시 제한 숫자 확인
    * =================================*/
    public String checkBadgecnt(int cnt){
        // Counts above 99 are capped in the text: 100 gives "99+" and 99 gives "99".
        if(cnt > 99){
            return "99+";
        }else{
            return cnt+"";
        }
    }

}// Include_Tabbar class end

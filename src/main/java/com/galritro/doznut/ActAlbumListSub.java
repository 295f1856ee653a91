/*
 * Shows the images of one folder, newest first and three to a row, and sends the paths the adapter
 * has collected to an upload call. A restored instance finishes at once; otherwise onCreate builds
 * its helpers and calls setLang, setAlbumListSub and setEvent in that order. getAlbumList queries
 * MediaStore for images whose folder path ends with the intent's listPath extra, and
 * setAlbumListSub packs them into DnAlbumListSubData rows for DnAlbumListSubAdapter. The upload
 * button chooses a ClsDnApi call by ClsSetting's album type, while finish and onDestroy release
 * view drawables and finish also empties the adapter's shared image arrays.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActAlbumListSub extends Activity {

    /**
     * Set in onCreate for any instance not restored from saved state; nothing in this class clears
     * it.
     */
    public static ActAlbumListSub albumListSubAct = null;
    private ClsLang lang = null;
    private ClsBackPressClose backPressClose = null;
    private ClsDn clsDn = null;
    private ClsDnApi dnApi = null;

    private RelativeLayout albumListSubNavigationBar = null;
    private TextView albumListSubUploadCnt = null;
    private FrameLayout albumListSubUploadCntBack = null;
    private TextView albumListSubUploadBtn = null;

    private ImageView albumListSubBack = null;

    private Context albumListSubCon = null;

    private List<DnAlbumListSubData> photoRowList = new ArrayList<DnAlbumListSubData>();

    /**
     * Static, so it outlives this instance and is reassigned each time setAlbumListSub runs;
     * finish and onDestroy unbind whatever view it holds at that moment.
     */
    public static ListView listGridView;
    private DnAlbumListSubAdapter adapter = null;

    private LinearLayout photoProgress = null;

    /**
     * Hides the progress overlay when run; it is built in setEvent.
     */
    private Runnable mRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing here also runs the overridden finish below before any view or adapter of this
        // instance exists.
        if (null != savedInstanceState) {
            //자동 복구된 경우 액티비티를 종료한다.
            finish();
        } else {
            setContentView(R.layout.act_album_list_sub);

            if(null == albumListSubCon){
                albumListSubCon = this;
            }
            albumListSubAct = this;

            if(null == lang){
                lang = new ClsLang(albumListSubCon);
            }

            if (null == photoProgress) {
                photoProgress = (LinearLayout) findViewById(R.id.photo_progress);
            }

            if(null == clsDn){
                clsDn = new ClsDn(albumListSubCon);
            }

            if(null == backPressClose){
                backPressClose = new ClsBackPressClose(this);
            }

            if (null == dnApi) {
                dnApi = new ClsDnApi(albumListSubCon);
            }

            initSetting();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the enter and exit animations for leaving this screen, after super.finish so they
        // replace the default transition.
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
        // Releases the list's drawables and then asks for garbage collection, which the runtime
        // treats only as a hint.
        unbindDrawables(listGridView);
        System.gc();

        // The three arrays are static on DnAlbumListSubAdapter, so reading them through adapter
        // does not throw even when adapter is still null, as after an early finish in onCreate.
        if(DnAlbumListSubAdapter.leftImgArray.size() > 0) {
            adapter.leftImgArray.clear();
        }
        if(DnAlbumListSubAdapter.centerImgArray.size() > 0) {
            adapter.centerImgArray.clear();
        }
        if(DnAlbumListSubAdapter.rightImgArray.size() > 0) {
            adapter.rightImgArray.clear();
        }
    }


    @Override
    protected void onDestroy() {
        // Unbinds again so the views are released even when the activity is destroyed without
        // going through finish.
        super.onDestroy();
        unbindDrawables(listGridView);
        System.gc();
    }


    /**
     * Walks the view tree depth-first. It clears each ImageView's image, detaches every
     * background's callback so the drawable stops pointing back at its view, and removes each
     * ViewGroup's background after its children.
     */
    private void unbindDrawables(View view) {
        // Null when no list view has been looked up yet.
        if( null == view ) {
            return;
        }

        if (view instanceof ImageView) {
            ImageView img = (ImageView)view;
            img.setImageDrawable(null);
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }


        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).setBackgroundResource(0);
        }
    }

    private void initSetting(){
        setLang();
        setAlbumListSub();

        setEvent();
    }

    private void setEvent(){

        if(null == albumListSubUploadCnt){
            albumListSubUploadCnt = (TextView) findViewById(R.id.album_list_sub_upload_cnt);
        }

        if(null == albumListSubUploadCntBack){
            albumListSubUploadCntBack = (FrameLayout) findViewById(R.id.album_list_sub_upload_cnt_back);
        }

        if(null == albumListSubUploadBtn){
            albumListSubUploadBtn = (TextView) findViewById(R.id.album_list_sub_upload_btn);
        }

        // Read on each click, so the album type in effect at click time decides the upload route.
        final ClsSetting setting = new ClsSetting(albumListSubCon);
        if (null == albumListSubNavigationBar) {
            albumListSubNavigationBar = (RelativeLayout) findViewById(R.id.album_list_sub_back_navigation_bar);
        }
        albumListSubNavigationBar.setBackgroundResource(R.color.pointColor);

        if (null == albumListSubBack) {
            albumListSubBack = (ImageView) findViewById(R.id.album_list_sub_back_close);
        }
        Drawable d = albumListSubBack.getBackground();
        // Multiply by white then add white saturates every channel, turning the icon white with
        // its alpha kept.
        d.setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"),
                Color.parseColor("#ffffff")));

        albumListSubBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        albumListSubUploadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown here; nothing in this handler hides it again.
                photoProgress.setVisibility(View.VISIBLE);
                // Copies the keys into a list so the loop indexes a fixed snapshot; each path is
                // then read from the adapter's map by its key.
                List<Object> alKeys = new ArrayList<Object>(adapter.uploadCntLinkedListImagePath.keySet());
                ArrayList<String> alKeysPost = new ArrayList<String>();
                // Walks the keys backwards, so keys in the order a, b, c are handled as c, b, a,
                // and a post upload receives them in that reversed order.
                for (int i = alKeys.size()-1; i >= 0; i--) {
                    final String imgStrPath = adapter.uploadCntLinkedListImagePath.get(alKeys.get(i));
                    // Every selected file is media-scanned whatever the album type.
                    clsDn.mediaScan(new File(imgStrPath));
                    // login has no upload step, join uploads each path with its own call, post
                    // collects paths for one call after the loop, and any other type only scans.
                    if("login".contentEquals(setting.getAlbumType())){

                    } else if("join".contentEquals(setting.getAlbumType())){
                        dnApi.setProfileImgeUpload(imgStrPath);
                    } else if("post".contentEquals(setting.getAlbumType())){
                        alKeysPost.add(imgStrPath);
                    }
                }

                // Called once, even with an empty list when no path was collected.
                if("post".contentEquals(setting.getAlbumType())){
                    dnApi.postImgeMultUpload(alKeysPost);
                }

                // The cache folder is scanned after the uploads are started, for every album type.
                String cacheFolder = clsDn.getCacheFolder();
                File cacheFolderFile = new File(cacheFolder);
                clsDn.mediaScan(cacheFolderFile);
            }
        });

        mRunnable = new Runnable() {
            public void run() {
                photoProgress.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Packs the images into rows of left, centre and right; for example, 5 images give rows
     * [1,2,3] and [4,5] with the second row's right slot unset, and 0 images give no rows and an
     * empty list.
     */
    private void setAlbumListSub() {
        String imageFirstName = "";
        String imageFirstFilePath = "";
        String imageFirstFileId = "";
        String imageSecondName = "";
        String imageSecondFilePath = "";
        String imageSecondFileId = "";
        String imageThirdName = "";
        String imageThirdFilePath = "";
        String imageThirdFileId = "";
        JSONArray jsonAlbumListSub = getAlbumList(albumListSubCon);
        int listCnt = jsonAlbumListSub.length();
        int listFirst = 1;
        int listSecond = 2;
        int listThird = 3;
        // 이미지를 세 개씩 묶어 한 행(왼쪽/가운데/오른쪽)으로 만든다.
        for (int i=0; i<jsonAlbumListSub.length(); i++) {
            // setCnt is the 1-based position; listFirst, listSecond and listThird hold the next
            // position that lands in the left, centre and right slots, each stepping by 3.
            int setCnt = i + 1;
            try {
                JSONObject jObj = jsonAlbumListSub.getJSONObject(i);

                if(setCnt == listFirst) {
                    imageFirstName = jObj.getString("imageName");
                    imageFirstFilePath = jObj.getString("imageFilePath");
                    imageFirstFileId = jObj.getString("imageFileId");
                } else if (setCnt == listSecond) {
                    imageSecondName = jObj.getString("imageName");
                    imageSecondFilePath = jObj.getString("imageFilePath");
                    imageSecondFileId = jObj.getString("imageFileId");
                } else if (setCnt == listThird) {
                    imageThirdName = jObj.getString("imageName");
                    imageThirdFilePath = jObj.getString("imageFilePath");
                    imageThirdFileId = jObj.getString("imageFileId");
                }

                // A row closes when its right slot is filled or the last image is reached, which
                // is what lets a short final row through.
                if(setCnt == listCnt || setCnt == listThird) {
                    DnAlbumListSubData data = new DnAlbumListSubData();
                    // A slot is set only when all three of its fields are non-empty; otherwise it
                    // keeps DnAlbumListSubData's default.
                    if (!"".contentEquals(imageFirstName) && !"".contentEquals(imageFirstFilePath) && !"".contentEquals(imageFirstFileId)) {
                        data.setLeftImageName(imageFirstName);
                        data.setLeftImageFilePath(imageFirstFilePath);
                        data.setLeftImageFileId(imageFirstFileId);
                    }
                    if (!"".contentEquals(imageSecondName) && !"".contentEquals(imageSecondFilePath) && !"".contentEquals(imageSecondFileId)) {
                        data.setCenterImageName(imageSecondName);
                        data.setCenterImageFilePath(imageSecondFilePath);
                        data.setCenterImageFileId(imageSecondFileId);
                    }
                    if (!"".contentEquals(imageThirdName) && !"".contentEquals(imageThirdFilePath) && !"".contentEquals(imageThirdFileId)) {
                        data.setRightImageName(imageThirdName);
                        data.setRightImageFilePath(imageThirdFilePath);
                        data.setRightImageFileId(imageThirdFileId);
                    }
                    photoRowList.add(data);
                    // Reset so a short final row carries no values from the previous full row.
                    imageFirstName = "";
                    imageFirstFilePath = "";
                    imageFirstFileId = "";
                    imageSecondName = "";
                    imageSecondFilePath = "";
                    imageSecondFileId = "";
                    imageThirdName = "";
                    imageThirdFilePath = "";
                    imageThirdFileId = "";
                }
                // Advanced after the row check, which compares against the current listThird; at
                // setCnt 3, for instance, listThird then becomes 6.
                if (setCnt == listFirst) {
                    listFirst = listFirst + 3;
                } else if (setCnt == listSecond) {
                    listSecond = listSecond + 3;
                } else if (setCnt == listThird) {
                    listThird = listThird + 3;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Looked up on every call and stored in the static field that finish and onDestroy unbind.
        listGridView = (ListView) findViewById(R.id.album_list_sub_list_grid);

        if(null == adapter){
            adapter = new DnAlbumListSubAdapter(this,photoRowList);
        }
        listGridView.setAdapter(adapter);
        listGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    // A fling empties the adapter's three image arrays; touch scrolling and idle
                    // leave them alone.
                    case SCROLL_STATE_FLING:
                        if(adapter.leftImgArray.size() > 0) {
                            adapter.leftImgArray.clear();
                        }
                        if(adapter.centerImgArray.size() > 0) {
                            adapter.centerImgArray.clear();
                        }
                        if(adapter.rightImgArray.size() > 0) {
                            adapter.rightImgArray.clear();
                        }
                        break;
                    case SCROLL_STATE_IDLE:
                        break;
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

            }
        });

    }

    /**
     * With a positive cnt, shows the badge with that number and the upload button; zero or less
     * hides both and leaves the old number in the hidden text. The views are found in setEvent, so
     * it must run after initSetting.
     */
    public void updateUploadCnt(int cnt) {
        if (cnt > 0) {
            albumListSubUploadCntBack.setVisibility(View.VISIBLE);
            albumListSubUploadCnt.setText(String.valueOf(cnt));
            albumListSubUploadBtn.setVisibility(View.VISIBLE);
        } else {
            albumListSubUploadCntBack.setVisibility(View.GONE);
            albumListSubUploadBtn.setVisibility(View.GONE);
        }
    }

    public JSONArray getAlbumList(Context con) {
        // The listPath extra must be present, because contains is called on it directly.
        String pickerPath = getIntent().getStringExtra("listPath");
        if(pickerPath.contains("'")) {
            // Doubles quotes because the path is pasted into an SQL literal, so O'Neil/ becomes
            // O''Neil/.
            pickerPath = pickerPath.replaceAll("'", "''");
        }
        JSONArray jsonAlbumListSub = new JSONArray();
        // An empty path returns an empty array without querying.
        if (!"".contentEquals(pickerPath)) {

            String[] projection = new String[] {
                    Media.BUCKET_DISPLAY_NAME,
                    Media.DATA,
                    Media._ID
            };
            // The % sits only at the front, so the folder part of the file path must end with
            // pickerPath: DCIM/Camera/ matches /sdcard/DCIM/Camera/a.jpg. Results come newest
            // first by DATE_TAKEN.
            final Cursor cursor = con.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, "replace(" + Media.DATA + ", " + Media.DISPLAY_NAME + ", '')" + " like" + " '%" + pickerPath + "'", null, Media.DATE_TAKEN + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Rows with any null or empty column are skipped.
                    if (cursor.getString(0) != null &&
                            cursor.getString(1) != null &&
                            cursor.getString(2) != null) {
                        JSONObject jObject;
                        if (!"".contentEquals(cursor.getString(0)) &&
                                !"".contentEquals(cursor.getString(1)) &&
                                !"".contentEquals(cursor.getString(2))) {
                            try {
                                jObject = new JSONObject();
                                // imageName takes column 0, the bucket display name, so every
                                // entry from one folder carries the same name, not the file's own
                                // name.
                                jObject.put("imageName", cursor.getString(0));
                                jObject.put("imageFilePath", cursor.getString(1));
                                jObject.put("imageFileId", cursor.getString(2));
                                jsonAlbumListSub.put(jObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return jsonAlbumListSub;
    }

    /*-- Function --*/
    private void setLang(){
        // Each name must be both a view id in this layout and a ClsLang key, or findViewById
        // returns null and setText throws.
        String [] langField = {
                "album_list_sub_back",
                "album_list_sub_upload_btn"
        };

        TextView[] langTag = new TextView[langField.length];
        for(int i=0;i<langField.length;i++){
            int tagID = this.getResources().getIdentifier(langField[i], "id", albumListSubCon.getPackageName());
            langTag[i] = (TextView) findViewById(tagID);
            langTag[i].setText(lang.getLang(langField[i]));
        }
    }
    /*-- Function 종료 --*/
}

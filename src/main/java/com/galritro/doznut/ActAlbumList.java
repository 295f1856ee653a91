/*
 * Shows the device's image folders, each with its newest image and its image count, in a list that
 * closes with an exit animation. On creation it sets the label text, then getAlbumList reads every
 * image's bucket name from MediaStore and runs a second query for each new folder to get its
 * newest image and count. setAlbumList turns the resulting JSON into DnAlbumListData items for
 * DnAlbumListAdapter, and setEvent colours the bar and wires the close icon to finish. A static
 * field exposes the live instance and is set only in onCreate.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActAlbumList extends Activity {

    ClsDn dn = null;

    /**
     * Points at the most recent instance that was not restored from saved state; nothing in this
     * class clears it.
     */
    public static ActAlbumList albumListAct = null;
    private ClsLang lang = null;
    private ClsBackPressClose backPressClose = null;

    private LinearLayout albumListCameraRollNavigationBar = null;
    private ImageView albumListCameraRollClose = null;

    private Context albumListCon = null;

    /**
     * Filled by setAlbumList before the adapter is built; the adapter receives this same list
     * object.
     */
    private List<DnAlbumListData> albumList = new ArrayList<DnAlbumListData>();

    private ListView listView = null;
    private DnAlbumListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is recreating the activity. Finishing here skips the
        // layout, the static instance and the MediaStore queries for that copy.
        if (null != savedInstanceState) {
            //자동 복구된 경우 액티비티를 종료한다.
            finish();
        } else {
            setContentView(R.layout.act_album_list);

            if(null == albumListCon){
                albumListCon = this;
            }

            if(null == lang){
                lang = new ClsLang(albumListCon);
            }

            if(null == backPressClose){
                backPressClose = new ClsBackPressClose(this);
            }

            albumListAct = this;

            dn = new ClsDn(albumListCon);
            initSetting();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so it replaces the default transition for this close; every path
        // that calls finish, the close icon included, gets it.
        overridePendingTransition(0, R.anim.anim_slide_out_bottom);
    }

    /**
     * Each step looks up views with findViewById, so it must run after setContentView in onCreate.
     */
    private void initSetting(){
        setLang();
        setAlbumList();
        setEvent();
    }

    private void setEvent(){
        if (null == albumListCameraRollNavigationBar) {
            albumListCameraRollNavigationBar = (LinearLayout) findViewById(R.id.album_list_camera_roll_navigation_bar);
        }
        albumListCameraRollNavigationBar.setBackgroundResource(R.color.pointColor);

        if (null == albumListCameraRollClose) {
            albumListCameraRollClose = (ImageView) findViewById(R.id.album_list_camera_roll_close);
        }
        Drawable d = albumListCameraRollClose.getBackground();
        // The filter multiplies each channel by 255/255 and then adds 255, clamped, so every pixel
        // turns white while keeping its alpha; for example, (10,20,30) becomes (255,255,255).
        d.setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"),
                Color.parseColor("#ffffff")));


        albumListCameraRollClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void setAlbumList() {
        // In the shown code getAlbumList never returns null, so this branch always runs and the
        // adapter is set even for an empty array.
        JSONArray jsonAlbumList = getAlbumList(albumListCon);
        if (null != jsonAlbumList) {
            for (int i=0; i<jsonAlbumList.length(); i++) {
                // Each entry has its own try, so a malformed entry is logged and skipped while the
                // rest still load.
                try {
                    JSONObject jObj = jsonAlbumList.getJSONObject(i);
                    String iListName = jObj.getString("imageListName");
                    // imageLastID was stored as the text of the _ID column; getLong converts
                    // numeric strings, so "1532" gives 1532.
                    Long iListLastID = jObj.getLong("imageLastID");
                    String iListPath = jObj.getString("imageListPath");
                    String iListFilePath = jObj.getString("imageListFilePath");
                    Long iListFileCnt = jObj.getLong("imageListFileCnt");

                    DnAlbumListData data = new DnAlbumListData();
                    data.setTitle(iListName);
                    data.setThumbnailUri(iListLastID);
                    data.setPath(iListPath);
                    data.setFilePath(iListFilePath);
                    data.setListFileCnt(iListFileCnt);
                    albumList.add(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(null == listView){
                listView = (ListView) findViewById(R.id.album_list);
            }

            // Built once, holding the albumList reference filled above.
            if(null == adapter){
                adapter = new DnAlbumListAdapter(this,albumList);
            }
            listView.setAdapter(adapter);
        }

    }

    /**
     * Returns one JSON object per distinct folder name, in the order the first query yields them,
     * with every value stored as a string. The array is empty when there are no images or the
     * query returns null.
     */
    public JSONArray getAlbumList(Context con) {
        JSONArray jsonAlbumList = new JSONArray();

        String[] projection = new String[] {
                Media.BUCKET_DISPLAY_NAME
        };
        // There is no selection, grouping or sort, so this walks one row per image, not one per
        // folder; duplicates are filtered below.
        final Cursor cursor = con.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        ArrayList<String> bucketIdGroup = new ArrayList<String>();
        int i = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                // Turns a bucket name into the folder suffix that the second query matches, so
                // Camera becomes Camera/. A null or empty name becomes an empty string and is
                // skipped by the check below.
                String tmpPath = (null == cursor.getString(0) || ("").contentEquals(cursor.getString(0))) ? "" : cursor.getString(0)+"/";
                if(tmpPath.contains("'")) {
                    // Doubles quotes because the name is pasted into an SQL literal: Bob's becomes
                    // Bob''s/, which LIKE reads back as Bob's/.
                    tmpPath = tmpPath.replaceAll("'", "''");
                }
                if(null != cursor.getString(0) && !"".contentEquals(cursor.getString(0))) {
                    boolean bucketFound = false;
                    for(i=0; i<bucketIdGroup.size(); i++) {
                        // Matching ignores case, so Camera/ and camera/ count as one folder and
                        // only the first one seen is queried.
                        if(bucketIdGroup.get(i).equalsIgnoreCase(tmpPath)) {
                            bucketIdGroup.add(tmpPath);
                            bucketFound = true;
                            break;
                        }
                    }
                    if(bucketFound) {
                        // Folders already seen jump straight to the next row, because continue
                        // skips the shared moveToNext at the bottom of the loop.
                        cursor.moveToNext();
                        continue;
                    } else {
                        // Recorded before the query so that later rows from the same folder take
                        // the branch above.
                        bucketIdGroup.add(tmpPath);
                        // 폴더별 최신 이미지 1건과 이미지 수
                        String[] projection2 = new String[] {
                                "replace(" + Media.DATA + ", " + Media.DISPLAY_NAME + ", '')",
                                Media._ID,
                                Media.BUCKET_DISPLAY_NAME,
                                Media.DATA,
                                "count(" + Media.DATA + ")",
                                "max(" + Media.DATE_TAKEN + ")"
                        };
                        // replace(_data, _display_name, '') strips the file name and leaves its
                        // folder. For example, /sdcard/DCIM/Camera/a.jpg gives
                        // /sdcard/DCIM/Camera/, which ends with /Camera/. count() without GROUP BY
                        // folds all matches into one row, whose other columns max() takes from the
                        // newest image, and "limit 1" rides on the sort-order argument.
                        final Cursor cursor2 = con.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection2, "replace(" + Media.DATA + ", " + Media.DISPLAY_NAME + ", '')" + " like" + " '%/" + tmpPath + "'", null, Media.DATE_TAKEN + " DESC limit 1");
                        // Only the last folder name is matched, so /a/Camera/ and /b/Camera/ fall
                        // into one result row with a combined count.
                        if (cursor2 != null && cursor2.getCount() > 0) {
                            cursor2.moveToFirst();
                            while (cursor2.isAfterLast() == false) {
                                // All five columns must be non-null and non-empty; otherwise the
                                // folder is left out of the result.
                                if (cursor2.getString(0) != null && cursor2.getString(1) != null && cursor2.getString(2) != null && cursor2.getString(3) != null && cursor2.getString(4) != null) {
                                    JSONObject jObject;
                                    if (!"".contentEquals(cursor2.getString(0)) && !"".contentEquals(cursor2.getString(1)) && !"".contentEquals(cursor2.getString(2)) && !"".contentEquals(cursor2.getString(3)) && !"".contentEquals(cursor2.getString(4))) {
                                        try {
                                            jObject = new JSONObject();
                                            jObject.put("imageListPath", cursor2.getString(0));
                                            // Column 1 is the _ID of the newest image;
                                            // setAlbumList reads it back as a number for the
                                            // thumbnail.
                                            jObject.put("imageLastID", cursor2.getString(1));
                                            jObject.put("imageListName", cursor2.getString(2));
                                            jObject.put("imageListFilePath", cursor2.getString(3));
                                            jObject.put("imageListFileCnt", cursor2.getString(4));
                                            jsonAlbumList.put(jObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                cursor2.moveToNext();
                            }
                            cursor2.close();
                        }
                    }
                }

                cursor.moveToNext();
            }

            cursor.close();
            bucketIdGroup.clear();
        } else if (cursor != null) {
            cursor.close();
        }

        return jsonAlbumList;
    }

    /*-- Function --*/
    private void setLang(){
        // Each name serves both as a view id in this layout and as the key passed to ClsLang. If a
        // name has no view, getIdentifier returns 0, findViewById returns null and setText throws.
        String [] langField = {
                "album_list_camera_roll"
        };

        TextView[] langTag = new TextView[langField.length];
        for(int i=0;i<langField.length;i++){
            int tagID = this.getResources().getIdentifier(langField[i], "id", albumListCon.getPackageName());
            langTag[i] = (TextView) findViewById(tagID);
            langTag[i].setText(lang.getLang(langField[i]));
        }
    }

}

/*
 * Feeds rows of three photos to a list view, binding each side through bindPhoto. Each thumbnail
 * comes from a static per-column cache keyed by row position, or is decoded by loadThumbnail on a
 * miss. A tap adds or removes the photo's id and path in uploadCntLinkedListImagePath. New picks
 * are refused once the count reaches the number parsed from the max_upload_cnt text, and after
 * each change the new size is reported to the hosting ActAlbumListSub. The caches are static and
 * keyed only by position, so every instance shares them, and they must be cleared whenever the
 * rows behind the positions change.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belvatix.doznut.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The photos of one folder, three to a row. A tap selects or unselects a photo; the selection
 * keeps the order of the taps and maps each photo's id to its file path.
 */
public class DnAlbumListSubAdapter extends BaseAdapter {
    /** Thumbnails loaded for each column, by row; clearing them frees the bitmaps to the GC. */
    public static HashMap<Integer, Bitmap> leftImgArray = new HashMap<>();
    public static HashMap<Integer, Bitmap> centerImgArray = new HashMap<>();
    public static HashMap<Integer, Bitmap> rightImgArray = new HashMap<>();

    /** Thumbnails are decoded at about this many pixels on their longer side. */
    private static final int THUMB_SIZE = 240;

    /**
     * Removing a photo and tapping it again moves it to the end, since a LinkedHashMap orders keys
     * by their latest insertion after a removal.
     */
    public LinkedHashMap<String, String> uploadCntLinkedListImagePath = new LinkedHashMap<>();

    private Activity act;
    private List<DnAlbumListSubData> listDatas;
    private LayoutInflater inflater;
    private String maxUploadText;
    private int maxUploadCnt;

    public DnAlbumListSubAdapter(Activity act, List<DnAlbumListSubData> listDatas) {
        this.act = act;
        this.listDatas = listDatas;
        inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // The limit is the number in the max_upload_cnt text, which is also what the user is told.
        maxUploadText = new ClsLang(act).getLang("max_upload_cnt");
        // The first run of digits is the limit: a text such as "Up to 10 photos" gives 10. A digit
        // run above Integer.MAX_VALUE would make parseInt throw.
        Matcher number = Pattern.compile("\\d+").matcher(maxUploadText);
        // With no digit in the text the limit is Integer.MAX_VALUE, so picks are never refused.
        maxUploadCnt = number.find() ? Integer.parseInt(number.group()) : Integer.MAX_VALUE;
    }

    @Override
    public int getCount() {
        return listDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return listDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only stay stable while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so bindPhoto resets every image, visibility and listener that a
        // reused row carries from its previous position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.act_album_list_sub_item, parent, false);
        }
        DnAlbumListSubData data = listDatas.get(position);
        bindPhoto(convertView, R.id.album_list_sub_left_img, R.id.album_list_sub_left_check, leftImgArray, position,
                data.getLeftImageFileId(), data.getLeftImageFilePath());
        bindPhoto(convertView, R.id.album_list_sub_center_img, R.id.album_list_sub_center_check, centerImgArray, position,
                data.getCenterImageFileId(), data.getCenterImageFilePath());
        bindPhoto(convertView, R.id.album_list_sub_right_img, R.id.album_list_sub_right_check, rightImgArray, position,
                data.getRightImageFileId(), data.getRightImageFilePath());
        return convertView;
    }

    private void bindPhoto(View row, int imgId, int checkId, HashMap<Integer, Bitmap> column, int position,
                           final String fileId, final String filePath) {
        final ImageView img = (ImageView) row.findViewById(imgId);
        final View check = row.findViewById(checkId);
        // An empty side, as on a short last row, stays INVISIBLE rather than GONE so the other
        // photos keep their columns. Its listener is cleared so a recycled view cannot select an
        // old photo.
        if (fileId == null || filePath == null) {
            img.setImageDrawable(null);
            img.setVisibility(View.INVISIBLE);
            check.setVisibility(View.GONE);
            img.setOnClickListener(null);
            return;
        }
        // A miss decodes on the UI thread. A failed decode stores null, which get returns again,
        // so that photo is decoded anew on every bind.
        Bitmap thumb = column.get(position);
        if (thumb == null) {
            thumb = loadThumbnail(filePath);
            column.put(position, thumb);
        }
        img.setImageBitmap(thumb);
        img.setVisibility(View.VISIBLE);
        // The check mark follows the selection map rather than the view, so recycled rows show the
        // right state.
        check.setVisibility(uploadCntLinkedListImagePath.containsKey(fileId) ? View.VISIBLE : View.GONE);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadCntLinkedListImagePath.containsKey(fileId)) {
                    uploadCntLinkedListImagePath.remove(fileId);
                    check.setVisibility(View.GONE);
                } else if (uploadCntLinkedListImagePath.size() >= maxUploadCnt) {
                    ClsDn.showToast(act, maxUploadText);
                    return;
                } else {
                    uploadCntLinkedListImagePath.put(fileId, filePath);
                    check.setVisibility(View.VISIBLE);
                }
                ((ActAlbumListSub) act).updateUploadCnt(uploadCntLinkedListImagePath.size());
            }
        });
    }

    private Bitmap loadThumbnail(String filePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while one more halving would still leave the longer side at
        // least THUMB_SIZE. For a 4000-pixel side it goes 1, 2, 4, 8, 16 and stops because 4000/32
        // = 125 < 240, decoding about 250 pixels. A side under 480 keeps size 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMB_SIZE) {
            options.inSampleSize *= 2;
        }
        // If the file can't be decoded this returns null, and setImageBitmap(null) then shows
        // nothing.
        return BitmapFactory.decodeFile(filePath, options);
    }
}

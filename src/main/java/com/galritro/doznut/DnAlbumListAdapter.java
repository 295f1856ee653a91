/*
 * Fills a list with one row per album from DnAlbumListData items, showing a thumbnail loaded from
 * a local file, the title and the file count. Rows are recycled through a view holder kept in each
 * view's tag. Images load through the shared Universal Image Loader singleton, which the
 * constructor configures. Tapping a row opens ActAlbumListSub with that album's path through
 * ClsDn.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.List;

import volley.DnLruBitmapCache;

public class DnAlbumListAdapter extends BaseAdapter {
	private Activity albumListAdapterAct = null;
	private LayoutInflater inflater = null;
	private List<DnAlbumListData> listDatas = null;
	private DnLruBitmapCache dnLruBitmapCache = null;
	private ClsDn dn = null;
	private DisplayImageOptions options = null;

	/**
	 * All fields are null at this point, so every check passes. The constructor keeps the given
	 * activity and list reference, and getCount and getView read that list directly.
	 */
	public DnAlbumListAdapter(Activity albumListAdapterAct, List<DnAlbumListData> listDatas){
		if(this.albumListAdapterAct == null){
			this.albumListAdapterAct = albumListAdapterAct;
		}
		if(this.listDatas == null){
			this.listDatas = listDatas;
		}

		if(this.dnLruBitmapCache == null){
			dnLruBitmapCache = new DnLruBitmapCache();
		}

		if(this.dn == null){
			dn = new ClsDn(this.albumListAdapterAct);
		}

		if(this.inflater == null){
			inflater=(LayoutInflater)this.albumListAdapterAct.getSystemService(this.albumListAdapterAct.LAYOUT_INFLATER_SERVICE);
		}

		// Loads run at two below normal thread priority, LIFO serves the most recently requested
		// thumbnails first, and only one size per image is kept in memory. Disk cache files are
		// named by the MD5 of the image URL.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.albumListAdapterAct)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();

		// init acts on the process-wide singleton that every displayImage call in getView uses.
		ImageLoader.getInstance().init(config);
		// Shows album_loding_mg while an image loads, caches results in memory and on disk, and
		// applies EXIF orientation.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.album_loding_mg) // resource or drawable
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}

	@Override
	public int getCount() {
		return this.listDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return listDatas.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; there is no separate stable id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		// Child views are inflated and looked up only for a new row; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.act_album_list_item, null);
			holder = new viewHolder();
			holder.albumListBtn = (LinearLayout)convertView.findViewById(R.id.album_list_btn);
			holder.thumbNail = (ImageView) convertView.findViewById(R.id.album_list_img);
			holder.title = (TextView) convertView.findViewById(R.id.album_list_subject);
			holder.albumListCnt = (TextView) convertView.findViewById(R.id.album_list_cnt);
			convertView.setTag(holder);
		}else{
			holder = (viewHolder) convertView.getTag();
		}

		DnAlbumListData dnAlbumListData = listDatas.get(position);

		final String listPath = dnAlbumListData.getPath();
		final String thumbUrl = "file://"+dnAlbumListData.getFilePath();

		ImageLoader.getInstance().displayImage(thumbUrl, holder.thumbNail, options);

		holder.title.setText(dnAlbumListData.getTitle());
		holder.albumListCnt.setText(dnAlbumListData.getListFileCnt().toString());
		// The listener is replaced on every bind, so a recycled row opens the album it now shows,
		// not the one it first held.
		holder.albumListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String,String> extra = new HashMap<>();
				extra.put("listPath",listPath);
				dn.moveActivityDatas(albumListAdapterAct, ActAlbumListSub.class, extra);
				// Applies the anim_slide_in_right and anim_hold transition to the activity just
				// started.
				albumListAdapterAct.overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_hold);
			}
		});
		return convertView;
	}

	private class viewHolder {
		LinearLayout albumListBtn = null;
		ImageView thumbNail = null;
		TextView title = null;
		TextView albumListCnt = null;

	}
}

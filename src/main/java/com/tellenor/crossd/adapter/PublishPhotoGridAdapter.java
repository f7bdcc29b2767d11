/*
 * Shows the images chosen for a post, one cell per list entry. An entry flagged isActionPic draws
 * the system add icon instead of a photo. Each cell caches its ImageView in the view tag, and
 * photos load from local paths through the shared image loader with the app-wide display options.
 */
package com.tellenor.crossd.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.ImageItem;
import com.tellenor.crossd.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 发布页的已选图片，isActionPic的一格是添加按钮
 */
public class PublishPhotoGridAdapter extends BaseAdapter {

	private Activity context;
	private List<ImageItem> dataList;

	public PublishPhotoGridAdapter(Activity context, List<ImageItem> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_grid, parent, false);
			imageView = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}

		ImageItem item = dataList.get(position);
		if (item.isActionPic) {
			// Cancels any load started while this recycled ImageView showed a photo, so that photo
			// does not arrive later over the add icon.
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.setImageResource(android.R.drawable.ic_input_add);
		} else {
			// 编辑过的图片没有缩略图
			String path = StringUtil.isNotEmpty(item.thumbnailPath) ? item.thumbnailPath : item.imagePath;
			// Uses the thumbnail path when it is non-empty and the full image otherwise; the
			// loader needs a file URI, hence the prefix.
			ImageLoader.getInstance().displayImage("file://" + path,
					imageView, MyApplication.imageDisplayOptions);
		}
		return convertView;
	}
}

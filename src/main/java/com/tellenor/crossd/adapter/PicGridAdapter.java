/*
 * Shows a grid of remote thumbnails in which each list entry is an image key. The URL is the image
 * host prefix, then the key, then a fixed query suffix. The cell's ImageView itself is stored as
 * the view tag, so no holder class is needed.
 */
package com.tellenor.crossd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 相册缩略图网格，数据是图片的key
 */
public class PicGridAdapter extends BaseAdapter {

	private Context context;
	private List<String> dataList;

	public PicGridAdapter(Context context, List<String> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the image key string at this position.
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

		// For example, key "abc" loads from the host prefix plus "abc" plus the suffix, using the
		// app-wide display options.
		ImageLoader.getInstance().displayImage(
				"http://image.app.example/" + dataList.get(position) + "?imageView2/1/w/320/h/320",
				imageView, MyApplication.imageDisplayOptions);
		return convertView;
	}
}

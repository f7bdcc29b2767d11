/*
 * Fills a photo-picking grid whose first cell is a camera tile and whose later cells show album
 * images from the list, offset by one. getCount adds one cell for the camera, and getView maps
 * position p to list index p-1. Cells are recycled through a Holder kept in the view tag. A
 * selection mark shows for items flagged isSelected.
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
 * 相册网格：第一格是拍照，后面是相册图片及选中标记
 */
public class PhotoListAdapter extends BaseAdapter {

	private Activity context;
	private List<ImageItem> dataList;

	public PhotoListAdapter(Activity context, List<ImageItem> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// The extra cell is the camera tile at position 0, so an empty list still yields one cell.
		return dataList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_grid, parent, false);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image);
			holder.selectView = (ImageView) convertView.findViewById(R.id.select_mark);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		if (position == 0) {
			// A recycled cell may still have a pending load from an album position; cancelling it
			// keeps that photo from later covering the camera icon.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
			holder.imageView.setImageResource(android.R.drawable.ic_menu_camera);
			holder.selectView.setVisibility(View.GONE);
		} else {
			// Position 1 maps to index 0, position 2 to index 1, and so on.
			ImageItem item = dataList.get(position - 1);
			// The thumbnail is used when non-empty, otherwise the full image; both are local
			// paths, passed to the loader as file URIs.
			String path = StringUtil.isNotEmpty(item.thumbnailPath) ? item.thumbnailPath : item.imagePath;
			ImageLoader.getInstance().displayImage("file://" + path,
					holder.imageView, MyApplication.imageDisplayOptions);
			holder.selectView.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	class Holder {
		private ImageView imageView;
		private ImageView selectView;
	}
}

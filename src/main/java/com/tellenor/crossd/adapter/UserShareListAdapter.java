/*
 * Lists one user's shares on their profile page, showing the creation time, the first image and
 * the description of each share. Views come from a Holder cached in the row's tag. The image URL
 * is built from the host prefix, the first key of the share's comma-separated imgs, and a fixed
 * query suffix.
 */
package com.tellenor.crossd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.util.DateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 用户主页的动态列表
 */
public class UserShareListAdapter extends BaseAdapter {

	private Context context;
	private List<Share> dataList;

	public UserShareListAdapter(Context context, List<Share> dataList) {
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
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.item_user_share, null);
			holder.createTimeView = (TextView) convertView.findViewById(R.id.create_time);
			holder.shareImgView = (ImageView) convertView.findViewById(R.id.share_img);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Share share = dataList.get(position);
		// The pattern shows month, day, hour and minute with no year, in the device's default time
		// zone.
		holder.createTimeView.setText(DateUtil.longToStr(share.createTime, "MM月dd号 HH:mm"));
		// "a,b" yields key "a"; a single key with no comma is used whole, and imgs must be
		// non-null.
		ImageLoader.getInstance().displayImage(
				"http://image.sharing.example/" + share.imgs.split(",")[0] + "?imageView2/1/w/320/h/320",
				holder.shareImgView, MyApplication.imageDisplayOptions);
		holder.descriptionView.setText(share.description);
		return convertView;
	}

	class Holder {
		private TextView createTimeView;
		private ImageView shareImgView;
		private TextView descriptionView;
	}
}

/*
 * Lists praise entries: who praised which share. Each row shows the praiser's avatar, nickname and
 * time, plus the first image and the text of the praised share. Rows are inflated once, their
 * child views are cached in a Holder kept in the view tag, and the row is rebound on reuse.
 * Tapping the avatar opens UserActivity with the praiser's userId in the "userId" extra.
 */
package com.tellenor.crossd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Praise;
import com.tellenor.crossd.util.DateUtil;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.activity.UserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 赞过我的：谁赞了我的哪条分享
 */
public class PraiseListAdapter extends BaseAdapter {

	private Context context;
	private List<Praise> dataList;

	public PraiseListAdapter(Context context, List<Praise> dataList) {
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
			convertView = View.inflate(context, R.layout.item_praise, null);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
			holder.createTimeView = (TextView) convertView.findViewById(R.id.create_time);
			holder.shareImgView = (ImageView) convertView.findViewById(R.id.share_img);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Final so that the click listener below can capture this row's praise.
		final Praise praise = dataList.get(position);
		// With no avatar key, the default profile drawable is set directly instead of calling the
		// loader; on a recycled row this replaces the earlier user's avatar.
		if (StringUtil.isNotEmpty(praise.avatar)) {
			ImageLoader.getInstance().displayImage(
					"http://image.sharing.example/" + praise.avatar,
					holder.avatarView, MyApplication.imageDisplayOptions);
		} else {
			holder.avatarView.setImageResource(R.drawable.ig_profile_photo_default);
		}
		holder.nicknameView.setText(praise.nickname);
		// Formats the millisecond timestamp as year-month-day, two spaces, then hours and minutes,
		// in the device's default time zone.
		holder.createTimeView.setText(DateUtil.longToStr(praise.createTime, "yyyy-MM-dd  HH:mm"));
		// Only the first key of the comma-separated imgs is shown, so "a,b,c" gives "a"; imgs must
		// be non-null here.
		ImageLoader.getInstance().displayImage(
				"http://image.sharing.example/" + praise.imgs.split(",")[0] + "?imageView2/1/w/320/h/320",
				holder.shareImgView, MyApplication.imageDisplayOptions);
		holder.descriptionView.setText(praise.description);

		// 头像点击
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("userId", praise.userId);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when the row is first inflated.
	 */
	class Holder {
		private ImageView avatarView;
		private TextView nicknameView;
		private TextView createTimeView;
		private ImageView shareImgView;
		private TextView descriptionView;
	}
}

/*
 * Lists users with their avatar, nickname and signature, reusing rows through a Holder kept in the
 * view tag. The avatar loads from the image host when the user has an avatar key; otherwise the
 * row shows the default profile drawable. getItem returns the User and getItemId the position.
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
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

	private Context context;
	private List<User> dataList;

	public UserListAdapter(Context context, List<User> dataList) {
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
			convertView = View.inflate(context, R.layout.item_user, null);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
			holder.signView = (TextView) convertView.findViewById(R.id.sign);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		User user = dataList.get(position);
		// The else branch matters for recycled rows: setting the default image clears the avatar
		// left by the user this row showed before.
		if (StringUtil.isNotEmpty(user.avatar)) {
			ImageLoader.getInstance().displayImage(
					"http://image.sharing.example/" + user.avatar,
					holder.avatarView, MyApplication.imageDisplayOptions);
		} else {
			holder.avatarView.setImageResource(R.drawable.ig_profile_photo_default);
		}
		holder.nicknameView.setText(user.nickname);
		holder.signView.setText(user.sign);
		return convertView;
	}

	/**
	 * Holds the three child views found when the row was inflated, so rebinding skips the lookups.
	 */
	class Holder {
		private ImageView avatarView;
		private TextView nicknameView;
		private TextView signView;
	}
}

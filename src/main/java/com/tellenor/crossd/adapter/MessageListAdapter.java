/*
 * Shows a message-centre list in which the first two rows are fixed entries and the later rows are
 * per-sender entries, all read as Message objects from an untyped list. Rows 0 and 1 get bundled
 * icons, while later rows load the sender's avatar or a default picture. Each row shows a nickname
 * and a count badge that is hidden when the count is zero.
 */
package com.tellenor.crossd.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Message;
import com.tellenor.crossd.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	private Activity context;
	/**
	 * Declared as Object, but getView casts every element to Message, so any other element type
	 * throws ClassCastException.
	 */
	private List<Object> dataList;

	private int TYPE_FIXED = 0;
	private int TYPE_MSG = 1;

	public MessageListAdapter(Activity context, List<Object> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return (dataList != null) ? dataList.size() : 0;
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
	public int getItemViewType(int position) {
		// Positions 0 and 1 report TYPE_FIXED and all later positions report TYPE_MSG, so the list
		// only passes recycled views between rows of the same type.
		return (position < 2) ? TYPE_FIXED : TYPE_MSG;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, here 0 and 1.
		return 2;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message message = (Message) dataList.get(position);
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Both view types inflate this same layout, so one Holder shape serves every row.
			convertView = View.inflate(context,
					R.layout.item_message_fixed, null);
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.avatar);
			holder.nicknameView = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.messageCountView = (TextView) convertView
					.findViewById(R.id.message_cont);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// The icon is chosen by position, not by message content: position 1 always shows the
		// bundled icon even when message.avatar is set.
		if (position == 0) {
			holder.avatarView
					.setImageResource(R.drawable.messagescenter_comments);
		} else if (position == 1) {
			holder.avatarView
					.setImageResource(R.drawable.messagescenter_good);
		} else if (StringUtil.isNotEmpty(message.avatar)) {
			ImageLoader.getInstance().displayImage(
					"http://image.sharing.example/" + message.avatar,
					holder.avatarView, MyApplication.imageDisplayOptions);
		} else {
			holder.avatarView
					.setImageResource(R.drawable.ig_profile_photo_default);
		}
		holder.nicknameView.setText(message.nickname);
		// Appending "" turns the int into text; passing the bare int would be read as a string
		// resource id.
		holder.messageCountView.setText(message.messageCount + "");
		// Both branches set visibility explicitly because a recycled row may still have the badge
		// hidden from an earlier zero count.
		if (message.messageCount == 0) {
			holder.messageCountView.setVisibility(View.GONE);
		} else {
			holder.messageCountView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	class Holder {
		private ImageView avatarView;
		private TextView nicknameView;
		private TextView messageCountView;
	}
}

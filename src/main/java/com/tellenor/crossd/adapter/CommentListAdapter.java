/*
 * Binds a list of Comment records to list rows, reusing each inflated row through a Holder kept in
 * the view's tag. Each row shows the commenter's avatar, nickname, formatted time and text, plus a
 * thumbnail of the first image of the commented share and the signed-in user's nickname. Image
 * URLs are built by prefixing stored keys with the image host. Tapping reply opens
 * ShareCommentActivity with the share and the replied-to user, and tapping the avatar or nickname
 * opens UserActivity for the commenter.
 */
package com.tellenor.crossd.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Comment;
import com.tellenor.crossd.util.DateUtil;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.activity.ShareCommentActivity;
import com.tellenor.crossd.views.activity.UserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	/**
	 * Backing list, read by position in getView; a null list counts as empty in getCount, so
	 * getView is then never asked for a row.
	 */
	private List<Comment> dataList;
	private Context context;

	public CommentListAdapter(Context context, List<Comment> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return (dataList != null) ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers must read comments from the list passed to
		// the constructor, not through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;

		// A row is inflated only when no recycled view is offered; otherwise the Holder stored in
		// its tag is reused, which skips the findViewById lookups.
		if (convertView == null) {
			holder = new Holder();

			convertView = View.inflate(context, R.layout.item_comment_user,
					null);
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.avatar);
			holder.nicknameView = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.createTimeView = (TextView) convertView
					.findViewById(R.id.create_time);
			holder.actionReply = (TextView) convertView
					.findViewById(R.id.action_reply);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.content);
			holder.shareImgView = (ImageView) convertView
					.findViewById(R.id.share_img);
			holder.myNameView = (TextView) convertView
					.findViewById(R.id.my_name);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.description);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Comment comment = dataList.get(position);

		// An empty avatar key falls back to the bundled default picture, so a recycled row never
		// keeps the previous comment's avatar.
		if (StringUtil.isNotEmpty(comment.avatar)) {
			ImageLoader.getInstance().displayImage(
					"http://image.sharing.example/" + comment.avatar,
					holder.avatarView, MyApplication.imageDisplayOptions);
		} else {
			holder.avatarView
					.setImageResource(R.drawable.ig_profile_photo_default);
		}

		holder.nicknameView.setText(comment.nickname);
		holder.createTimeView.setText(DateUtil.longToStr(comment.createTime,
				"yyyy-MM-dd  HH:mm"));
		holder.contentView.setText(comment.content);

		// Only the first comma-separated image key is shown, with size parameters for 320 by 320
		// appended; for example imgs "a.jpg,b.jpg" gives the host prefix plus
		// "a.jpg?imageView2/1/w/320/h/320".
		String imgUrl = ("http://image.sharing.example/" + comment.imgs.split(",")[0]+ "?imageView2/1/w/320/h/320");
		
		ImageLoader.getInstance().displayImage(imgUrl, holder.shareImgView,
				MyApplication.imageDisplayOptions);
		// Shows the signed-in user's nickname, read from MyApplication at bind time, on every row
		// rather than the commenter's.
		holder.myNameView.setText("@"
				+ MyApplication.getCurrentUser().nickname);
		holder.descriptionView.setText(comment.description);

		// 回复该条评论
		holder.actionReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, ShareCommentActivity.class);
				Bundle bundle = new Bundle();
				// These three extras tell ShareCommentActivity which share the reply belongs to
				// and which user and nickname it answers.
				bundle.putInt("shareId", comment.shareId);
				bundle.putInt("replyUserId", comment.userId);
				bundle.putString("replyNickname", comment.nickname);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		// 头像点击
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Listeners are reassigned on every bind, so the final comment captured here
				// always belongs to the row currently shown, even after recycling.
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("userId", comment.userId);
				context.startActivity(intent);
			}
		});

		// 昵称点击
		holder.nicknameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("userId", comment.userId);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	class Holder {
		private ImageView avatarView;
		private TextView nicknameView;
		private TextView createTimeView;
		private TextView contentView;
		private TextView actionReply;
		private ImageView shareImgView;
		private TextView myNameView;
		private TextView descriptionView;
	}
}

/*
 * Renders the comments under one share, each row showing avatar, nickname, date and text. A
 * comment that answers another user starts with a reply prefix whose nickname part is a clickable
 * span opening that user's UserActivity, while taps on the avatar or nickname open the
 * commenter's. Rows reuse a ViewHolder held in the view tag, and the divider line is hidden on the
 * last row.
 */
package com.tellenor.crossd.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.MyClickableSpan;
import com.tellenor.crossd.entity.Comment;
import com.tellenor.crossd.util.DateUtil;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.activity.UserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ShareCommentListAdapter extends BaseAdapter {
	private Context context;
	private List<Comment> commentList;

	public ShareCommentListAdapter(Context context, List<Comment> commentList) {
		this.context = context;
		this.commentList = commentList;
	}

	@Override
	public int getCount() {
		return (commentList != null) ? commentList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the Comment itself; getView reads its item through here, so a null list yields
		// null, but getCount is then 0.
		return (commentList != null) ? commentList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final Comment item = (Comment) getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_comment, parent, false);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			// The avatar key is stored as a tag only when the row is first inflated, so the tag
			// records the avatar the view was created with.
			holder.avatarView.setTag(item.avatar);
			holder.nickView = (TextView) convertView.findViewById(R.id.comment_nick);
			holder.dateView = (TextView) convertView.findViewById(R.id.comment_date);
			holder.contentView = (TextView) convertView.findViewById(R.id.comment_content);
			holder.grayLineView = convertView.findViewById(R.id.gray_line);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are replaced on every bind so that each one captures the comment now in this
		// row.
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("userId", item.userId);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		holder.nickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("userId", item.userId);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// 阻止子控件获取焦点
		// If the tag names a different avatar than this comment's, the old bitmap is cleared
		// first, so the previous picture does not linger while the new one loads.
		if (StringUtil.isNotEmpty(holder.avatarView.getTag()) && !holder.avatarView.getTag().equals(item.avatar)) {
			holder.avatarView.setImageBitmap(null);
		}
		holder.nickView.setText(item.nickname);
		// The pattern gives month, day, hour and minute with Chinese month and day markers and no
		// year.
		holder.dateView.setText(DateUtil.longToStr(item.createTime, "MM月dd日 HH:mm"));
		// A positive replyUserId marks a reply; zero or a negative value shows the content
		// unchanged.
		if (item.replyUserId > 0) {
			// LinkMovementMethod is what lets the TextView deliver taps to the clickable span.
			holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
			final String prefixStr = item.replyNickname + "：";
			SpannableString spanString = new SpannableString("回复" + prefixStr + item.content);
			MyClickableSpan span = new MyClickableSpan(context) {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent();
					intent.setClass(context, UserActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("userId", item.replyUserId);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			};
			// The span starts at index 2, just after the two-character reply word, and ends after
			// the nickname and the full-width colon; for example replyNickname "ab" gives the
			// prefix "回复ab：" of length 5, so the span covers indices 2 to 5, "ab：".
			spanString.setSpan(span, 2, ("回复" + prefixStr).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.contentView.setText(spanString);

		} else {
			holder.contentView.setText(item.content);
		}
		// The avatar is loaded after the tag check above, falling back to the default picture when
		// the key is empty.
		if (StringUtil.isNotEmpty(item.avatar)) {
			ImageLoader.getInstance().displayImage(
					"http://image.sharing.example/" + item.avatar,
					holder.avatarView, MyApplication.imageDisplayOptions);
		} else {
			holder.avatarView.setImageResource(R.drawable.ig_profile_photo_default);
		}
		// The last position hides the divider and every other one shows it, which also restores
		// the divider on recycled rows.
		if (position == (commentList.size() - 1)) {
			holder.grayLineView.setVisibility(View.GONE);
		} else {
			holder.grayLineView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Public holder for the five child views found once per inflated row.
	 */
	public final class ViewHolder {
		public ImageView avatarView;
		public TextView nickView;
		public TextView dateView;
		public TextView contentView;
		public View grayLineView;
	}
}

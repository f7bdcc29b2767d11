/*
 * Feeds a timeline of shares into a list view and handles likes. getView binds each Share into a
 * cached ViewHolder: avatar, nickname, official badge, date, distance, a nine-grid of image
 * thumbnails, counts, like icon and a description whose topic title is a tappable span.
 * setListener then wires taps on like, avatar, nickname and description for that share. A like tap
 * changes the icon and count at once and calls doLike, which posts to the add or sub endpoint,
 * writes the new state into the Share only on success, and then refreshes the list so every row
 * redraws from its Share.
 */
package com.tellenor.crossd.adapter;

import android.app.Activity;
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
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.MyClickableSpan;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.util.DateUtil;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.activity.ShareActivity;
import com.tellenor.crossd.views.activity.TopicActivity;
import com.tellenor.crossd.views.activity.UserActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.preview.ClickNineGridViewAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareListAdapter extends BaseAdapter {

	private static final String TAG = "ShareListAdapter";

	private Activity context;
	/**
	 * Must be non-null: getCount and getItem call it with no null check.
	 */
	private List<Share> mListData;
	/**
	 * Built once from the activity and reused for every row inflation.
	 */
	private LayoutInflater mInflater;

	public ShareListAdapter(Activity context, List<Share> listData) {
		this.context = context;
		this.mListData = listData;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final Share share = (Share) getItem(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_share, null);
			viewHolder.avatarView = (ImageView) convertView
					.findViewById(R.id.avatar);
			viewHolder.nickNameView = (TextView) convertView
					.findViewById(R.id.nick_name);
			viewHolder.createTimeView = (TextView) convertView
					.findViewById(R.id.create_time);
			viewHolder.shareImageView = (NineGridView) convertView
					.findViewById(R.id.iv_ngrid_layout);
			// This tag is set only on first inflation, from the share at that position at the
			// time.
			viewHolder.shareImageView
					.setTag(share.imgs.split(",")[0]);
			viewHolder.descriptionView = (TextView) convertView
					.findViewById(R.id.share_description);
			viewHolder.commentActionView = convertView
					.findViewById(R.id.action_comment);
			viewHolder.likeActionView = convertView
					.findViewById(R.id.action_like);
			viewHolder.likeActionIconView = (ImageView) convertView
					.findViewById(R.id.action_like_icon);
			viewHolder.likeCountView = (TextView) convertView
					.findViewById(R.id.like_count);
			viewHolder.commentCountView = (TextView) convertView
					.findViewById(R.id.comment_count);
			viewHolder.distanceView = (TextView) convertView
					.findViewById(R.id.distance);
			viewHolder.officialView = convertView
					.findViewById(R.id.official);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		((ViewGroup) convertView)
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// 阻止子控件获取焦点
		if (StringUtil.isNotEmpty(share.avatar)) {
			ImageLoader.getInstance().displayImage(
					"http://image.sharing.example/" + share.avatar,
					viewHolder.avatarView, MyApplication.imageDisplayOptions);
		} else {
			viewHolder.avatarView
					.setImageResource(R.drawable.ig_profile_photo_default);
		}
		viewHolder.nickNameView.setText(share.nickname);
		// A userId of 1 shows the official badge and every other id hides it, which also resets
		// the badge on recycled rows.
		if(share.userId == 1){
			viewHolder.officialView.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.officialView.setVisibility(View.GONE);
		}
		viewHolder.createTimeView.setText(DateUtil.longToStr(share.createTime,
				"MM月dd号 HH:mm"));
		// Distance is truncated to whole kilometres, so 3.7 becomes "3km"; a null distance shows
		// the unknown label instead.
		if (share.distance != null) {
			viewHolder.distanceView.setText(share.distance.intValue() + "km");
		} else{
			viewHolder.distanceView.setText("未知");
		}
		//处理图片
		ArrayList<ImageInfo> imageInfo = new ArrayList<>();
        // Each comma-separated key yields one ImageInfo holding a thumbnail URL with 480 by 480
        // size parameters and a full-size URL; for example imgs "a,b" gives two grid cells.
        for(String url:share.imgs.split(",")){
        	ImageInfo info = new ImageInfo();
        	info.setThumbnailUrl("http://image.sharing.example/" + url+"?imageView2/1/w/480/h/480");
            info.setBigImageUrl("http://image.sharing.example/" + url);
            imageInfo.add(info);
        }
        // A fresh grid adapter is set on every bind, so a recycled row never keeps the previous
        // share's images.
        viewHolder.shareImageView.setAdapter(new ClickNineGridViewAdapter(context, imageInfo));
		viewHolder.likeCountView.setText(share.praiseCount + "");
		viewHolder.commentCountView.setText(share.commentCount + "");
		// A non-null praiseId means the current user has liked this share, which selects the
		// filled like icon; null selects the empty one.
		if (share.praiseId != null) {
			viewHolder.likeActionIconView
					.setImageResource(R.drawable.timeline_icon_like);
		} else {
			viewHolder.likeActionIconView
					.setImageResource(R.drawable.timeline_icon_unlike);
		}
		// Only a positive topicId shows a topic link; the topic title is put in front of the
		// description and made tappable.
		if (share.topicId != null && share.topicId > 0) {
			viewHolder.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
			SpannableString spanString = new SpannableString(share.topicTitle + share.description);
			MyClickableSpan span = new MyClickableSpan(context) {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent();
					intent.setClass(context, TopicActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("topicId", share.topicId);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			};
			// The span covers exactly the title at the start; for example title "#x#" and
			// description "hi" give "#x#hi" with the span over indices 0 to 3.
			spanString.setSpan(span, 0, share.topicTitle.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.descriptionView.setText(spanString);
		} else {
			viewHolder.descriptionView.setText(share.description);
		}
		// Listeners are bound after the views are filled, so each one captures the share now shown
		// in this row.
		setListener(viewHolder, share);
		return convertView;
	}

	private class ViewHolder {
		ImageView avatarView;
		TextView nickNameView;
		TextView createTimeView;
		NineGridView shareImageView;
		TextView descriptionView;
		View commentActionView;
		View likeActionView;
		TextView distanceView;
		ImageView likeActionIconView;
		TextView likeCountView;
		TextView commentCountView;
		View officialView;
	}

	/**
	 * Re-registers every click listener on each bind, replacing those left by the share a recycled
	 * row showed before.
	 */
	private void setListener(final ViewHolder viewHolder, final Share share) {
		viewHolder.likeActionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The branch follows the share's current like state; the icon and count change at
				// once, using praiseCount plus or minus one, while the Share object stays
				// unchanged until the server answers.
				if (share.praiseId != null) {
					viewHolder.likeActionIconView
							.setImageResource(R.drawable.timeline_icon_unlike);
					viewHolder.likeCountView.setText((share.praiseCount - 1)
							+ "");
					doLike(false, viewHolder, share);
				} else {
					viewHolder.likeActionIconView
							.setImageResource(R.drawable.timeline_icon_like);
					// doLike only queues an asynchronous request, so setting the count text after
					// it still happens before any response arrives.
					doLike(true, viewHolder, share);
					viewHolder.likeCountView.setText((share.praiseCount + 1)
							+ "");
				}
			}
		});

		// 头像点击
		viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("userId", share.userId);
				context.startActivity(intent);
			}
		});

		// 昵称点击
		viewHolder.nickNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("userId", share.userId);
				context.startActivity(intent);
			}
		});

		// share描述点击
		viewHolder.descriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, ShareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("shareId", share.id);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * flag true posts to the add endpoint and false to the sub endpoint; both send the current
	 * user's id and the share id.
	 */
	private void doLike(final boolean flag, final ViewHolder viewHolder,
			final Share share) {
		String url = "http://api.sharing.example/share/praise/add";
		if (!flag) {
			url = "http://api.sharing.example/share/praise/sub";
		}

		Map<String, String> paramMap = new HashMap<String, String>();
		// Both ids are sent as decimal strings in the POST parameters.
		paramMap.put("user_id", MyApplication.getCurrentUser().id + "");
		paramMap.put("share_id", share.id + "");

		BaseRequest baseRequest = new BaseRequest(Request.Method.POST, paramMap);
		// The built request is queued with TAG as its tag; its callbacks run later, when the
		// server answers or the request fails.
		MyRequestQueue.addToRequestQueue(
				baseRequest.getRequest(url, new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						// The Share changes only when ResponseHelper reports success: praiseId
						// becomes 1 or null and the count moves by one, so a count of 5 becomes 6
						// on a like.
						if (ResponseHelper.isSuccess(result)) {
							share.praiseId = flag ? 1 : null;
							share.praiseCount = flag ? share.praiseCount + 1
									: share.praiseCount - 1;
						}  else {
							Toast.makeText(context, "糟糕，系统好像有问题了",
									Toast.LENGTH_SHORT).show();
						}
						// rows show the share's own state again, whichever row it is in by now
						notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the Share is left as it was, so the refresh redraws
						// the icon and count from the unchanged state.
						VolleyExceptionHelper.helper(error);
						notifyDataSetChanged();
					}
				}), TAG);
	}
}

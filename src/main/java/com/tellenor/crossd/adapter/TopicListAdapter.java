/*
 * Binds topic rows. Each row has a cover image loaded from the image host by the topic's img key,
 * a title, a description, and two counters with fixed text labels. Rows are reused through a
 * Holder stored in the view tag, so child views are looked up only once per inflated row. getItem
 * returns the Topic and getItemId the position.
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
import com.tellenor.crossd.entity.Topic;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TopicListAdapter extends BaseAdapter {

	private Context context;
	private List<Topic> dataList;

	public TopicListAdapter(Context context, List<Topic> dataList) {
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
			convertView = View.inflate(context, R.layout.item_topic, null);
			holder.coverView = (ImageView) convertView.findViewById(R.id.cover);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
			holder.scanCountView = (TextView) convertView.findViewById(R.id.scan_count);
			holder.joinCountView = (TextView) convertView.findViewById(R.id.join_count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Topic topic = dataList.get(position);
		// The URL is the host prefix followed by the img key as it stands, with no query suffix,
		// unlike the share thumbnails.
		ImageLoader.getInstance().displayImage("http://image.sharing.example/" + topic.img,
				holder.coverView, MyApplication.imageDisplayOptions);
		holder.titleView.setText(topic.title);
		holder.descriptionView.setText(topic.description);
		// Each count is concatenated with its label, e.g. scanCount 12 shows "12" followed by the
		// visitors label; joinCount gets the posts label.
		holder.scanCountView.setText(topic.scanCount + "来访");
		holder.joinCountView.setText(topic.joinCount + "动态");
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	class Holder {
		private ImageView coverView;
		private TextView titleView;
		private TextView descriptionView;
		private TextView scanCountView;
		private TextView joinCountView;
	}
}

/*
 * Binds conversation summaries to message_item rows, each with an icon, a title, a subtitle and a
 * new-message marker. The Message type chooses where the icon and title come from. ACTIVITY and
 * HELPER use fixed drawables and string resources, GROUP uses a fixed drawable with the message's
 * own title, and PRIVATE loads the sender's photo by URL. Rows are recycled through a ViewHolder
 * kept in the view tag.
 */
package com.teltedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltedor.activity.R;
import com.teltedor.entity.Message;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;

import java.util.ArrayList;

public class MessagerListAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private Context context;
	private ArrayList<Message> mMessagesDataList;
	public MessagerListAdapter(Context context,ArrayList<Message> messages){
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.mMessagesDataList = messages;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return mMessagesDataList != null ? mMessagesDataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message messageBean = mMessagesDataList.get(position);
		ViewHolder viewHolder = null;
		// Child views are looked up once for each inflated row and cached in the tag for reuse.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.message_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.picture = (CircleImageView)convertView.findViewById(R.id.message_picture);
			viewHolder.MessageTitle = (TextView)convertView.findViewById(R.id.message_name);
			viewHolder.MessageDetail = (TextView)convertView.findViewById(R.id.message_detail);
			viewHolder.isHaveNewMessage = (ImageView)convertView.findViewById(R.id.isHaveNewMessage);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		if(messageBean.getType().equals("ACTIVITY")){
			// These icons come from the navigation SDK's drawable resources, not from the app's
			// own R class.
			viewHolder.picture.setImageDrawable(context.getResources().getDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_popup_pointer_button));
			viewHolder.MessageTitle.setText(context.getString(R.string.message_jchd_title));
		}else if(messageBean.getType().equals("HELPER")){
			viewHolder.picture.setImageDrawable(context.getResources().getDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_popup_bg));
			viewHolder.MessageTitle.setText(context.getString(R.string.message_pcxzs_title));
		}else if(messageBean.getType().equals("GROUP")){
			viewHolder.picture.setImageDrawable(context.getResources().getDrawable(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_next_road_progressbar));
			viewHolder.MessageTitle.setText(messageBean.getTitle());
		}else if(messageBean.getType().equals("PRIVATE")){
			// A private conversation shows the other user's photo, fetched from the URL built from
			// their user id.
			String url = Util.getInstance().getPhotoURL(messageBean.getUserId());
			viewHolder.picture.displayWithUrl(url,false,false);	
			viewHolder.MessageTitle.setText(messageBean.getTitle());
		}

		
		// The subhead is set for every message type.
		viewHolder.MessageDetail.setText(messageBean.getSubhead());
		
		// Any positive unread count shows the marker. Zero or a negative count hides it, which
		// also clears the marker on a recycled row.
		if(messageBean.getCount() > 0){
        	viewHolder.isHaveNewMessage.setVisibility(View.VISIBLE);
        }else{
        	viewHolder.isHaveNewMessage.setVisibility(View.GONE);
        }
		return convertView;
	}
	
	public static class ViewHolder {
		public CircleImageView picture;

		public ImageView isHaveNewMessage;

		public TextView MessageTitle;
		
		public TextView MessageDetail;
	}
}

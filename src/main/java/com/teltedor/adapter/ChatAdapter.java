/*
 * Renders a chat conversation as four row kinds: text or location, each on the left for other
 * senders or on the right for messages the current user sent. getItemViewType picks the kind from
 * the message type and from the sender compared with the user id captured at construction. getView
 * then inflates the matching layout, or reuses a recycled row whose tag holds the matching holder,
 * and calls the matching setter. Location messages carry JSON coordinates, which setMap turns into
 * a static map image URL and a tap that opens the map screen. All avatars share one click listener
 * that reads the Msg back from the view's tag.
 */
package com.teltedor.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.activity.ChatShowBaiduMapActivity;
import com.teltedor.activity.PersonalInfoActivity;
import com.teltedor.activity.R;
import com.teltedor.entity.ChatAddr;
import com.teltedor.loadimage.ImageLoader;
import com.teltedor.util.Interfaces.Msg;
import com.teltedor.util.Util;
import com.teltedor.widget.CircleImageView;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {
	
	private ArrayList<Msg> mChats;
	LayoutInflater inflater;
	private Context mContext;
	/**
	 * These are the row-kind codes returned by getItemViewType. They must stay within 0 to
	 * getViewTypeCount()-1 so the list can recycle views by kind.
	 */
	private static final int TYPE_TEXT_LEFT = 0;
	private static final int TYPE_TEXT_RIGHT = 1;
	private static final int TYPE_LOCATION_LEFT = 2;
	private static final int TYPE_LOCATION_RIGHT = 3;
	/**
	 * Base of the static map image request. setMap appends the width, height, center, zoom and
	 * marker parameters to it.
	 */
	private String mMapUrl = "http://api.map.baidu.com/staticimage?";
	private int mUserId;
	public ChatAdapter(ArrayList<Msg> chatList,Context context){
		this.mChats = chatList;
		inflater = LayoutInflater.from(context);
		this.mContext = context;
		// The current user's id is read once here, so a user must already be stored when the
		// adapter is built. This id decides left or right for every row.
		mUserId = Util.getInstance().getUser(context).getUserId();
	}
	

	@Override
	public int getCount() {
		return mChats.size();
	}

	@Override
	public Object getItem(int position) {
		return mChats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Msg chat = mChats.get(position);
		HolderTextLeft mHolderLeft;
		HolderTextRight mHolderRight;
		HolderLocationLeft mHolderLocationLeft;
		HolderLocationRight mHolderLocationRight;
		int type = this.getItemViewType(position);
		// Each case inflates its own layout, caches the child views in a new holder, binds it and
		// stores the holder in the tag.
		if (convertView == null) {
			switch (type) {
			case TYPE_TEXT_LEFT://左边
                convertView = inflater.inflate(R.layout.chat_item_left, parent, false);
                mHolderLeft = new HolderTextLeft();
                mHolderLeft.mTime = (TextView)convertView.findViewById(R.id.chat_item_time);
                mHolderLeft.mContent = (TextView)convertView.findViewById(R.id.chat_context);
                mHolderLeft.mPhoto = (CircleImageView)convertView.findViewById(R.id.chat_item_img);
				setTextLeftValue(chat, mHolderLeft);
				convertView.setTag(mHolderLeft);
				break;
			case TYPE_TEXT_RIGHT: //右边
                convertView = inflater.inflate(R.layout.chat_item_right, parent, false);
                mHolderRight = new HolderTextRight();
                mHolderRight.mTime = (TextView)convertView.findViewById(R.id.chat_item_time);
                mHolderRight.mContent = (TextView)convertView.findViewById(R.id.chat_context);
                mHolderRight.mPhoto = (CircleImageView)convertView.findViewById(R.id.chat_item_img);
				setTextRightValue(chat, mHolderRight);
				convertView.setTag(mHolderRight);
				break;
			case TYPE_LOCATION_LEFT: //左边
                convertView = inflater.inflate(R.layout.chat_item_location_left, parent, false);
                mHolderLocationLeft = new HolderLocationLeft();
                mHolderLocationLeft.mTime = (TextView)convertView.findViewById(R.id.chat_item_time);
                mHolderLocationLeft.mMap = (ImageView)convertView.findViewById(R.id.chat_item_map);
                mHolderLocationLeft.mPhoto = (CircleImageView)convertView.findViewById(R.id.chat_item_img);
				setLocationLeftValue(chat, mHolderLocationLeft);
				convertView.setTag(mHolderLocationLeft);
				break;
			case TYPE_LOCATION_RIGHT: //右边
                convertView = inflater.inflate(R.layout.chat_item_location_right, parent, false);
                mHolderLocationRight = new HolderLocationRight();
                mHolderLocationRight.mTime = (TextView)convertView.findViewById(R.id.chat_item_time);
                mHolderLocationRight.mMap = (ImageView)convertView.findViewById(R.id.chat_item_map);
                mHolderLocationRight.mPhoto = (CircleImageView)convertView.findViewById(R.id.chat_item_img);
				setLocationRightValue(chat, mHolderLocationRight);
				convertView.setTag(mHolderLocationRight);
				break;
			}
		}else{
			switch (type) {
				case TYPE_TEXT_LEFT:
					   mHolderLeft = (HolderTextLeft)convertView.getTag();
					   setTextLeftValue(chat, mHolderLeft);
					break;
				case TYPE_TEXT_RIGHT:
					   mHolderRight = (HolderTextRight)convertView.getTag();
					   setTextRightValue(chat, mHolderRight);
					break;
				case TYPE_LOCATION_LEFT:
					   mHolderLocationLeft = (HolderLocationLeft)convertView.getTag();
					   setLocationLeftValue(chat, mHolderLocationLeft);
					break;
				case TYPE_LOCATION_RIGHT:
					   mHolderLocationRight = (HolderLocationRight)convertView.getTag();
					   setLocationRightValue(chat, mHolderLocationRight);
					break;
			}
		}
		return convertView;
	}

	private void setTextRightValue(Msg chat, HolderTextRight mHolderRight) {
		mHolderRight.mTime.setText(chat.getCreateTimeWithFormat());
		mHolderRight.mContent.setText(chat.getContent());
		mHolderRight.mPhoto.displayWithUrl(Util.getInstance().getPhotoURL(chat.getUserId()),false,true);
		// The Msg is stored on the avatar so the shared mClickListener can tell whose photo was
		// tapped.
		mHolderRight.mPhoto.setTag(chat);
		mHolderRight.mPhoto.setOnClickListener(mClickListener);
	}

	private void setTextLeftValue(Msg chat, HolderTextLeft mHolderLeft) {
		mHolderLeft.mTime.setText(chat.getCreateTimeWithFormat());
		mHolderLeft.mContent.setText(chat.getContent());
		mHolderLeft.mPhoto.displayWithUrl(Util.getInstance().getPhotoURL(chat.getUserId()),false,true);
		mHolderLeft.mPhoto.setTag(chat);
		mHolderLeft.mPhoto.setOnClickListener(mClickListener);
	}
	
	private void setLocationLeftValue(Msg chat, HolderLocationLeft mHolderLocationLeft) {
		mHolderLocationLeft.mTime.setText(chat.getCreateTimeWithFormat());
		setMap(mHolderLocationLeft.mMap, chat);
		mHolderLocationLeft.mPhoto.displayWithUrl(Util.getInstance().getPhotoURL(chat.getUserId()),false,true);
		mHolderLocationLeft.mPhoto.setTag(chat);
		mHolderLocationLeft.mPhoto.setOnClickListener(mClickListener);
	}
	
	private void setMap(ImageView mMap,Msg chat) {
		// The message content is a JSON ChatAddr whose lat and lon are integers scaled by one
		// million. The click listener captures addr, so the map screen gets the same point as the
		// image.
		final ChatAddr addr = Util.getInstance().getObjFromJson(chat.getContent(),new TypeToken<ChatAddr>() {});
		mMap.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("isShowMap", true);
				// Coordinates are passed in degrees: a stored lat of 29911840 becomes 29.91184.
				bundle.putDouble("lat", addr.getLat() / 1E6);
				bundle.putDouble("lon", addr.getLon() / 1E6);
				Util.getInstance().go2ActivityWithBundle(mContext, ChatShowBaiduMapActivity.class, bundle);
			}
		
		});
		// The requested image uses the width and height taken from the map view's layout params.
		ViewGroup.LayoutParams layoutParams = mMap.getLayoutParams();
		int height = layoutParams.height;
		int width = layoutParams.width;
		// The center is written longitude first, then latitude, and the same point is used as the
		// marker.
		String center = addr.getLon() / 1E6 + "," + addr.getLat() / 1E6;
		// example //http://api.map.baidu.com/staticimage?width=100&height=50&center=2991184,12069661&zoom=18&markers=2991184,12069661
		String url = new StringBuilder().append(mMapUrl).append("width=").append(width).
										 append("&height=").append(height).
										 append("&center=").append(center).
										 append("&zoom=18").
										 append("&markers=").append(center).toString();
		// The image loader fetches the composed URL into the map view.
		ImageLoader.getInstance().DisplayImage(url, mMap, false, true);
	}


	private void setLocationRightValue(Msg chat, HolderLocationRight mHolderLocationRight) {
		mHolderLocationRight.mTime.setText(chat.getCreateTimeWithFormat());
		setMap(mHolderLocationRight.mMap, chat);
		mHolderLocationRight.mPhoto.displayWithUrl(Util.getInstance().getPhotoURL(chat.getUserId()),false,true);
		mHolderLocationRight.mPhoto.setTag(chat);
		mHolderLocationRight.mPhoto.setOnClickListener(mClickListener);
	}	
	
	/**
	 * One listener is shared by all avatar views. Tapping the avatar on one of your own messages
	 * opens the personal info screen.
	 */
	private OnClickListener mClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Msg msg = (Msg)v.getTag();
			if(null != msg){
				// isSendByMe compares the message's sender with the user id captured in the
				// constructor.
				boolean isClickMySelf = msg.isSendByMe(mUserId);
				if(isClickMySelf){
					Util.getInstance().go2Activity(mContext, PersonalInfoActivity.class);
				}else{
					Bundle dataBundle = new Bundle();
					dataBundle.putInt("userId", msg.getUserId());
				}
			}
		}
		
	};
    /**
     * The two text holders keep the time, avatar and message text. The two location holders keep a
     * map view instead of the text.
     */
    private static class HolderTextLeft{
    	private TextView mTime;
    	private CircleImageView mPhoto;
    	private TextView mContent;
    }
    private static class HolderTextRight{
    	private TextView mTime;
    	private CircleImageView mPhoto;
    	private TextView mContent;
    }
    private static class HolderLocationLeft{
    	private TextView mTime;
    	private CircleImageView mPhoto;
    	private ImageView mMap;
    }
    private static class HolderLocationRight{
    	private TextView mTime;
    	private CircleImageView mPhoto;
    	private ImageView mMap;
    }
   
    @Override
    public int getItemViewType(int position) {
        Msg msg = mChats.get(position);
        String msgType = msg.getMsgType();
        boolean isSendByMe = msg.isSendByMe(mUserId);
        return msgType.equals("TEXT") ? (isSendByMe ? TYPE_TEXT_RIGHT : TYPE_TEXT_LEFT) :
        	          (msgType.equals("ADDR") ?(isSendByMe ? TYPE_LOCATION_RIGHT : TYPE_LOCATION_LEFT): -1);
    }

    @Override
    public int getViewTypeCount() {
        // Four kinds, so the list keeps a separate recycle pool for each of the four layouts.
        return 4;//左右
    }
}

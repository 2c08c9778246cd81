/*
 * Lists Baidu map search results (PoiInfo), each row showing a place's name above its address.
 * loadList appends results while skipping any already held, then refreshes the list once; clear
 * empties it. getView reuses a holder kept in the row tag and sets both texts on every call.
 */
package com.teltedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.teltedor.activity.R;

import java.util.ArrayList;
import java.util.List;

public class PoiInfoListAdapter extends BaseAdapter{
	private ArrayList<PoiInfo> list = new ArrayList<PoiInfo>();
	private LayoutInflater inflater;
	public PoiInfoListAdapter(Context context){
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Uses contains, so only results not equal to one already held are added, and earlier results
	 * stay ahead of later ones.
	 */
	public final void loadList(List<PoiInfo> l){
		for(PoiInfo content : l){
			if(!list.contains(content)){
				list.add(content);
			}
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row is reported as selectable.
		return true;
	}
	
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public PoiInfo getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		PoiInfo item = getItem(position);
		HolderView holder;
		if(convertView == null){
			holder = new HolderView();
			convertView = inflater.inflate(R.layout.poiinfo_list_item, null);
			holder.tv_poi_addr = (TextView) convertView.findViewById(R.id.tv_poi_addr);
			holder.tv_poi_info = (TextView) convertView.findViewById(R.id.tv_poi_info);
			convertView.setTag(holder);
		}else{
			holder = (HolderView) convertView.getTag();
		}
		holder.tv_poi_addr.setText(item.name);
		holder.tv_poi_info.setText(item.address);
		return convertView;
	}
	
	public void clear(){
		list.clear();
	}
	
	class HolderView{
		public TextView tv_poi_addr;
		public TextView tv_poi_info;
	}
}

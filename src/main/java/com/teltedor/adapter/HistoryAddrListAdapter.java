/*
 * Feeds a list view with past search addresses, one plain text row per HistoryAddressTB showing
 * its address field. loadList appends rows and refreshes. clear empties the list but leaves
 * notifying to the caller.
 */
package com.teltedor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltedor.db.bean.HistoryAddressTB;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史搜索地址列表：每行一个地址
 */
public class HistoryAddrListAdapter extends BaseAdapter {
	private ArrayList<HistoryAddressTB> list = new ArrayList<HistoryAddressTB>();
	private Context context;

	public HistoryAddrListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Appends the rows in the order given, then refreshes the list.
	 */
	public final void loadList(List<HistoryAddressTB> l) {
		// Appends rather than replaces, so loading twice without clear gives duplicate rows.
		list.addAll(l);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HistoryAddressTB getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay stable when rows are cleared or added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvAddress;
		if (convertView == null) {
			// 12 dp of padding converted to pixels, for example 36 px at density 3.0, with the
			// fraction cut off by the int cast.
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			tvAddress = new TextView(context);
			tvAddress.setTextColor(Color.BLACK);
			tvAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tvAddress.setPadding(padding, padding, padding, padding);
			convertView = tvAddress;
		} else {
			// Recycled rows are always TextViews built in the branch above, so the cast holds.
			tvAddress = (TextView) convertView;
		}
		tvAddress.setText(getItem(position).address);
		return convertView;
	}

	/**
	 * Does not notify. Call loadList or notifyDataSetChanged afterwards.
	 */
	public void clear() {
		list.clear();
	}
}

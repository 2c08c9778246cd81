/*
 * Lists car brands as rows that each hold one TextView. A one-character name gets the title layout
 * and any longer name gets the data layout. In input mode every entry uses the data layout.
 * getView inflates a new view on every call and ignores convertView, so no row is recycled.
 */
package com.teltedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltedor.activity.R;
import com.teltedor.entity.CarBrand;

import java.util.List;

public class CarBrandAdapter extends BaseAdapter {

	private Context context;

	private List<CarBrand> list;

	private LayoutInflater layoutInflater;

	// 是否是输入框状态
	private boolean input = false;

	public CarBrandAdapter(Context context, List<CarBrand> list, boolean input) {
		this.context = context;
		this.list = list;
		this.input = input;
		this.layoutInflater = LayoutInflater.from(this.context);

	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View view = null;
		CarBrand carBrand = list.get(position);

		if (!input) {
			// The layout is chosen by the name's length alone. A one-character name is rendered as
			// a header row.
			if (carBrand.getCarBrandName().length() == 1) {
				view = layoutInflater.inflate(R.layout.new_cartype_title_item,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.cartype_item = (TextView) view
						.findViewById(R.id.cartype_title);
				view.setTag(viewHolder);
			} else {
				view = layoutInflater.inflate(R.layout.new_cartype_data_item,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.cartype_item = (TextView) view
						.findViewById(R.id.cartype_data);
				view.setTag(viewHolder);
			}
		} else {
			view = layoutInflater.inflate(R.layout.new_cartype_data_item,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.cartype_item = (TextView) view
					.findViewById(R.id.cartype_data);
			view.setTag(viewHolder);
		}
		// Both layouts expose a single TextView, which is filled with the brand name.
		viewHolder.cartype_item.setText(carBrand.getCarBrandName());
		return view;
	}

	private class ViewHolder {
		private TextView cartype_item;
	}
}

/*
 * List adapter that shows the name of each MapWebService in the list it is given, one row per
 * entry, using the layersviewlistitem layout. The list is held by reference, so edits to it show
 * once the adapter is notified.
 */
package com.mellelin.map.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellelin.android.activity.R;

import java.util.ArrayList;

public class LayersViewListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	ArrayList<MapWebService> list;

	public LayersViewListAdapter(Context ctx, ArrayList<MapWebService> mapWebServices) {
		this.list = mapWebServices;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MapWebService getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids hold only while the list order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is reset; a row is inflated only when none is
		// handed in.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layersviewlistitem, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.listview_layers_item_text);
		name.setText(list.get(position).getName());
		return convertView;
	}
}

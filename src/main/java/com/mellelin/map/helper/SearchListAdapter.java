/*
 * Adapts a list of AddressT search results to rows inflated from searchlistitem. Each row shows a
 * numbered name and a one-line address summary. Recycled rows reuse the TextViews cached in a
 * Holder tag. The caller sets the public mPage so numbering continues across pages.
 */
package com.mellelin.map.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellelin.android.activity.R;
import com.mellelin.mmap.helper.AddressT;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {
	Context context;
	private LayoutInflater inflater;
	ArrayList<AddressT> list;
	/**
	 * Zero-based page index; it only offsets the displayed numbers.
	 */
	public int mPage = 0;

	public SearchListAdapter(Context ctx,
			ArrayList<AddressT> addressTResultList) {
		context = ctx;
		// Keeps the caller's list itself, so changes to that list show up after the adapter is
		// notified.
		this.list = addressTResultList;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AddressT getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Only a new row is inflated and searched for its TextViews. A recycled row gets its
		// Holder back from the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.searchlistitem, null);

			holder.name = (TextView) convertView
					.findViewById(R.id.listview_search_item_text);
			holder.summary = (TextView) convertView
					.findViewById(R.id.listview_search_item_text_summary);			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// With mPage 2 and position 0, the name below reads "21. name".
		AddressT at = list.get(position);

		// Numbering continues across pages of 10 results
		String name = String.format("%d. %s", mPage * 10 + position + 1,at.get_Name());
	
		holder.name.setText(name);
		String sRegion = "";
		
		// A region that is null, blank or the literal text "null" is left out as an empty string.
		// A missing region and county therefore leave extra spaces at the start of the summary.
		if(at.get_Region() != null && at.get_Region().trim().length()!=0 && !at.get_Region().equals("null"))
			sRegion = at.get_Region();
		
		String sCounty = "";
		
		if(at.get_County() != null && at.get_County().trim().length()!=0 && !at.get_County().equals("null"))
			sCounty = at.get_County();
	
		String sum = String.format("%s %s %s %s",sRegion,sCounty,at.get_AddressName(),at.get_PhoneNumber());
		
		holder.summary.setText(sum);
		return convertView;
	}

	protected class Holder {
		TextView name;
		TextView summary;
	}

}

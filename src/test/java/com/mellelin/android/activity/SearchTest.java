package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Point;
import com.mellelin.map.helper.QueryParam;
import com.mellelin.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchTest extends AppTestBase {
	@Test
	public void searchListsPlacesPageByPageAndMarksThemOnTheMap() {
		List<String[]> places = new ArrayList<String[]>();
		for (String[] p : StandInServer.gazetteer()) {
			if (p[3].contains("成都")) {
				places.add(p);
			}
		}
		search("成都");
		ListView list = openResults("1/3页");
		assertEquals(10, list.getAdapter().getCount());
		String[] first = places.get(0);
		assertEquals("1. " + first[3], row(list, 0, R.id.listview_search_item_text));
		assertEquals(String.format("%s %s %s %s", first[5], first[6], first[8], first[7]),
				row(list, 0, R.id.listview_search_item_text_summary));
		GraphicsLayer markers = field("mPlaceNameSearchGraphicsLayer");
		assertEquals(10, markers.getGraphicIDs().length);
		assertEquals(10, ((GraphicsLayer) field("mPlaceNameSearchLabelGraphicsLayer")).getGraphicIDs().length);
		for (int id : markers.getGraphicIDs()) {
			Point p = map.toScreenPoint((Point) markers.getGraphic(id).getGeometry());
			assertTrue(p.getX() >= 0 && p.getX() <= map.getWidth() && p.getY() >= 0 && p.getY() <= map.getHeight());
		}
		Cursor c = activity.getContentResolver().query(
				Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY + "/suggestions"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("成都", c.getString(c.getColumnIndex("query")));
		c.close();

		list.getRootView().findViewById(R.id.button_nex).performClick();
		list = resultPage("2/3页");
		assertEquals("11. " + places.get(10)[3], row(list, 0, R.id.listview_search_item_text));
		list.getRootView().findViewById(R.id.button_pre).performClick();
		list = resultPage("1/3页");
		assertEquals("1. " + first[3], row(list, 0, R.id.listview_search_item_text));
	}

	@Test
	public void failedSearchKeepsThePreviousResultsWhoseRowOpensTheCallout() {
		search("卧龙");
		ListView list = openResults("1/1页");

		search("火星");
		until(() -> alertShows("搜索关键字:\"火星\"失败."));
		assertEquals("卧龙", ((QueryParam) field("query")).getKeyName());

		list.performItemClick(null, 0, 0);
		assertEquals("四川卧龙国家级自然保护...", ((TextView) activity.findViewById(R.id.callout_name)).getText().toString());
		assertEquals("汶川县卧龙镇", ((TextView) activity.findViewById(R.id.callout_summary)).getText().toString());
		assertEquals(103.24, map.getCenter().getX(), 1e-9);
		assertEquals(map.getMinResolution() * 2, map.getResolution(), 1e-15);
	}
}

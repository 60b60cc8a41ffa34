/*
 * Tests the place-name search. Results come ten per page in gazetteer order, with markers and
 * labels inside the view, and the keyword is saved as a search suggestion. Paging works both ways.
 * A failed search or page keeps the earlier query and results, and tapping a row opens its callout
 * and zooms to the place.
 */
package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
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
		// The expected results are gazetteer rows whose name, at index 3, contains the keyword,
		// kept in gazetteer order.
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
		// The summary line joins gazetteer fields 5, 6, 8 and 7, in that order, with spaces.
		assertEquals(String.format("%s %s %s %s", first[5], first[6], first[8], first[7]),
				row(list, 0, R.id.listview_search_item_text_summary));
		GraphicsLayer markers = field("mPlaceNameSearchGraphicsLayer");
		assertEquals(10, markers.getGraphicIDs().length);
		assertEquals(10, ((GraphicsLayer) field("mPlaceNameSearchLabelGraphicsLayer")).getGraphicIDs().length);
		for (int id : markers.getGraphicIDs()) {
			Point p = map.toScreenPoint((Point) markers.getGraphic(id).getGeometry());
			assertTrue(p.getX() >= 0 && p.getX() <= map.getWidth() && p.getY() >= 0 && p.getY() <= map.getHeight());
		}
		// The suggestions provider must hold the keyword just searched as its first row.
		Cursor c = activity.getContentResolver().query(
				Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY + "/suggestions"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("成都", c.getString(c.getColumnIndex("query")));
		c.close();

		list.getRootView().findViewById(R.id.button_nex).performClick();
		list = resultPage("2/3页");
		// Page 2 starts at the 11th place, numbered on from page 1.
		assertEquals("11. " + places.get(10)[3], row(list, 0, R.id.listview_search_item_text));
		list.getRootView().findViewById(R.id.button_pre).performClick();
		list = resultPage("1/3页");
		assertEquals("1. " + first[3], row(list, 0, R.id.listview_search_item_text));
	}

	@Test
	public void failedSearchOrPageKeepsTheResultsOnScreenWhoseRowOpensTheCallout() {
		search("卧龙");
		openResults("1/1页");
		search("成都");
		View next = resultPage("1/3页").getRootView().findViewById(R.id.button_nex);
		// Paging fails with the server stopped, yet the query keeps its keyword, so the same next
		// button works once the server is back.
		server.stop();
		next.performClick();
		until(() -> alertShows("搜索关键字:\"成都\"失败."));
		assertEquals("成都", ((QueryParam) field("query")).getKeyName());
		server = StandInServer.start();
		next.performClick();
		assertEquals("11. 成都西站", row(resultPage("2/3页"), 0, R.id.listview_search_item_text));

		// A search failing with the server down and one failing with it up both leave 成都 as the
		// query, so paging resumes on its results.
		server.stop();
		search("大学");
		until(() -> alertShows("搜索关键字:\"大学\"失败."));
		server = StandInServer.start();
		search("火星");
		until(() -> alertShows("搜索关键字:\"火星\"失败."));
		assertEquals("成都", ((QueryParam) field("query")).getKeyName());
		next.performClick();
		ListView list = resultPage("3/3页");

		// The first row of page 3 opens its callout and centres the map on the place at twice the
		// minimum resolution.
		list.performItemClick(null, 0, 0);
		assertEquals("成都天府软件园", ((TextView) activity.findViewById(R.id.callout_name)).getText().toString());
		assertEquals("天府大道中段", ((TextView) activity.findViewById(R.id.callout_summary)).getText().toString());
		assertEquals(104.071, map.getCenter().getX(), 1e-9);
		assertEquals(map.getMinResolution() * 2, map.getResolution(), 1e-15);
	}
}

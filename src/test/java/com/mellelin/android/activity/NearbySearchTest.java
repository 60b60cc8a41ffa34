/*
 * Tests the nearby search. A long press opens a callout with the point's coordinates, a seek bar
 * sets the radius and a keyword narrows the names. The results must equal the gazetteer places
 * within that radius, nearest first. A second test taps near a search marker to open its callout,
 * which also turns the map back to north.
 */
package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esri.core.geometry.Point;
import com.mellelin.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NearbySearchTest extends AppTestBase {
	/**
	 * Holds the press for holdMillis so a long press can fire, then idles past the double-tap
	 * timeout so a single tap is delivered.
	 */
	void touch(float x, float y, long holdMillis) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	/** Gazetteer names containing the keyword within the radius of the point, nearest first. */
	static List<String> near(Point pt, double radius, String keyword) {
		// Gazetteer rows are read as: index 1 longitude, index 2 latitude, index 3 name.
		List<String[]> hits = new ArrayList<String[]>();
		for (String[] p : StandInServer.gazetteer()) {
			if (p[3].contains(keyword) && metres(pt, p) <= radius) {
				hits.add(p);
			}
		}
		// Sorts by distance and numbers the names from 1 to match the list rows; e.g. the nearest
		// place becomes "1. " followed by its name.
		hits.sort((a, b) -> Double.compare(metres(pt, a), metres(pt, b)));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < hits.size(); i++) {
			names.add((i + 1) + ". " + hits.get(i)[3]);
		}
		return names;
	}

	static double metres(Point pt, String[] p) {
		double la1 = Math.toRadians(pt.getY()), la2 = Math.toRadians(Double.parseDouble(p[2]));
		// Haversine formula on a sphere of radius 6371000 m, giving the great-circle distance in
		// metres.
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2)
				* Math.pow(Math.sin(Math.toRadians(Double.parseDouble(p[1]) - pt.getX()) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	@Test
	public void longPressSearchesAroundThePointWithinTheRadius() {
		search("成都");
		// Leaves an earlier search on its second page before the long press.
		openResults("1/3页").getRootView().findViewById(R.id.button_nex).performClick();
		resultPage("2/3页").getRootView().findViewById(R.id.button_gotomap).performClick();
		// Zooms in close on a fixed point, so the press at the screen centre lands there.
		map.zoomToResolution(new Point(104.0657, 30.6574), 0.0001);
		touch(map.getWidth() / 2f, map.getHeight() / 2f, ViewConfiguration.getLongPressTimeout() + 100);
		Point pt = map.toMapPoint(map.getWidth() / 2f, map.getHeight() / 2f);
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("X:"));
		assertEquals("查找附近", ((TextView) activity.findViewById(R.id.callout_name)).getText().toString());
		assertEquals(String.format("%f,%f", pt.getX(), pt.getY()),
				((TextView) activity.findViewById(R.id.callout_summary)).getText().toString());

		SeekBar radius = activity.findViewById(R.id.SeekBarBuffer);
		radius.setProgress(2500);
		assertEquals("在附近2500米找：", ((TextView) activity.findViewById(R.id.callout_bufferlabel)).getText().toString());
		TextView keyword = activity.findViewById(R.id.callout_buffer);
		View go = activity.findViewById(R.id.button_dobuffer);
		keyword.setText("成都");
		go.performClick();
		List<String> expected = near(pt, 2500, "成都");
		// The keyword must drop some places in range but not all, so the list shown without the
		// filter would not match.
		assertTrue(expected.size() > 0 && expected.size() < near(pt, 2500, "").size());
		openResults("1/1页"); // page 1 of the nearby places, not a page of the search before
		assertEquals(expected, shownResults());

		latestDialog().findViewById(R.id.button_gotomap).performClick();
		radius.setProgress(2000);
		keyword.setText("");
		go.performClick();
		List<String> all = near(pt, 2000, "");
		// An empty keyword matches every name; exactly ten places lie within 2000 m, mResultCount
		// must equal that, and next stays disabled.
		assertEquals(10, all.size());
		openResults("1/1页"); // ten places fill one page
		assertEquals(all, shownResults());
		assertEquals(all.size(), (int) field("mResultCount"));
		assertFalse(latestDialog().findViewById(R.id.button_nex).isEnabled());
	}

	@Test
	public void tapNearAMarkerOpensItsCalloutAndTurnsTheMapNorth() {
		search("卧龙");
		openResults("1/1页");
		Point marker = map.toScreenPoint(new Point(103.24, 31.03));
		map.setRotationAngle(30);
		touch((float) marker.getX() + 30, (float) marker.getY(), 0);
		// A long name is shown cut short with an ellipsis.
		assertEquals("四川卧龙国家级自然保护...", ((TextView) activity.findViewById(R.id.callout_name)).getText().toString());
		assertEquals(0, map.getRotationAngle(), 0);

		touch((float) marker.getX() + 120, (float) marker.getY(), 0);
		assertNull(activity.findViewById(R.id.callout_name));
	}
}

package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.ListView;

import com.esri.core.geometry.Point;
import com.mellelin.mmap.map.MELLELINTiledMapServiceLayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class MapControlsTest extends AppTestBase {
	void click(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void zoomButtonsStayWithinTheLimitsAndFullExtentRestoresTheStart() {
		double start = map.getResolution();
		click(R.id.button_zoomin);
		assertEquals(start / 2, map.getResolution(), 1e-15);
		for (int i = 0; i < 30; i++) {
			click(R.id.button_zoomin);
		}
		assertEquals(2.87701938998622E-06, map.getResolution(), 0);
		for (int i = 0; i < 30; i++) {
			click(R.id.button_zoomout);
		}
		assertEquals(0.117187539775871400, map.getResolution(), 0);

		map.centerAt(new Point(104, 30), false);
		map.setRotationAngle(45);
		click(R.id.button_full);
		assertEquals(102.73561989, map.getCenter().getX(), 1e-9);
		assertEquals(30.60052075, map.getCenter().getY(), 1e-9);
		assertEquals(start, map.getResolution(), 0);
		assertEquals(0, map.getRotationAngle(), 0);
	}

	boolean[] visibleLayers() {
		return new boolean[] { ((MELLELINTiledMapServiceLayer) field("mDLGTileMapServiceLayer")).isVisible(),
				((MELLELINTiledMapServiceLayer) field("mDOMTileMapServiceLayer")).isVisible(),
				((MELLELINTiledMapServiceLayer) field("mDOMDLGTileMapServiceLayer")).isVisible() };
	}

	void chooseBaseMap(String name, int position) {
		click(R.id.button_layers);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.layer_listview);
		assertEquals(name, row(list, position, R.id.listview_layers_item_text));
		list.performItemClick(null, position, position);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void layersDialogSwitchesBetweenVectorAndImagery() {
		chooseBaseMap("影像地图", 1);
		assertEquals("[false, true, true]", java.util.Arrays.toString(visibleLayers()));
		draw();
		assertEquals(0, server.tileRequests("scmobile_dlg"));
		assertTrue(server.tileRequests("scmobile_dom") > 0 && server.tileRequests("sctilemap_dom_dlg") > 0);

		chooseBaseMap("矢量地图", 0);
		assertEquals("[true, false, false]", java.util.Arrays.toString(visibleLayers()));
	}

	@Test
	public void locationButtonZoomsToTheDevicePosition() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(104.0657);
		here.setLatitude(30.6574);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		click(R.id.button_location);
		assertEquals(104.0657, map.getCenter().getX(), 1e-9);
		assertEquals(30.6574, map.getCenter().getY(), 1e-9);
		assertEquals(map.getMinResolution() * 2, map.getResolution(), 0);
	}

	@Test
	public void backAsksBeforeExit() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}

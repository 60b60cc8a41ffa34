/*
 * Robolectric tests for the map controls, each on a freshly started activity. They cover the zoom
 * buttons and full extent, a pinch that zooms and turns the map, the scale text and the search
 * labels at each zoom, the base-map choice in the layers dialog, centring on a simulated GPS fix,
 * and the exit prompt on back. Private activity fields are read by reflection through field.
 */
package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.esri.android.map.GraphicsLayer;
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
		// Thirty more halvings go far past the range, so the resolution ends exactly at the
		// minimum, and thirty zoom-outs end exactly at the maximum.
		for (int i = 0; i < 30; i++) {
			click(R.id.button_zoomin);
		}
		assertEquals(2.87701938998622E-06, map.getResolution(), 0);
		for (int i = 0; i < 30; i++) {
			click(R.id.button_zoomout);
		}
		assertEquals(0.117187539775871400, map.getResolution(), 0);

		// Moving and turning the map first shows that full extent resets centre, resolution and
		// rotation together.
		map.centerAt(new Point(104, 30), false);
		map.setRotationAngle(45);
		click(R.id.button_full);
		assertEquals(102.73561989, map.getCenter().getX(), 1e-9);
		assertEquals(30.60052075, map.getCenter().getY(), 1e-9);
		assertEquals(start, map.getResolution(), 0);
		assertEquals(0, map.getRotationAngle(), 0);
	}

	/**
	 * Builds a multi-touch event with one pointer per x/y pair, ids 0, 1, … in argument order;
	 * e.g. (100,235,200,235) gives two pointers.
	 */
	static MotionEvent pointers(int action, float... xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsAndTurnsTheMapAndTheCompassFollows() {
		double start = map.getResolution();
		// The second finger ends 200 pixels from the first at -30 degrees: x2 = 100+173.2, y2 =
		// 235-100. The fingers start 100 apart, so the span doubles and the resolution halves.
		// With screen y pointing down, the line between the fingers turns 30 degrees
		// anticlockwise.
		float x2 = 100 + (float) (200 * Math.cos(Math.toRadians(-30))), y2 = 235 + (float) (200 * Math.sin(Math.toRadians(-30)));
		map.dispatchTouchEvent(pointers(MotionEvent.ACTION_DOWN, 100, 235));
		map.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 235, 200, 235));
		map.dispatchTouchEvent(pointers(MotionEvent.ACTION_MOVE, 100, 235, x2, y2));
		map.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 235, x2, y2));
		assertEquals(start / 2, map.getResolution(), 1e-9);
		assertEquals(30, map.getRotationAngle(), 1e-3);
		// The compass's private mAngle confirms that the map passed its rotation on.
		assertEquals(30, (double) field(field("mCompass"), "mAngle"), 1e-3);
	}

	@Test
	public void scaleBarAndLabelsFollowTheZoom() {
		assertEquals("10万米", scaleUnit());
		click(R.id.button_zoomin);
		assertEquals("5万米", scaleUnit());

		// Zooming out three steps must hide some labels, and zooming in six, four past the start,
		// shows all ten labels of the page.
		search("成都");
		openResults("1/3页");
		int shown = visibleLabels();
		for (int i = 0; i < 3; i++) {
			click(R.id.button_zoomout);
		}
		assertTrue(visibleLabels() < shown);
		for (int i = 0; i < 6; i++) {
			click(R.id.button_zoomin);
		}
		assertEquals(10, visibleLabels());
	}

	String scaleUnit() {
		// Draws only the scale view onto an off-screen bitmap, so its first drawn text can be read
		// from the shadow canvas.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		((View) field("mScale")).draw(canvas);
		return shadowOf(canvas).getDrawnTextEvent(0).text;
	}

	int visibleLabels() {
		GraphicsLayer labels = field("mPlaceNameSearchLabelGraphicsLayer");
		int n = 0;
		for (int id : labels.getGraphicIDs()) {
			n += labels.isGraphicVisible(id) ? 1 : 0;
		}
		return n;
	}

	boolean[] visibleLayers() {
		return new boolean[] { ((MELLELINTiledMapServiceLayer) field("mDLGTileMapServiceLayer")).isVisible(),
				((MELLELINTiledMapServiceLayer) field("mDOMTileMapServiceLayer")).isVisible(),
				((MELLELINTiledMapServiceLayer) field("mDOMDLGTileMapServiceLayer")).isVisible() };
	}

	/**
	 * Checks that the row at position has the expected name, then picks it; the dialog must close
	 * on the choice.
	 */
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
		// The second base map shows DOM and DOMDLG together and hides DLG; drawing then fetches
		// from both of those services and none from scmobile_dlg.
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
		// With no fix yet, the button leaves the start centre in place; the fix simulated next
		// moves the map.
		click(R.id.button_location);
		assertEquals(102.73561989, map.getCenter().getX(), 1e-9);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(104.0657);
		here.setLatitude(30.6574);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(104.0657, map.getCenter().getX(), 1e-9);
		assertEquals(30.6574, map.getCenter().getY(), 1e-9);
		assertEquals(map.getMinResolution() * 2, map.getResolution(), 0);
	}

	@Test
	public void backAsksBeforeExit() {
		// The negative button only closes the prompt, while the positive one kills the process,
		// which ShadowProcess records.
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

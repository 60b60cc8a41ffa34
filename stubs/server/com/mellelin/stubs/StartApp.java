/*
 * The start command (see README): launches SCMobileMapAActivity under Robolectric, the app's host
 * here, with the stand-in services of StandInServer and the device's SD card mounted, and prints
 * what the screen shows. The user's input comes as -Dapp.input="command; command; ...", each
 * command standing for what a user does on the device, after which the screen is printed again.
 * As on the device, a disabled button, and the screen under a showing dialog, take no taps:
 *   tap <view id>            click a button (button_zoomin, button_layers, button_nex, ...)
 *   choose <text>            choose the row of the showing list or menu that has the text
 *   set <view id> <value>    type into a text field, or move a seek bar
 *   button <text>            press a dialog's button (保存, 确认, 取消, ...)
 *   search <words>           submit the words in the system search box
 *   longpress|tapmap <x> <y> long-press or tap the map at a map point (longitude latitude)
 *   locate <x> <y>           the device's position
 *   record <name> [summary]  store a collected record (ImageDBManager.addImage)
 *   back | restart | offline press Back, start the app again, stop the stand-in services
 */
package com.mellelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Point;
import com.mellelin.android.activity.SCMobileMapAActivity;
import com.mellelin.map.helper.ImageDBManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private StandInServer server;
	private ActivityController<SCMobileMapAActivity> controller;
	private MapView map;
	private int tilesSeen = 0;

	@Test
	public void start() throws Exception {
		server = StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		for (String command : System.getProperty("app.input", "").split(";")) {
			if (command.trim().length() > 0) {
				System.out.println("> " + command.trim());
				try {
					run(command.trim().split("\\s+", 3));
				} catch (IllegalArgumentException e) { // nothing a user could do
					System.out.println(e.getMessage() + ": nothing happens");
				}
				shadowOf(Looper.getMainLooper()).idle(); // runs a dialog button's click
				if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
					System.out.println("the app's process has ended");
					return;
				}
				show();
			}
		}
	}

	private void launch() throws InterruptedException {
		controller = Robolectric.buildActivity(SCMobileMapAActivity.class).setup();
		map = controller.get().getMap();
		System.out.println("== " + controller.get().getTitle() + " ==");
		print(controller.get().getWindow().getDecorView(), "");
		show();
		System.out.println("(drawn again)");
		show();
	}

	private void run(String[] c) throws Exception {
		String arg = c.length > 1 ? c[1] : "", rest = c.length > 2 ? c[2] : "";
		switch (c[0]) {
		case "tap":
			View target = find(arg);
			if (!target.isEnabled()) {
				System.out.println(arg + " is disabled: nothing happens");
			} else if (!covered(target)) {
				target.performClick();
			}
			break;
		case "choose":
			ListView list = (ListView) find(null);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (String.join(" ", texts(list.getAdapter().getView(i, null, list))).contains(arg + (rest.isEmpty() ? "" : " " + rest))) {
					list.performItemClick(null, i, i);
					return;
				}
			}
			throw new IllegalArgumentException("no row with " + arg);
		case "set":
			View v = find(arg);
			if (v instanceof SeekBar) {
				((SeekBar) v).setProgress(Integer.parseInt(rest));
			} else {
				((TextView) v).setText(rest);
			}
			break;
		case "button":
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				Button b = ((AlertDialog) topDialog()).getButton(which);
				if (b != null && b.getText().toString().equals(arg)) {
					b.performClick();
				}
			}
			break;
		case "search":
			controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, arg + (rest.isEmpty() ? "" : " " + rest)));
			break;
		case "longpress":
		case "tapmap":
			if (covered(map)) {
				break;
			}
			Point p = map.toScreenPoint(new Point(Double.parseDouble(arg), Double.parseDouble(rest)));
			long t = SystemClock.uptimeMillis();
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p.getX(), (float) p.getY(), 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(c[0].equals("tapmap") ? 50 : ViewConfiguration.getLongPressTimeout() + 100));
			map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) p.getX(), (float) p.getY(), 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
			break;
		case "locate":
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLongitude(Double.parseDouble(arg));
			here.setLatitude(Double.parseDouble(rest));
			here.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			break;
		case "record":
			ImageDBManager.addImage(arg, rest, ("photo of " + arg).getBytes("UTF-8"), map.getCenter().getX(), map.getCenter().getY());
			break;
		case "back":
			controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			break;
		case "restart":
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				d.dismiss(); // the windows of the activity go with it
			}
			controller.pause().stop().destroy();
			launch();
			break;
		case "offline":
			server.stop();
			break;
		default:
			throw new IllegalArgumentException("unknown command " + c[0]);
		}
	}

	/** The showing dialog on top, or null. */
	private static Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** True, after saying so, when a dialog covers the view: a dialog is modal on the device. */
	private static boolean covered(View v) {
		Dialog d = topDialog();
		if (d != null && v.getRootView() != d.getWindow().getDecorView()) {
			System.out.println("a dialog covers the screen: nothing happens");
			return true;
		}
		return false;
	}

	/** The view with that id name (a list when null) in the top dialog, else on the screen. */
	private View find(String idName) {
		Dialog d = topDialog();
		for (View root : new View[] { d == null ? null : d.getWindow().getDecorView(), controller.get().getWindow().getDecorView() }) {
			View v = root == null ? null : find(root, idName);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view " + idName + " on the screen");
	}

	private static View find(View v, String idName) {
		if (idName == null ? v instanceof ListView : v.getId() > 0 && v.getResources().getResourceEntryName(v.getId()).equals(idName)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), idName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Lets the app's worker threads finish, then prints the top dialog and the map. */
	private void show() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		} while (topDialog() instanceof android.app.ProgressDialog && System.currentTimeMillis() < end);
		Dialog d = topDialog();
		if (d != null) {
			System.out.println("dialog: " + texts(d.getWindow().getDecorView()));
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(map.getWidth(), 1), Math.max(map.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		map.draw(canvas);
		List<String> tiles = server.tileRequestLog();
		StringBuilder layers = new StringBuilder();
		for (Layer layer : map.getLayers()) {
			if (layer.isVisible() && layer instanceof TiledServiceLayer) {
				layers.append(' ').append(layer.getName());
			} else if (layer instanceof GraphicsLayer) {
				layers.append(" graphics(").append(((GraphicsLayer) layer).getGraphicIDs().length).append(')');
			}
		}
		System.out.printf("map: loaded=%s centre=(%.6f, %.6f) resolution=%s rotation=%s layers:%s%n", map.isLoaded(),
				map.getCenter().getX(), map.getCenter().getY(), map.getResolution(), map.getRotationAngle(), layers);
		System.out.printf("map: %d tiles drawn, fetched from the services by this draw: %s%n",
				ShadowCanvas.visualize(canvas).split("Bitmap for \\d+ bytes", -1).length - 1, tiles.subList(Math.min(tilesSeen, tiles.size()), tiles.size()));
		tilesSeen = tiles.size();
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ViewGroup) {
				System.out.println("callout: " + texts(map.getChildAt(i)));
			}
		}
		System.out.println("buttons on the screen:" + buttons(controller.get().getWindow().getDecorView()));
	}

	/** The ids of the buttons a view shows. */
	private static String buttons(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		String out = v.hasOnClickListeners() && v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out += buttons(((ViewGroup) v).getChildAt(i));
		}
		return out;
	}

	/** The texts a view shows, list rows included. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		String desc = v.getContentDescription() != null ? " [" + v.getContentDescription() + "]" : "";
		System.out.printf("%s%s %s%s%s %dx%d%n", indent, v.getClass().getSimpleName(), id, text, desc, v.getWidth(), v.getHeight());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}

package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.mellelin.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the stand-in services and the app with the SD card mounted, as a device would run it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;
	protected ActivityController<SCMobileMapAActivity> controller;
	protected SCMobileMapAActivity activity;
	protected MapView map;

	@Before
	public void startApp() {
		server = StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(SCMobileMapAActivity.class).setup();
		activity = controller.get();
		map = activity.getMap();
	}

	@After
	public void stopServices() {
		server.stop();
	}

	/** Draws the map as the screen would; returns how many tiles it drew. */
	protected int draw() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		return ShadowCanvas.visualize(canvas).split("Bitmap for \\d+ bytes", -1).length - 1;
	}

	/** Runs the main looper until the app's worker threads have posted what makes cond true. */
	protected static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	protected static boolean alertShows(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The activity's own state where no view shows it. */
	protected <T> T field(String name) {
		return field(activity, name);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	protected void search(String query) {
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	/** Waits for the search under way to end, then opens the result list with its button as a user does. */
	protected ListView openResults(String page) {
		Dialog progress = latestDialog();
		until(() -> !progress.isShowing());
		View listButton = activity.findViewById(R.id.button_searchswitch);
		assertEquals(View.VISIBLE, listButton.getVisibility());
		assertFalse(((Dialog) field("mSearchDialog")).isShowing());
		listButton.performClick();
		return resultPage(page);
	}

	/** Waits for the result dialog to show the page; returns its list. */
	protected ListView resultPage(String page) {
		until(() -> {
			AlertDialog d = field("mSearchDialog");
			return d != null && d.isShowing()
					&& page.equals(((TextView) d.findViewById(R.id.textview_page)).getText().toString());
		});
		return ((AlertDialog) field("mSearchDialog")).findViewById(R.id.layer_listview);
	}

	/** The rows' titles of the result dialog while it shows. */
	protected List<String> shownResults() {
		List<String> names = new ArrayList<String>();
		AlertDialog d = field("mSearchDialog");
		ListView list = d == null || !d.isShowing() ? null : (ListView) d.findViewById(R.id.layer_listview);
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			names.add(row(list, i, R.id.listview_search_item_text));
		}
		return names;
	}

	protected static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}

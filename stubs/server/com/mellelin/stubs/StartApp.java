/*
 * The start command (see README): launches SCMobileMapAActivity under Robolectric, the app's host
 * here, with the stand-in services of StandInServer and the device's SD card mounted, draws the
 * map twice and prints what the screen shows.
 */
package com.mellelin.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.mellelin.android.activity.SCMobileMapAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		StandInServer server = StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SCMobileMapAActivity activity = Robolectric.buildActivity(SCMobileMapAActivity.class).setup().get();
		MapView map = activity.getMap();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView(), "");
		System.out.printf("map: loaded=%s centre=(%.6f, %.6f) resolution=%s scale=1:%.0f rotation=%s%n",
				map.isLoaded(), map.getCenter().getX(), map.getCenter().getY(), map.getResolution(),
				map.getScale(), map.getRotationAngle());
		for (int i = 1; i <= 2; i++) {
			map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
			System.out.printf("draw %d: tiles fetched from the services so far: %s%n", i, server.tileRequestLog());
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		String desc = v.getContentDescription() != null ? " [" + v.getContentDescription() + "]" : "";
		System.out.printf("%s%s %s%s%s %dx%d%n", indent, v.getClass().getSimpleName(), id, text, desc,
				v.getWidth(), v.getHeight());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}

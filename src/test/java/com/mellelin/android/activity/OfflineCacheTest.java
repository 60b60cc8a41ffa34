/*
 * Tests the tile cache on the device. Tiles drawn while the server runs are stored with a use
 * count, and the databases close when the activity is destroyed. A restart with the server stopped
 * draws every cached tile from the cache. A saved cache size reaches all three layers, survives a
 * restart, and new tiles push out rows used only once.
 */
package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.mellelin.mmap.map.MELLELINTiledMapServiceLayer;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfflineCacheTest extends AppTestBase {
	/** Sum of FREQ and count of rows at each level, "freq/rows" per level, from the DLG cache. */
	static String dlgCache(String where) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(Environment.getExternalStorageDirectory(),
				"database2/iDLGTile.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder s = new StringBuilder();
		// Counts the matching rows in the level 6 and level 7 tables and joins the two counts with
		// a comma; e.g. 12 at level 6 and none at level 7 gives "12,0".
		for (int level = 6; level <= 7; level++) {
			Cursor c = d.rawQuery("select count(*) from SCTile_L" + level + "_C0_R0 where " + where, null);
			c.moveToFirst();
			s.append(level == 6 ? "" : ",").append(c.getInt(0));
			c.close();
		}
		d.close();
		return s.toString();
	}

	@Test
	public void withNoServiceTheMapShowsTheCachedTiles() {
		draw();
		int cached = server.tileRequests("scmobile_dlg");
		// Each tile fetched once is stored once with FREQ 1, all at level 6 at the start zoom.
		assertEquals(cached + ",0", dlgCache("FREQ = 1"));
		controller.pause().stop().destroy();
		for (String db : new String[] { "mDLGTileDBManager", "mDOMTileDBManager", "mDOMDLGTileDBManager" }) {
			assertFalse(((SQLiteDatabase) field(field(db), "mDB")).isOpen());
		}
		server.stop();

		map = Robolectric.buildActivity(SCMobileMapAActivity.class).setup().get().getMap();
		assertTrue(map.isLoaded());
		// With no server every tile comes from the cache, and that draw raises each stored FREQ
		// from 1 to 2.
		assertEquals(cached, draw());
		assertEquals(cached + ",0", dlgCache("FREQ = 2"));
	}

	@Test
	public void savedCacheSizeAppliesToEveryLayerAndReleasesLowUseTiles() throws Exception {
		draw();
		draw();
		String used = dlgCache("FREQ = 2");

		// The empty entry is submitted first and 0 second; the field still shows 100 the second
		// time, so the empty entry saved nothing.
		for (String text : new String[] { "", "0" }) {
			activity.findViewById(R.id.button_settings).performClick();
			shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
			AlertDialog setting = (AlertDialog) latestDialog();
			EditText size = setting.findViewById(R.id.edit_dbsize);
			assertEquals("100", size.getText().toString());
			size.setText(text);
			setting.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, activity.getSharedPreferences("scmap", Context.MODE_PRIVATE).getInt("tiledbsize", -1));
		for (String layer : new String[] { "mDLGTileMapServiceLayer", "mDOMTileMapServiceLayer", "mDOMDLGTileMapServiceLayer" }) {
			assertEquals(0, ((MELLELINTiledMapServiceLayer) field(layer)).getCacheSize());
		}

		// The cache now is at its size: adding the tiles of the next level releases every FREQ = 1 row.
		activity.findViewById(R.id.button_zoomin).performClick();
		draw();
		// Waits with until rather than checking at once, then checks that rows used twice are left
		// as they were.
		until(() -> dlgCache("FREQ = 1").equals("0,0"));
		assertEquals(used, dlgCache("FREQ = 2"));

		controller.pause().stop().destroy();
		// A new activity reads the stored size back.
		activity = Robolectric.buildActivity(SCMobileMapAActivity.class).setup().get();
		assertEquals(0, ((MELLELINTiledMapServiceLayer) field("mDLGTileMapServiceLayer")).getCacheSize());
	}
}

/*
 * Checks the state right after the activity starts. The map is loaded at a fixed centre and
 * resolution, and only the DLG tile layer is visible. The three tile cache databases exist under
 * database2 on external storage, the compass and scale bar are the map's first two children, and
 * each control button has a click listener. Drawing the map then requests tiles from scmobile_dlg
 * only.
 */
package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.mellelin.map.helper.Compass;
import com.mellelin.map.helper.scale;
import com.mellelin.mmap.map.MELLELINTiledMapServiceLayer;

import java.io.File;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
	@Test
	public void startShowsTheVectorMapWithItsControls() throws Exception {
		assertTrue(map.isLoaded());
		assertEquals(102.73561989, map.getCenter().getX(), 1e-9);
		assertEquals(30.60052075, map.getCenter().getY(), 1e-9);
		assertEquals(0.011784265575180091, map.getResolution(), 1e-15);
		assertTrue(((MELLELINTiledMapServiceLayer) field("mDLGTileMapServiceLayer")).isVisible());
		assertFalse(((MELLELINTiledMapServiceLayer) field("mDOMTileMapServiceLayer")).isVisible());
		assertFalse(((MELLELINTiledMapServiceLayer) field("mDOMDLGTileMapServiceLayer")).isVisible());
		for (String db : new String[] { "iDLGTile.db", "iDOMTile.db", "iDOMDLGTile.db" }) {
			assertTrue(db, new File(Environment.getExternalStorageDirectory(), "database2/" + db).exists());
		}
		assertTrue(map.getChildAt(0) instanceof Compass);
		assertTrue(map.getChildAt(1) instanceof scale);
		for (int id : new int[] { R.id.button_zoomin, R.id.button_zoomout, R.id.button_layers, R.id.button_search,
				R.id.button_location, R.id.button_full, R.id.button_settings, R.id.button_searchswitch }) {
			assertTrue(activity.findViewById(id).hasOnClickListeners());
		}

		// Tiles are fetched only when the map is drawn, so the request counts are checked after
		// draw.
		draw();
		assertTrue(server.tileRequests("scmobile_dlg") > 0);
		assertEquals(0, server.tileRequests("scmobile_dom") + server.tileRequests("sctilemap_dom_dlg"));
	}
}

/*
 * Checks that tiles drawn once are each fetched from the test server and stored in a local SQLite
 * cache, then served from that cache on a second draw.
 */
package com.mellelin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

import org.junit.Test;

public class TileCacheTest extends AppTestBase {
	/**
	 * Counts the rows of one tile table in a cache database under external storage, opened
	 * read-only.
	 */
	static int cachedTiles(String db) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(Environment.getExternalStorageDirectory(),
				"database2/" + db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery("select count(*) from SCTile_L6_C0_R0", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		d.close();
		return n;
	}

	@Test
	public void drawnTilesAreFetchedOnceThenServedFromTheCache() {
		int fetched = draw();
		assertTrue(fetched > 0);
		assertEquals(fetched, server.tileRequests("scmobile_dlg"));
		assertEquals(fetched, cachedTiles("iDLGTile.db"));

		// Redrawing gives the same count while the server's request count stays put.
		assertEquals(fetched, draw());
		assertEquals(fetched, server.tileRequests("scmobile_dlg"));
	}
}

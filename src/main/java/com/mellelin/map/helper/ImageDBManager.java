/*
 * Keeps captured photos with a name, summary and map point in a local SQLite table, then uploads
 * them to a REST service. initial opens or creates the database file on external storage into the
 * shared static mDB. addImage, getImages and clear all work on that handle, so initial must have
 * opened it first. post sends every record as a point feature in one JSON request, then posts each
 * photo against the feature id the server returns.
 */
package com.mellelin.map.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.mellelin.commons.HttpRequest;
import com.mellelin.commons.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDBManager {
	/**
	 * Shared by every static method; it stays null until initial opens the file.
	 */
	private static SQLiteDatabase mDB = null;
	private static final String IMAGE_TABLENAME = "imageTable";

	/**
	 * Does nothing when external storage is not mounted. An IOException from createNewFile leaves
	 * bFileCreated false, so mDB is not opened.
	 */
	public static void initial() {
		boolean bFileCreated = false;
		String dbname = "captureImage.db";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			String mDBPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/database";
			File mDBDic = new File(mDBPath);
			File mDBFile = new File(mDBDic + "/" + dbname);
			if (!mDBDic.exists()) {
				// mkdir creates only the last directory, so the external storage root must already
				// exist.
				mDBDic.mkdir();
			}

			if (!mDBFile.exists()) {
				try {
					bFileCreated = mDBFile.createNewFile();
				} catch (IOException ioex) {

				}
			} else
				bFileCreated = true;
			// bFileCreated is true when the file already existed or was just created. CREATE TABLE
			// IF NOT EXISTS keeps existing rows on later runs.
			if (bFileCreated) {
				mDB = SQLiteDatabase.openOrCreateDatabase(mDBFile, null);
				String sqlStr = String.format("CREATE TABLE IF NOT EXISTS %s(NAME VARCHAR(200),SUMMARY VARCHAR(200),XMAP VARCHAR(200), YMAP VARCHAR(200), IMAGE BLOB)", IMAGE_TABLENAME);
				mDB.execSQL(sqlStr);
			}
		}
	}

	/**
	 * name and summary must be non-null. An empty name becomes "untitled" before the summary
	 * check, so two empty strings store "untitled" in both columns.
	 */
	public static long addImage(String name, String summary, byte[] image, double x, double y) {
		if (name.length() == 0)
			name = "untitled";
		if (summary.length() == 0)
			summary = name;
		ContentValues cv = new ContentValues();
		cv.put("NAME", name);
		cv.put("SUMMARY", summary);
		cv.put("IMAGE", image);
		cv.put("XMAP", x);
		cv.put("YMAP", y);
		// SQLiteDatabase.insert returns the new row ID, or -1 on error.
		return mDB.insert(IMAGE_TABLENAME, null, cv);
	}

	public static ArrayList<ImageRec> getImages() {
		ArrayList<ImageRec> list = new ArrayList<ImageRec>();
		Cursor c = mDB.rawQuery(String.format("select NAME,SUMMARY,IMAGE,XMAP,YMAP from %s", IMAGE_TABLENAME), null);
		// An empty table skips the loop and returns an empty list. This guard is needed because
		// moveToFirst would fail on zero rows.
		if (c.getCount() >= 1) {
			c.moveToFirst();
			do {
				int index = c.getColumnIndex("IMAGE");
				byte[] image = c.getBlob(index); // get image
				String name = c.getString(c.getColumnIndex("NAME")); // get name
				String summary = c.getString(c.getColumnIndex("SUMMARY")); // get summary
				index = c.getColumnIndex("XMAP");
				double x = c.getDouble(index); // get x
				double y = c.getDouble(c.getColumnIndex("YMAP")); // get y
				ImageRec rec = new ImageRec(); // create ImageRec
				rec.setName(name);
				rec.setSummary(summary);
				rec.setImage(image);
				rec.setX(x);
				rec.setY(y);
				list.add(rec);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	public static void clear() {
		mDB.delete(IMAGE_TABLENAME, null, null);
	}

	// Escapes text placed inside a single-quoted value of the feature JSON
	private static String escapeQuotes(String s) {
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Returns how many photos uploaded successfully. If the feature request reports failure, no
	 * images are sent and the result is 0.
	 */
	public static int post(ArrayList<ImageRec> list) throws IOException, JSONException {
		String token = Util.requestGetToken();
		String featureUrl = "http://maps.example:83/defaultrest/updateservices/dynamicmap_diming/updatedata?layerid=0&type=featuredata&userinfo=YOUR_USERINFO";
		String imageUrl = "http://maps.example:83/defaultrest/updateservices/dynamicmap_diming/updatedata?updatetype=add&layerid=0&type=featureimage&userinfo=YOUR_USERINFO&featureid=";

		featureUrl = featureUrl + "&token=" + token;
		// The token goes in before featureid, so featureid stays last and a feature id can be
		// appended to the URL.
		imageUrl = imageUrl.replace("&featureid=", "&token=" + token + "&featureid=");
		String ftJsonStart = "{" + "  'columns':" + "    [" + "      {'columnName':'GUID','dataType':'String','caption':'GUID'}," + "      {'columnName':'X','dataType':'Decimal','caption':'X'}," + "      {'columnName':'Y','dataType':'Decimal','caption':'Y'}," + "      {'columnName':'NAME','dataType':'String','caption':'NAME'}," + "      {'columnName':'JIANCH','dataType':'String','caption':'JIANCH'}," + "      {'columnName':'CLASS','dataType':'String','caption':'CLASS'}," + "      {'columnName':'PAC','dataType':'Decimal','caption':'PAC'}," + "      {'columnName':'ADDRESS','dataType':'String','caption':'ADDRESS'}," + "      {'columnName':'DIANHUA','dataType':'String','caption':'DIANHUA'}," + "      {'columnName':'SUMMARY','dataType':'String','caption':'SUMMARY'}," + "      {'columnName':'URL','dataType':'String','caption':'URL'}," + "      {'columnName':'STATUS','dataType':'Decimal','caption':'STATUS'}," + "      {'columnName':'DATAFROM','dataType':'Decimal','caption':'DATAFROM'}," + "      {'columnName':'ORDERNUM','dataType':'Decimal','caption':'ORDERNUM'}," + "      {'columnName':'CREATEDATE','dataType':'DateTime','caption':'CREATEDATE'}," + "      {'columnName':'OWNERNAME','dataType':'String','caption':'OWNERNAME'}," + "      {'columnName':'AUDITDATE','dataType':'DateTime','caption':'AUDITDATE'}," + "      {'columnName':'AUDITNAME','dataType':'String','caption':'AUDITNAME'}," + "      {'columnName':'AUDITRESULT','dataType':'String','caption':'AUDITRESULT'}," + "      {'columnName':'updatetype','dataType':'String','caption':'updatetype'}" + "    ]," + "  'features':" + "    [";
		String ftJsonEnd = " ]}";
		StringBuffer ftJson = new StringBuffer();
		ftJson.append(ftJsonStart);
		int i;
		// A comma follows every feature but the last. An empty list yields an empty features
		// array.
		for (i = 0; i < list.size(); i++) {
			ImageRec rec = list.get(i);
			// The attributes are positional and follow the 20 columns in order. NAME is at index
			// 3, SUMMARY at 9, DATAFROM (index 12) gets '3', and updatetype (index 19) gets 'add'.
			// The x and y values go only into geometry.
			String feaJson = "{" + "        'rowId':0," + "        'geometryType':'Point'," + "        'geometry':" + "          {" + "            'x':" + rec.getX() + "," + "            'y':" + rec.getY() + "" + "          }," + "        'attributes':" + "          [" + "           null,null,null,'" + escapeQuotes(rec.getName()) + "',null,null, " + "          null,null,null,'" + escapeQuotes(rec.getSummary()) + "',null,null,'3',null,null,null,null,null,null,'add'" + "          ]" + "      }";
			ftJson.append(feaJson);
			if (i != list.size() - 1)
				ftJson.append(",");
		}
		ftJson.append(ftJsonEnd);
		String sResult = HttpRequest.readContentFromPost(featureUrl, ftJson.toString().getBytes());
		JSONObject mJSONObj = new JSONObject(sResult);

		ArrayList<Integer> arrSucc = new ArrayList<Integer>();
		if ((Boolean) mJSONObj.get("success")) {
			JSONObject jMessage = mJSONObj.getJSONObject("message");
			JSONArray arr = jMessage.getJSONArray("resultinfos");
			JSONObject feaJSONObj = null;
			String sfeaid;
			int count = arr.length();
			// Result i is matched to list element i, so this assumes the server returns
			// resultinfos in the same order as the posted features.
			for (i = 0; i < count; i++) {
				feaJSONObj = arr.getJSONObject(i);
				sfeaid = feaJSONObj.getString("id");
				String sImageResult = HttpRequest.readContentFromPost(imageUrl + sfeaid, list.get(i).getImage());
				JSONObject mImageJSONObj = new JSONObject(sImageResult);
				if ((Boolean) mImageJSONObj.get("success")) {
					arrSucc.add(i);
				}
			}
		}
		return arrSucc.size();
	}
}

/*
 * Drives the upload entry of the settings dialog and checks what the test server receives, which
 * alert appears, and whether the local image records are cleared or kept.
 */
package com.mellelin.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.mellelin.map.helper.ImageDBManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class UploadTest extends AppTestBase {
	/**
	 * Clicks the settings button, then picks the second item of the newest dialog.
	 */
	void upload() {
		activity.findViewById(R.id.button_settings).performClick();
		shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
	}

	@Test
	public void recordsAreUploadedWithTheirImagesThenCleared() throws Exception {
		// This record has an empty name and summary, so the server should see both as untitled.
		ImageDBManager.addImage("", "", new byte[] { 1, 2, 3 }, 104.06, 30.65);
		ImageDBManager.addImage("青羊宫", "道观", new byte[] { 4, 5 }, 104.04, 30.66);
		upload();
		until(() -> alertShows("上传成功"));

		// These checks assume the server lists feature ids in the order the records were sent.
		List<String> ids = new ArrayList<String>(server.features().keySet());
		assertEquals(2, ids.size());
		JSONObject first = server.features().get(ids.get(0));
		assertEquals("untitled", first.getString("NAME"));
		assertEquals("untitled", first.getString("SUMMARY"));
		assertEquals("道观", server.features().get(ids.get(1)).getString("SUMMARY"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.images().get(ids.get(0)));
		assertArrayEquals(new byte[] { 4, 5 }, server.images().get(ids.get(1)));
		assertEquals(0, ImageDBManager.getImages().size());
	}

	@Test
	public void nothingToUpload() {
		upload();
		until(() -> alertShows("无上传数据"));
	}

	@Test
	public void aRefusedImageKeepsTheRecords() {
		// An empty image is expected to fail the upload, and the record must stay stored.
		ImageDBManager.addImage("文殊院", "", new byte[0], 104.07, 30.67);
		upload();
		until(() -> alertShows("上传失败"));
		assertEquals(1, ImageDBManager.getImages().size());
	}
}

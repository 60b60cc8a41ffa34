/*
 * Static UI helpers: a network-connectivity check, a single shared progress dialog, alert messages
 * and a pass-through to the token request in the mmap commons package. isNetworkConnected and
 * showProgress both record the context that AlertMsg later builds its dialog on, so one of them
 * must have run before an alert is shown.
 */
package com.mellelin.commons;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {
	// The activity last handed to Util; alerts are shown on it.
	private static Context mContext = null;
	private static ProgressDialog mProgress = null;

	public static boolean isNetworkConnected(Context context) {
		mContext = context;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String requestGetToken() {
		return com.mellelin.mmap.commons.Util.requestGetToken();
	}

	public static void showProgress(Context context, String message) {
		mContext = context;
		// Dismisses any dialog still open, so at most one progress dialog is held at a time.
		closeProgress();
		mProgress = ProgressDialog.show(context, null, message, true);
	}

	public static void setProgress(String message) {
		if (mProgress != null) {
			mProgress.setMessage(message);
		}
	}

	public static void closeProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/**
	 * 提示消息；有参数时 message 作为格式串
	 */
	public static void AlertMsg(String message, Object... args) {
		// With no extra arguments the message is shown verbatim, so a literal percent sign is
		// safe, e.g. AlertMsg("50%") shows 50% where String.format would throw.
		String text = args.length == 0 ? message : String.format(message, args);
		new AlertDialog.Builder(mContext).setTitle("提示").setMessage(text)
				.setPositiveButton("确定", null).show();
	}
}

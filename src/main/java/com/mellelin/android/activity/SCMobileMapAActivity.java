/*
 * Runs a tiled map screen with three cached base layers, keyword and nearby (buffer) place
 * searches with paged result lists, tap callouts, a one-shot location zoom and an upload of
 * locally stored image records. A search starts from the system search box (onNewIntent) or from a
 * callout button, builds a QueryParam and calls doSearch. doSearch works on a background thread
 * and reports back through mHandler, which then shows the result dialog, draws markers and labels
 * and enables paging on the UI thread. query, queryOld, mPage, mResultCount and resultCache hold
 * the paging state that these steps share. The map layers are created in onCreate before the
 * buttons are wired, and the callout and result-list views are built on first use.
 */
package com.mellelin.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationService;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.mellelin.commons.Util;
import com.mellelin.map.helper.Compass;
import com.mellelin.map.helper.ImageDBManager;
import com.mellelin.map.helper.ImageRec;
import com.mellelin.map.helper.LayersViewListAdapter;
import com.mellelin.map.helper.MapWebService;
import com.mellelin.map.helper.QueryParam;
import com.mellelin.map.helper.SearchListAdapter;
import com.mellelin.map.helper.scale;
import com.mellelin.mmap.helper.AddressT;
import com.mellelin.mmap.helper.TileCacheDBManager;
import com.mellelin.mmap.map.MELLELINNameSearchService;
import com.mellelin.mmap.map.MELLELINTiledMapServiceLayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SCMobileMapAActivity extends Activity implements View.OnClickListener {

	private MapView mMapView = null;

	/**
	 * Set once in onCreate; it only decides whether initialMapLayer asks Util for a token before
	 * the layers are built.
	 */
	private boolean mIsNetworkAvailable = true;

	private Button mLayerButton;
	private Button mSearchButton;
	private Button mLocationButton;
	private Button mFullButton;
	private Button mSettingsButton;

	/**
	 * Hidden in initialUI and shown after the first successful search, so it only reopens a dialog
	 * that already exists.
	 */
	private ImageButton mSwitchButton = null; // for set switch visible
	private AlertDialog mSearchDialog = null; // for pop list search result
	/**
	 * The callout and its child views stay null until createCallout runs on the first popup, then
	 * they are reused for every popup.
	 */
	private Callout mCallout = null;
	private View mCalloutContent = null;
	private TextView mtvName = null;
	private TextView mtvSummary = null;
	private TextView mtvBuffer = null;
	private ImageButton mBtnBuffer = null;
	private ImageButton mBtnZoomto = null;
	private SeekBar mSeekBarBuffer = null;
	private TextView mLblBuffer = null;
	/**
	 * The result-list views stay null until the first successful search calls createResultList,
	 * then later pages reuse them.
	 */
	private ListView mSearchListView = null;
	private ImageButton mBtnGoMap = null;
	private ImageButton mBtnNext = null;
	private ImageButton mBtnPre = null;
	private TextView mtvPage = null;

	/**
	 * Each tile layer has its own cache database file; all three are closed in onDestroy.
	 */
	private TileCacheDBManager mDLGTileDBManager = null;
	private TileCacheDBManager mDOMTileDBManager = null;
	private TileCacheDBManager mDOMDLGTileDBManager = null;

	private MELLELINTiledMapServiceLayer mDLGTileMapServiceLayer = null;
	private MELLELINTiledMapServiceLayer mDOMTileMapServiceLayer = null;
	private MELLELINTiledMapServiceLayer mDOMDLGTileMapServiceLayer = null;

	private boolean mIsDLG = true;
	/**
	 * The same token is passed to all three tile layers and to every MELLELINNameSearchService
	 * built in doSearch.
	 */
	private String mToken = "";
	/**
	 * The marker and label layers are created together on the first successful search; the state
	 * flag lets single taps hit-test markers only after that.
	 */
	private GraphicsLayer mPlaceNameSearchGraphicsLayer = null;
	private GraphicsLayer mPlaceNameSearchLabelGraphicsLayer = null;
	private boolean mPlaceNameSearchGraphicsLayerState = false;
	private Compass mCompass = null;
	private scale mScale = null;

	private ImageButton mZoomInButton;
	private ImageButton mZoomOutButton;

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ArrayList<AddressT>> resultCache = new HashMap<Integer, ArrayList<AddressT>>();
	/**
	 * query is the search in progress; queryOld is a copy of the previous one, restored when a
	 * first search fails.
	 */
	private QueryParam query;
	private QueryParam queryOld;
	/**
	 * Total hit count from the count call of the latest first search; updateResultListUI derives
	 * the last page from it.
	 */
	private int mResultCount = 0;
	/**
	 * Zero-based page currently requested or shown; the page buttons change it before searching,
	 * and the failure handler resets it from the adapter.
	 */
	private int mPage = 0;

	/**
	 * Radius passed to buffer searches; it keeps 1000 until the callout seek bar moves.
	 */
	private double mBufferRadius = 1000;// 缓冲半径

	private SharedPreferences mPreferences;

	private final String dlgUrl = "http://maps.example/iMap/iMapServer/DefaultRest/services/scmobile_dlg";
	private final String domUrl = "http://maps.example/iMap/iMapServer/DefaultRest/services/scmobile_dom";
	private final String domDlgUrl = "http://maps.example/iMap/iMapServer/DefaultRest/services/sctilemap_dom_dlg";

	/**
	 * Message codes for mHandler; the worker threads in doSearch and doPost send these instead of
	 * touching views themselves.
	 */
	public final int MSG_VIEW_LONGPRESS = 10001;
	public final int MSG_VIEW_ADDRESSNAME = 10002; // query AddressName
													// successfully
	public final int MSG_VIEW_ADDRESSNAME_FAIL = 10004;
	public final int MSG_VIEW_SEARCHRESULT_SUCCESS = 10003; // search
															// successfully
	public final int MSG_VIEW_SEARCHRESULT_FAIL = 10005; // search fail
	public final int MSG_VIEW_PROGRESSMESSAGE = 10008;
	public final int MSG_VIEW_ALERTMESSAGE = 10009;
	public final int MSG_VIEW_PROGRESSCLOSE = 10010;
	public final int MSG_VIEW_PROGRESSSTART = 10011;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The list is filled before the markers are drawn, and the switch button is shown so
			// the result dialog can be reopened after it is dismissed.
			case MSG_VIEW_SEARCHRESULT_SUCCESS:
				Util.closeProgress();
				ArrayList<AddressT> addresses = (ArrayList<AddressT>) msg.obj;
				showResultList(addresses);
				AddNewGraphic(addresses);
				mSwitchButton.setVisibility(View.VISIBLE);
				break;
			case MSG_VIEW_SEARCHRESULT_FAIL:
				Util.closeProgress();
				Util.AlertMsg("搜索关键字:\"%s\"失败.", query.getKeyName());
				// A failed page keeps the query and a failed search restores the previous one; both
				// go back to the page on screen, so the page buttons keep working on the results
				// still on screen.
				if (mSearchListView != null) {
					mPage = ((SearchListAdapter) mSearchListView.getAdapter()).mPage;
				}
				// Only a first search reaches this with arg1 0; messages built without setting
				// arg1 also carry 0, which covers the count failure in doSearch.
				if (msg.arg1 == 0 && queryOld != null) {
					query = new QueryParam(queryOld);
				}
				break;
			case MSG_VIEW_PROGRESSMESSAGE:
				Util.setProgress((String) msg.obj);
				break;
			case MSG_VIEW_ALERTMESSAGE:
				Util.AlertMsg((String) msg.obj);
				break;
			case MSG_VIEW_PROGRESSCLOSE:
				Util.closeProgress();
				break;
			case MSG_VIEW_PROGRESSSTART:
				Util.showProgress(SCMobileMapAActivity.this, (String) msg.obj);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Every toolbar button registered in initialUI comes here and is told apart by view id.
		if (v.getId() == R.id.button_zoomin) {
			mMapView.zoomin();
		} else if (v.getId() == R.id.button_zoomout) {
			mMapView.zoomout();
		} else if (v.getId() == R.id.button_layers) {
			actionLayersListView();
		} else if (v.getId() == R.id.button_search) {
			onSearchRequested();
		} else if (v.getId() == R.id.button_full) {
			fullMap();
		} else if (v.getId() == R.id.button_location) {
			setLocationOnMap();
		} else if (v.getId() == R.id.button_settings) {
			// The settings button is registered for a context menu in initialUI; openContextMenu
			// makes a plain click open that menu, which onCreateContextMenu builds.
			openContextMenu(this
					.findViewById(R.id.button_settings));
		} else if (v.getId() == R.id.button_searchswitch && mSearchDialog != null) {
			mSearchDialog.show();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		mMapView = (MapView) findViewById(R.id.map);
		MainApplication mApp = (MainApplication) this.getApplication();
		// Hands the map view to the application object so other components can reach it.
		mApp.setMap(mMapView);

		mIsNetworkAvailable = Util.isNetworkConnected(this);

		initStrictMode();
		// The base tile layers are added here, before any graphics layer, so search markers and
		// labels are drawn above them.
		initialMapLayer();

		mMapView.setMapBackground(Color.WHITE, Color.TRANSPARENT, 0, 0);

		mMapView.setAllowRotationByPinch(true);
		// The same start centre and resolution are used again by fullMap; the min and max
		// resolutions bound how far the user can zoom in and out.
		mMapView.centerAt(new Point(102.73561989, 30.60052075), true);
		mMapView.setResolution(0.011784265575180091);
		mMapView.setMinResolution(2.87701938998622E-06);
		mMapView.setMaxResolution(0.117187539775871400);
		mCompass = new Compass(this, null);
		mMapView.addView(mCompass);
		mScale = new scale(this, null);
		mMapView.addView(mScale);

		mPlaceNameSearchGraphicsLayerState = false;

		mMapView.setOnSingleTapListener(m_onSingleTapListener);
		mMapView.setOnLongPressListener(m_onLongPressListener);
		mMapView.setOnPinchListener(m_onPinchListener);
		mMapView.setOnZoomListener(m_onZoomListener);

		// initialUI must run after setContentView, because it looks up the toolbar buttons in the
		// inflated layout.
		initialUI();
		ImageDBManager.initial();
	}

	public MapView getMap() {
		return mMapView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View source,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Android calls this each time the menu opens, so both items and their listeners are
		// rebuilt on every opening.
		menu.setHeaderIcon(R.drawable.setting_24);
		menu.setHeaderTitle("其它");
		MenuItem menuSetting = menu.add("设置");
		menuSetting
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						View settingDialog = getLayoutInflater().inflate(
								R.layout.setting, null);

						final EditText dbSizeEdit = (EditText) settingDialog
								.findViewById(R.id.edit_dbsize);

						// Shows the stored cache size, or 100 when none has been saved, the same
						// default initialMapLayer uses.
						int dbsize = mPreferences.getInt("tiledbsize", 100);
						dbSizeEdit.setText(String.format("%d", dbsize));

						new AlertDialog.Builder(SCMobileMapAActivity.this)
								.setView(settingDialog)
								.setPositiveButton(
										"保存",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												SharedPreferences.Editor editor = mPreferences
														.edit();
												String strSize = dbSizeEdit
														.getText().toString();
												int dbsize;
												try {
													// Text that is not an integer gives an alert and
													// keeps the old value; a valid value is saved under
													// "tiledbsize" and applied at once to all three
													// layers.
													dbsize = Integer.parseInt(strSize);
												} catch (NumberFormatException e) {
													Util.AlertMsg("缓存大小\"%s\"不是整数.", strSize);
													return;
												}
												editor.putInt(
														"tiledbsize", dbsize);
												editor.commit();

												mDLGTileMapServiceLayer
														.setCacheSize(dbsize);
												mDOMTileMapServiceLayer
														.setCacheSize(dbsize);
												mDOMDLGTileMapServiceLayer
														.setCacheSize(dbsize);

											}
										}).setNegativeButton("取消", null).show();
						// Returning false leaves the menu item to the normal menu handling after
						// this listener.
						return false;
					}
				});
		menu.add("上传").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				doPost();
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first key-down event opens the exit dialog; auto-repeat events while the
			// key is held are ignored.
			if (event.getRepeatCount() == 0) {
				exitdialog();
			}
		}
		// Returning true for back stops the default finish, so the activity ends only through the
		// exit dialog; other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The submitted search text arrives in the SearchManager.QUERY extra and is saved as a
		// recent suggestion before the search runs.
		String squery = intent.getStringExtra(SearchManager.QUERY);
		// 保存查询关键字到 Content Provider
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				SearchSuggestionSampleProvider.AUTHORITY,
				SearchSuggestionSampleProvider.MODE);
		suggestions.saveRecentQuery(squery, null);
		if (query != null) {
			// The current query is copied before being replaced, so a failed first search can put
			// it back.
			queryOld = new QueryParam(query);
		}
		query = new QueryParam();
		query.setKeyName(squery);
		query.setType(0);
		mPage = 0;
		// A new keyword search (type 0) always starts at page 0 with a count request.
		doSearch(true, mPage);
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search UI with no preset text, no app data and the app's own search rather
		// than global search.
		startSearch(null, false, null, false);
		return true;
	}

	/**
	 * 打开显示图层的listView
	 */
	private void actionLayersListView() {
		ArrayList<MapWebService> list = initLayersListViewItemData();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.layersviewlist,
				(ViewGroup) findViewById(R.id.layerviewlist_layout));
		ListView myListView = (ListView) layout.findViewById(R.id.layer_listview);
		final LayersViewListAdapter adapter = new LayersViewListAdapter(this, list);
		myListView.setAdapter(adapter);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		
		final AlertDialog alertDialog = builder.create();
	
		alertDialog.show();
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mMapView.isLoaded()) {
					switchMapLayer(position);
				}
				
				if(alertDialog!=null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
	
		});
	}

	// Function for adding a new Graphic to the map
	private void AddNewGraphic(ArrayList<AddressT> addresses) {
		if (mPlaceNameSearchGraphicsLayer == null) {
			mPlaceNameSearchGraphicsLayer = new GraphicsLayer();
			mPlaceNameSearchLabelGraphicsLayer = new GraphicsLayer();
			mMapView.addLayer(mPlaceNameSearchGraphicsLayer);
			mMapView.addLayer(mPlaceNameSearchLabelGraphicsLayer);
			mPlaceNameSearchGraphicsLayerState = true;
		} else {
			mPlaceNameSearchGraphicsLayer.removeAll();
			mPlaceNameSearchLabelGraphicsLayer.removeAll();
		}
		if (addresses != null) {
			for (int i = 0; i < addresses.size(); i++) {
				AddressT address = addresses.get(i);
				Point pt = new Point(address.get_X(), address.get_Y());
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", address.get_Name());
				map.put("addressname", address.get_AddressName());
				map.put("region", address.get_Region());
				map.put("county", address.get_County());
				map.put("aid", address.get_ID());
				map.put("phone", address.get_PhoneNumber());
				Drawable image = getBaseContext().getResources().getDrawable(
						R.drawable.circlegreen);
				PictureMarkerSymbol symbol = new PictureMarkerSymbol(image);
				TextSymbol ts = new TextSymbol(20, address.get_Name(),
						Color.RED);

				Graphic markerGraphic = new Graphic(pt, symbol, map, null);
				Graphic labelGraphic = new Graphic(pt, ts, map, null);

				mPlaceNameSearchGraphicsLayer.addGraphic(markerGraphic);
				mPlaceNameSearchLabelGraphicsLayer.addGraphic(labelGraphic);
			}
		}
		// The view is fitted to the markers before decluttering, since label boxes are measured in
		// screen pixels at the current resolution.
		zoomToGraphicsLayer();
		refreshLabel();
	}

	/**
	 * Returns true only when env overlaps none of the boxes already accepted; with an empty list
	 * the label is always allowed.
	 */
	private boolean canLabel(ArrayList<Envelope> envs, Envelope env) {
		for (int i = 0; i < envs.size(); i++) {
			if (envs.get(i).isIntersecting(env)) {
				return false;
			}
		}
		return true;
	}

	private void createCallout() {
		// The callout is the map's single shared callout; its style and size limits are set once
		// here.
		mCallout = mMapView.getCallout();
		mCallout.setStyle(R.xml.calloutstyle);
		mCallout.setMaxWidth(1000);
		mCallout.setMaxHeight(500);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The inflated views are kept in fields so each popup only changes their text and
		// listeners.
		mCalloutContent = inflater.inflate(R.layout.calloutlayout,
				(ViewGroup) findViewById(R.id.callout_layout));

		mtvName = (TextView) mCalloutContent.findViewById(R.id.callout_name);
		mtvSummary = (TextView) mCalloutContent
				.findViewById(R.id.callout_summary);
		mtvBuffer = (TextView) mCalloutContent
				.findViewById(R.id.callout_buffer);
		mBtnBuffer = (ImageButton) mCalloutContent
				.findViewById(R.id.button_dobuffer);
		mSeekBarBuffer = (SeekBar) mCalloutContent
				.findViewById(R.id.SeekBarBuffer);
		mLblBuffer = (TextView) mCalloutContent
				.findViewById(R.id.callout_bufferlabel);

		mBtnZoomto = (ImageButton) mCalloutContent
				.findViewById(R.id.callout_zoomto);

	}

	private void createResultList(final ArrayList<AddressT> addresses) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.searchlist,
				(ViewGroup) findViewById(R.id.searchlist_layout));

		// The same dialog stays in mSearchDialog for later searches; updateResultListContent only
		// swaps in a new adapter.
		mSearchListView = (ListView) layout.findViewById(R.id.layer_listview);
		SearchListAdapter adapter = new SearchListAdapter(this, addresses);
		mSearchListView.setAdapter(adapter);
		mBtnGoMap = (ImageButton) layout.findViewById(R.id.button_gotomap);
		mBtnNext = (ImageButton) layout.findViewById(R.id.button_nex);
		mBtnPre = (ImageButton) layout.findViewById(R.id.button_pre);
		mtvPage = (TextView) layout.findViewById(R.id.textview_page);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		mSearchDialog = builder.create();
	}

	private void doPost() {
		// The progress dialog is shown through the handler, and the database read and post run on
		// a worker thread.
		sendMsg(MSG_VIEW_PROGRESSSTART, "正在上传");
		new Thread(new Runnable() {
			@Override
			public void run() {

				ArrayList<ImageRec> list = ImageDBManager.getImages();
				int ls = list.size();
				if (ls > 0)// 待上传
				{
					sendMsg(MSG_VIEW_PROGRESSMESSAGE, "上传" + ls + "条数据中...");
					try {

						// Success counts only when the number posted equals the number read; only
						// then are the local records cleared, so on a partial post all records
						// stay for the next try.
						if (ImageDBManager.post(list) == ls) {
							ImageDBManager.clear();
							sendMsg(MSG_VIEW_ALERTMESSAGE, "上传成功");
						} else {
							sendMsg(MSG_VIEW_ALERTMESSAGE, "上传失败");
						}

					} catch (IOException e) {
						e.printStackTrace();
						sendMsg(MSG_VIEW_ALERTMESSAGE, e.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						sendMsg(MSG_VIEW_ALERTMESSAGE, e.toString());
					} finally {
						// Closes the progress dialog whether the post succeeded, failed or threw.
						sendMsg(MSG_VIEW_PROGRESSCLOSE, null);
					}

				} else {
					sendMsg(MSG_VIEW_PROGRESSCLOSE, null);
					sendMsg(MSG_VIEW_ALERTMESSAGE, "无上传数据");
				}
			}

		}).start();
	}

	/**
	 * With bFirst the total count is fetched first and a zero or negative count ends the search;
	 * then one page of 10 results is fetched, or read from resultCache when that page is already
	 * stored. Callers set mPage to the page they pass.
	 */
	private void doSearch(final boolean bFirst, final int page) {
		Util.showProgress(this, "正在搜索: " + query.getKeyName());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<AddressT> addresses = null;
				MELLELINNameSearchService searchService = new MELLELINNameSearchService(
						mToken);
				if (bFirst) {
					int iCount = 0;
					if (query.getType() == 0) {
						iCount = searchService
								.getNameSearchCount(query.getKeyName());
					} else if (query.getType() == 1) {
						iCount = searchService.getBufferSearchCount(
								query.getX(), query.getY(), query.getR(),
								query.getKeyName());
					}
					// A zero count, or -1 when the service fails, ends the search here with the
					// failure message, which also puts the previous query back.
					if (iCount <= 0) {
						Message msg1 = new Message();
						msg1.what = MSG_VIEW_SEARCHRESULT_FAIL;
						mHandler.sendMessage(msg1);
						return;
					} else {
						mResultCount = iCount;
						if (mPage == 0) {
							resultCache.clear();
						}
					}

				}
				Log.i("namesearch", String.format("result count is %s",
						mResultCount));
				// Page 2, for example, asks the service for indexes 20 to 30.
				searchService.setStartIndex(page * 10);
				searchService.setStopIndex((page + 1) * 10);

				// The cache is keyed by mPage, so a page seen before is shown again without a
				// service call.
				if (resultCache.containsKey(mPage)) {
					addresses = resultCache.get(mPage);
				} else {
					if (query.getType() == 0) {
						addresses = searchService.getNameSearchResult(query
								.getKeyName());
					} else if (query.getType() == 1) {
						addresses = searchService.getBufferSearchResult(
								query.getX(), query.getY(), query.getR(),
								query.getKeyName());
					}

				}

				if (addresses != null && addresses.size() > 0) {
					// Storing a page read from the cache again just replaces it with the same
					// list.
					resultCache.put(mPage, addresses);
					Message msg = new Message();
					msg.what = MSG_VIEW_SEARCHRESULT_SUCCESS;
					msg.obj = addresses;
					mHandler.sendMessage(msg);
				} else {
					Message msg1 = new Message();
					msg1.what = MSG_VIEW_SEARCHRESULT_FAIL;
					// arg1 1 marks a paging failure, so the handler keeps query and only restores
					// mPage.
					msg1.arg1 = bFirst ? 0 : 1;
					mHandler.sendMessage(msg1);
				}
			}

		}).start();
	}

	private void exitdialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Confirming kills the whole process at once rather than finishing the activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Returns to the start centre and resolution from onCreate, resets rotation to north and lines
	 * the compass up with it; nothing happens before the map has loaded.
	 */
	private void fullMap() {
		if (mMapView.isLoaded()) {
			mMapView.centerAt(new Point(102.73561989, 30.60052075), true);
			mMapView.setResolution(0.011784265575180091);

			mMapView.setRotationAngle(0);

			mCompass.setRotationAngle(0.00);
		}
	}

	/**
	 * Hit-tests in screen pixels: each graphic's point is converted to the screen, and the first
	 * one in id order whose distance to the tap is under 50 px is returned. A tap at (100,100) and
	 * a marker at (130,140) are exactly 50 px apart, so that marker is not picked. Any exception
	 * gives null.
	 */
	private Graphic getGraphicsFromLayer(double xScreen, double yScreen,
			GraphicsLayer layer) {
		Graphic result = null;
		try {
			int[] idsArr = layer.getGraphicIDs();
			double x = xScreen;
			double y = yScreen;

			for (int i = 0; i < idsArr.length; i++) {
				Graphic graphic = layer.getGraphic(idsArr[i]);
				if (graphic == null) {
					continue;
				}

				Point point = (Point) graphic.getGeometry();
				point = mMapView.toScreenPoint(point);
				double x1 = point.getX();
				double y1 = point.getY();
				double tolerance = 50;
				double distance = Math.sqrt((x - x1) * (x - x1) + (y - y1)
						* (y - y1));
				if (distance < tolerance) {
					result = graphic;
					break;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	private Envelope getLabelEnv(Graphic lblGraphic) {
		Point pt = (Point) lblGraphic.getGeometry();
		TextSymbol ts = (TextSymbol) lblGraphic.getSymbol();
		String text = ts.getText();
		double size = ts.getSize();
		// The label box is estimated as one font size per character wide and one font size high;
		// "abc" at size 20 gives a 60 by 20 px box.
		double w = text.length() * size;
		double h = size;
		Point srcPtScreen = mMapView.toScreenPoint(pt);
		// Screen y grows downward, so subtracting h moves the far corner up; the box runs right
		// and up from the anchor and is converted back to map coordinates.
		Point dstPtScreen = new Point(srcPtScreen.getX() + w, srcPtScreen.getY()
				- h);
		Point dstPt = mMapView.toMapPoint(dstPtScreen);
		return new Envelope(pt.getX(), dstPt.getY(), dstPt.getX(),
				pt.getY());
	}

	private void initialMapLayer() {
		if (mIsNetworkAvailable) {
			// Without a network the token request is skipped and the layers are built with the
			// initial mToken.
			mToken = Util.requestGetToken();
		}
		mPreferences = this.getSharedPreferences("scmap", Context.MODE_PRIVATE);
		// The cache size saved by the settings dialog is applied to every layer, with 100 when
		// none is stored.
		int dbsize = mPreferences.getInt("tiledbsize", 100);
		// Add DLG layer
		mDLGTileDBManager = new TileCacheDBManager(this, "iDLGTile.db");
		mDLGTileMapServiceLayer = new MELLELINTiledMapServiceLayer(dlgUrl, mToken,
				true, mDLGTileDBManager);
		mDLGTileMapServiceLayer.setCacheSize(dbsize);
		mMapView.addLayer(mDLGTileMapServiceLayer);
		// Only this layer starts visible; switchMapLayer later changes which of the three are
		// shown.
		mDLGTileMapServiceLayer.setVisible(true);

		mIsDLG = true;

		// Add DOM layer
		mDOMTileDBManager = new TileCacheDBManager(this, "iDOMTile.db");
		mDOMTileMapServiceLayer = new MELLELINTiledMapServiceLayer(domUrl,
				mToken, true, mDOMTileDBManager);
		mDOMTileMapServiceLayer.setCacheSize(dbsize);
		mMapView.addLayer(mDOMTileMapServiceLayer);
		mDOMTileMapServiceLayer.setVisible(false);

		// add DOM+DLG layer
		mDOMDLGTileDBManager = new TileCacheDBManager(this, "iDOMDLGTile.db");
		mDOMDLGTileMapServiceLayer = new MELLELINTiledMapServiceLayer(domDlgUrl,
				mToken, true, mDOMDLGTileDBManager);
		mDOMDLGTileMapServiceLayer.setCacheSize(dbsize);
		mMapView.addLayer(mDOMDLGTileMapServiceLayer);
		mDOMDLGTileMapServiceLayer.setVisible(false);

	}

	/**
	 * Every toolbar button sends clicks to this activity's onClick; the settings button is also
	 * registered for the context menu.
	 */
	private void initialUI() {

		mLayerButton = (Button) findViewById(R.id.button_layers);
		mSearchButton = (Button) findViewById(R.id.button_search);
		mLocationButton = (Button) findViewById(R.id.button_location);
		mFullButton = (Button) findViewById(R.id.button_full);
		mSettingsButton = (Button) findViewById(R.id.button_settings);
		mZoomInButton = (ImageButton) findViewById(R.id.button_zoomin);
		mZoomOutButton = (ImageButton) findViewById(R.id.button_zoomout);
		mSwitchButton = (ImageButton) findViewById(R.id.button_searchswitch);

		mZoomInButton.setOnClickListener(this);
		mZoomOutButton.setOnClickListener(this);
		mLayerButton.setOnClickListener(this);
		mSearchButton.setOnClickListener(this);
		mLocationButton.setOnClickListener(this);
		mFullButton.setOnClickListener(this);
		mSettingsButton.setOnClickListener(this);
		registerForContextMenu(mSettingsButton);
		mSwitchButton.setOnClickListener(this);
		mSwitchButton.setVisibility(View.GONE);

	}

	/**
	 * The list positions 0 and 1 are the values switchMapLayer acts on.
	 */
	private ArrayList<MapWebService> initLayersListViewItemData() {

		ArrayList<MapWebService> list = new ArrayList<MapWebService>();
		MapWebService dlgMap = new MapWebService(0, "矢量地图",
				"http://maps.example/iMap/iMapServer/DefaultRest/services/scmobile_dlg");
		list.add(dlgMap);
		MapWebService domMap = new MapWebService(1, "影像地图",
				"http://maps.example/iMap/iMapServer/DefaultRest/services/scmobile_dom");
		list.add(domMap);

		return list;
	}

	private void initStrictMode() {
		// From API 11 on, disk and network access on the main thread is logged, and a leaked
		// SQLite object is logged and then kills the process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
	}

	/**
	 * The callout is created on the first popup; the button listeners are rebound to this
	 * graphic's point, the text is filled from its attributes, and it optionally zooms to twice
	 * the minimum resolution before showing.
	 */
	private void popupNameSearchResultBubble(final Graphic result,
			boolean bZoomto) {
		if (mCallout == null) {
			createCallout();
		}

		Point location = (Point) result.getGeometry();
		updateCalloutUI(location);

		updateCalloutContent(result);

		if (bZoomto) {
			mMapView.zoomToResolution(location, mMapView.getMinResolution() * 2);
		}

		mCallout.setOffset(0, 0);
		mCallout.animatedShow(location, mCalloutContent);
	}

	/**
	 * Greedy declutter in graphic id order: the first label is always shown, and each later one is
	 * hidden when its box intersects a box already shown. Boxes depend on the current resolution,
	 * so this runs again after every zoom.
	 */
	private void refreshLabel() {
		if (mPlaceNameSearchLabelGraphicsLayer != null) {
			int[] uids = mPlaceNameSearchLabelGraphicsLayer.getGraphicIDs();
			ArrayList<Envelope> envs = new ArrayList<Envelope>();
			for (int i = 0; i < uids.length; i++) {
				int uid = uids[i];
				Graphic g = mPlaceNameSearchLabelGraphicsLayer.getGraphic(uid);
				Envelope env = getLabelEnv(g);
				if (canLabel(envs, env)) {
					mPlaceNameSearchLabelGraphicsLayer
							.setGraphicVisible(uid, true);
					envs.add(env);
				} else {
					mPlaceNameSearchLabelGraphicsLayer.setGraphicVisible(uid,
							false);
				}
			}
		}
	}

	/**
	 * When s is null, obj stays unset; worker threads call this, and the handler delivers the
	 * message on the UI thread.
	 */
	private void sendMsg(int type, String s) {
		Message msg = new Message();
		msg.what = type;
		if (s != null) {
			msg.obj = s;
		}
		mHandler.sendMessage(msg);
	}

	private void setLocationOnMap() {
		LocationService locationService = mMapView.getLocationService();
		// The map is not auto-panned; the listener below does a single zoom to the first fix
		// instead.
		locationService.setAutoPan(false);
		locationService.setAllowNetworkLocation(true);
		locationService.setAccuracyCircleOn(true);
		locationService.setLocationListener(new LocationListener() {

			boolean mLocationChanged = false;
			double mLocY, mLocX;

			// Projects the first location fix into the map's spatial reference and zooms to it.
			@Override
			public void onLocationChanged(Location loc) {
				// Only the first fix of each listener zooms the map; pressing the location button
				// again sets a new listener, so the next fix zooms again.
				if (!mLocationChanged) {
					mLocationChanged = true;
					mLocY = loc.getLatitude();
					mLocX = loc.getLongitude();
					Point wgsPoint = new Point(mLocX, mLocY);
					// Fixes are WGS84 longitude and latitude (4326) and are projected into the
					// map's own spatial reference before zooming.
					Point point = (Point) GeometryEngine.project(wgsPoint,
							SpatialReference.create(4326), mMapView
									.getSpatialReference());
					mMapView.zoomToResolution(point, mMapView.getMinResolution() * 2);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		});
		locationService.start();
	}

	private void showResultList(ArrayList<AddressT> addresses) {
		// The first successful search builds the dialog; later ones only replace the list adapter,
		// and both paths then refresh the paging controls.
		if (mSearchDialog == null) {
			createResultList(addresses);
		} else {
			updateResultListContent(addresses);
		}
		updateResultListUI(addresses);

	}

	private void switchMapLayer(int type) {
		// Type 1 shows the two DOM layers and hides DLG, type 0 shows DLG only, and any other
		// value changes nothing.
		if (type == 1) {

			mDLGTileMapServiceLayer.setVisible(false);
			mDOMTileMapServiceLayer.setVisible(true);
			mDOMDLGTileMapServiceLayer.setVisible(true);

		} else if (type == 0) {

			mDLGTileMapServiceLayer.setVisible(true);
			mDOMTileMapServiceLayer.setVisible(false);
			mDOMDLGTileMapServiceLayer.setVisible(false);
		}
	}

	private void updateCalloutContent(Graphic result) {
		String sName = (String) result.getAttributeValue("name");

		// Names of 15 or more characters are cut to their first 11 plus "...", so a 20-character
		// name shows as 14 characters.
		if (sName.length() >= 15) {
			sName = sName.substring(0, 11) + "...";
		}

		mtvName.setText(sName);
		String sSummary = (String) result.getAttributeValue("addressname");
		// When the address text is missing or blank, region and county are shown instead.
		if (sSummary == null || sSummary.trim().length() == 0) {
			sSummary = result.getAttributeValue("region") + " "
					+ result.getAttributeValue("county");
		}
		mtvSummary.setText(sSummary);
	}

	/**
	 * The listeners are rebound on every popup so the buffer and zoom buttons act on this
	 * callout's point.
	 */
	private void updateCalloutUI(final Point location) {
		mSeekBarBuffer
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						mLblBuffer.setText("在附近" + progress + "米找：");
						// The radius follows the seek bar progress directly and the label shows it
						// as metres.
						mBufferRadius = progress;
					}
				});
		mBtnBuffer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallout.hide();
				if (query != null) {
					queryOld = new QueryParam(query);
				}
				query = new QueryParam();
				// The buffer search keyword comes from the callout's text field and is centred on
				// the callout point with the current radius (type 1).
				query.setKeyName(mtvBuffer.getText().toString());
				query.setR(mBufferRadius);
				query.setType(1);
				query.setX(location.getX());
				query.setY(location.getY());
				// mPage is reset to 0 within the call, so the new search starts on the first page.
				doSearch(true, mPage = 0);
			}
		});

		mBtnZoomto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallout.hide();
				mMapView.zoomToResolution(location, mMapView.getMinResolution() * 2);
			}
		});

	}

	private void updateResultListContent(ArrayList<AddressT> addresses) {
		// The adapter records which page it shows; the failure handler reads that back to reset
		// mPage.
		SearchListAdapter adapter = new SearchListAdapter(this, addresses);
		adapter.mPage = mPage;
		mSearchListView.setAdapter(adapter);
	}

	private void updateResultListUI(final ArrayList<AddressT> addresses) {
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mPage changes before the search starts; if that page fails, the handler puts it
				// back from the adapter.
				doSearch(false, ++mPage);
			}
		});
		mBtnPre.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch(false, --mPage);
			}
		});

		// The last zero-based page comes from the total count: 25 hits give 25/10 = 2, three pages
		// shown as "x/3"; 30 hits give 3 minus 1 = 2, also three pages; 5 hits give 0.
		int lastPage = mResultCount / 10;
		if ((mResultCount % 10 == 0) && (mResultCount >= 10)) {
			lastPage--;
		}

		if (mPage == 0) {
			mBtnPre.setEnabled(false);
		} else {
			mBtnPre.setEnabled(true);
		}

		if (mPage == lastPage) {
			mBtnNext.setEnabled(false);
		} else {
			mBtnNext.setEnabled(true);
		}
		mtvPage.setText(String.format("%d/%d页", mPage + 1, lastPage + 1));

		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Finds the marker whose "name" matches the tapped row's name; with duplicate
				// names the first in id order wins.
				int[] uids = mPlaceNameSearchGraphicsLayer.getGraphicIDs();
				Graphic g = null;
				for (int i = 0; i < uids.length; i++) {
					g = mPlaceNameSearchGraphicsLayer.getGraphic(uids[i]);

					String name = (String) g.getAttributeValue("name");
					String tappedName = addresses.get(position).get_Name();
					if (name.equals(tappedName)) {
						break;
					}
				}
				if (g != null) {
					popupNameSearchResultBubble(g, true);
				}
				// The dialog is closed after the callout opens, so the user sees the map with the
				// chosen place.
				mSearchDialog.dismiss();
			}

		});

		mBtnGoMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchDialog.dismiss();
			}
		});

	}

	/**
	 * Fits the view to the envelope of all markers, then doubles the resolution to zoom out once
	 * so markers are not on the screen edge.
	 */
	private void zoomToGraphicsLayer() {
		int[] uids = mPlaceNameSearchGraphicsLayer.getGraphicIDs();
		Point p;
		MultiPoint ptsMultiPoint = new MultiPoint();
		for (int uid : uids) {
			Graphic g = mPlaceNameSearchGraphicsLayer.getGraphic(uid);
			p = (Point) g.getGeometry();
			ptsMultiPoint.add(p);
		}

		Envelope env = new Envelope();
		ptsMultiPoint.queryEnvelope(env);
		mMapView.setExtent(env);
		mMapView.setResolution(mMapView.getResolution() * 2);
	}

	OnSingleTapListener m_onSingleTapListener = new OnSingleTapListener() {

		private static final long serialVersionUID = 1L;

		@Override
		public void onSingleTap(float x, float y) {
			// Every tap on a loaded map hides any callout, hit-tests markers once a search has
			// drawn them, and turns the map back to north with the compass redrawn to match.
			if (mMapView.isLoaded()) {

				if (mCallout != null) {
					mCallout.hide();
				}
				if (mPlaceNameSearchGraphicsLayerState)
					SelectOneGraphic(x, y);

				mMapView.setRotationAngle(0);
				mCompass.setRotationAngle(mMapView.getRotationAngle());
				mCompass.postInvalidate();

			}
		}

		private void SelectOneGraphic(float x, float y) {
			if (mPlaceNameSearchGraphicsLayer != null) {
				Graphic result = getGraphicsFromLayer(x, y,
						mPlaceNameSearchGraphicsLayer);
				if (result != null) {
					popupNameSearchResultBubble(result, false);

				}
			}
		}

	};

	/**
	 * A long press shows the map coordinates, resolution and scale, then opens a nearby-search
	 * callout at that point.
	 */
	OnLongPressListener m_onLongPressListener = new OnLongPressListener() {

		private static final long serialVersionUID = 1L;

		@Override
		public void onLongPress(float x, float y) {

			if (mMapView != null) {
				Point pt = mMapView.toMapPoint(x, y);
				String msg = String.format("X:%s,Y:%s;resolution:%s;scale:%s",
						pt.getX(), pt.getY(), mMapView.getResolution(),
						mMapView.getScale());
				Util.AlertMsg(msg);
				popBufferSearch(pt);
			}

		}

		public void popBufferSearch(Point pt) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", "查找附近");

			// The coordinates go in "addressname", so the callout summary shows them as the
			// location text.
			map.put("addressname", String.format("%f,%f", pt.getX(), pt.getY()));

			Drawable image = getBaseContext().getResources().getDrawable(
					R.drawable.circlegreen);
			PictureMarkerSymbol symbol = new PictureMarkerSymbol(image);
			// This graphic is never added to a layer; it only carries the point and attributes the
			// callout needs.
			Graphic markerGraphic = new Graphic(pt, symbol, map, null);
			popupNameSearchResultBubble(markerGraphic, false);
		}

	};

	OnPinchListener m_onPinchListener = new OnPinchListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public void postPointersDown(float arg0, float arg1, float arg2,
				float arg3, double arg4) {

		}

		@Override
		public void postPointersMove(float arg0, float arg1, float arg2,
				float arg3, double arg4) {

		}

		@Override
		public void postPointersUp(float arg0, float arg1, float arg2,
				float arg3, double arg4) {

			// After a pinch ends, the compass takes the map's current rotation and is redrawn.
			mCompass.setRotationAngle(mMapView.getRotationAngle());

			mCompass.postInvalidate();

		}

		@Override
		public void prePointersDown(float arg0, float arg1, float arg2,
				float arg3, double arg4) {

		}

		@Override
		public void prePointersMove(float arg0, float arg1, float arg2,
				float arg3, double arg4) {

		}

		@Override
		public void prePointersUp(float arg0, float arg1, float arg2,
				float arg3, double arg4) {
		}
	};

	OnZoomListener m_onZoomListener = new OnZoomListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public void postAction(float arg0, float arg1, double arg2) {
			// Labels are decluttered again because their screen size changes with resolution, and
			// the scale bar is redrawn for the new scale.
			refreshLabel();
			mScale.invalidate();
		}

		@Override
		public void preAction(float arg0, float arg1, double arg2) {

		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cache databases opened in initialMapLayer when the activity is destroyed.
		mDLGTileDBManager.closeDB();
		mDOMTileDBManager.closeDB();
		mDOMDLGTileDBManager.closeDB();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the map view while the activity is not in the foreground; onResume resumes it.
		mMapView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.unpause();
	}
}

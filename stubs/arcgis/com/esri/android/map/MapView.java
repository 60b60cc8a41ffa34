// Stand-in for ArcGIS Runtime for Android's com.esri.android.map.MapView (the real one is a native
// map engine and renderer). A ViewGroup that keeps the centre, resolution (within its minimum and
// maximum), rotation and view size; converts between screen and map points; zooms and fits extents,
// telling the zoom listener around every zoom; draws the tiles of its visible tiled layers, asking
// each layer through getTile(levelIndex, col, row), then its graphics and its child views; and turns
// touches into single taps, long presses and pinches for the listeners.
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.TextSymbol;

import java.util.ArrayList;

public class MapView extends ViewGroup {
	private static final double METERS_PER_DEGREE = 111319.49079327357;
	private static final double DPI = 96;

	private final ArrayList<Layer> mLayers = new ArrayList<Layer>();
	private double mCenterX = 0;
	private double mCenterY = 0;
	private double mResolution = 1;
	private double mMinResolution = 0;
	private double mMaxResolution = 0;
	private double mRotation = 0;
	private boolean mAllowRotationByPinch = false;
	private int mBackgroundColor = Color.WHITE;
	private Callout mCallout = null;
	private LocationService mLocationService = null;

	private OnSingleTapListener mOnSingleTapListener = null;
	private OnLongPressListener mOnLongPressListener = null;
	private OnPinchListener mOnPinchListener = null;
	private OnZoomListener mOnZoomListener = null;
	private final GestureDetector mGestureDetector;
	private double mPinchDistance = 0;
	private double mPinchAngle = 0;
	private double mPinchResolution = 0;
	private double mPinchRotation = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mOnSingleTapListener != null) {
					mOnSingleTapListener.onSingleTap(e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mOnLongPressListener != null) {
					mOnLongPressListener.onLongPress(e.getX(), e.getY());
				}
			}
		});
	}

	public void addLayer(Layer layer) {
		mLayers.add(layer);
		invalidate();
	}

	public Layer[] getLayers() {
		return mLayers.toArray(new Layer[0]);
	}

	public boolean isLoaded() {
		for (Layer layer : mLayers) {
			if (layer.isInitialized()) {
				return true;
			}
		}
		return false;
	}

	public SpatialReference getSpatialReference() {
		return mLayers.isEmpty() ? SpatialReference.create(4326) : mLayers.get(0).getSpatialReference();
	}

	/**
	 * Only the background colour is kept here; the grid colour, grid size and line width are
	 * ignored, whereas the ArcGIS map view draws a background grid with them.
	 */
	public void setMapBackground(int bkColor, int gridColor, float gridSize, float gridLineSize) {
		mBackgroundColor = bkColor;
		invalidate();
	}

	public void setAllowRotationByPinch(boolean allow) {
		mAllowRotationByPinch = allow;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mOnSingleTapListener = listener;
	}

	public void setOnLongPressListener(OnLongPressListener listener) {
		mOnLongPressListener = listener;
	}

	public void setOnPinchListener(OnPinchListener listener) {
		mOnPinchListener = listener;
	}

	public void setOnZoomListener(OnZoomListener listener) {
		mOnZoomListener = listener;
	}

	public Callout getCallout() {
		if (mCallout == null) {
			mCallout = new Callout(this);
		}
		return mCallout;
	}

	public LocationService getLocationService() {
		if (mLocationService == null) {
			mLocationService = new LocationService(this);
		}
		return mLocationService;
	}

	/** The map has no rendering thread of its own here, so there is nothing to pause. */
	public void pause() {
	}

	public void unpause() {
	}

	// ---- centre, resolution, rotation

	public Point getCenter() {
		return new Point(mCenterX, mCenterY);
	}

	/**
	 * The animated flag is ignored and the centre jumps at once, whereas the ArcGIS map view can
	 * animate the move.
	 */
	public void centerAt(Point center, boolean animated) {
		mCenterX = center.getX();
		mCenterY = center.getY();
		moved();
	}

	public double getResolution() {
		return mResolution;
	}

	public void setResolution(double resolution) {
		zoom(getWidth() / 2f, getHeight() / 2f, resolution);
	}

	public double getMinResolution() {
		return mMinResolution;
	}

	public void setMinResolution(double resolution) {
		mMinResolution = resolution;
	}

	public void setMaxResolution(double resolution) {
		mMaxResolution = resolution;
	}

	/** Map scale for a WGS 84 map on a 96 dpi screen. */
	public double getScale() {
		return mResolution * METERS_PER_DEGREE * DPI / 0.0254;
	}

	public double getRotationAngle() {
		return mRotation;
	}

	/** Degrees, counter-clockwise. */
	public void setRotationAngle(double angle) {
		mRotation = angle;
		moved();
	}

	public void zoomin() {
		zoom(getWidth() / 2f, getHeight() / 2f, mResolution / 2);
	}

	public void zoomout() {
		zoom(getWidth() / 2f, getHeight() / 2f, mResolution * 2);
	}

	/** A null centre (no position known) leaves the map where it is. */
	public void zoomToResolution(Point center, double resolution) {
		if (center == null) {
			return;
		}
		centerAt(center, true);
		setResolution(resolution);
	}

	public void setExtent(Envelope extent) {
		mCenterX = (extent.getXMin() + extent.getXMax()) / 2;
		mCenterY = (extent.getYMin() + extent.getYMax()) / 2;
		double w = Math.max(getWidth(), 1);
		double h = Math.max(getHeight(), 1);
		setResolution(Math.max((extent.getXMax() - extent.getXMin()) / w,
				(extent.getYMax() - extent.getYMin()) / h));
	}

	/**
	 * Zooms to the resolution (kept within the minimum and maximum) with the map point under the
	 * pivot staying there, telling the zoom listener before and after.
	 */
	private void zoom(float pivotX, float pivotY, double resolution) {
		if (mMinResolution > 0) {
			resolution = Math.max(resolution, mMinResolution);
		}
		if (mMaxResolution > 0) {
			resolution = Math.min(resolution, mMaxResolution);
		}
		if (!(resolution > 0)) {
			return;
		}
		double factor = mResolution / resolution;
		if (mOnZoomListener != null) {
			mOnZoomListener.preAction(pivotX, pivotY, factor);
		}
		Point before = toMapPoint(pivotX, pivotY);
		mResolution = resolution;
		Point after = toMapPoint(pivotX, pivotY);
		mCenterX += before.getX() - after.getX();
		mCenterY += before.getY() - after.getY();
		moved();
		if (mOnZoomListener != null) {
			mOnZoomListener.postAction(pivotX, pivotY, factor);
		}
	}

	private void moved() {
		invalidate();
		if (mCallout != null && mCallout.isShowing()) {
			requestLayout();
		}
	}

	// ---- screen <-> map

	public Point toMapPoint(float x, float y) {
		double a = Math.toRadians(mRotation);
		double x1 = x - getWidth() / 2.0;
		double y1 = y - getHeight() / 2.0;
		double dx = x1 * Math.cos(a) - y1 * Math.sin(a);
		double dy = x1 * Math.sin(a) + y1 * Math.cos(a);
		return new Point(mCenterX + dx * mResolution, mCenterY - dy * mResolution);
	}

	public Point toMapPoint(Point screenPoint) {
		return toMapPoint((float) screenPoint.getX(), (float) screenPoint.getY());
	}

	public Point toScreenPoint(Point mapPoint) {
		double a = Math.toRadians(mRotation);
		double dx = (mapPoint.getX() - mCenterX) / mResolution;
		double dy = (mCenterY - mapPoint.getY()) / mResolution;
		return new Point(getWidth() / 2.0 + dx * Math.cos(a) + dy * Math.sin(a), getHeight() / 2.0
				- dx * Math.sin(a) + dy * Math.cos(a));
	}

	// ---- drawing

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBackgroundColor);
		canvas.save();
		canvas.rotate((float) -mRotation, getWidth() / 2f, getHeight() / 2f);
		for (Layer layer : new ArrayList<Layer>(mLayers)) {
			// Only tiled layers and graphics layers are drawn in this stub, while the ArcGIS map
			// view also renders its other layer types.
			if (layer instanceof TiledServiceLayer && layer.isVisible() && layer.isInitialized()) {
				drawTiles(canvas, (TiledServiceLayer) layer);
			}
		}
		canvas.restore();
		for (Layer layer : new ArrayList<Layer>(mLayers)) {
			if (layer instanceof GraphicsLayer && layer.isVisible()) {
				drawGraphics(canvas, (GraphicsLayer) layer);
			}
		}
	}

	/**
	 * Draws the tiles of the level nearest the map's resolution that cover the view (within the
	 * layer's full extent); a tile that fails is skipped.
	 */
	private void drawTiles(Canvas canvas, TiledServiceLayer layer) {
		TiledServiceLayer.TileInfo info = layer.getTileInfo();
		int level = 0;
		for (int i = 1; i < info.levels; i++) {
			if (Math.abs(Math.log(info.resolutions[i] / mResolution)) < Math.abs(Math
					.log(info.resolutions[level] / mResolution))) {
				level = i;
			}
		}
		double tileW = info.tileWidth * info.resolutions[level];
		double tileH = info.tileHeight * info.resolutions[level];
		Envelope view = getVisibleExtent();
		double xmin = view.getXMin(), ymin = view.getYMin(), xmax = view.getXMax(), ymax = view.getYMax();
		Envelope full = layer.getFullExtent();
		if (full != null) {
			xmin = Math.max(xmin, full.getXMin());
			ymin = Math.max(ymin, full.getYMin());
			xmax = Math.min(xmax, full.getXMax());
			ymax = Math.min(ymax, full.getYMax());
		}
		if (xmin > xmax || ymin > ymax) {
			return;
		}
		int colMin = Math.max(0, (int) Math.floor((xmin - info.origin.getX()) / tileW));
		int colMax = (int) Math.floor((xmax - info.origin.getX()) / tileW);
		int rowMin = Math.max(0, (int) Math.floor((info.origin.getY() - ymax) / tileH));
		int rowMax = (int) Math.floor((info.origin.getY() - ymin) / tileH);
		for (int row = rowMin; row <= rowMax; row++) {
			for (int col = colMin; col <= colMax; col++) {
				try {
					byte[] data = layer.getTile(level, col, row);
					Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
						float left = (float) (getWidth() / 2.0 + (info.origin.getX() + col * tileW - mCenterX) / mResolution);
						float top = (float) (getHeight() / 2.0 + (mCenterY - info.origin.getY() + row * tileH) / mResolution);
						canvas.drawBitmap(bitmap, null, new RectF(left, top, left
								+ (float) (tileW / mResolution), top + (float) (tileH / mResolution)), null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Envelope getVisibleExtent() {
		MultiPoint corners = new MultiPoint();
		corners.add(toMapPoint(0, 0));
		corners.add(toMapPoint(getWidth(), 0));
		corners.add(toMapPoint(0, getHeight()));
		corners.add(toMapPoint(getWidth(), getHeight()));
		Envelope env = new Envelope();
		corners.queryEnvelope(env);
		return env;
	}

	private void drawGraphics(Canvas canvas, GraphicsLayer layer) {
		for (int id : layer.getGraphicIDs()) {
			Graphic graphic = layer.getGraphic(id);
			if (!layer.isGraphicVisible(id)) {
				continue;
			}
			Point p = toScreenPoint((Point) graphic.getGeometry());
			int x = (int) p.getX(), y = (int) p.getY();
			if (graphic.getSymbol() instanceof PictureMarkerSymbol) {
				Drawable d = ((PictureMarkerSymbol) graphic.getSymbol()).getDrawable();
				int w = d.getIntrinsicWidth() / 2, h = d.getIntrinsicHeight() / 2;
				d.setBounds(x - w, y - h, x + w, y + h);
				d.draw(canvas);
			} else if (graphic.getSymbol() instanceof TextSymbol) {
				TextSymbol ts = (TextSymbol) graphic.getSymbol();
				mPaint.setColor(ts.getColor());
				mPaint.setTextSize(ts.getSize());
				canvas.drawText(ts.getText(), x, y, mPaint);
			}
		}
	}

	// ---- children: overlays fill the view; the callout stands above its point

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (mCallout != null && child == mCallout.getContent()) {
				child.measure(MeasureSpec.makeMeasureSpec(Math.min(w, mCallout.mMaxWidth), MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(Math.min(h, mCallout.mMaxHeight), MeasureSpec.AT_MOST));
			} else {
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (mCallout != null && child == mCallout.getContent()) {
				Point p = toScreenPoint(mCallout.getLocation());
				int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
				int left = (int) p.getX() - w / 2 + mCallout.mOffsetX;
				int top = (int) p.getY() - h + mCallout.mOffsetY;
				child.layout(left, top, left + w, top + h);
			} else {
				child.layout(0, 0, r - l, b - t);
			}
		}
	}

	// ---- touches

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			pinch(event);
		}
		// The detector gets no scroll or double-tap handling, so a one-finger drag does not pan
		// and a double tap does not zoom, unlike the ArcGIS map view.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Two pointers zoom by the change of their distance and, when allowed, turn the map by the
	 * change of their angle.
	 */
	private void pinch(MotionEvent e) {
		float x1 = e.getX(0), y1 = e.getY(0), x2 = e.getX(1), y2 = e.getY(1);
		double distance = Math.hypot(x2 - x1, y2 - y1);
		double angle = Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
		double factor = mPinchDistance > 0 ? distance / mPinchDistance : 1;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mOnPinchListener != null) {
				mOnPinchListener.prePointersDown(x1, y1, x2, y2, 1);
			}
			mPinchDistance = distance;
			mPinchAngle = angle;
			mPinchResolution = mResolution;
			mPinchRotation = mRotation;
			if (mOnPinchListener != null) {
				mOnPinchListener.postPointersDown(x1, y1, x2, y2, 1);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPinchDistance <= 0) {
				break;
			}
			if (mOnPinchListener != null) {
				mOnPinchListener.prePointersMove(x1, y1, x2, y2, factor);
			}
			if (mAllowRotationByPinch) {
				mRotation = mPinchRotation - (angle - mPinchAngle);
			}
			zoom((x1 + x2) / 2, (y1 + y2) / 2, mPinchResolution / factor);
			if (mOnPinchListener != null) {
				mOnPinchListener.postPointersMove(x1, y1, x2, y2, factor);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mOnPinchListener != null) {
				mOnPinchListener.prePointersUp(x1, y1, x2, y2, factor);
			}
			mPinchDistance = 0;
			if (mOnPinchListener != null) {
				mOnPinchListener.postPointersUp(x1, y1, x2, y2, factor);
			}
			break;
		}
	}
}

// Stand-in for ArcGIS Runtime for Android's com.esri.android.map.TiledServiceLayer: a layer of tiles
// on a tiling scheme (TileInfo); it is initialised once it has its tiling, and the map view asks it
// for each tile it draws through getTile(levelIndex, col, row).
package com.esri.android.map;

import com.esri.core.geometry.Point;

public abstract class TiledServiceLayer extends Layer {
	public static class TileInfo {
		public final Point origin;
		public final double[] scales;
		public final double[] resolutions;
		public final int levels;
		public final int dpi;
		public final int tileWidth;
		public final int tileHeight;

		public TileInfo(Point origin, double[] scales, double[] resolutions, int levels, int dpi,
				int tileWidth, int tileHeight) {
			this.origin = origin;
			this.scales = scales;
			this.resolutions = resolutions;
			this.levels = levels;
			this.dpi = dpi;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}
	}

	private TileInfo mTileInfo;

	public TiledServiceLayer(String url) {
		setUrl(url);
	}

	protected void setTileInfo(TileInfo tileInfo) {
		mTileInfo = tileInfo;
	}

	public TileInfo getTileInfo() {
		return mTileInfo;
	}

	@Override
	protected void initLayer() {
		if (mTileInfo != null) {
			super.initLayer();
		}
	}

	protected abstract byte[] getTile(int level, int col, int row) throws Exception;
}

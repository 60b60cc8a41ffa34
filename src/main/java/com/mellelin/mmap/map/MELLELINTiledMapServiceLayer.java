/*
 * An ArcGIS Android TiledServiceLayer that serves tiles from a REST tile service, with an optional
 * local tile cache database. Each constructor stores the base URL and token, then calls initLayer.
 * initLayer first runs InitialTiledMapService, which reads the service description (or, if the
 * server cannot be reached, the cached config) to set the name, extents and TileInfo, and then
 * runs the base initialisation. getTile adds _startlevel to the requested level. When caching is
 * on and a manager is present, it compares the cached tile's time with the server's tile date,
 * then either returns the cached bytes or downloads a fresh tile and writes it back to the cache.
 */
package com.mellelin.mmap.map;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.mellelin.mmap.commons.HttpRequest;
import com.mellelin.mmap.commons.Util;
import com.mellelin.mmap.helper.Tile;
import com.mellelin.mmap.helper.TileCacheDBManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class MELLELINTiledMapServiceLayer extends TiledServiceLayer {

	public MELLELINTiledMapServiceLayer(String url) {
		super(url);
		_baseUrl=url;
		try
		{
			// If fetching the token throws, _token keeps its field default of "" and initLayer is
			// skipped for this instance.
			_token=Util.requestGetToken();
			_isCache=false;
			this.initLayer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
	}
	public MELLELINTiledMapServiceLayer( String url,String token) {
		super(url);
		_token=token;
		_baseUrl=url;
		try
		{
			_isCache=false;
			this.initLayer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
	}
	/**
	 * Only this constructor sets the cache manager before initLayer, which matters because
	 * InitialTiledMapService reads its config from the manager when the server is unreachable.
	 */
	public MELLELINTiledMapServiceLayer( String url,String token,boolean iscache, TileCacheDBManager tiledbman) {
		super(url);
		_token=token;
		_baseUrl=url;
		try
		{
			_isCache=iscache;
			_tileCacheDBManager=tiledbman;
			this.initLayer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
		
	}
	/**
	 * Overwritten by InitialTiledMapService with the first LOD level whenever service setup
	 * succeeds.
	 */
	public  void setStartLevel(int startlevel)
	{
		_startlevel=startlevel;
	}
	public int getStartLevel()
	{
		return _startlevel;
	}
	public void setStopLevel(int stoplevel)
	{
		_stoplevel=stoplevel;
	}
	public int getStopLevel()
	{
		return _stoplevel;
	}
	public double getMinResolution()
	{
		return _minresolution;
	}
	public double getMaxResolution()
	{
		return _maxresolution;
	}
	/**
	 * Set after construction, this affects only getTile; the offline config fallback has already
	 * run inside the constructor.
	 */
	public void setTileCacheDBManager(boolean iscache,TileCacheDBManager tiledbman)
	{
		_isCache=iscache;
		_tileCacheDBManager=tiledbman;
	}
	/**
	 * Passed unchanged to addOfflineCacheFile on every cache write; its meaning is up to the
	 * manager.
	 */
	public void setCacheSize( long cachesize)
	{
		_cacheSize=cachesize;
	}
	public long getCacheSize()
	{
		return _cacheSize;
	}
	/**
	 * Read only by the offline branch of InitialTiledMapService, which applies it as the initial
	 * extent.
	 */
	public void setIniatialExtent(Envelope envelope)
	{
		_initialExtent=envelope;
	}
	/*****************************************protected***********************************************************/
	@Override
	protected void initLayer()
	{
		// A native handle is created only when the layer has no ID yet.
		if(this.getID()==0)
		{
			nativeHandle=create();
		}
		try
		{
			// Runs before the base initLayer so that the name, extents and tile info are already
			// set when the base class initialises.
			this.InitialTiledMapService();
			super.initLayer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
	}
	@Override
	protected byte[] getTile(int level, int col, int row)
			throws Exception {
		byte[] data=null;
		// The framework counts levels from 0, while the service numbers them from _startlevel;
		// with LODs starting at 3, framework level 2 asks the service for level 5.
		int i=level+_startlevel;
		Log.i("getTile", "new new new...");
		if(_isCache&&_tileCacheDBManager!=null)
		{
			// The server date is requested for every tile, even on a cache hit; it is null when
			// the request or parsing fails.
			Date mDateOnLine=getTileDateOnLine(i,row,col);
			Tile mTileOnCache=_tileCacheDBManager.getOfflineCacheFile(i, row, col);
			if(mTileOnCache!=null)
			{
				// With no server date to compare against, for example when offline, the cached
				// tile is used as it is.
				if(mDateOnLine==null)
				{
					data=mTileOnCache.getTile();
					Log.i("getTile"
							,String.format("read from cache:tile(%s %s %s",i,row,col));
				}
				else
				{
					// The cache is used when it is at least as new as the server copy: a cached
					// time of 1000 ms against a server time of 900 ms keeps the cache.
					if(mTileOnCache.getTime().getTime()>=mDateOnLine.getTime())
					{
						data=mTileOnCache.getTile();
						Log.i("getTile"
								,String.format("read from cache:tile(%s %s %s",i,row,col));
					}
					else
					{
						Tile mTileOnLine=getTileOnLine(i, row, col, mDateOnLine);
						if(mTileOnLine!=null)
						{
							// Carries the cached tile's frequency over to the replacement, since
							// getTileOnLine resets it to 0.
							mTileOnLine.setFreq(mTileOnCache.getFreq());
							data=mTileOnLine.getTile();
							Log.i("getTile"
									,String.format("read from online with new tile:tile(%s %s %s",i,row,col));
							if(data!=null)
							{
								// The return value only controls logging; the downloaded tile is
								// returned either way.
								if(_tileCacheDBManager.addOfflineCacheFile(mTileOnLine, _cacheSize))
								{
									Log.i("setTile"
											,String.format("update to cache table from online tile(%s %s %s",i,row,col));
								}
							}
						}
					}
				}
			}
			else
			{
				// No cached copy exists; if mDateOnLine is null, the stored tile gets the download
				// time as its date.
				Tile mTileOnLine=getTileOnLine(i, row, col, mDateOnLine);
				if(mTileOnLine!=null)
				{
					data=mTileOnLine.getTile();
					Log.i("getTile"
							,String.format("read from online without cache:tile(%s %s %s",i,row,col));
					if(data!=null)
					{
						_tileCacheDBManager.addOfflineCacheFile(mTileOnLine, _cacheSize);
						Log.i("setTile"
								,String.format("write to cache table with tile:tile(%s %s %s",i,row,col));
					}
				}
			}
		}
		else
		{
			Tile mTileOnLine=getTileOnLine(i, row, col, null);
			if(mTileOnLine!=null)
			{
				data=mTileOnLine.getTile();
				Log.i("getTile"
						,String.format("read from online with cache is close:tile(%s %s %s",i,row,col));
			}
		}
		// A network error in getTileOnLine throws out of getTile instead of returning null.
		return data;
	}
	/***************************************private************************************************************/
	private String _baseUrl="";
	private String _token="";
	private int _startlevel=0;
	private int _stoplevel=20;
	private double _minresolution;
	private double _maxresolution;
	/**
	 * Spatial reference WKID 4326, the geographic WGS 84 system.
	 */
	private final int WKID=4326;
	/**
	 * Every constructor overwrites this default.
	 */
	private boolean _isCache=true;
	private TileCacheDBManager _tileCacheDBManager=null;
	private long _cacheSize=100;
	private Envelope _initialExtent=null;
	/**
	 * Returns the server's FromDate for one tile, or null on any failure. The text between the
	 * first "(" and the first ")" is read as milliseconds since the epoch, so "X(12345)Y" gives
	 * 12345.
	 */
	private Date getTileDateOnLine(int level, int row, int col)
	{
		Date date=null;
		String requestStr="";
		if(_token==null)
		{
			requestStr=String
					.format("%s/gettileinfo?level=%s&row=%s&col=%s",
							_baseUrl,level,row,col);
		}
		else 
		{
			requestStr=String
					.format("%s/gettileinfo?level=%s&row=%s&col=%s&token=%s",
							_baseUrl,level,row,col,_token);
		}
		try
		{
			String jsonstr=HttpRequest.readContentFromGet(requestStr);
			ObjectMapper objMap=new ObjectMapper();
			JsonNode node=objMap.readTree(jsonstr);
			JsonNode node1=node.get("success");
			// A missing success node throws here, and the catch returns null.
			if(node1.asBoolean()&&node1.getBooleanValue())
			{
				node1=node.get("message").get("FromDate");
				String mDateStr= node1.getTextValue();
				int startIndex=mDateStr.indexOf("(")+1;
				int endIndex=mDateStr.indexOf(")");
				mDateStr=mDateStr.substring(startIndex, endIndex);
				date=new Date(Long.parseLong(mDateStr));
				Log.i("getTileDateOnLine"
						,String.format("the date of tile online(level=%s,row=%s,col=%s) is %s"
								,level,row,col,date.toGMTString()+" "+date.toString()));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return date;
	}
	/**
	 * Requests base/tile/level/row/col and reads the whole response in 1 KB chunks. The tile gets
	 * dateonline as its time, or the current time when dateonline is null, so a tile with no known
	 * server date counts as fresh from the moment it was downloaded.
	 */
	private Tile getTileOnLine(int level, int row, int col,Date dateonline) throws Exception
	{
		String requestStr = "";
		if (_token == null) {
			requestStr = String.format("%s/tile/%s/%s/%s", _baseUrl, level, row,
					col);
		} else {
			requestStr = String.format("%s/tile/%s/%s/%s?token=%s", _baseUrl,
					level, row, col, _token);
		}
		URL getUrl = new URL(requestStr);
		URLConnection connection = getUrl.openConnection();
		connection.connect();
		InputStream inStream = connection.getInputStream();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		if(dateonline==null)
		{
			dateonline=new Date();
		}
		Tile mTile=new Tile(level,row,col,data,dateonline);
		// Frequency starts at 0; getTile copies the cached value over when it replaces an existing
		// tile.
		mTile.setFreq(0);
		return mTile;
	}
	/**
	 * Configures the layer from one of two sources. The first is the server's mapserver JSON,
	 * which nests its fields under "message". The second, used when the server call fails or
	 * returns an empty body, is the cache manager's config JSON, which keeps tileOrigin, tileRows,
	 * tileCols, dpi and LODInfos at the top level.
	 */
	private void InitialTiledMapService()
	{
		try
		{
			SpatialReference mSpatialReference= SpatialReference.create(WKID);
			this.setDefaultSpatialReference(mSpatialReference);
			String mapserverUrl="";
			String jsonStr = "";
			// 0 means no config was found, 1 means it came from the server, 2 means it came from
			// the cache database.
			int canConneToTileServer=0;
			if(_token==null)
			{
				mapserverUrl=String.format("%s/mapserver", _baseUrl);
			}
			else
			{
				mapserverUrl=String.format("%s/mapserver?token=%s", _baseUrl,_token);
			}
			// The layer URL becomes the mapserver address, including the token when one is set.
			this.setUrl(mapserverUrl);
			try
			{
				jsonStr=HttpRequest.readContentFromGet(mapserverUrl);
				canConneToTileServer=1;
			}
			catch(Exception e)
			{
				jsonStr=null;
			}
			if(jsonStr==null||jsonStr.length()<1)
			{
				jsonStr=_tileCacheDBManager.getTileMapCacheConfigInfo();
				canConneToTileServer=2;
			}
			if(jsonStr!=null&&jsonStr.length()>=1)
			{
				if(canConneToTileServer==1)
				{
					ObjectMapper objMap=new ObjectMapper();
					JsonNode node=objMap.readTree(jsonStr);
					JsonNode node1 = node.get("success"); 
					if(node1.asBoolean()&&node1.getBooleanValue())
					{
						node1=node.get("message");
						JsonNode node2=node1.get("MapName");
						this.setName(node2.getTextValue());
						node2=node1.get("fullExtent");
						this.setFullExtent(new Envelope(node2.get("xmin").getDoubleValue()
								, node2.get("ymin").getDoubleValue()
								, node2.get("xmax").getDoubleValue()
								, node2.get("ymax").getDoubleValue()));
						node2=node1.get("initialExtent");
						this.setInitialExtent(new Envelope(node2.get("xmin").getDoubleValue()
								, node2.get("ymin").getDoubleValue()
								, node2.get("xmax").getDoubleValue()
								, node2.get("ymax").getDoubleValue()));
						node2=node1.get("tileMapCacheInfo");
						JsonNode node3=node2.get("tileOrigin");
						Point orgPoint=new Point(node3.get("x").getDoubleValue()
								, node3.get("y").getDoubleValue());
						int tileRows=node2.get("tileRows").getIntValue();
						int tileCols=node2.get("tileCols").getIntValue();
						int dpi=node2.get("dpi").getIntValue();
						// A dpi of 0 is replaced by 96.
						if(dpi==0)
						{
							dpi=96;
						}
						node3=node2.get("LODInfos");
						int levelCount=node3.size();
						int[] levels=new int[levelCount];
						double[] scales=new double[levelCount];
						double[] resolutions=new double[levelCount];
						for(int i=0;i<levelCount;i++)
						{
							JsonNode node4=node3.get(i);
							levels[i]=node4.get("level").getIntValue();
							scales[i]=node4.get("scale").getDoubleValue();
							resolutions[i]=node4.get("resolution").getDoubleValue();
						}
						// The first and last LOD entries set the level range and resolution
						// bounds. An empty LODInfos array makes levels[0] throw; the outer catch
						// swallows that, and no tile info is set.
						_startlevel=levels[0];
						_stoplevel=levels[levelCount-1];
						_minresolution=resolutions[0];
						_maxresolution=resolutions[levelCount-1];
						TiledServiceLayer.TileInfo mTileInfo=new TiledServiceLayer.TileInfo(orgPoint
								,scales
								,resolutions
								,levelCount
								,dpi
								,tileCols
								,tileRows) ;
						this.setTileInfo(mTileInfo);
					}
					else
					{
						Log.i("InitialTiledMapService", "Failed to getting the mapserver of map service");
					} 
				}
				else if(canConneToTileServer==2)//从缓冲数据库中读取
				{
					ObjectMapper objMap=new ObjectMapper();
					JsonNode node=objMap.readTree(jsonStr);
					// In offline mode the name is fixed, because the service's MapName is not
					// available.
					this.setName("SCTile");
					String mFullExtentStr=_tileCacheDBManager.getTileMapFullExtent();
					String[] mExtents=mFullExtentStr.split(",");
					// The fixed envelope is used whenever the stored extent string does not split
					// into exactly four comma-separated parts.
					if(mExtents.length!=4)
					{
						this.setFullExtent(new Envelope(96.80648230,25.68096106,109.12522790,34.75215408));
					}
					else
					{
						this.setFullExtent(new Envelope(Double.parseDouble(mExtents[0])
								,Double.parseDouble(mExtents[1])
								,Double.parseDouble(mExtents[2])
								,Double.parseDouble(mExtents[3])));
					}
					// Uses whatever _initialExtent holds at this point, which is null unless
					// setIniatialExtent has already been called.
					this.setInitialExtent(_initialExtent);
					
					JsonNode node1=node.get("tileOrigin");
					Point orgPoint=new Point(node1.get("x").getDoubleValue()
							,node1.get("y").getDoubleValue());
					int tileRows=node.get("tileRows").getIntValue();
					int tileCols=node.get("tileCols").getIntValue();
					int dpi=node.get("dpi").getIntValue();
					if(dpi==0)
					{
						dpi=96;
					}
					node1=node.get("LODInfos");
					int levelCount=node1.size();
					int[] levels=new int[levelCount];
					double[] scales=new double[levelCount];
					double[] resolutions=new double[levelCount];
					for(int i=0;i<levelCount;i++)
					{
						JsonNode node2=node1.get(i);
						levels[i]=node2.get("level").getIntValue();
						scales[i]=node2.get("scale").getDoubleValue();
						resolutions[i]=node2.get("resolution").getDoubleValue();
					}
					// Same level and resolution derivation as in the server branch, applied to the
					// cached LODInfos.
					_startlevel=levels[0];
					_stoplevel=levels[levelCount-1];
					_minresolution=resolutions[0];
					_maxresolution=resolutions[levelCount-1];
					TiledServiceLayer.TileInfo mTileInfo=new TiledServiceLayer.TileInfo(orgPoint
							,scales
							,resolutions
							,levelCount
							,dpi
							,tileCols
							,tileRows) ;
					this.setTileInfo(mTileInfo);
				}
			}
		}
		catch(Exception e)
		{
			// Any parse or lookup failure stops setup here, leaving whatever layer properties were
			// already set.
			e.printStackTrace();
		}
		
		
	}
	
	

}

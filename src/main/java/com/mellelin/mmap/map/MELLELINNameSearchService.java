/*
 * Queries a remote place-name REST service either by keyword or by a circular buffer around a
 * point, returning a match count or a page of AddressT records. The constructor and setters store
 * URL-encoded filters (token, region, county, type code) and a start/stop index window, and each
 * later request reads them, so a setter must run before the query it should affect. The count
 * methods fetch through HttpRequest and read message.maxCount. The result methods open an
 * HttpURLConnection themselves, read the whole UTF-8 body, and map each feature's attributes array
 * into an AddressT by position. Failure is reported as -1 for counts and null for result lists.
 */
package com.mellelin.mmap.map;

import android.util.Log;

import com.mellelin.mmap.commons.EscapeUnescape;
import com.mellelin.mmap.commons.HttpRequest;
import com.mellelin.mmap.helper.AddressT;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MELLELINNameSearchService {
	/*
	 * 地名点查询服务
	 */
	
	private final String NSBaseLocation="http://www.mapservice.example/imap/imapserver/defaultrest/services/Newscnamesearch";
	
	//*****************
	//	 public methods
	//*****************
	public MELLELINNameSearchService(String token)
	{
		// Empty strings rather than null, so String.format writes empty query values instead of
		// the text "null".
		this.token="";
		this.city="";
		this.county="";
		this._region="";
		this._county="";
		this._typecode="";
		this._startindex=0;
		// Default page window is index 0 to 10, used only by the two result queries.
		this._stopindex=10;
		if(token!=null)
		{
			// The token is encoded once here and appended unchanged to every request URL; a null
			// token leaves it empty.
			this.token=EscapeUnescape.encode1(token, "UTF-8");
		}
	}
	/**
	 * 设置地名查询的地区（不影响以坐标点和buffer为条件的查询）
	 * @param region: 地区名（省）
	 */
	public void setRegion(String region)
	{
		// Sent as DiQuKey, and only by the keyword queries (SearchCount and Search), never by the
		// buffer queries.
		_region=EscapeUnescape.encode1(region, "UTF-8");
	}
	/**
	 * 设置地名查询的城市名（不影响以坐标点和buffer为条件的查询）
	 * @param county: 城市名
	 */
	public void setCounty(String county)
	{
		// Sent as QuXianKey by the keyword queries only.
		_county=EscapeUnescape.encode1(county,"UTF-8");
	}
	/**
	 * 设置地名查询的typecode（影响所有的查询）
	 * @param typecode：名称类型
	 */
	public void setTypeCode(String typecode)
	{
		// Unlike region and county, the type code is put into all four request URLs.
		this._typecode=EscapeUnescape.encode1(typecode,"UTF-8");
	}
	/**
	 * 设置在地名查询时使用的起始序号
	 * @param startindex
	 */
	public void setStartIndex(int startindex)
	{
		// No range check is done; the value is passed straight through as StartIndex.
		_startindex=startindex;
	}
	/**
	 * 设置在地名查询时使用的截至序号
	 * @param stopindex，截至序号
	 */
	public void setStopIndex(int stopindex)
	{
		_stopindex=stopindex;
	}
	/**
	 * 以一个buffer为条件的地名数量
	 * @param x：buffer的中心点x值
	 * @param y：buffer的中心点y值
	 * @param buffer buffer半径
	 * @param keyname 查询输入
	 * @return 返回查询到的结果数量，返回-1时说明请求出现异常或查询失败
	 */
	public int getBufferSearchCount(double x,double y,double buffer,String keyname)
	{
		// Stays -1 unless the reply parses, its success flag is true and message.maxCount is
		// readable.
		int count=-1;
		String mKeyName=EscapeUnescape.encode1(keyname, "UTF-8");
		String method="BufferSearchCount";
		// Doubles pass through %s, so they are rendered by Double.toString: 104.06 becomes
		// "104.06", but 0.0001 becomes "1.0E-4".
		String url=String.format("%s/%s?centerX=%s&centerY=%s&radius=%s&typeCode=%s&keyname=%s&token=%s&pretty=true", NSBaseLocation,method,x,y,buffer,_typecode,mKeyName,token);
		try {
			String result=HttpRequest.readContentFromGet(url);
			JSONObject mJSONObj=new JSONObject(result);
			// A success value that is missing or is not a boolean throws here, and the catch
			// leaves count at -1.
			boolean success=(Boolean)mJSONObj.get("success");
			if(success)
			{
				count=mJSONObj.getJSONObject("message").getInt("maxCount");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	/**
	 * 以关键字为查询条件的地名数量
	 * @param keyname 查询关键字
	 * @return 返回查询得到的地名数量，返回-1时说明请求出现异常或查询失败
	 */
	public int getNameSearchCount(String keyname)
	{
		int count=-1;
		String mKeyName=EscapeUnescape.encode1(keyname, "UTF-8");
		String method="SearchCount";
		String url=String.format("%s/%s?keyname=%s&DiQuKey=%s&QuXianKey=%s&typeCode=%s&token=%s&pretty=true", NSBaseLocation,method,mKeyName,_region,_county,_typecode,token);
		try {
			// Cuts the logged URL at "&token=" so the token is not written to the log; the format
			// string always contains that key, so indexOf never returns -1 here.
			Log.i("getNameSearchCount", "count request url:"+url.substring(0, url.indexOf("&token=")));
			String result=HttpRequest.readContentFromGet(url);
			Log.i("getNameSearchCount", "count result json object string:"+result);
			JSONObject mJSONObj=new JSONObject(result);
			boolean success=(Boolean)mJSONObj.get("success");
			if(success)
			{
				Log.i("getNameSearchCount", "get count success");
				JSONObject message=mJSONObj.getJSONObject("message");
				Log.i("getNameSearchCount", "get count message:"+message.toString());
				Log.i("getNameSearchCount", "get count maxCount in message:"+message.getInt("maxCount"));
				// Reads the same maxCount that was just logged.
				count=mJSONObj.getJSONObject("message").getInt("maxCount");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Returns the features inside the radius for the current index window: an empty list when the
	 * service succeeds with no hits, and null when the service reports failure or any step throws.
	 */
	public ArrayList<AddressT> getBufferSearchResult(double x,double y,double buffer,String keyname)
	{
		ArrayList<AddressT> result=new ArrayList<AddressT>();
		String mKeyName=EscapeUnescape.encode1(keyname, "UTF-8");
	      
	      String method="BufferSearch";
	      String url=String.format("%s/%s?centerX=%s&centerY=%s&radius=%s&typeCode=%s&keyname=%s&StartIndex=%s&StopIndex=%s&token=%s&pretty=true", NSBaseLocation,method,x,y,buffer,_typecode,mKeyName,_startindex,_stopindex,token);
	      StringBuilder lineJson=new StringBuilder();
	      try
	      {
	         URL httpurl=new URL(url);
	         HttpURLConnection httpConn=(HttpURLConnection)httpurl.openConnection();
	         httpConn.connect();
	         InputStream inputStream=httpConn.getInputStream();
	         // Lines are joined without separators, which keeps the JSON valid because newlines in
	         // it are only whitespace.
	         BufferedReader in=new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
	         String line="";
	         while((line=in.readLine())!=null)
	         {
	            lineJson.append(line);
	         }
	         // The reader and connection are closed only on the normal path; an exception thrown
	         // while reading skips these calls.
	         in.close();
	         httpConn.disconnect();
	         JSONObject allPackage=new JSONObject(lineJson.toString());
	         boolean success=(Boolean)allPackage.get("success");
	         if(!success)
	         {
	            // Null, not an empty list, so a caller can tell a service failure from zero
	            // matches.
	            return null;//查询服务失败
	         }
	         JSONArray arrayFeatures=allPackage.getJSONObject("message").getJSONArray("features");
	         for(int i=0;i<arrayFeatures.length();i++)
	         {
	            // Attributes are read by position: 0 ID, 1 X, 2 Y, 3 name, 4 type, 5 region, 6
	            // county, 7 phone, 8 address name. An array shorter than nine entries throws,
	            // which turns the whole result into null.
	            JSONArray oneFeature=arrayFeatures.getJSONObject(i).getJSONArray("attributes");
	            AddressT oneAddress=new AddressT();//用来保存一个数据
	            // Going through toString accepts either a JSON number or a numeric string, so both
	            // 12 and "12" parse to 12.
	            oneAddress.set_ID(Integer.parseInt(oneFeature.get(0).toString()));
	            oneAddress.set_X(Double.parseDouble(oneFeature.get(1).toString()));
	            oneAddress.set_Y(Double.parseDouble(oneFeature.get(2).toString()));
	            oneAddress.set_Name(oneFeature.get(3).toString());
	            oneAddress.set_Type(oneFeature.get(4).toString());
	            oneAddress.set_Region(oneFeature.get(5).toString());
	            oneAddress.set_County(oneFeature.get(6).toString());
	            oneAddress.set_PhoneNumber(oneFeature.get(7).toString());
	            oneAddress.set_AddressName(oneFeature.get(8).toString());
	            result.add(oneAddress);
	         }
	      }
	      catch(Exception e)
	      {
	         // Any records already added are discarded, so a caller never receives a partial list.
	         result=null;//查询服务失败
	         e.printStackTrace();
	      }
	      
		return result;
	}
	
	/**
	 * Keyword search filtered by the stored region, county and type code, paged by the index
	 * window; its null and empty rules are the same as for the buffer search.
	 */
	public ArrayList<AddressT> getNameSearchResult(String keyname)
	{
		ArrayList<AddressT> result=new ArrayList<AddressT>();
		String mKeyName=EscapeUnescape.encode1(keyname, "UTF-8");
	      
	      String method="Search";
	      // isOnlyName=false is fixed, and unlike the count query this URL also carries the
	      // StartIndex and StopIndex window.
	      String url=String.format("%s/%s?keyname=%s&DiQuKey=%s&QuXianKey=%s&isOnlyName=false&typeCode=%s&StartIndex=%s&StopIndex=%s&token=%s&pretty=true", NSBaseLocation,method,mKeyName,_region,_county,_typecode,_startindex,_stopindex,token);
	      StringBuilder lineJson=new StringBuilder();
	      try
	      {
	         URL httpurl=new URL(url);
	         HttpURLConnection httpConn=(HttpURLConnection)httpurl.openConnection();
	         httpConn.connect();
	         InputStream inputStream=httpConn.getInputStream();
	         BufferedReader in=new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
	         String line="";
	         while((line=in.readLine())!=null)
	         {
	            lineJson.append(line);
	         }
	         in.close();
	         httpConn.disconnect();
	         JSONObject allPackage=new JSONObject(lineJson.toString());
	         boolean success=(Boolean)allPackage.get("success");
	         if(!success)
	         {
	            return null;//查询服务失败
	         }
	         JSONArray arrayFeatures=allPackage.getJSONObject("message").getJSONArray("features");
	         for(int i=0;i<arrayFeatures.length();i++)
	         {
	            JSONArray oneFeature=arrayFeatures.getJSONObject(i).getJSONArray("attributes");
	            AddressT oneAddress=new AddressT();//用来保存一个数据
	            oneAddress.set_ID(Integer.parseInt(oneFeature.get(0).toString()));
	            oneAddress.set_X(Double.parseDouble(oneFeature.get(1).toString()));
	            oneAddress.set_Y(Double.parseDouble(oneFeature.get(2).toString()));
	            oneAddress.set_Name(oneFeature.get(3).toString());
	            oneAddress.set_Type(oneFeature.get(4).toString());
	            oneAddress.set_Region(oneFeature.get(5).toString());
	            oneAddress.set_County(oneFeature.get(6).toString());
	            oneAddress.set_PhoneNumber(oneFeature.get(7).toString());
	            oneAddress.set_AddressName(oneFeature.get(8).toString());
	            result.add(oneAddress);
	         }
	      }
	      catch(Exception e)
	      {
	         result=null;//查询服务失败
	         e.printStackTrace();
	      }
	      
		return result;
	}
	/*********************************************private******************************************/
	private String token;
	private String city;
	private String county;
	/**
	 * Empty until setRegion is called, which leaves DiQuKey blank.
	 */
	private String _region;//所属省份（在以Name为条件的查询中使用）
	private String _county;//所属城市（在以Name为条件的查询中使用）
	private String _typecode;//查询所需地名点的typecode（在需要使用typecode的查询中使用）
	/**
	 * Start and stop indexes are inserted as plain integers, for example 0 and 10, and are never
	 * encoded.
	 */
	private int _startindex;
	private int _stopindex;

}

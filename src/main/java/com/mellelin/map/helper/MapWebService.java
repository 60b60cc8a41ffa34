package com.mellelin.map.helper;

/**
 * Holds a map service's id, name and base URL, set once in the constructor and read through
 * getters.
 */
public class MapWebService {
	private int _id;
	private String _name;
	private String _baseurl;

	public MapWebService(int id, String name, String baseurl) {
		_id = id;
		_name = name;
		_baseurl = baseurl;
	}

	public int getID() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getBaseUrl() {
		return _baseurl;
	}
}

/*
 * Mutable holder for one search request: a keyword, a type code, a centre x/y and a radius r. The
 * copy constructor takes all five fields, so a snapshot can be kept while the original is edited.
 */
package com.mellelin.map.helper;

/**
 * 查询参数：关键字、类型（0 地名查询，1 缓冲区查询）、缓冲中心与半径（米）
 */
public class QueryParam {
	private String keyName;
	private int type;
	private double x;
	private double y;
	private double r;

	public QueryParam() {
	}

	public QueryParam(QueryParam other) {
		keyName = other.keyName;
		type = other.type;
		x = other.x;
		y = other.y;
		r = other.r;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getR() {
		return r;
	}

	public void setR(double r) {
		this.r = r;
	}
}

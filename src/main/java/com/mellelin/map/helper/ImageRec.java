/*
 * Plain data holder for one collected record: a name, a summary text, image bytes and an x/y
 * coordinate pair, each with a getter and setter. The image array is stored and returned as the
 * same reference.
 */
package com.mellelin.map.helper;

/**
 * 采集记录：名称、描述、照片与坐标
 */
public class ImageRec {
	private String name;
	private String summary;
	private byte[] image;
	private double x;
	private double y;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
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
}

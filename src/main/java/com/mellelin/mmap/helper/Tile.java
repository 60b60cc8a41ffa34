/*
 * Carries one map tile: its level, row and column, the raw tile bytes, a time, and a use counter.
 * TileCacheDBManager builds these from database rows and writes them back, using the counter to
 * choose between insert and update.
 */
package com.mellelin.mmap.helper;

import java.util.Date;

public class Tile {
    private int _id;
    private int _level;
    private int _row;
    private int _column;
    /**
     * Holds the array reference passed in, not a copy, so later changes to that array show through
     * getTile.
     */
    private byte[] _tile = null;
    /**
     * Null unless set; TileCacheDBManager formats it when saving, so a null time makes the save
     * fail and return false.
     */
    private Date _rtime;

    /**
     * Starts at 0; the cache manager treats 0 as not stored yet and inserts with FREQ 1, otherwise
     * it updates and writes freq + 1.
     */
    private int _freq;

    public int getID() {
        return _id;
    }

    public void setID(int mid) {
        _id = mid;
    }

    public int getLevel() {
        return _level;
    }

    public void setLevel(int mlevel) {
        _level = mlevel;
    }

    public int getRow() {
        return _row;
    }

    public void setRow(int mrow) {
        _row = mrow;
    }

    public int getColumn() {
        return _column;
    }

    public void setColumn(int mcolumn) {
        _column = mcolumn;
    }

    /**
     * Leaves all numbers at 0 and both the bytes and the time null.
     */
    public Tile() {
    }

    public Tile(int mlevel, int mrow, int mcolumn, byte[] mtile) {
        _level = mlevel;
        _row = mrow;
        _column = mcolumn;
        _tile = mtile;
    }

    public Tile(int mlevel, int mrow, int mcolumn, byte[] mtile, Date time) {
        _level = mlevel;
        _row = mrow;
        _column = mcolumn;
        _tile = mtile;
        _rtime = time;
    }

    public byte[] getTile() {
        return _tile;
    }

    public void setTile(byte[] mtile) {
        _tile = mtile;
    }

    public Date getTime() {
        return _rtime;
    }

    public void setTime(Date time) {
        _rtime = time;
    }

    public int getFreq() {
        return _freq;
    }

    public void setFreq(int freq) {
        this._freq = freq;
    }
}

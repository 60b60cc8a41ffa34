/*
 * Holds a version string and a java.sql.Date, set by the two-argument constructor or the setters;
 * the no-argument constructor leaves both null.
 */
package com.mellelin.mmap.helper;

import java.sql.Date;

public class TileInfo {
    private String _version;
    private Date _update;

    public String getVersion() {
        return _version;
    }

    public void setVersion(String mversion) {
        _version = mversion;
    }

    public Date getDate() {
        return _update;
    }

    public void setDate(Date mdate) {
        _update = mdate;
    }

    public TileInfo() {

    }

    public TileInfo(String mversion, Date mupdate) {
        _version = mversion;
        _update = mupdate;
    }

}

/*
 * Holds one record: an integer ID, two doubles named X and Y, and six strings for name, type,
 * region, county, phone number and address name. Each field has a plain getter and setter that
 * store and return the value unchanged, with no checks. Fields keep Java defaults (0, 0.0 or null)
 * until set.
 */
package com.mellelin.mmap.helper;

public class AddressT {
    /**
     * No field depends on another, so setters may run in any order and accept null strings or any
     * double.
     */
    private int _ID;
    private double _X;
    private double _Y;

    private String _Name;
    private String _Type;
    private String _Region;
    private String _County;
    private String _PhoneNumber;
    private String _AddressName;

    public void set_ID(int _ID) {
        this._ID = _ID;
    }

    public int get_ID() {
        return _ID;
    }

    public void set_X(double _X) {
        this._X = _X;
    }

    public double get_X() {
        return _X;
    }

    public void set_Y(double _Y) {
        this._Y = _Y;
    }

    public double get_Y() {
        return _Y;
    }

    public void set_Name(String _Name) {
        this._Name = _Name;
    }

    public String get_Name() {
        return _Name;
    }

    public void set_Type(String _Type) {
        this._Type = _Type;
    }

    public String get_Type() {
        return _Type;
    }

    public void set_Region(String _Region) {
        this._Region = _Region;
    }

    public String get_Region() {
        return _Region;
    }

    public void set_County(String _County) {
        this._County = _County;
    }

    public String get_County() {
        return _County;
    }

    public void set_PhoneNumber(String _PhoneNumber) {
        this._PhoneNumber = _PhoneNumber;
    }

    public String get_PhoneNumber() {
        return _PhoneNumber;
    }


    public void set_AddressName(String _AddressName) {
        this._AddressName = _AddressName;
    }

    public String get_AddressName() {
        return _AddressName;
    }


}

/*
 * Holds one record of twelve values: a gun name, an ammo name, a database id, ballistic numbers,
 * and two pairs of x/y offsets, one of them with the Therm suffix. An instance is built either
 * through the constructor or by fromCursor from the current row of an Android Cursor. Every field
 * has a plain getter and setter, so the object stays mutable after loading. toString gives a
 * multi-line text of the names and the numeric fields.
 */
package com.melnetor.inteliscope;

import android.database.Cursor;

public class Ammo {
    /**
     * Stored as an int, not a boolean, exactly as read from its cursor column; toString prints the
     * raw number.
     */
    private int suppressBallistics;
    private String gunName;
    /**
     * Filled from the _id column in fromCursor, not from a column named dbId.
     */
    private int dbId;
    private String ammoName;
    private double ballisticCoefficient;
    private int initialVelocity;
    private int zeroRange;
    private int gFactor;
    /**
     * The four offset fields are floats and are the only values that toString leaves out.
     */
    private float xOffset;
    private float yOffset;
    private float xOffsetTherm;
    private float yOffsetTherm;

    public Ammo(int suppressBallistics, String gunName, int dbId, String ammoName, double ballisticCoefficient,
                int initialVelocity, int zeroRange, int gFactor, float xOffset, float yOffset, float xOffsetTherm, float yOffsetTherm) {
        this.suppressBallistics = suppressBallistics;
        this.gunName = gunName;
        this.dbId = dbId;
        this.ammoName = ammoName;
        this.ballisticCoefficient = ballisticCoefficient;
        this.initialVelocity = initialVelocity;
        this.zeroRange = zeroRange;
        this.gFactor = gFactor;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.xOffsetTherm = xOffsetTherm;
        this.yOffsetTherm = yOffsetTherm;
    }

    public int getSuppressBallistics() {
        return suppressBallistics;
    }

    public String getGunName() {
        return gunName;
    }

    public int getDbId() {
        return dbId;
    }

    public String getAmmoName() {
        return ammoName;
    }

    public double getBallisticCoefficient() {
        return ballisticCoefficient;
    }

    public int getInitialVelocity() {
        return initialVelocity;
    }

    public int getZeroRange() {
        return zeroRange;
    }

    public int getgFactor() {
        return gFactor;
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public float getxOffsetTherm() {
        return xOffsetTherm;
    }

    public float getYOffsetTherm() {
        return yOffsetTherm;
    }

    public void setSuppressBallistics(int suppressBallistics) {
        this.suppressBallistics = suppressBallistics;
    }

    public void setGunName(String gunName) {
        this.gunName = gunName;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public void setAmmoName(String ammoName) {
        this.ammoName = ammoName;
    }

    public void setBallisticCoefficient(double ballisticCoefficient) {
        this.ballisticCoefficient = ballisticCoefficient;
    }

    public void setInitialVelocity(int initialVelocity) {
        this.initialVelocity = initialVelocity;
    }

    public void setZeroRange(int zeroRange) {
        this.zeroRange = zeroRange;
    }

    public void setgFactor(int gFactor) {
        this.gFactor = gFactor;
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setXOffsetTherm(float xOffsetTherm) {
        this.xOffsetTherm = xOffsetTherm;
    }

    public void setYOffsetTherm(float yOffsetTherm) {
        this.yOffsetTherm = yOffsetTherm;
    }

    @Override
    public String toString() {
        // Each line ends in a newline, so the result also ends with one. A name line is skipped
        // when that name is null, but the numeric lines always appear. For example, with both
        // names null the text starts at the Id line.
        String result = "";
        if (this.getAmmoName() != null) {
            result += "Ammo Name: " + this.getAmmoName() + "\n";
        }
        if (this.getGunName() != null) {
            result += "Gun Name: " + this.getGunName() + "\n";
        }
        result += "Id: " + this.getDbId() + "\n";
        result += "Suppress Ballistics: " + this.getSuppressBallistics() + "\n";
        result += "Ballistic Coefficient: " + this.getBallisticCoefficient() + "\n";
        result += "Initial Velocity: " + this.getInitialVelocity() + "\n";
        result += "Zero Range: " + this.getZeroRange() + "\n";
        result += "G Factor: " + this.getgFactor() + "\n";

        return result;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
     * first. Columns are looked up by name on each call, so their order in the query does not
     * matter, but the names must match exactly.
     */
    public static Ammo fromCursor(Cursor c) {
        // The arguments follow the constructor's parameter order. Several neighbours share a type
        // (int, float), so swapping two of them would still compile and silently fill the wrong
        // fields.
        Ammo ammo = new Ammo(
                c.getInt(c.getColumnIndex("suppressBallistics")),
                c.getString(c.getColumnIndex("gunName")),
                c.getInt(c.getColumnIndex("_id")),
                c.getString(c.getColumnIndex("ammoName")),
                c.getDouble(c.getColumnIndex("ballisticCoefficient")),
                c.getInt(c.getColumnIndex("initialVelocity")),
                c.getInt(c.getColumnIndex("zeroRange")),
                c.getInt(c.getColumnIndex("gFactor")),
                c.getFloat(c.getColumnIndex("xOffset")),
                c.getFloat(c.getColumnIndex("yOffset")),
                c.getFloat(c.getColumnIndex("xOffsetTherm")),
                c.getFloat(c.getColumnIndex("yOffsetTherm"))
        );

        return ammo;
    }
}

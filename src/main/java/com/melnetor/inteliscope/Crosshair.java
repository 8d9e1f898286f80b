/*
 * Value object for one crosshair database row, built by fromCursor from the columns isFree, _id,
 * zoom, name, imageName and iapPack. The constructor keeps the raw image name and derives the
 * asset file name from it. Only packName and the raw name can be changed after construction.
 */
package com.melnetor.inteliscope;

import android.database.Cursor;

public class Crosshair {

	private String name;
	private String imageName;
    private String mRawImageName;
	private int zoom;
	private int isFree;
	private int dbId;
    private String packName;
	
	public Crosshair(int isFree, int id, int zoom, String name, String imageName, String packName) {
		this.isFree = isFree;
		this.dbId = id;
		this.zoom = zoom;
		this.name = name;
        // Stored unchanged, because imageName below holds the derived file name.
        this.mRawImageName = imageName;
		// Example: "red-dot" becomes "red_dot_2x.png". A null imageName throws
		// NullPointerException.
		this.imageName = getImageName(imageName);
        this.packName = packName;
	}

    private String getImageName(String imageName) {
        imageName = imageName.replace("-", "_");
        imageName += "_2x.png";
        return imageName;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public int getIsFree() {
		return this.isFree;
	}
	
	public int getDbId() {
		return this.dbId;
	}
	
	public int getZoom() {
		return this.zoom;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getImageName() {
		return this.imageName;
	}
	
	@Override
	public String toString() {
		// Null strings and zero ints are left out, so an id of 0 or an isFree of 0 never appears
		// in the text.
		String informationString = "";
		if (getName() != null) {
		 informationString = informationString + "Crosshair name: " + getName() + "\n";
		}
		if (getDbId() != 0) {
			informationString = informationString + "Id: " + getDbId() + "\n";
		}
		if (getImageName() != null) {
			informationString = informationString + "Image name: " + getImageName() + "\n";
		}
		if (getIsFree() != 0) {
			informationString = informationString + "Is free?: " + getIsFree() + "\n";
		}
		if (getZoom() != 0) {
			informationString = informationString + "Zoom: " + getZoom() + "\n";
		}
        if (packName != null) {
            informationString = informationString + "Pack Name: " + packName + "\n";
        }
		return informationString;
	}
	
	/**
	 * The cursor must already be positioned on a row, and the column names must match the table.
	 */
	public static Crosshair fromCursor(Cursor cursor) {
		return new Crosshair(cursor.getInt(cursor.getColumnIndex("isFree")),
			  				 cursor.getInt(cursor.getColumnIndex("_id")),
							 cursor.getInt(cursor.getColumnIndex("zoom")),
							 cursor.getString(cursor.getColumnIndex("name")),
							 cursor.getString(cursor.getColumnIndex("imageName")),
                             cursor.getString(cursor.getColumnIndex("iapPack")));
	}

    public String getRawImageName() {
        return mRawImageName;
    }

    /**
     * Only the raw name changes; the derived imageName is not recomputed.
     */
    public void setRawImageName(String pRawImageName) {
        mRawImageName = pRawImageName;
    }
}

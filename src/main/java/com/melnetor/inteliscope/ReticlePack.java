/*
 * Data holder for one reticle pack row, built from a database cursor by column name. The image
 * file name is derived from the pack key once, at construction, and toString lists only the fields
 * that are set.
 */
package com.melnetor.inteliscope;

import android.database.Cursor;

public class ReticlePack {
	private int dbId = 0 ;
	private String reticlePack;
	private float packCost = 0.0f;
	private String packName;
	private String packDetails;
	private String imageFileName;
	
	public ReticlePack(int dbId, String reticlePack, float packCost, String packName, String packDetails)
	{
		this.dbId = dbId;
		this.reticlePack = reticlePack;
		this.packCost = packCost;
		this.packName = packName;
		this.packDetails = packDetails;
		// Computed once; a later setReticlePack leaves the image name unchanged.
		this.imageFileName = getImageResouce();
	}
	
	private String getImageResouce()
	{
		// A null or empty key gives "", and key "x" gives "x.png".
		String fileName = "";
		if(reticlePack != null && ! reticlePack.isEmpty())
			fileName = reticlePack + ".png";
			
		return fileName;
	}
	
	/**
	 * The cursor must be positioned on a row; note the details column is named "packDetail" and
	 * the id column "packId".
	 */
	public static ReticlePack fromCursor(Cursor c)
	{
		return new ReticlePack(c.getInt(c.getColumnIndex("packId")), 
				c.getString(c.getColumnIndex("reticlePack")), 
				c.getFloat(c.getColumnIndex("packCost")), 
				c.getString(c.getColumnIndex("packName")), 
				c.getString(c.getColumnIndex("packDetail")));
	}
	
	/**
	 * Omits a field that is zero or null, so a pack with dbId 0 prints no dbId line.
	 */
	public String toString()
	{
		String result = "";
		if(dbId != 0 )
			result += "dbId: "+dbId+"\n";
		if(reticlePack != null )
			result += "reticlePack: "+reticlePack+"\n";
		if(packCost != 0.0f )
			result += "packCost: "+packCost+"\n";
		if(packName != null )
			result += "packName: "+packName+"\n";
		if(packDetails != null )
			result += "packDetails: "+packDetails+"\n";
		if(imageFileName != null )
			result += "imageFileName: "+imageFileName+"\n";
		
		return result;
	}
	
	
	public int getDbId() {
		return dbId;
	}
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}
	public String getReticlePack() {
		return reticlePack;
	}
	public void setReticlePack(String reticlePack) {
		this.reticlePack = reticlePack;
	}
	public float getPackCost() {
		return packCost;
	}
	public void setPackCost(float packCost) {
		this.packCost = packCost;
	}
	public String getPackName() {
		return packName;
	}
	public void setPackName(String packName) {
		this.packName = packName;
	}
	public String getPackDetails() {
		return packDetails;
	}
	public void setPackDetails(String packDetails) {
		this.packDetails = packDetails;
	}
	public String getImageFileName()
	{
		return imageFileName;
	}
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
}

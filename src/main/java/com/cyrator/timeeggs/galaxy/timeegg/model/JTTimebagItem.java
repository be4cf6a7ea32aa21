/*
 * One display entry of a bag: the bag's id, a type tag meant to be one of the four TYPE_ constants
 * (image by default) and a value whose meaning follows the type.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import java.io.Serializable;

public class JTTimebagItem implements Serializable{

	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_DATE = "date";
	public static final String TYPE_CONTENT = "content";
	
	private String mItemType = TYPE_IMAGE;
	private String mItemValue = "";
	private int mBagID = 0;
	/**
	 * The type is stored as given; nothing checks it against the constants.
	 */
	public JTTimebagItem(int bagid, String mType,String mValue)
	{
		mBagID = bagid;
		mItemType = mType;
		mItemValue = mValue;
	}
	public String getItemType()
	{
		return  mItemType;
	}
	
	public void setItemType(String mType)
	{
		mItemType = mType;
	}
	
	public String getItemValue()
	{
		return  mItemValue;
	}
	
	public void setItemValue(String mValue)
	{
		mItemValue = mValue;
	}
	
	public int getBagID()
	{
		return mBagID;
	}
	
	public void setBagID(int mBagID)
	{
		this.mBagID = mBagID;
	}
}

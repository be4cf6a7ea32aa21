/*
 * Describes one row of a settings list, which is a group title, an actionable item or a blank
 * spacer. The constructor used fixes the kind: no arguments gives a blank, a title alone gives a
 * group title, and an action ID plus an icon or a remark gives an item. Title, icon, remark and
 * red-dot flag can change later, but the kind and action ID cannot.
 */
package com.cyrator.timeeggs.galaxy.settings.model;

/**
 * SettingItem
 */
public class SettingItem
{
    /**
     * Action IDs come in groups of ten (11–14, 21–22, 31–32) and are read back through
     * getActionID.
     */
    public static final int     ActionID_Feedback = 11;
    public static final int     ActionID_Clearcache = 12;
    public static final int     ActionID_Appversion = 13;
    public static final int     ActionID_Aboutus = 14;
    public static final int     ActionID_ResetPWD = 21;
    public static final int     ActionID_Logout = 22;

    public static final int     ActionID_NearbyOnOff = 31;
    public static final int     ActionID_AutoPlayVideoOnOff = 32;

    /**
     * The three values getItemType can return, one for each kind of constructor.
     */
    public static final String  Type_GroupTitle = "GroupTitle";
    public static final String  Type_Item = "Item";
    public static final String  Type_Blank = "Blank";


    /**
     * -1 marks a row with no action; the blank and group-title constructors keep it.
     */
    private int     mActionID = -1;
    private int     mIcon = 0;
    private String  mTitle = "";
    private String  mRemark = "";
    /**
     * Every constructor overwrites this initializer, so a no-argument SettingItem ends up
     * Type_Blank, not Type_Item.
     */
    private String  mType = Type_Item;
    private boolean isRedDot = false;


    public SettingItem()
    {
        mActionID = -1;
        mTitle = "";
        mIcon = 0;
        mRemark = "";
        mType = Type_Blank;
    }

    /**
     * Item row with an icon; its remark stays empty.
     */
    public SettingItem(int mActionID, String mTitle, int mIcon){
        this.mActionID = mActionID;
        this.mTitle = mTitle;
        this.mIcon = mIcon;
        this.mRemark = "";
        this.mType = Type_Item;
    }

    /**
     * Item row with a remark; its icon stays 0.
     */
    public SettingItem(int mActionID, String mTitle, String mRemark){
        this.mActionID = mActionID;
        this.mTitle = mTitle;
        this.mIcon = 0;
        this.mRemark = mRemark;
        this.mType = Type_Item;
    }

    public SettingItem(String mTitle){
        this.mActionID = -1;
        this.mTitle = mTitle;
        this.mIcon = 0;
        this.mRemark = "";
        this.mType = Type_GroupTitle;
    }



    public int getActionID() { return mActionID; }

    public void setIcon(int mIcon) { this.mIcon = mIcon; }

    public int getIcon() { return mIcon; }

    public String getTitle() { return mTitle; }

    public void setTitle(String mTitle) { this.mTitle = mTitle; }

    public String getRemark() { return mRemark; }

    public void setRemark(String mRemark) { this.mRemark = mRemark; }

    /**
     * There is no setter, so the type stays as the constructor set it.
     */
    public String getItemType(){
        return this.mType;
    }

    public boolean isRedDot() { return isRedDot; }

    public void setRedDot(boolean redDot) { isRedDot = redDot; }

}

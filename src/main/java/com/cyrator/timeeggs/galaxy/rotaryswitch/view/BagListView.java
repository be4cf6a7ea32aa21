/*
 * Holds a parent item, a copy of the item list that belongs to it, and the index of the current
 * item. It also turns items into year and month strings from their timestamps. doSetPItem must
 * come first, because doSetData only accepts a list for an equal parent item. The current index
 * then moves through doGetItemByOffset.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cyrator.timeeggs.galaxy.base.absBaseView;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.ListUtil;

import java.util.ArrayList;

public class BagListView extends absBaseView {
    private static final String TAG = "BagListView";
    protected Object 						mPItem;			//日子
    protected ArrayList<Object> 	mItemList = new ArrayList<>();			//日记列表
    protected int mItemIndex = -1;		//当前日记的index；

    public BagListView(Context context) {
        super(context);
    }

    public BagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BagListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Setting a parent item clears the list and index first, so no list from an earlier parent is
     * kept.
     */
    public void	 doSetPItem(Object obj)
    {this.doClearData(); this.mPItem = obj;}

    public Object		 doGetPItem()
    {return this.mPItem;}

    public boolean  doSetData(Object pItem, ArrayList<Object> 	itemList, int iIndex){
        // The list and index are reset before the checks, so a rejected call leaves an empty list
        // and index -1.
        this.mItemList 		= new ArrayList<>();
        this.mItemIndex		= -1;
        if (this.mPItem == null || pItem == null) {
            return false;
        } else if (!pItem.equals(this.mPItem)) {
            return false;
        } else if (itemList == null) {
            return false;
        } else {
            // Accepted lists are copied element by element, so later changes to the caller's list
            // do not reach mItemList.
            for(Object obj : itemList){
                this.mItemList.add(obj);
            }
        }

        // ListUtil.getListFixedIndex decides the stored index; a negative value means there is no
        // current item.
        this.mItemIndex = ListUtil.getListFixedIndex(this.mItemList, iIndex);

        return true;
    }

    public ArrayList<Object> doGetItemList()
    {return this.mItemList;}

    public int		doGetItemIndex()
    {return this.mItemIndex;}


    public void doClearData(){
        this.mPItem = null;
        this.mItemIndex  = -1;

        if (this.mItemList == null) {this.mItemList = new ArrayList<>();}
        this.mItemList.clear();
    }

    public Object	doGetItemByOffset(int iOffset){
        // The offset is added to the current index and normalised; a negative result makes this
        // return null.
        this.mItemIndex	= ListUtil.getListFixedIndex(this.mItemList, 	this.mItemIndex + iOffset);

        if (this.mItemIndex < 0) {
            return null;
        }

        Object bag = this.mItemList.get(this.mItemIndex);
        return bag;
    }

    protected final String getItemYYYY(Object obj) {
        // Items are dated from JTTimebag.getTimebag_time or JTTimeegg.getTg_time through
        // DateUtil.getDateFromSeconds. Null and other types give "", and getItemMM does the same.
        if (obj == null) {return "";}
        else if (obj instanceof JTTimebag) {
            JTTimebag bag = (JTTimebag) obj;
            return DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy");
        }
        else if (obj instanceof JTTimeegg) {
            JTTimeegg timeegg = (JTTimeegg) obj;
            return DateUtil.getDateFromSeconds(timeegg.getTgTimeLong(), "yyyy");
        } else {
            return "";
        }
    }

    protected final String getItemMM(Object obj) {
        if (obj == null) {return "";}
        else if (obj instanceof JTTimebag) {
            JTTimebag bag = (JTTimebag) obj;
            return DateUtil.getDateFromSeconds(bag.getTimebag_time(), "MM");
        }
        else if (obj instanceof JTTimeegg) {
            JTTimeegg timeegg = (JTTimeegg) obj;
            return DateUtil.getDateFromSeconds(timeegg.getTgTimeLong(), "MM");
        } else {
            return "";
        }

    }


    /**
     * 获取列表中某一项的年月(yyyyMM)
     * @param itemList 列表
     * @param iIndex 项的index
     * @return 年月字符串，列表为空时返回""
     */
    final public String getYYYYMM(ArrayList<Object> itemList, int iIndex){

        String rv = "";
        if (itemList == null || itemList.size() <= 0) {
            return rv;
        }

        // iIndex is not checked, so it must be a valid index into the non-empty list. The
        // four-digit year and two-digit month are joined, the same form AnnualRingView builds from
        // its year key plus month key.
        Object obj = itemList.get(iIndex);
        rv = getItemYYYY(obj) + getItemMM(obj);
        return rv;
    }

    final public String doGetCurrentItemYYYYMM(){
        return getYYYYMM(mItemList, mItemIndex);
    }
}

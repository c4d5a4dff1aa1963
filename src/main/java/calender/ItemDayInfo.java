/*
 * The data of one calendar grid cell: a "day.lunar" display string, its Date, and a selection flag
 * that starts false.
 */
package calender;

import java.util.Date;

public class ItemDayInfo {

	private String mDayStr;

	private Date mDate;
	/**
	 * Set when the day is in the rentable list, and toggled by the list adapter's tap handler.
	 */
	private boolean mIsSelected;
	
	public void DayItem()
	{
		
	}
	

	public void setDayStr(String day)
	{
		mDayStr = day;
	}
	
	public String getDayStr()
	{
		return mDayStr;
	}
	
	public void setDate(Date t_date)
	{
		mDate = t_date;
	}
	
	public Date getDate()
	{
		return mDate;
	}
	
	public void setIsSelected(boolean t_bool)
	{
		mIsSelected = t_bool;
	}
	
	public boolean getIsSelected()
	{
		return mIsSelected;
	}
}

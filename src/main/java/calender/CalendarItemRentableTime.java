/*
 * Wraps one month's AdapterSetRentableTime as a list row; AdapterLvSetRentableTime builds a grid
 * only when the type is TYPE_CALENDAR.
 */
package calender;

public class CalendarItemRentableTime {

	public final static int TYPE_CALENDAR = 0;

	//类型
	private int mItemType = TYPE_CALENDAR;

	private AdapterSetRentableTime mAdapter;
	
	public CalendarItemRentableTime(AdapterSetRentableTime adapter)
	{
	
		this.mAdapter = adapter;
	}
	
	public void setItemType(int t_type)
	{
		this.mItemType = t_type;
	}
	
	public int getItemType()
	{
		return mItemType;
	}
	
	public AdapterSetRentableTime getAdapter()
	{
		return mAdapter;
	}
	
}

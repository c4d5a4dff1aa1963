/*
 * Wraps one month's AdapterCheckRentTime as a list row item whose type defaults to TYPE_CALENDAR,
 * the only type constant it defines.
 */
package calender;

public class CalItemCheckRentTime 
{
	public final static int TYPE_CALENDAR = 0;

	//类型
	private int mItemType = TYPE_CALENDAR;

	private AdapterCheckRentTime mAdapter;
	
	public CalItemCheckRentTime(AdapterCheckRentTime adapter)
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
	
	public AdapterCheckRentTime getAdapter()
	{
		return mAdapter;
	}
	

}

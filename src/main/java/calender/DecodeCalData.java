/*
 * Wraps month adapters into list row items, one new item for each adapter and in input order. One
 * method serves the check-rent list and the other serves the set-rentable list. Each call returns
 * a new list, while the adapters themselves are shared, not copied. An empty input gives an empty
 * list.
 */
package calender;

import java.util.ArrayList;

/**
 * <解析出日历数据>
 */

public class DecodeCalData
{
	/**
	 * <读取adapter数据，装入CalItemCheckRentTime>
	 * @param  adapterlist AdapterCheckRentTime
	 * @return  ArrayList<CalItemCheckRentTime>
	 */
	public static ArrayList<CalItemCheckRentTime> getCalendarItemListCheckRentable(ArrayList<AdapterCheckRentTime> adapterlist)
	{
		
		ArrayList<CalItemCheckRentTime> resultsList = new  ArrayList<CalItemCheckRentTime>();
		CalItemCheckRentTime t_item ;

		// Order is kept, so row i shows the month of adapter i.
		for (AdapterCheckRentTime listItem:adapterlist) {

			t_item = new CalItemCheckRentTime(listItem);
			resultsList.add(t_item);
		
		}
		
		return resultsList;
	}
	
	/**
	 * <读取adapter数据，装入CalendarItemRentableTime>
	 * @param  adapterlist AdapterSetRentableTime
	 * @return  ArrayList<CalendarItemRentableTime>
	 */
	public static ArrayList<CalendarItemRentableTime> getCalendarItemListRentable(ArrayList<AdapterSetRentableTime> adapterlist)
	{
		ArrayList<CalendarItemRentableTime> resultsList = new  ArrayList<CalendarItemRentableTime>();
		CalendarItemRentableTime t_item ;
		
		for (AdapterSetRentableTime listItem:adapterlist) {
			t_item = new CalendarItemRentableTime(listItem);
			resultsList.add(t_item);
		}
		
		return resultsList;
	}
}

package renttime;

/**
 * The day and hour chosen in ActSetRentTime, and whether they are the start or the end of the rent
 * ("type_set_start_time" or "type_set_end_time"). Unchosen values stay "".
 */
public class SelectedDateEntity {
    private String mEntityType = "";
    private String mSelectedDate = "";
    private String mSelectedHour = "";

    public String getEntityType() {
        return mEntityType;
    }

    public void setEntityType(String entityType) {
        mEntityType = entityType;
    }

    public String getSelectedDate() {
        return mSelectedDate;
    }

    public void setSelectedDate(String selectedDate) {
        mSelectedDate = selectedDate;
    }

    public String getSelectedHour() {
        return mSelectedHour;
    }

    public void setSelectedHour(String selectedHour) {
        mSelectedHour = selectedHour;
    }
}

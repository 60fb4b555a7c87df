/*
 * Holds calendar display settings together with a map of DayCharge entries keyed by day string.
 * The TreeMap keeps days in ascending order by plain string comparison. The put, remove,
 * containsKey and get methods act directly on that map. Only the checked date and three display
 * settings travel through a Parcel. The day map and the pager id are not written, so a restored
 * instance starts with an empty map and a pager id of 0.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TreeMap;

public class CalendarModel implements Parcelable {
    /**
     * 用于已选日期的返回值
     */
    private String                    checkedDate;
    /**
     * Initialised here, so the map also exists after restoring from a Parcel, where it is never
     * read.
     */
    private TreeMap<String, DayCharge> customDayModels = new TreeMap<>();
    private       boolean                      showMonthArea = true;
    private       int                          itemHeight    = 36;
    private int pagerID;
    private boolean sixMonth = true;

    public CalendarModel() {
    }


    /**
     * Reads must follow the write order in writeToParcel: checkedDate, showMonthArea, itemHeight,
     * sixMonth. Booleans travel as one byte each, and any nonzero byte means true.
     */
    protected CalendarModel(Parcel in) {
        checkedDate = in.readString();
        showMonthArea = in.readByte() != 0;
        itemHeight = in.readInt();
        sixMonth = in.readByte() != 0;
    }

    public void setCheckedDate(String date) {
        checkedDate = date;
    }

    public void setCalendarModel(TreeMap<String, DayCharge> dayChargeTreeMap) {
        // Merges into the existing map rather than replacing it: entries for days already present
        // are overwritten, and other days are kept.
        customDayModels.putAll(dayChargeTreeMap);
    }

    public boolean isEmpty() {
        if (customDayModels == null) return true;
        if (customDayModels.isEmpty()) return true;
        return false;
    }

    public void put(String day, DayCharge dayCharge) {
        if (customDayModels != null) {
            customDayModels.put(day, dayCharge);
        }
    }

    public boolean containsKey(String day) {

        if (customDayModels != null) {
            return customDayModels.containsKey(day);
        }

        return false;
    }

    public void remove(String day) {
        if (customDayModels != null) {
            customDayModels.remove(day);
        }
    }

    public String getCheckedDate() {
        return checkedDate;
    }

    public DayCharge get(String key) {
        // Returns null for a day that has no entry.
        return customDayModels.get(key);
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int newItemHeight) {
        itemHeight = newItemHeight;
    }

    public void setSixMonth(boolean status) {
        this.sixMonth = status;
    }

    public boolean isSixMonth() {
        return sixMonth;
    }

    public void setShowMonthArea(boolean status) {
        showMonthArea = status;
    }

    public boolean isShowMonthArea() {
        return showMonthArea;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checkedDate);
        dest.writeByte((byte) (showMonthArea ? 1 : 0));
        dest.writeInt(itemHeight);
        dest.writeByte((byte) (sixMonth ? 1 : 0));
    }

    public static final Creator<CalendarModel> CREATOR = new Creator<CalendarModel>() {
        @Override
        public CalendarModel createFromParcel(Parcel in) {
            return new CalendarModel(in);
        }

        @Override
        public CalendarModel[] newArray(int size) {
            return new CalendarModel[size];
        }
    };

    public void setPagerID(int number) {
        this.pagerID = number;
    }

    public int getPagerID() {
        return pagerID;
    }
}

package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.util.DateUtil;

/**
 * One appointment: a worker, the services booked with him and the time. Built from a record of the
 * server (user/records, user/record) or empty while an appointment is being booked, when an id of 0
 * means that nothing is reserved yet.
 */
public class Entry implements Parcelable {

    private long id;
    private int workerID;
    private String masterName, category, workerImage;
    private Company company;
    private ArrayList<CategoryService> services = new ArrayList<>();
    /**
     * Start and end in millis. 0 means that no time is chosen.
     */
    private long timeBegin, timeEnd;
    /**
     * Seconds before the start at which the user is reminded.
     */
    private int remind;
    private String comment;
    private boolean deleted;

    public Entry() {
    }

    /**
     * Copies every field; the copy has its own service list.
     */
    public Entry(Entry entry) {
        id = entry.id;
        workerID = entry.workerID;
        masterName = entry.masterName;
        category = entry.category;
        workerImage = entry.workerImage;
        company = entry.company;
        services = new ArrayList<>(entry.services);
        timeBegin = entry.timeBegin;
        timeEnd = entry.timeEnd;
        remind = entry.remind;
        comment = entry.comment;
        deleted = entry.deleted;
    }

    /**
     * The record is read with service_type=array, so "services" is an array of service objects.
     * "date" is the start as "yyyy-MM-dd HH:mm"; the end follows from the services' durations.
     */
    public Entry(JSON json) {
        id = json.getLong("id");
        workerID = json.getInt("master_id");
        masterName = json.getString("master_name");
        category = json.getString("master_category");
        workerImage = json.getString("master_image");
        company = new Company(json.getJSONObject("company"), false);

        JSONArray array = json.getArray("services");
        for (int i = 0; array != null && i < array.size(); i++) {
            services.add(new CategoryService(array.getJSONObject(i)));
        }

        timeBegin = DateUtil.getMillisWithTime(json.getString("date"));
        timeEnd = timeBegin + calculateLength() * 60000L;
        remind = json.getInt("remind");
        comment = json.getString("comment");
        deleted = json.getBoolean("deleted");
    }

    /**
     * Reads must match writeToParcel field by field, in the same order.
     */
    protected Entry(Parcel in) {
        id = in.readLong();
        workerID = in.readInt();
        masterName = in.readString();
        category = in.readString();
        workerImage = in.readString();
        company = in.readParcelable(Company.class.getClassLoader());
        services = in.createTypedArrayList(CategoryService.CREATOR);
        timeBegin = in.readLong();
        timeEnd = in.readLong();
        remind = in.readInt();
        comment = in.readString();
        deleted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(workerID);
        dest.writeString(masterName);
        dest.writeString(category);
        dest.writeString(workerImage);
        dest.writeParcelable(company, flags);
        dest.writeTypedList(services);
        dest.writeLong(timeBegin);
        dest.writeLong(timeEnd);
        dest.writeInt(remind);
        dest.writeString(comment);
        dest.writeByte((byte) (deleted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

    /**
     * Sum of the services' durations in minutes.
     */
    public int calculateLength() {
        int length = 0;
        for (CategoryService service : services) {
            length += service.getTime();
        }
        return length;
    }

    /**
     * An entry is future while its start has not come yet.
     */
    public boolean isFuture() {
        return timeBegin > System.currentTimeMillis();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getWorkerID() {
        return workerID;
    }

    public void setWorkerId(int workerID) {
        this.workerID = workerID;
    }

    public ArrayList<CategoryService> getServices() {
        return services;
    }

    public void setServices(ArrayList<CategoryService> services) {
        this.services = services;
    }

    public Company getCompany() {
        return company;
    }

    /**
     * Prices of an entry are in its company's currency.
     */
    public Currency getCurrency() {
        return company.getCurrency();
    }

    /**
     * Boxed, so that entries can be sorted with compareTo.
     */
    public Long getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(long timeBegin) {
        this.timeBegin = timeBegin;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public String getMasterName() {
        return masterName;
    }

    public String getCategory() {
        return category;
    }

    public String getWorkerImage() {
        return workerImage;
    }

    public int getRemind() {
        return remind;
    }

    public void setRemind(int remind) {
        this.remind = remind;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isDeleted() {
        return deleted;
    }
}

/*
 * Keeps the entries of one booking group in two lists, user-built sources and copies made from
 * them, addressed by one index that runs over the sources first and the copies after. Edits by
 * index find the entry through getEntries, so they change the group's own Entry objects even
 * though that list is rebuilt on each call. Reservation ids and times are written onto the entries
 * and cleared with resetIDS and clearTime. The two validate methods report whether every entry has
 * a begin time, or both services and a worker.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.util.DateUtil;

/**
 * One booking group of a company: the entries the user put together (sources), extra copies of
 * them, and the time they share when all are booked at one time. Ids of the entries are the
 * reservation ids; 0 means not reserved.
 */
public class MultiEntry implements Parcelable {

    private Company company;
    private int discountId;
    /**
     * 1: one time for all entries, 2: a time of its own for each entry.
     */
    private int mode;
    private ArrayList<Entry> sources = new ArrayList<>();
    /**
     * Filled only through addEntryCopy, which stores a fresh unreserved copy and never the passed
     * entry itself.
     */
    private ArrayList<Entry> copies = new ArrayList<>();
    /**
     * The time shared by all entries, as chosen ("HH:mm" or AM/PM); null while none is chosen.
     */
    private String time;
    /**
     * Start paired with time; it is 0 while unset, as clearTime leaves it.
     */
    private long timeBegin;
    private boolean visible = true;

    public MultiEntry() {
    }

    /**
     * Same company, discount and mode, and unreserved copies of the source entries without time.
     */
    public MultiEntry(MultiEntry multiEntry) {
        // Company is shared by reference. Copies of the other group are not taken over, and time,
        // timeBegin and visible keep their defaults.
        company = multiEntry.company;
        discountId = multiEntry.discountId;
        mode = multiEntry.mode;
        for (Entry entry : multiEntry.sources) {
            sources.add(createCopy(entry));
        }
    }

    protected MultiEntry(Parcel in) {
        company = in.readParcelable(Company.class.getClassLoader());
        discountId = in.readInt();
        mode = in.readInt();
        // Read order must match writeToParcel field for field; both entry lists come back as new
        // ArrayLists.
        sources = in.createTypedArrayList(Entry.CREATOR);
        copies = in.createTypedArrayList(Entry.CREATOR);
        time = in.readString();
        timeBegin = in.readLong();
        visible = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(company, flags);
        dest.writeInt(discountId);
        dest.writeInt(mode);
        dest.writeTypedList(sources);
        dest.writeTypedList(copies);
        dest.writeString(time);
        dest.writeLong(timeBegin);
        dest.writeByte((byte) (visible ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MultiEntry> CREATOR = new Creator<MultiEntry>() {
        @Override
        public MultiEntry createFromParcel(Parcel in) {
            return new MultiEntry(in);
        }

        @Override
        public MultiEntry[] newArray(int size) {
            return new MultiEntry[size];
        }
    };

    private static Entry createCopy(Entry entry) {
        Entry copy = new Entry(entry);
        // Id 0 marks the copy as not reserved and zero times mark it as not scheduled, whatever
        // the original held. Services and worker come from the Entry copy constructor.
        copy.setId(0);
        copy.setTimeBegin(0);
        copy.setTimeEnd(0);
        return copy;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public int getDiscountId() {
        return discountId;
    }

    public void setDiscountId(int discountId) {
        this.discountId = discountId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sources first, then copies. A new list: adding to it changes nothing.
     */
    public ArrayList<Entry> getEntries() {
        // Rebuilt on every call, so each index lookup below costs a full list copy; the Entry
        // objects inside are the group's own.
        ArrayList<Entry> entries = new ArrayList<>(sources);
        entries.addAll(copies);
        return entries;
    }

    public ArrayList<Entry> getSources() {
        return sources;
    }

    public int sourceSize() {
        return sources.size();
    }

    public Entry getEntryAt(int index) {
        return getEntries().get(index);
    }

    public ArrayList<CategoryService> getServicesAt(int index) {
        return getEntryAt(index).getServices();
    }

    public void setServicesAt(int index, ArrayList<CategoryService> services) {
        getEntryAt(index).setServices(services);
    }

    public CategoryService getService(int entryIndex, int serviceIndex) {
        return getServicesAt(entryIndex).get(serviceIndex);
    }

    /**
     * The services of all entries, in entry order.
     */
    public ArrayList<CategoryService> collectServices() {
        ArrayList<CategoryService> services = new ArrayList<>();
        for (Entry entry : getEntries()) {
            services.addAll(entry.getServices());
        }
        return services;
    }

    public void addServiceToEntryAt(int index, CategoryService service) {
        getServicesAt(index).add(service);
    }

    public void removeServiceFromEntry(int index, CategoryService service) {
        ArrayList<CategoryService> services = getServicesAt(index);
        for (int i = 0; i < services.size(); i++) {
            // Matches by id rather than by object, and removes only the first match; an unknown
            // service leaves the list unchanged.
            if (services.get(i).getID() == service.getID()) {
                services.remove(i);
                return;
            }
        }
    }

    public void addEntryByService(CategoryService service) {
        Entry entry = new Entry();
        entry.getServices().add(service);
        sources.add(entry);
    }

    /**
     * Removes the first source entry that holds a service with the same id.
     */
    public void removeEntryByService(Service service) {
        // Only sources are searched, so a copy holding the same service stays.
        for (int i = 0; i < sources.size(); i++) {
            for (CategoryService s : sources.get(i).getServices()) {
                if (s.getID() == service.getID()) {
                    sources.remove(i);
                    return;
                }
            }
        }
    }

    public void addEntryByWorker(int workerID) {
        Entry entry = new Entry();
        entry.setWorkerId(workerID);
        sources.add(entry);
    }

    public void removeEntryByWorker(int workerID) {
        for (int i = 0; i < sources.size(); i++) {
            // As in removeEntryByService, only sources are searched and only the first entry with
            // that worker is removed.
            if (sources.get(i).getWorkerID() == workerID) {
                sources.remove(i);
                return;
            }
        }
    }

    public void removeEntryAt(int index) {
        // One index covers both lists: with 3 sources, index 2 removes the last source and index 4
        // removes copies[1]. An index past both lists throws IndexOutOfBoundsException.
        if (index < sources.size()) {
            sources.remove(index);
        } else {
            copies.remove(index - sources.size());
        }
    }

    public void addEntryCopy(Entry entry) {
        copies.add(createCopy(entry));
    }

    public void clearCopies() {
        copies.clear();
    }

    public void clear() {
        sources.clear();
        copies.clear();
    }

    public int getWorkerIDAt(int index) {
        return getEntryAt(index).getWorkerID();
    }

    public void setWorker(int index, int workerID) {
        getEntryAt(index).setWorkerId(workerID);
    }

    public void setIDat(int index, long id) {
        getEntryAt(index).setId(id);
    }

    /**
     * The ids of a one-time reservation, in the order of the entries.
     */
    public void setIDsForOneTime(ArrayList<Integer> ids) {
        ArrayList<Entry> entries = getEntries();
        // Stops at the shorter list, so 3 entries with 2 ids leave the third entry's id as it was.
        for (int i = 0; i < entries.size() && i < ids.size(); i++) {
            entries.get(i).setId(ids.get(i));
        }
    }

    public void resetIDS() {
        for (Entry entry : getEntries()) {
            entry.setId(0);
        }
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(long timeBegin) {
        this.timeBegin = timeBegin;
    }

    /**
     * The entry at pos starts at date and time and lasts as long as its services together.
     */
    public void setTimeAt(int pos, String date, String time) {
        Entry entry = getEntryAt(pos);
        long begin = DateUtil.createDateTime(date, time);
        entry.setTimeBegin(begin);
        // 60000L keeps the product in long. A length of 90 minutes gives an end 5,400,000 ms after
        // begin.
        entry.setTimeEnd(begin + entry.calculateLength() * 60000L);
    }

    public void clearTime() {
        time = null;
        timeBegin = 0;
        for (Entry entry : getEntries()) {
            entry.setTimeBegin(0);
            entry.setTimeEnd(0);
        }
    }

    public boolean validateEntriesTimes() {
        // A group with no sources is never valid, even when copies exist. After that only the
        // begin time of each entry is checked, not its end.
        if (sources.isEmpty()) return false;
        for (Entry entry : getEntries()) {
            if (entry.getTimeBegin() == 0) return false;
        }
        return true;
    }

    public boolean validateServicesAndWorkers() {
        if (sources.isEmpty()) return false;
        for (Entry entry : getEntries()) {
            // Worker id 0 counts as no worker chosen.
            if (entry.getServices().isEmpty() || entry.getWorkerID() == 0) return false;
        }
        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

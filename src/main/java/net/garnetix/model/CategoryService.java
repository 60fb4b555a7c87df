package net.garnetix.model;

import android.os.Parcel;

import net.garnetix.http.json.JSON;

/**
 * A service of a company's price list, with the group it is listed under. Read from the JSON
 * object {id, name, cost, discount_cost, time, floating}; the group comes from the enclosing
 * list and is 0 and "" where there is none.
 */
public class CategoryService extends Service {

    private int groupId;
    private String groupName;

    public CategoryService(JSON object) {
        this(object, 0, "");
    }

    public CategoryService(JSON object, int groupId, String groupName) {
        id = object.getInt("id");
        name = object.getString("name");
        price = object.getInt("cost");
        discountPrice = object.getInt("discount_cost");
        time = object.getInt("time");
        floating = object.getBoolean("floating");
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public CategoryService(CategoryService service) {
        id = service.id;
        name = service.name;
        price = service.price;
        discountPrice = service.discountPrice;
        time = service.time;
        floating = service.floating;
        workerIDs = service.workerIDs;
        groupId = service.groupId;
        groupName = service.groupName;
    }

    protected CategoryService(Parcel in) {
        super(in);
        groupId = in.readInt();
        groupName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(groupId);
        dest.writeString(groupName);
    }

    public static final Creator<CategoryService> CREATOR = new Creator<CategoryService>() {
        @Override
        public CategoryService createFromParcel(Parcel in) {
            return new CategoryService(in);
        }

        @Override
        public CategoryService[] newArray(int size) {
            return new CategoryService[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Same value as getPrice(): the server calls the price "cost".
     */
    public int getCost() {
        return price;
    }

    public void setCost(int cost) {
        this.price = cost;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}

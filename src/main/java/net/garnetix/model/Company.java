/*
 * Builds a company or master listing from a server JSON object. The constructor reads scalar
 * fields and delegates to private parse helpers that fill phones, links, categories, features,
 * images, client info and a display schedule. It then places a map marker and works out a
 * distance. Several helpers depend on fields set earlier in the constructor, so the order of calls
 * matters. The Parcel constructor must mirror writeToParcel exactly. addRating and removeRating
 * keep rating and reviewsCount in step as a running mean.
 */
package net.garnetix.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.model.ClientInfo;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GsonUnmarshaller;

public class Company implements Parcelable {


    /**
     * KM and METER are the unit suffixes that getRangeInMeters appends.
     */
    private static final String SCHEDULE = "schedule";
    private static final String COLON    = ": ";
    private static final String KM       = " км";
    private static final String METER    = " м";
    private static final String COMMA    = ", ";
    private int id;
    private String name, link, address, thumb, origin;
    private MarkerOptions marker;
    private boolean isMaster, isFavorites;
    private int workerID = 0;
    private float rating;
    private int reviewsCount;
    private ArrayList<String> phones     = new ArrayList<>();
    /**
     * Starts empty; parseSchedule appends to it, beginning with a master line when there is one.
     */
    private String            schedule   = "";
    private ArrayList<String> features   = new ArrayList<>();
    private ArrayList<Link>   links      = new ArrayList<>();
    private boolean           vip;
    private Currency          currency;
    private String            description;
    private boolean           canSendMessage;

    /**
     * Whole meters, truncated by setRange.
     */
    private int        range;
    private ClientInfo clientInfo;
    private String     city;
    private ArrayList<String> categories = new ArrayList<>();

    public Company() {
    }

    public Company(JSON object, boolean isVip) {
        id = object.getInt("id");

        name = object.getString("name");

        if (object.contains("currency")) {
            currency = new Currency(object.getJSONObject("currency"));
        }


        // Read through JSON.getBoolean, so a numeric 1 also counts as true.
        canSendMessage = object.getBoolean("message");

        // vip must be set before initPosition, which picks the marker icon from it.
        vip = isVip;

        // isMaster must be set before parseSchedule, which adds the nearest-work-day line only for
        // masters.
        isMaster = object.getBoolean("isMaster");

        description = object.getString("description");

        parseCategories(object);

        parseImages(object);

        parsePhones(object);

        parseLinks(object);

        parseSchedule(object);

        parseClientInfo(object);


        isFavorites = object.getBoolean("infav");

        workerID = object.getInt("master_id");

        city = object.getString("city");

        String house  = object.getString("house");
        String street = object.getString("street");

        // A null city drops the first part. A null street or house still shows as the text null,
        // through string concatenation. For example, city A, street B and house 5 give A, B, 5.
        if (city != null) {
            address = city + ", " + street + ", " + house;
        } else {
            address = street + ", " + house;
        }

        // Runs before calculateRange, because that method measures the distance to the marker
        // position.
        initPosition(object);

        parseFeatures(object);

        calculateRange(object);


        // These two values form the base for the running mean kept by addRating and removeRating.
        rating = object.getFloat("rating");
        reviewsCount = object.getInt("reviewsCount");
    }


    /**
     * Reads must match writeToParcel field by field, in the same order. link is not parceled and
     * stays null after restoring.
     */
    protected Company(Parcel in) {
        id = in.readInt();
        name = in.readString();
        in.readStringList(phones);
        address = in.readString();
        range = in.readInt();
        marker = in.readParcelable(LatLng.class.getClassLoader());
        thumb = in.readString();
        origin = in.readString();
        schedule = in.readString();
        isMaster = in.readByte() != 0;
        isFavorites = in.readByte() != 0;
        workerID = in.readInt();
        in.readStringList(features);
        rating = in.readFloat();
        reviewsCount = in.readInt();
        vip = in.readByte() != 0;
        currency = in.readParcelable(Currency.class.getClassLoader());
        description = in.readString();
        canSendMessage = in.readByte() != 0;
        in.readTypedList(links, Link.CREATOR);
        city = in.readString();
        clientInfo = in.readParcelable(ClientInfo.class.getClassLoader());
        in.readStringList(categories);
    }

    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    private void parseClientInfo(JSON object) {
        // The child object is turned back into text and mapped onto ClientInfo by
        // GsonUnmarshaller. Without a client_info object, clientInfo stays null.
        if (object.getJSONObject("client_info") != null) {
            String clientInfoJson = object.getJSONObject("client_info").toString();
            if (!TextUtils.isEmpty(clientInfoJson)) {
                clientInfo = GsonUnmarshaller.unmarshal(ClientInfo.class, clientInfoJson);
            }
        }

    }

    private void parseCategories(JSON object) {
        // The list is replaced up front, so it is empty rather than null when the key is absent.
        categories = new ArrayList<>();
        JSONArray arrayCategories = object.getArray("categories");
        if (arrayCategories == null) return;

        for (int i = 0; i < arrayCategories.size(); i++) {
            categories.add(arrayCategories.getString(i));
        }
    }

    private void initPosition(JSON object) {
        //MARKER
        try {
            // Missing coordinates read as 0, so a marker at 0, 0 is still created. If building the
            // marker throws, marker stays null, and calculateRange then uses the distance field.
            double lat = object.getFloat("lat");
            double lng = object.getFloat("lng");

            marker = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(vip ? R.drawable.icon_point_vip : R.drawable.icon_point))
                    .position(new LatLng(lat, lng));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseLinks(JSON object) {

        // Replaced up front, so a response without links leaves an empty list.
        links = new ArrayList<>();

        JSONArray arrayLinks = object.getArray("links");
        if (arrayLinks == null) return;
        for (int i = 0; i < arrayLinks.size(); i++) {
            Link link = new Link(arrayLinks.getJSONObject(i));
            links.add(link);
        }
    }

    private void parseFeatures(JSON object) {
        //FEATURES
        if (!object.contains("features")) return;
        JSONArray json_array = object.getArray("features");
        features = new ArrayList<>();
        for (int i = 0; i < json_array.size(); i++) {
            features.add(json_array.getString(i));
        }
    }

    private void calculateRange(JSON object) {
        //компании не содержат в себе параметра расстояния, поэтому подсчитаем расстояние самостоятельно
        if (!object.contains("distance") && marker != null) {
            // The distance runs from the last location stored in Preferences to the marker.
            // Location.distanceBetween writes it in meters into results[0].
            float lastLat = Preferences.getInstance().getLastLat();
            float lastLng = Preferences.getInstance().getLastLng();

            LatLng startDrawLocation = new LatLng(lastLat, lastLng);
            float[] results = new float[1];
            Location.distanceBetween(startDrawLocation.latitude, startDrawLocation.longitude,
                    marker.getPosition().latitude, marker.getPosition().longitude, results);
            setRange(results[0]);
        } else {
            setRange(object.getInt("distance"));
        }
    }

    private void parseImages(JSON object) {
        //IMAGES
        if (!object.contains("image")) return;
        JSON image = object.getJSONObject("image");
        if (image == null) return;
        thumb = image.getString("thumb");
        origin = image.getString("origin");
    }

    private void parsePhones(JSON object) {
        //PHONES
        if (!object.contains("phones")) return;
        JSONArray json_array = object.getArray("phones");
        if (json_array == null) return;
        for (int i = 0; i < json_array.size(); i++) {
            // phones is not reset first, so the values are appended to the list the field already
            // holds.
            phones.add(json_array.getString(i));
        }
    }

    private void parseSchedule(JSON object) {
        if (isMaster) {
            // For a master, mindate is turned into millis and then into a month-style date after
            // the closest-work-day label. Without it, the not-available text is used instead.
            if (object.contains("mindate")) {
                String mindate = object.getString("mindate");
                schedule = Garnetix.getStr(R.string.closest_work_day) + DateUtil.createUiMonth(DateUtil.getMillis(mindate));
            } else {
                schedule = Garnetix.getStr(R.string.entry_not_availale);
            }
        }

        if (!object.contains(SCHEDULE)) return;
        JSONArray arraySchedule = object.getArray(SCHEDULE);
        if (arraySchedule == null) return;

        if (arraySchedule.size() == 0) return;

        for (int i = 0; i < arraySchedule.size(); i++) {
            JSON scheduleJSON = arraySchedule.getJSONObject(i);
            // In 12-hour mode each time goes through AmPmUtils; otherwise the server text is used
            // as is.
            String work_from  = Garnetix.is24HourFormat() ? scheduleJSON.getString("work_from") : AmPmUtils.convertToAmPm(scheduleJSON.getString("work_from"));
            String work_to    = Garnetix.is24HourFormat() ? scheduleJSON.getString("work_to") : AmPmUtils.convertToAmPm(scheduleJSON.getString("work_to"));
            String day        = scheduleJSON.getString("day");
            String daySeparator;

            // Day names longer than 9 characters put the hours on the next line. A 10-character
            // day gives the day, a colon and a newline, then for example 09:00 - 18:00.
            if (day.length() > 9){
                daySeparator = ": \n";
            } else {
                daySeparator = ": ";
            }

            schedule += day + daySeparator + work_from + " - " + work_to + "\n";
        }
        // Strips the newline after the last row. The size check above ensures that at least one
        // row, and so one trailing newline, was appended.
        schedule = schedule.substring(0, schedule.length() - "\n".length());
    }

    public String getName() {
        // Decodes HTML from the server, for example "&amp;" becomes "&".
        return Html.fromHtml(name).toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getRangeInMeters() {
        // Below 1000 the value is shown as meters, for example 850 gives 850 followed by METER.
        if (range < 1000) {
            return String.valueOf(range) + METER;
        } else if (range >= 1000) {
            String first    = String.valueOf(range / 1000);
            // leading 1 keeps the zero padding of the remainder
            String rest     = String.valueOf(range % 1000 + 1000);
            // Example: range 1234 gives first 1, rest 1234 and cropRest 23, so the result is 1.23
            // followed by KM. Range 1005 gives rest 1005 and so 1.00. The third digit is cut, not
            // rounded.
            String cropRest = rest.substring(1, 3);
            return first + "." + cropRest + KM;
        } else if (range == 0) {
            return "0";
        } else {
            return String.valueOf(range) + METER;
        }
    }

    public double getRange() {
        return range;
    }

    public void setRange(double range) {
        // Truncates toward zero, so 1234.9 meters becomes 1234.
        this.range = (int) range;
    }

    public MarkerOptions getMarker() {
        return marker;
    }

    public void setMarker(MarkerOptions marker) {
        this.marker = marker;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public ArrayList<String> getPhone() {
        return phones;
    }

    public void setPhone(ArrayList<String> phone) {
        this.phones = phone;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public boolean isWorker() {
        // Counts as a worker either when flagged as master or when a nonzero master_id was read.
        return isMaster || workerID != 0;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public boolean isFavorites() {
        return isFavorites;
    }

    public void setFavorites(boolean favorites) {
        isFavorites = favorites;
    }

    public int getWorkerID() {
        return workerID;
    }

    public void setWorkerID(int workerID) {
        this.workerID = workerID;
    }

    public ArrayList<String> getFeatures() {
        return features;
    }

    public float getRating() {
        return rating;
    }

    public String getFormatRating() {
        // Shows at most one decimal digit, with the separator of the default locale. For example,
        // 4.0 gives 4 and 4.25 gives 4.2 under the default half-even rounding.
        return new DecimalFormat("##.#").format(rating);
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void addRating(float value) {
        // Running mean: with rating 4.0 over 3 reviews, adding 5 gives (12 + 5) / 4 = 4.25 over 4
        // reviews.
        rating = (rating * reviewsCount + value) / (reviewsCount + 1);
        reviewsCount++;
    }

    public void removeRating(float value) {
        // Inverse of addRating: with 4.25 over 4 reviews, removing 5 gives count 3 and (17 - 5) /
        // 3 = 4.0. When the count reaches 0, the rating is reset to 0 instead of being divided.
        reviewsCount--;
        if (reviewsCount == 0) rating = 0;
        else
            rating = (rating * (reviewsCount + 1) - value) / (reviewsCount);
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public int getReviewsCount() {
        return reviewsCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay identical to the read order in the Parcel constructor. Adding
        // a field means adding it at the same position in both places.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeStringList(phones);
        dest.writeString(address);
        dest.writeInt(range);
        dest.writeParcelable(marker, flags);
        dest.writeString(thumb);
        dest.writeString(origin);
        dest.writeString(schedule);
        dest.writeByte((byte) (isMaster ? 1 : 0));
        dest.writeByte((byte) (isFavorites ? 1 : 0));
        dest.writeInt(workerID);
        dest.writeStringList(features);
        dest.writeFloat(rating);
        dest.writeInt(reviewsCount);
        dest.writeByte((byte) (vip ? 1 : 0));
        dest.writeParcelable(currency, flags);
        dest.writeString(description);
        dest.writeByte((byte) (canSendMessage ? 1 : 0));
        dest.writeTypedList(links);
        dest.writeString(city);
        dest.writeParcelable(clientInfo, flags);
        dest.writeStringList(categories);
    }

    public boolean canSendMessage() {
        return canSendMessage;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getCategories() {
        // Turns the list text [a, b] into a, b. An empty list gives an empty string.
        return categories.toString().replace("[", "").replace("]", "");
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }
}

/*
 * Builds the url-encoded form bodies for the app's POST requests: sign-in, phone and key checks,
 * registration, device token, session calls, and booking steps from picking a date and time
 * through confirming, cancelling and moving records. The class holds only static methods. Several
 * of them read the stored session token from the Preferences singleton, and several stamp the body
 * with source, app id and version code from Garnetix. Nested booking data is written into
 * bracketed field names, often with an empty value, so the structure travels in the keys
 * themselves.
 */
package net.garnetix.http;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Service;
import net.garnetix.preferences.Preferences;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public final class POST {
    private POST() {}

    /**
     * Sends the credentials plus client identification: source "android", the app id and the
     * version code as a decimal string.
     */
    public static RequestBody authParams(String login, String password) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("number", login);
        bodyBuilder.add("password", password);
        bodyBuilder.add("source", "android");
        bodyBuilder.add("app", Garnetix.getAppId());
        bodyBuilder.add("version", String.valueOf(Garnetix.getVersionCode()));

        return bodyBuilder.build();
    }

    public static RequestBody checkPhoneParam(String phone, String type) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("type", type);
        bodyBuilder.add("number", phone);
        return bodyBuilder.build();
    }

    /**
     * device_token is left out entirely when null, while user_token is sent as an empty string
     * when no session token is stored.
     */
    public static RequestBody deviceTokenParams(String deviceToken) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (deviceToken != null) {
            bodyBuilder.add("device_token", deviceToken);
        }
        bodyBuilder.add("user_token", Preferences.getInstance().getToken() == null ? "" : Preferences.getInstance().getToken());
        bodyBuilder.add("source", "android");
        bodyBuilder.add("app", Garnetix.getAppId());
        bodyBuilder.add("version", String.valueOf(Garnetix.getVersionCode()));

        return bodyBuilder.build();
    }

    public static RequestBody checkKeyParam(String phone, String type, String key) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("type", type);
        bodyBuilder.add("number", phone);
        bodyBuilder.add("key", key);
        return bodyBuilder.build();
    }

    /**
     * The app value is the fixed "beauty.admin" here, unlike the other builders, which use
     * Garnetix.getAppId().
     */
    public static RequestBody registrationParams(String phone, String email, String name, String key, String password) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("name", name);
        bodyBuilder.add("number", phone);
        // email is optional and omitted when null; every other field is always added.
        if (email != null) {
            bodyBuilder.add("email", email);
        }
        bodyBuilder.add("key", key);
        bodyBuilder.add("password", password);
        bodyBuilder.add("app", "beauty.admin");
        bodyBuilder.add("version", String.valueOf(Garnetix.getVersionCode()));
        return bodyBuilder.build();
    }

    public static RequestBody checkPhoneParamRegistration(String login, String name, String password, String type) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("type", type);
        bodyBuilder.add("number", login);
        bodyBuilder.add("name", name);
        bodyBuilder.add("password", password);
        return bodyBuilder.build();
    }

    public static RequestBody reloginParams() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        String token = Preferences.getInstance().getToken();
        // Sends an empty token value when none is stored.
        bodyBuilder.add("token", token == null ? "" : token);

        return bodyBuilder.build();
    }

    public static RequestBody messageCount() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // Unlike reloginParams, the token is passed with no null fallback, so a stored session
        // token is expected before this is called.
        bodyBuilder.add("token", Preferences.getInstance().getToken());
        bodyBuilder.add("project", "beauty");
        bodyBuilder.add("app", Garnetix.getAppId());

        return bodyBuilder.build();
    }

    public static RequestBody logoutParams() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("token", Preferences.getInstance().getToken());
        return bodyBuilder.build();
    }

    public static RequestBody checkParams(String checkVal) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("number", checkVal);
        return bodyBuilder.build();
    }

    /**
     * records[] lists only entries with a non-zero id. Each service then adds a key
     * masters[][workerID][serviceID] with an empty value: an entry for worker 5 with services 12
     * and 14 yields masters[][5][12] and masters[][5][14].
     */
    public static RequestBody chooseDateParams(ArrayList<Entry> entries, int companyID, int shareID) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("company", String.valueOf(companyID));
        bodyBuilder.add("share", String.valueOf(shareID));
        for (Entry entry : entries) {
            if (entry.getId() != 0) {
                bodyBuilder.add("records[]", String.valueOf(entry.getId()));
            }
        }

        for (Entry e : entries) {
            for (Service service : e.getServices()) {
                String s = "masters[][" + e.getWorkerID() + "][" + service.getID() + "]";
                bodyBuilder.add(s, "");
            }
        }

        return bodyBuilder.build();
    }

    /**
     * Same fields as chooseDateParams, plus the selected date sent as given.
     */
    public static RequestBody chooseTimeParams(ArrayList<Entry> entries, String date, int companyID, int shareID) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("company", String.valueOf(companyID));
        bodyBuilder.add("date", date);
        bodyBuilder.add("share", String.valueOf(shareID));
        for (Entry entry : entries) {
            if (entry.getId() != 0) {
                bodyBuilder.add("records[]", String.valueOf(entry.getId()));
            }
        }

        for (Entry e : entries) {
            for (Service service : e.getServices()) {
                String s = "masters[][" + e.getWorkerID() + "][" + service.getID() + "]";
                bodyBuilder.add(s, "");
            }
        }

        return bodyBuilder.build();
    }

    /**
     * Books a single entry: dates[][workerID] carries the date and time joined by one space, and
     * every service goes under the fixed group index 0.
     */
    public static RequestBody diffTimeReservationParams(Entry entry, String date, String time, int companyID, int shareID) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("company", String.valueOf(companyID));
        bodyBuilder.add("share", String.valueOf(shareID));

        String key = "dates[][" + entry.getWorkerID() + "]";
        bodyBuilder.add(key, date + " " + time);
        for (Service service : entry.getServices()) {

            String s = "masters[0][" + entry.getWorkerID() + "][" + service.getID() + "]";
            bodyBuilder.add(s, "");
        }

        return bodyBuilder.build();
    }

    public static RequestBody oneTimeReservationParams(MultiEntry multiEntry, String date, String time, int companyID, int shareID) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // date and time are joined with one space into the single date field shared by every entry
        // of the group.
        bodyBuilder.add("date", date + " " + time);
        bodyBuilder.add("company", String.valueOf(companyID));
        bodyBuilder.add("share", String.valueOf(shareID));
        ArrayList<Entry> entries = multiEntry.getEntries();
        // The loop index groups each entry's services, so entries [worker 3: service 7] and
        // [worker 4: services 8, 9] give masters[0][3][7], masters[1][4][8] and masters[1][4][9].
        for (int j = 0; j < entries.size(); j++) {
            Entry entry = entries.get(j);
            for (Service service : entry.getServices()) {
                String s = "masters[" + j + "][" + entry.getWorkerID() + "][" + service.getID() + "]";
                bodyBuilder.add(s, "");
            }
        }
        return bodyBuilder.build();
    }

    public static RequestBody createConfirmParams(ArrayList<MultiEntry> multiEntries, int companyID) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("company", String.valueOf(companyID));
        // For each record id, such as 42, sends records[42] = 42 plus records[42][remind] and
        // records[42][comment], both converted with String.valueOf.
        for (MultiEntry m : multiEntries) {
            for (Entry e : m.getEntries()) {
                bodyBuilder.add("records[" + e.getId() + "]", String.valueOf(e.getId()));
                bodyBuilder.add("records[" + e.getId() + "][remind]", String.valueOf(e.getRemind()));
                bodyBuilder.add("records[" + e.getId() + "][comment]", String.valueOf(e.getComment()));
            }
        }

        return bodyBuilder.build();
    }

    /**
     * Each id becomes a repeated id[] field; an empty list sends only the company.
     */
    public static RequestBody createCancelParams(ArrayList<Long> values, int companyID) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("company", String.valueOf(companyID));

        for (Long e : values) {
            bodyBuilder.add("id[]", String.valueOf(e));
        }

        return bodyBuilder.build();
    }

    /**
     * Moves several records to one new date and time, listing each id as a repeated id[] field.
     */
    public static RequestBody createMultiEdit(String date, String time, ArrayList<Entry> values, int companyID) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("company", String.valueOf(companyID));
        bodyBuilder.add("time", date + " " + time);

        for (Entry e : values) {
            bodyBuilder.add("id[]", String.valueOf(e.getId()));
        }

        return bodyBuilder.build();
    }

    /**
     * Unlike the other booking builders, no company field is sent, and master is added only when a
     * worker id other than 0 is given.
     */
    public static RequestBody createEditParams(String date, String time, long id, int companyID, int workerID) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("time", date + " " + time);
        bodyBuilder.add("id[]", String.valueOf(id));
        if (workerID != 0) {
            bodyBuilder.add("master", String.valueOf(workerID));
        }

        return bodyBuilder.build();
    }
}

/*
 * Builds the URL strings for the app's HTTP endpoints. It does not send any request itself. Each
 * method joins one of the base URLs held by Api.INSTANCE with a path and query parameters. Most
 * methods read the session token from the Preferences singleton at call time, while a few take the
 * token as an argument instead. The base URLs and the interface language are read once, when the
 * class loads, and every method builds a new string on each call, so the class has no other shared
 * state.
 */
package net.garnetix.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.data.Api;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Entry;
import net.garnetix.model.Filter;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Service;
import net.garnetix.model.SimpleItem;

import static net.garnetix.preferences.Preferences.getInstance;

final public class Queries {

    /**
     * Used with replaceAll to turn each space in a finished URL into "+", the form encoding of a
     * space; for example "a b" becomes "a+b".
     */
    private static final String SPACE = " ";
    private static final String PLUS = "+";
    /**
     * Language code of the default locale read at class load, for example "en"; a later locale
     * change is not picked up, and it is sent as the lang parameter.
     */
    private static final String locale = Locale.getDefault().getLanguage();

    /**
     * These bases are captured once at class load. newRequestUrl, apiUrl and garnetixApiUrl all come
     * from the same getter, so switching between them changes nothing today.
     */
    private static final String requestUrl = Api.INSTANCE.getLegacy();
    private static final String newRequestUrl = Api.INSTANCE.getGarnetix();
    private static final String loginUrl = Api.INSTANCE.getLogin();
    private static final String newLoginUrl = Api.INSTANCE.getAuth();
    private static final String apiUrl = Api.INSTANCE.getGarnetix();
    private static final String chatUrl = Api.INSTANCE.getChat();
    private static final String garnetixApiUrl = Api.INSTANCE.getGarnetix();

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Queries() {
    }

    public static String authorization() {
        return newLoginUrl + "user/login/";
    }

    public static String userCheck() {
        return newLoginUrl + "check/registration/";
    }

    public static String loggingOut() {
        // The token is read from preferences when this is called, so the URL carries whichever
        // session is current at that moment.
        return newLoginUrl + "user/logout/?token=" + getInstance().getToken();
    }

    public static String registration() {
        return newLoginUrl + "user/create/";
    }

    public static String checkPhone() {
        return newLoginUrl + "check/number";
    }

    public static String checkKey() {
        return newLoginUrl + "check/key/";
    }

    /**
     * Uses the same path as changeUserData but carries no token in the query.
     */
    public static String changePassword() {
        return newLoginUrl + "user/save/";
    }

    public static String changeUserData() {
        return newLoginUrl + "user/save/?token=" + getInstance().getToken();
    }

    public static String passwordRecovery() {
        return newLoginUrl + "user/recovery/";
    }

    /**
     * Version prefix inserted only by companies(), giving ".../v2/company/list/".
     */
    private static final String apiPath = "v2/";

    /**
     * Built on loginUrl rather than newLoginUrl, unlike the other user/ endpoints above.
     */
    public static String sendDeviceToken() {
        return loginUrl + "user/device/";
    }

    public static String reLogin() { return newLoginUrl + "user/session/"; }

    public static String authTypes() { return garnetixApiUrl + "auth/types/"; }

    /**
     * The city and filter arguments are dereferenced, so neither may be null; the token comes from
     * the argument, not from preferences, and is added only when non-null. The space replacement
     * runs over the whole finished URL, including the token and the country code.
     */
    public static String companies(SimpleItem city, int limit, int offset, Filter filter, String token) {
        StringBuilder builder = new StringBuilder(requestUrl
                + apiPath
                + "company/list/"
                + "?city_id=" + city.getId()
                + "&limit=" + limit
                + "&offset=" + offset
                + "&sort=" + filter.getSortType()
                + "&country=" + getInstance().getCheckedCountryCode());
        if (token != null) {
            builder.append("&token=");
            builder.append(token);
        }
        String s = builder.toString();
        s = s.replaceAll(SPACE, PLUS);
        return s;
    }

    /**
     * Requests one item from the v1 list (limit 1, offset 0); the stored token is appended only
     * when present, and then spaces are replaced as in companies().
     */
    public static String checkAppType() {
        String url = requestUrl
                + "v1/company/list/"
                + "?limit=" + 1
                + "&offset=" + 0;
        String token = getInstance().getToken();
        if (token != null)
            url += "&token=" + token;
        url = url.replaceAll(SPACE, PLUS);
        return url;
    }

    /**
     * The token is the first query parameter here, so it is joined with "?" rather than "&".
     */
    public static String getBSWorkers(int companyId) {
        String url = requestUrl + "company/" + companyId +"/masters/";
        String token = getInstance().getToken();
        if (token != null)
            url += "?token=" + token;

        return url;
    }

    /**
     * The company id goes into the path directly after "company/master/", and the token, when
     * given, becomes the only query parameter.
     */
    public static String getMasterInfo(int companyId, String token) {
        String url =  requestUrl + "company/master/"+companyId;
        if(token != null) {
            url += "?token=" + token;
        }
        return url;
    }

    /**
     * Without a stored token the bare list URL is returned; otherwise the token is read a second
     * time and appended.
     */
    public static String examples() {
        if (getInstance().getToken() == null) {
            return requestUrl
                    + "examples/list";
        } else {
            return requestUrl
                    + "examples/list"
                    + "?token=" + getInstance().getToken();
        }
    }

    public static String like() {
        return requestUrl
                + "examples/favorite"
                + "?token=" + getInstance().getToken();
    }

    public static String companyData() {
        if (getInstance().getToken() == null) {
            return requestUrl
                    + "v1/company/info/";
        } else {
            return requestUrl
                    + "v1/company/info"
                    + "?token=" + getInstance().getToken();
        }
    }

    /**
     * Same path as getPastRecords; that method adds past=1 together with offset and limit for
     * paging.
     */
    public static String getUserRecords(String token) {
        return requestUrl
                + "v1/user/records/"
                + "?token=" + token
                + "&service_type=array" ;
    }

    public static String getPastRecords(String token, int offset, int limit){
        return requestUrl
                + "v1/user/records/"
                + "?token=" + token
                + "&past=1"
                + "&offset="+ offset
                + "&limit=" + limit
                + "&service_type=array";
    }

    /**
     * The master parameter is gated on the entry's worker ID but takes its value from masterId.
     * entry.getServices() must return a non-null list. Each service adds its own repeated
     * parameter, so services 4 and 9 give "&service[]=4&service[]=9". When the entry id is
     * non-zero, one sinfo[][time] value per service follows, in the same list order. A discountId
     * of 0 leaves out the share parameter.
     */
    public static String getWorkersSchedule(String date, Entry entry, int companyId,
                                            int masterId, int discountId) {
        StringBuilder builder = new StringBuilder(requestUrl +
                "v1/record/gettimeslist/" +
                "?company=" + companyId +
                "&date=" + date);
        ArrayList<CategoryService> servicesList = entry.getServices();
        if (entry.getWorkerID() != 0) {
            builder.append("&master=").append(masterId);
        }
        if (!servicesList.isEmpty()) {
            for (CategoryService service : servicesList) {
                builder.append("&service[]=").append(service.getID());
            }
        }
        if (discountId != 0) {
            builder.append("&share=").append(discountId);
        }
        if (entry.getId() != 0) {
            for (Service service : servicesList) {
                builder.append("&sinfo[][time]=").append(service.getTime());
            }
        }
        return builder.toString();
    }

    /**
     * Only the entry and the services at index 0 of the multi-entry are used, so that index must
     * exist. The rules for master, services, share and times match getWorkersSchedule, but the
     * time parameter here is named info, and the stored token is always appended last.
     */
    public static String getDates(MultiEntry multiEntry, int masterId, int discountId) {
        Entry entry = multiEntry.getEntryAt(0);
        StringBuilder builder = new StringBuilder(requestUrl +
                "record/getdays/" + "?company=" + multiEntry.getCompany().getId());
        if (entry.getWorkerID() != 0) {
            builder.append("&master=").append(masterId);
        }
        ArrayList<CategoryService> servicesList = multiEntry.getServicesAt(0);
        if (!servicesList.isEmpty()) {
            for (Service service : servicesList) {
                builder.append("&service[]=").append(service.getID());
            }
        }
        if (discountId != 0) {
            builder.append("&share=").append(discountId);
        }
        if (entry.getId() != 0) {
            for (Service service : servicesList) {
                builder.append("&info[][time]=").append(service.getTime());
            }
        }
        builder.append("&token=").append(getInstance().getToken());
        return builder.toString();
    }

    /**
     * The token comes from the argument, not from preferences.
     */
    public static String removeEntry(long id, String token) {
        return requestUrl
                + "record/remove/"
                + "?id=" + id
                + "&token=" + token;
    }

    public static String getCityList() {
        return requestUrl
                + "city/list/"
                + "?city_type=int";
    }

    /**
     * The review target id goes into the path; the token is added only when one is stored.
     */
    public static String getReviews(int id, int count, int offset) {
        String url = requestUrl
                + "reviews/list/" + id
                + "?limit=" + count
                + "&offset=" + offset;
        if (getInstance().getToken() != null) {
            url += "&token=" + getInstance().getToken();
        }
        return url;
    }

    public static String addReview() {
        return requestUrl
                + "reviews/save/"
                + "?token=" + getInstance().getToken();
    }

    public static String lastVisits() {
        return requestUrl
                + "company/lastvizits/"
                + "?token=" + getInstance().getToken();
    }

    /**
     * The id is a path segment followed by "/", so the query starts with "/?token=".
     */
    public static String removeReview(int id) {
        return requestUrl
                + "reviews/remove/" + id
                + "/?token=" + getInstance().getToken();
    }

    public static String getEntry(long id) {
        return requestUrl
                + "user/record/"
                + "?token=" + getInstance().getToken()
                + "&id=" + id
                + "&service_type=array";
    }

    /**
     * Built on the chat base; the dialog id and the stored token are query parameters.
     */
    public static String writing(int id) {
        return chatUrl
                + "dialog/writing/"
                + "?dialog=" + id
                + "&token=" + getInstance().getToken();
    }

    public static String getCoutnries() {
        return requestUrl
                + "city/countries/";
    }

    /**
     * Appends to the previous URL with "&", so lastUrl must already contain a query string; the
     * captcha text is appended without encoding.
     */
    public static String captchaGenerate(String text, String lastUrl) {
        return lastUrl + "&captcha=" + text;
    }

    /**
     * Only the city name is URL-encoded; the country is appended as given.
     */
    public static String validateCity(String city, String country) {
        return requestUrl
                + "city/check/"
                + "?city=" + encode(city)
                + "&country=" + country;
    }

    /**
     * billId is sent under the name reservation_id, and the date and time strings are appended
     * without encoding.
     */
    public static String updateEntry(long recordId, long billId, String localDate, String localTime, int masterId) {
        return requestUrl
                + "record/update/"
                + "?record_id=" + recordId
                + "&reservation_id=" + billId
                + "&date=" + localDate
                + "&master_id=" + masterId
                + "&time=" + localTime
                + "&token=" + getInstance().getToken();
    }

    public static String getAllCountries() {
        return requestUrl
                + "/city/our_countries";
    }

    /*
    ============================================================================
    Messages
    ============================================================================
     */
    /*
    Dialog
    */
    public static String getDialogs(long time, boolean fresh) {
        // time is passed through as given; fresh=true adds "&fresh=1", and false omits the
        // parameter entirely.
        String out;
        out = chatUrl
                + "dialogs/list/"
                + "?interface=user"
                + "&msg=1"
                + "&token=" + getInstance().getToken()
                + "&app=" + Garnetix.getAppId()
                + "&time=" + time;
        if (fresh) {
            out += "&fresh=1";
        }
        return out;
    }

    /**
     * There are two modes. With dialogId 0 the dialog is addressed by company id, with an optional
     * user (masterId, left out when 0) and fixed support and user values. With any other dialogId
     * only the dialog parameter is sent, and id and masterId are ignored. The three flags each add
     * their own "=1" parameter independently.
     */
    public static String getDialogData(int id, int dialogId, int masterId, boolean users, boolean messages, boolean msg) {
        String out;
        out = chatUrl + "dialog/get/"
                + "?token=" + getInstance().getToken();
        if (dialogId == 0) {
            out += "&company=" + id;
            if (masterId != 0) {
                out += "&user=" + masterId;
            }
            out += "&concept=support";
            out += "&role=user";
        } else {
            out += "&dialog=" + dialogId;
        }
        if(messages) out+="&messages=1";
        if(users) out+= "&users=1";
        if (msg) out+= "&msg=1";
        return out;
    }
    /**
     * pos is sent as the last parameter, and no token is added to this URL.
     */
    public static String getPastMessages(int dialogId, int pos) {
        String url;
        url = chatUrl
                + "dialog/messages/?v=2"
                + "&dialog=" + dialogId
                + "&last=" + pos;
        return url;
    }
    /**
     * This and the following chat endpoints up to removeMessage carry no token in the URL.
     */
    public static String sendMessage() {
        return chatUrl + "dialog/message/";
    }

    public static String readMessages() {
        return chatUrl + "dialog/read/";
    }

    public static String getSingleMessage(long id) {
        return chatUrl + "message/get/?id=" + id;
    }

    public static String changeNotify(int dialogId) {
        return chatUrl + "dialog/notify/?dialog=" + dialogId;
    }

    public static String getMessageInfo(long id) {
        return chatUrl + "message/readers/?id=" + id;
    }

    public static String removeMessage(long id) {
        return chatUrl + "message/remove/?v=2&id=" + id;
    }

    /**
     * The token comes first, then the company and dialog ids.
     */
    public static String exitDialog(int companyId, int dialogId) {
        return chatUrl
                + "dialog/exit/?token=" + getInstance().getToken()
                + "&company=" + companyId
                + "&dialog=" + dialogId;
    }

    public static String createDialog() {
        return chatUrl
                + "dialog/create/";
    }

    /**
     * Built on loginUrl rather than the chat base, with a fixed interface=user and no token.
     */
    public static String messageCounter() {
        return loginUrl
                + "dialogs/counters/"
                + "?interface=user";
    }

    public static String clearArchive() {
        return requestUrl + "user/archive_clear/?token=" + getInstance().getToken();

    }

    /**
     * Sends the token, the interface language and the app id from Garnetix.
     */
    public static String getBadges() {
        return requestUrl + "office/beauty/badges/" + "?token=" + getInstance().getToken()
                + "&lang=" + locale + "&app=" + Garnetix.getAppId();
    }

    public static String noveltyReset() {
        return requestUrl + "novelty/reset/?token=" + getInstance().getToken()
                + "&lang=" + locale;
    }

    public static String servicesInfo() {
        return requestUrl + "service/masters_on_services/?token=" + getInstance().getToken()
                + "&lang=" + locale;
    }

    public static String getMultiDates() {
        return requestUrl + "record/multi_gettimeslist/?token=" + getInstance().getToken();
    }

    /**
     * Built on apiUrl; the company is the last query parameter.
     */
    public static String megaReservation(int companyId) {
        return apiUrl + "record/reservation/" + "?token=" + getInstance().getToken() + "&lang=" + locale
                + "&company=" + companyId;
    }

    public static String megaCancelReservation() {
        return requestUrl + "record/multi_reservation_cancel/?token=" + getInstance().getToken()
                + "&lang=" + locale;
    }

    public static String megaConfirmReservation() {
        return requestUrl + "record/multi_reservation_confirm/?token=" + getInstance().getToken()
                + "&lang=" + locale;
    }

    /**
     * The URL carries only the token, the language and the company.
     */
    public static String megaEditReservation(int companyId, long reservationId) {
        return apiUrl + "record/edit/?token=" + getInstance().getToken() + "&lang=" + locale
                + "&company=" + companyId;
    }

    /**
     * The device is fixed to android; major is sent as the version parameter.
     */
    public static String getVersion(int major) {
        return requestUrl + "office/beauty/version?" + "version=" + major
                + "&device=android"
                + "&app=" + Garnetix.getAppId()
                + "&lang=" + locale;
    }

    /**
     * The query text is URL-encoded; limit 1 with offset 0 asks for a single match.
     */
    public static String searchCity(String query, String country) {
        return requestUrl + "city/search/"
                + "?city=" + encode(query)
                + "&country=" + country
                + "&limit=1"
                + "&offset=0"
                + "&lang=" + locale;
    }

    /**
     * Built on apiUrl with no token; a company of 0 leaves out the company parameter, so results
     * are filtered only by city.
     */
    public static String getCampaigns(int limit, int offset, int company, int cityId) {
        String url =  apiUrl
                + "shares/list/"
                + "?limit=" + limit
                + "&offset=" + offset
                + "&city=" + cityId;
        if (company != 0) {
            url += "&company=" + company;
        }
        return url;
    }

    public static String discountInfo(int id) {
        return apiUrl + "/shares/view/" +  id;
    }

    /**
     * The language is always "ru" here, not the device locale; share and master are added only
     * when their ids are non-zero, so (5, 0, 7) gives ".../company/services/5/?lang=ru&master=7".
     */
    public static String discountServices(int companyId, int discountId, int masterId) {
        String url = apiUrl + "company/services/"
                + companyId + "/"
                + "?lang=" + "ru";
        if (discountId != 0)
            url += "&share=" + discountId;
        if (masterId != 0)
            url += "&master=" + masterId;
        return url;
    }

    /**
     * The city id is a path segment; the token becomes the only query parameter when one is
     * stored.
     */
    public static String changeCity(int cityId) {
        String url = apiUrl + "city/change/" + cityId;
        String token = getInstance().getToken();
        if (token != null)
            url += "?token=" + token;
        return url;
    }

    public static String serviceInfo() {
        return requestUrl + "v1/service/info/";
    }

    /**
     * Form-encodes the text as UTF-8, so "New York" becomes "New+York". Every Java platform must
     * support UTF-8, so the catch branch does not run; if it did, the text would come back
     * unchanged.
     */
    private static String encode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Built on newRequestUrl with the interface language as the only parameter.
     */
    public static String getCountries() {
        return newRequestUrl + "country/list/?lang=" + locale;
    }

}

/*
 * Collects shared string and number constants: a font family name, separators, Bundle argument
 * keys, JSON field names, push payload keys and sign-in request id tokens, grouped in nested
 * classes by use. Apart from AT, every field is a compile-time constant whose value is copied into
 * each class that uses it.
 */
package net.garnetix.util;

import net.garnetix.Garnetix;
import net.garnetix.R;

public final class Constants {

    /**
     * Android font family name, usable with Typeface.create.
     */
    public static final String SANS_SERIF_LIGHT = "sans-serif-light";
    /**
     * COLON and SPACE are single-character separators; SPACE also pads AT on both sides.
     */
    public static final String COLON = ":";
    public static final String SPACE = " ";
    /**
     * Not a compile-time constant: reading AT initializes this class and calls Garnetix.getStr, so
     * resources must be available first. The literal constants are inlined by the compiler and
     * never trigger this.
     */
    public static final String AT = SPACE + Garnetix.getStr(R.string.at) + SPACE;
    /**
     * Charset name string for APIs that take an encoding by name rather than a Charset object.
     */
    public static final String UTF8 = "UTF-8";
    /**
     * Compile-time int constants are inlined into every class that reads them, so changing one
     * needs those classes recompiled too.
     */
    public static final int LAUNCH_COUNT = 10;
    public static final int DAYS_INSTALL = 3;
    public static final int PERIOD_MONTHS = 62;

    /**
     * Private constructor keeps the holder from being instantiated.
     */
    private Constants() {
    }

    /**
     * One token string per app variant; Config.Builder uses PERSONAL_APP7 unless requestIdToken is
     * called with another.
     */
    public static class RequestIdToken {
        public static final String GARNETIX_ONLINE = "YOUR_GOOGLE_CLIENT_ID_GARNETIX_ONLINE.apps.googleusercontent.com";
        public static final String PERSONAL_APP2 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP2.apps.googleusercontent.com";
        public static final String PERSONAL_APP3 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP3.apps.googleusercontent.com";
        public static final String PERSONAL_APP4 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP4.apps.googleusercontent.com";
        public static final String PERSONAL_APP5 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP5.apps.googleusercontent.com";
        public static final String PERSONAL_APP6 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP6.apps.googleusercontent.com";
        public static final String PERSONAL_APP7 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP7.apps.googleusercontent.com";
        public static final String PERSONAL_APP8 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP8.apps.googleusercontent.com";
        public static final String PERSONAL_APP9 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP9.apps.googleusercontent.com";
        public static final String PERSONAL_APP10 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP10.apps.googleusercontent.com";
        public static final String PERSONAL_APP11 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP11.apps.googleusercontent.com";
        public static final String PERSONAL_APP12 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP12.apps.googleusercontent.com";
        public static final String PERSONAL_APP13 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP13.apps.googleusercontent.com";
        public static final String PERSONAL_APP14 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP14.apps.googleusercontent.com";
        public static final String PERSONAL_APP1 = "YOUR_GOOGLE_CLIENT_ID_PERSONAL_APP1.apps.googleusercontent.com";
    }

    /**
     * Key strings for push payload fields and event types; both sender and app must use the same
     * values, so a changed string breaks matching.
     */
    public static class PUSH {
        public static final String ENTRY_ID = "r";
        public static final String BONUSES = "bn";
        public static final String MESSAGE = "msg";
        public static final String TYPE = "t";
        public static final String ID = "id";
        public static final String DIALOG = "d";
        public static final String REVIEW = "rvn";

        /**
         * Event type values, longer than the single-letter field keys above them.
         */
        public static final String DIALOG_CREATE = "dialog_create";
        public static final String DIALOG_EXIT = "dialog_exit";
        public static final String DIALOG_CHANGE = "dialog_change";
        public static final String NOTIFICATION = "n";

        public static final String MESSAGE_READ = "msg_read";
        public static final String MESSAGE_REMOVE = "msg_remove";
        public static final String WRITING = "msg_writing";
        public static final String USER = "u";

    }

    /**
     * Field names looked up in server JSON; CreateDialogUtil reads DATA, then DIALOG, USERS,
     * MESSAGES and LIST nested inside it.
     */
    public static class JSON {
        /**
         * Matched by exact, case-sensitive text, so a renamed server field needs the value here
         * changed as well.
         */
        public static final String DATA = "data";
        public static final String CAPTCHA = "captcha";
        public static final String PARAMS = "params";
        public static final String MESSAGES = "messages";
        public static final String DIALOG = "dialog";
        public static final String USERS = "users";
        public static final String TOKEN = "token";
        public static final String MESSAGE = "message";
        public static final String MORE = "more";
        public static final String LIST = "list";
        public static final String FAVORITES = "favorites";
        public static final String LIMIT = "limit";
    }

    /**
     * Bundle and intent argument keys; values that are equal would overwrite each other when put
     * in the same Bundle, so each new key needs a value not used here.
     */
    public static class Args {
        /**
         * Stored as an int by CreateDialogUtil, so a reader must use getInt; a Bundle lookup with
         * the wrong type gives the default instead of the value.
         */
        public static final String MODE = "mode";
        public static final String LOAD_FINISH = "load_finish";
        public static final String LOAD = "loading";
        public static final String REVIEW = "review";
        public static final String ENTRY = "entry";
        public static final String VALUE = "value";
        /**
         * Same text as JSON.MESSAGE, which is harmless because Bundle keys and JSON field names
         * never share a map.
         */
        public static final String MESSAGE = "message";
        public static final String MESSAGES = "messages";
        public static final String ENTRIES = "entries";
        public static final String VK_USER_DATA = "vk_user_data";
        public static final String RECIPIENT_EMAIL = "recipient_email";
        public static final String BACKGROUND_ID = "background_id";
        public static final String COMPANIES = "companies";
        public static final String MESSAGES_ID = "messages_id";
        public static final String NOTIFICATION = "notification";
        public static final String GALLERY = "gallery";
        public static final String COUNTRY = "country";
        public static final String CITY = "city";
        public static final String ADDRESS = "address";
        public static final String TEXT = "text";
        public static final String DATE = "date";
        public static final String TIME = "time";
        /**
         * The value string differs from the constant name; code refers to the constant, and only
         * the value reaches the Bundle.
         */
        public static final String COMPANY = "beauty_shop";
        public static final String USER = "user";
        public static final String IS_WORKER = "is_worker";
        public static final String WORKER = "worker";
        public static final String WORKER_ID = "master_id";
        public static final String SERVICE_ID = "service_id";
        public static final String TITLE = "title";
        public static final String PRICE_FIXED = "price_fixed";
        public static final String PRICE_VALUE = "price_value";
        public static final String PRICE_ID = "price_id";
        public static final String CAPTCHA = "captcha";
        public static final String CALLBACK = "callback";
        public static final String SERVICE = "service";
        public static final String HINT = "hint";
        public static final String ERROR_MESSAGE = "error_message";
        public static final String PHONE_NUMBER_WITHOUT_CODE = "phone_number_without_code";
        public static final String SHOW_BACK = "show_back";
        public static final String EMAIL = "email";
        public static final String NAME = "name";
        public static final String PHONE = "phone";
        public static final String PASSWORD = "password";
        public static final String IS_PRIVATE = "is_private";
        public static final String CREATE_MODE = "create_mode";
        /**
         * The value text is "past" as written; a reader must use this constant rather than
         * retyping a string.
         */
        public static final String FUTURE = "past";
        public static final String POSITION = "position";
        public static final String DESCRIPTION = "description";
        public static final String CERTIFICATE_ID = "certificate_id";
        public static final String VK_NEED_CONFIRM = "vk_need_confirm";
        public static final String VK_CODE = "vk_code";
        public static final String CRITICAL = "critical";
        /**
         * Key under which CreateDialogUtil stores the company id as an int.
         */
        public static final String COMPANY_ID = "bsID";
        public static final String DELETED = "deleted";
        public static final String DIALOG = "dialog";
        public static final String IN_FAV = "infav";
        public static final String MAPVIEW = "mapViewSaveState";
        public static final String COUNTRY_CODE = "country_code";
        public static final String SERVICES = "services";
        public static final String CONFIRM_CODE = "confirm_code";
        /**
         * CreateDialogUtil stores the dialog id here and the Dialog object itself under DIALOG, as
         * two separate entries.
         */
        public static final String DIALOG_ID = "dialog_id";
        public static final String FILTER = "filter";
        public static final String WORKER_LIST = "worker_list";
        public static final String CERTIFICATE = "certificate";
        public static final String DRAWER_STATE = "drawer_state";
        public static final String DATA = "data";
        public static final String PAGING = "paging";
        public static final String TYPE = "type";
        public static final String REVIEWS = "reviews";
        public static final String OFFSET = "offset";
        public static final String LIMIT = "limit";
        public static final String FROM_FILE = "from_file";
        public static final String FROM_URL = "from_url";
        public static final String URL = "url";
        public static final String UIPHONE = "uiphone";
        public static final String LINK = "link";
        public static final String PRICE_CERTIFICATE = "price_certificate";
        public static final String VISIBLE = "visible";
        public static final String ENTRY_ID = "entry_id";
        public static final String DISCOUNT_ID = "discount_id";
        public static final String FAVORITE = "favorite";
        public static final String SUPER_ENTRY = "super_entry";
        public static final String DISTANCE = "distance";
        public static final String CURRENCY = "currency";
        public static final String EXAMPLES = "examples";
        public static final String IMAGE = "image";
        public static final String IMAGES = "images";
        public static final String PRICE_ID_VALUE = "price_id_value";
        public static final String FROM_VISITS = "from_visits";
        public static final String REQUEST_CODE = "request_code";
        public static final String READER = "reader";
        public static final String EXTRA = "extra";
        public static final String PHONES = "phones";
        /**
         * USERS and MESSAGES hold the parcelable lists CreateDialogUtil builds for the chat
         * screen.
         */
        public static final String USERS = "users";
    }

}

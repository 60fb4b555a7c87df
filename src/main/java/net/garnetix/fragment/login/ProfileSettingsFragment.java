/*
 * Shows the signed-in user's profile from Preferences and edits name, email and avatar through the
 * server's change-user-data query. A name or email edit comes back through onActivityResult as
 * CHANGE_PROFILE, and saveClick compares it with the stored values to set the change flags that
 * createParams reads. An avatar goes through a longer chain: pickImage, beginCrop to a square
 * file, handleCrop uploads it, and the upload listener calls saveImage with the first returned
 * image. A successful response writes the new values back into Preferences and refreshes the
 * avatar; an error resets all three flags.
 */
package net.garnetix.fragment.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Objects;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.data.Api;
import net.garnetix.dialog.login.ChangePasswordDialog;
import net.garnetix.dialog.login.EditProfileDialog;
import net.garnetix.fragment.ChangeStartOfWeekFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.FileLoader;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.AppUser;
import net.garnetix.model.ServerImage;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.BlurExecutor;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.GoogleTabsUtils;
import net.garnetix.util.PermissionUtils;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingsFragment extends ChildFragment implements View.OnClickListener {

    /**
     * Request code for profile edit results; onActivityResult expects "name" and "email" extras
     * with it.
     */
    public static final int CHANGE_PROFILE = 222;
    /**
     * Request code for the storage permission prompt, matched again in onRequestPermissionsResult
     * before the image chooser opens.
     */
    public static final int READ_EXTERNAL_LOGO = 55;

    private View fragmentView;
    private TextView name;
    private TextView phone;
    private TextView email;

    /**
     * Set before each request by comparing against Preferences. They decide which fields
     * createParams sends; changeUserData clears them after success, and a failure clears them.
     */
    private boolean isNameChanged, isEmailChanged;

    /**
     * Set by saveImage so createParams adds the uploaded image's id; tempImage holds that image
     * between the upload and the request.
     */
    private boolean isIconChanged;
    private ServerImage tempImage;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.prof_settings));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_profile_settings, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initContentViews();
        fragmentView.findViewById(R.id.logout_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.change_password).setOnClickListener(this);
        fragmentView.findViewById(R.id.edit_name_phone).setOnClickListener(this);
        fragmentView.findViewById(R.id.change_logo).setOnClickListener(this);

        fragmentView.findViewById(R.id.change_calendar).setOnClickListener(this);
        fragmentView.findViewById(R.id.btnSocials).setOnClickListener(this);
        setupViews();
    }

    private void setupViews() {
        String phone_text = Preferences.getInstance().getUserPhone();
        phone.setText(FormatUtils.getUIPhone(phone_text));
        String emailText = Preferences.getInstance().getUserEmail();

        // The email row stays in whatever visibility the layout gives it until an email is stored.
        if (emailText != null) {
            email.setVisibility(View.VISIBLE);
            email.setText(emailText);
        }

        String nameText = Preferences.getInstance().getUserName();
        name.setText(nameText);
        setupIcon();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.logout_button)
            getContext().logout();

        if (view.getId() == R.id.edit_name_phone)
            showEditProfileDialog();

        if (view.getId() == R.id.change_password)
            showChangePasswordDialog();

        if (view.getId() == R.id.change_logo)
            checkPermissionLogo();

        if (view.getId() == R.id.change_calendar) {
            // The week-start screen replaces this one with a fresh empty Bundle, and the toolbar
            // is hidden while it shows.
            getContext().setFragment(new ChangeStartOfWeekFragment(), new Bundle(), false);
            getContext().hideToolbar();
        }
        if (view.getId() == R.id.btnSocials)
            openAccounts();
    }

    private void openAccounts() {
        String token = Preferences.getInstance().getToken();
        String lang = Preferences.getInstance().getAppLang();
        // The web profile page authenticates by the token in the query string; lang and mobile=1
        // are passed as plain parameters, and the link opens in a custom tab.
        String link = Api.INSTANCE.getMain() + "view/profile?token=" + token + "&lang=" + lang + "&mobile=1";
        GoogleTabsUtils.openGoogleTabs(getContext(), link);
    }

    private void checkPermissionLogo() {
        // Without read access the system prompt is shown with a rationale string, and the chooser
        // opens only later from onRequestPermissionsResult.
        if (PermissionUtils.isNotGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
            PermissionUtils.requestPermission(getContext(), READ_EXTERNAL_LOGO, Manifest.permission.READ_EXTERNAL_STORAGE, Garnetix.getStr(R.string.permission_rationale_external));
        else
            startImageChooser();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied permission or any other request code does nothing, so the user must tap the
        // logo button again.
        if (requestCode == READ_EXTERNAL_LOGO && PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE))
            startImageChooser();
    }

    private void startImageChooser() {
        Crop.pickImage(getContext());
    }

    private void showChangePasswordDialog() {
        new ChangePasswordDialog().show(getChildFragmentManager(), "ChangePasswordDialog");
    }

    private void showEditProfileDialog() {
        new EditProfileDialog().show(getChildFragmentManager(), "EditProfileDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extras are written into the TextViews before saveClick, because saveClick decides
        // what changed by reading those views, not its arguments.
        if (resultCode == Activity.RESULT_OK && requestCode == CHANGE_PROFILE) {
            String nameText = data.getStringExtra("name");
            String emailText = data.getStringExtra("email");
            name.setText(nameText);
            email.setText(emailText);
            // The row is only ever made visible here; an empty email leaves its visibility as it
            // was.
            if (!TextUtils.isEmpty(emailText))
                email.setVisibility(View.VISIBLE);
            saveClick(nameText, emailText);
        }
        // A pick that was not RESULT_OK starts no crop, while every REQUEST_CROP result goes to
        // handleCrop, which tells success from error itself.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK)
            beginCrop(data.getData());
        else if (requestCode == Crop.REQUEST_CROP)
            handleCrop(resultCode, data);
    }

    private void beginCrop(Uri source) {
        // Each crop writes to the same "cropped" file in the cache directory, replacing the
        // previous one.
        Uri destination = Uri.fromFile(new File(getContext().getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(getContext());
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Uri output = Crop.getOutput(result);
            // The cropped file is uploaded to the server stored on the current user; the result
            // reaches createFileLoadListener instead of this method.
            FileLoader fileLoader = new FileLoader(output.getPath(), createFileLoadListener());
            fileLoader.upload(Preferences.getInstance().getUser().getServer());
        } else if (resultCode == Crop.RESULT_ERROR) {
            Garnetix.showToast(Crop.getError(result).getMessage());
        }
    }

    private FileLoader.FilesLoadingListener createFileLoadListener() {
        return tempImageList -> {
            // An empty or null upload result ends the chain without a request; otherwise only the
            // first image is used.
            if (tempImageList == null || tempImageList.size() == 0)
                return;
            saveImage(tempImageList.get(0));
        };
    }


    private void saveClick(String name, String email) {
        // A flag is set only when the view differs from Preferences, for example a stored name
        // "Ann" and a typed "Ann" send no name field.
        isNameChanged = !this.name.getText().toString().equals(Preferences.getInstance().getUserName());
        // A stored null email is compared as "", so an empty field against no stored email counts
        // as unchanged.
        isEmailChanged = !this.email.getText().toString().equals(Objects.toString(Preferences.getInstance().getUserEmail(), ""));

        // An empty name stops here with a toast, and no request is sent.
        if (this.name.getText().length() == 0) {
            Garnetix.showToast(Garnetix.getStr(R.string.name_may_not_be_empty));
            return;
        }

        // The listener captures name and email so changeUserData can save exactly the values that
        // were submitted.
        OkHttpQuery request = new OkHttpQuery(Queries.changeUserData(), getContext(), createChangeDataResponse(name, email, null), createParams(), Garnetix.getStr(R.string.saving));
        request.execute();
    }

    private void saveImage(ServerImage tempImage) {
        isIconChanged = true;
        this.tempImage = tempImage;
        OkHttpQuery request = new OkHttpQuery(Queries.changeUserData(), getContext(), createChangeDataResponse(null, null, tempImage), createParams(), Garnetix.getStr(R.string.saving));
        request.execute();
    }

    /**
     * Builds the form from the change flags at call time, so each flag must be set before this
     * runs; the token is always added.
     */
    private RequestBody createParams() {
        FormBody.Builder builder = new FormBody.Builder();
        if (isNameChanged)
            builder.add("name", this.name.getText().toString());
        if (isEmailChanged)
            builder.add("email", this.email.getText().toString());
        if (isIconChanged)
            builder.add("icon", String.valueOf(tempImage.getId()));
        builder.add("token", Preferences.getInstance().getToken());
        return builder.build();
    }

    private void setupIcon() {
        ImageView icon = fragmentView.findViewById(R.id.icon);
        TextView shortname = fragmentView.findViewById(R.id.short_name);

        AppUser user = Preferences.getInstance().getUser();
        // With no stored user the views keep their layout defaults.
        if (user == null)
            return;

        if (user.getIcon() == null) {
            shortname.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            // Without an icon, two initials from the name are shown on a background chosen from
            // the user id, so the same user always gets the same color.
            shortname.setText(FormatUtils.getShortName(user.getName(), 2));
            shortname.setBackground(ColorUtils.createFixedBackground(user.getId()));
        } else {
            shortname.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(user.getIcon(), icon, Garnetix.getLogoOptions());

            ImageView backIcon = fragmentView.findViewById(R.id.logo_background);
            // A blurred copy of the same image, scaled to height 160, fills the background behind
            // the round icon.
            BlurExecutor executor = new BlurExecutor(backIcon);
            executor.setImageHeight(160);
            executor.execute(user.getIcon());
        }
    }


    private HttpResponseListener createChangeDataResponse(final String name, final String email, final ServerImage serverImage) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // A null answer is ignored, leaving the flags and Preferences unchanged.
                if (answer == null)
                    return;
                changeUserData(name, email);
                // Name and email requests pass no image, so they stop here; an avatar request
                // stores the new link and redraws the icon.
                if (serverImage == null)
                    return;
                Preferences.getInstance().setUserIcon(serverImage.getLink());
                setupIcon();
            }

            @Override
            public void onError(String error, int resultCode) {
                // Clearing every flag keeps a failed change from being sent again by the next
                // request.
                isNameChanged = isEmailChanged = isIconChanged = false;
                Garnetix.showToast(error);
            }
        };
    }

    /**
     * Each flag is cleared after its value is stored, so a later avatar-only request sends neither
     * field again.
     */
    private void changeUserData(String name, String email) {
        if (isNameChanged) {
            Preferences.getInstance().setUserName(name);
            // update lets the host refresh the name it shows elsewhere.
            getContext().update();
            isNameChanged = false;
        }
        if (isEmailChanged) {
            // The toast tells the user the new email still has to be confirmed, while the new
            // address is stored locally at once.
            Garnetix.showToast(Garnetix.getStr(R.string.hint_email_confirmation));
            Preferences.getInstance().setUserEmail(email);
            isEmailChanged = false;
        }
    }

    private void initContentViews() {
        name = fragmentView.findViewById(R.id.name);
        phone = fragmentView.findViewById(R.id.phone);
        email = fragmentView.findViewById(R.id.email);
    }

    /**
     * Assumes the host is a GarnetixActivity; any other host throws ClassCastException. Returns null
     * while detached.
     */
    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }
}

/*
 * Collects the text, star rating and photos of a new review, and posts them as one multipart
 * request. Photo picking passes a storage permission check and then the Matisse picker. The
 * returned paths fill filePaths, which the images adapter shows, and FileLoader uploads them at
 * once, with its answers filling attachments. On send, both lists go into the request, and a
 * successful answer pops this fragment and passes the saved review to the activity's
 * onActivityResult.
 */
package net.garnetix.fragment.review;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.adapter.ImagesAdapter;
import net.garnetix.fragment.AlbumFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.FileLoader;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.ImagesURL;
import net.garnetix.model.Review;
import net.garnetix.model.ServerImage;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Glide4Engine;
import net.garnetix.util.PermissionUtils;
import net.yazeed44.imagepicker.model.ImageEntry;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for writing a review of the company given by the "bsID" argument, with up to five picked
 * photos. A successful send reports back with ADD_REVIEW_CODE through the activity, which reaches
 * the target fragment too.
 */
public class AddReviewFragment extends ChildFragment
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Request code under which a saved review is reported; ReviewsFragment checks for it in its
     * own onActivityResult.
     */
    public static final int ADD_REVIEW_CODE = 88;
    /**
     * Permission request code, matched in onRequestPermissionsResult to retry opening the gallery.
     */
    public static final int READ_EXTERNAL_STORAGE = 22;
    /**
     * Request code for the picker, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE = 1023;
    /**
     * Local file paths from the picker. The adapter is handed this list, and tap positions are
     * compared with its size.
     */
    private final ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Server images returned by FileLoader, in the order of filePaths (uploads answer one after
     * another). Their ids are sent as "files[]" parts.
     */
    private final ArrayList<ServerImage> attachments = new ArrayList<>();
    private ImagesAdapter adapter;
    private EditText reviewText;
    private RatingBar ratingBar;
    /**
     * clickedPosition holds the tapped image index between popupClick and onMenuItemClick, because
     * the menu callback receives only the menu item.
     */
    private int bsID, clickedPosition;
    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        // The drawer is disabled and the title set on each resume, not just on first creation.
        if (getActivity() instanceof GarnetixActivity) {
            ((GarnetixActivity) getActivity()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.add_review));
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance; onActivityCreated binds it to
        // filePaths and to the list view.
        adapter = new ImagesAdapter(createItemClick());
    }

    private SimpleItemClickListener createItemClick() {
        // Positions below the number of paths are photos and get the edit menu. Any other position
        // opens the gallery; for example, with two photos shown, a tap at position 2 opens it.
        return (view, clickedPos) -> {
            if (filePaths.size() > clickedPos) {
                popupClick(view, clickedPos);
            } else {
                checkPermissionGallery();
            }
        };
    }

    private void checkPermissionGallery() {
        // Without read access to storage, this asks for it with a rationale, and the answer
        // returns through onRequestPermissionsResult under READ_EXTERNAL_STORAGE.
        if (PermissionUtils.isNotGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(getContext(), READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Garnetix.getStr(R.string.permission_rationale_external));
        } else {
            startPicker();
        }
    }

    private void startPicker() {
        // The picker allows up to five images and numbers them in the order picked; its result
        // returns to this fragment's onActivityResult with REQUEST_CODE_CHOOSE.
        Matisse.from(AddReviewFragment.this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(5)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new Glide4Engine())
                .forResult(REQUEST_CODE_CHOOSE);
    }

    private int calculatePossibleAmount(ArrayList<ImageEntry> paths) {
        // Returns how many new entries still fit under five. Example: 3 chosen and 4 new gives 7,
        // which is over 5, so the result is 5 - 3 = 2, and a toast follows since 2 is less than 4.
        // With 1 chosen and 2 new, the result is 2 and there is no toast.
        int max = (filePaths.size() + paths.size()) > 5 ? 5 - filePaths.size() : paths.size();

        if (max < paths.size()) Garnetix.showToast(Garnetix.getStr(R.string.you_can_upload_only_10_photos));

        return max;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_new_review, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView imagesList = fragmentView.findViewById(R.id.images_list);
        adapter.setModel(filePaths);
        imagesList.setAdapter(adapter);
        imagesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));


        setupEditText();

        // The company id must be in the arguments under "bsID"; it is sent as the "company" field
        // and returned in the result Intent.
        bsID = getArguments().getInt("bsID");
        ratingBar = fragmentView.findViewById(R.id.rating_bar);
        // The bar starts at five stars, so sendClick's zero check fails only if the user clears
        // it.
        ratingBar.setMax(5);
        ratingBar.setRating(5);

        fragmentView.findViewById(R.id.send_button).setOnClickListener(this);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.send_button) {
            sendClick();
        }
    }

    private void sendClick() {
        // The text length is checked before the rating, so a short text is reported first even
        // when no stars are set.
        if (reviewText.getText().length() < 5) {
            Toast.makeText(getActivity(),
                    Garnetix.getStr(R.string.must_be_over_symbols, "5"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (ratingBar.getRating() == 0f) {
            Garnetix.showToast(R.string.must_rate);
            return;
        }

        // The request body is built now, at send time, from whatever attachments have arrived so
        // far.
        new OkHttpQuery(Queries.addReview(),
                getContext(), createAddReviewResponse(), createReviewEntity(),
                getString(R.string.review_sending)).execute();
    }

    /**
     * On success this fragment is popped, then the activity gets the code and Intent and hands
     * them to every fragment, the target fragment included.
     */
    private HttpResponseListener createAddReviewResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // The server's "data" object is parsed into the Review sent back; a missing "data"
                // throws JSONException out of this callback.
                JSON json = new JSON(answer.getJSONObject("data"));
                Review review = new Review(json);

                Intent data = new Intent();
                data.putExtra("bsID", bsID);
                data.putExtra("review", review);

                popBackStack();
                // The result is dispatched after the pop, and getContext() must still return the
                // activity at that point.
                getContext().onActivityResult(ADD_REVIEW_CODE, Activity.RESULT_OK, data);
            }

            @Override
            public void onError(String error, int code) {
                Garnetix.showToast(error);
            }
        };
    }

    private RequestBody createReviewEntity() {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        // Stars are sent as a whole number, so a rating of 3.5 is sent as 3.
        builder.addFormDataPart("company", String.valueOf(bsID));
        builder.addFormDataPart("text", this.reviewText.getText().toString());
        builder.addFormDataPart("stars", String.valueOf((int) this.ratingBar.getRating()));

        // Each uploaded image id goes out as its own "files[]" part.
        if (!attachments.isEmpty()) {
            for (int i = 0; i < attachments.size(); i++) {
                builder.addFormDataPart("files[]", String.valueOf(attachments.get(i).getId()));
            }
        }

        // Each picked file is also sent as an "upload[]" file part, named after the file and
        // carrying its contents.
        for (String chosenImage : filePaths) {
            builder.addFormDataPart("upload[]", new File(chosenImage).getName(),
                    RequestBody.create(MediaType.parse("text/plain"), new File(chosenImage)));
        }

        return builder.build();
    }

    private void setupEditText() {
        reviewText = fragmentView.findViewById(R.id.review_edit);
        // The counter starts at 600 and shows 600 minus the length after each edit; for example,
        // 45 characters shows 555. The watcher only reports and does not limit the text.
        reviewText.setText("");
        TextView remain = fragmentView.findViewById(R.id.remain);
        remain.setText(getString(R.string.remain_symbols, "600"));
        reviewText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void afterTextChanged(final Editable s) {
                remain.setText(getString(R.string.remain_symbols, String.valueOf(600 - s.length())));
            }
        });
    }

    private void popupClick(View view, int clickedPos) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);

        popupMenu.getMenuInflater().inflate(R.menu.review_menu, popupMenu.getMenu());
        // Stored for onMenuItemClick, which reads it when an item is chosen.
        clickedPosition = clickedPos;
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * "Overview" opens every local photo in the album, always starting at the first one whatever
     * was tapped. "Delete" removes the path at clickedPosition and its uploaded image, and
     * refreshes the adapter.
     */
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.overview) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_file", true);

            ArrayList<ImagesURL> images = new ArrayList<>();
            for (String uri : filePaths) images.add(new ImagesURL(uri));
            bundle.putParcelableArrayList("images_list", images);
            bundle.putInt("clicked_pos", 0);
            getContext().setFragment(new AlbumFragment(), bundle, true);
        }
        if (menuItem.getItemId() == R.id.delete_button) {
            filePaths.remove(clickedPosition);
            // The bounds check covers uploads that have not answered yet. With three paths and
            // only one attachment, deleting index 2 removes only the path.
            if (clickedPosition < attachments.size()) attachments.remove(clickedPosition);
            adapter.setModel(filePaths);
        }
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Rechecks the permission rather than reading grantResults: if access is now granted the
        // picker opens, otherwise the request is made again.
        if (requestCode == READ_EXTERNAL_STORAGE) {
            checkPermissionGallery();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard that the review text field may have opened.
        Garnetix.hideKeyboard(getActivity());
    }

    @Override
    public NavigationActivity getContext() {
        // Narrows the activity to NavigationActivity for setCurrentTitle, setFragment and
        // onActivityResult. It returns null once detached, and the cast throws ClassCastException
        // under any other host activity.
        return (NavigationActivity) getActivity();
    }

    /**
     * A picker result replaces filePaths and their uploaded images entirely rather than appending,
     * so a new pick discards earlier selections. The same paths are then uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE:
                if (resultCode == Activity.RESULT_OK) {
                    List<String> result = Matisse.obtainPathResult(data);
                    // An empty pick leaves the earlier paths and images in place.
                    if (result != null && !result.isEmpty()) {
                        filePaths.clear();
                        attachments.clear();
                        filePaths.addAll(result);
                        adapter.setModel(filePaths);
                    }
                    // Runs for any OK picker result and uploads the paths just picked.
                    onPickCodeReceived(new ArrayList<>(result));
                }
                break;
        }
    }

    private void onPickCodeReceived(ArrayList<String> uris) {
        // Uploads go to the server stored for the current user in Preferences, with a progress
        // dialog driven by FileLoader.
        FileLoader loader = new FileLoader(uris, serverImageListener());

        loader.setLoadingWrapper(new ProgressDialogLoader());

        loader.upload(Preferences.getInstance().getUser().getServer());
    }

    private FileLoader.FilesLoadingListener serverImageListener() {
        // Appends the images FileLoader reports, in the order it reports them.
        return images -> attachments.addAll(images);
    }

    /**
     * onCreate must run first, because it creates the dialog that onProgress updates and onDestroy
     * dismisses.
     */
    class ProgressDialogLoader implements FileLoader.LoadingCallback {

        private ProgressDialog dialog;

        @Override
        public void onCreate(int maxValue) {
            dialog = new ProgressDialog(getContext());
            // The count starts at zero out of maxValue.
            dialog.setMessage(Garnetix.getStr(R.string.loading_count, "0", String.valueOf(maxValue)));
            dialog.show();
        }

        @Override
        public void onProgress(int current, int max) {
            dialog.setMessage(Garnetix.getStr(R.string.loading_count, String.valueOf(current), String.valueOf(max)));
        }

        @Override
        public void onDestroy() {
            dialog.dismiss();
        }
    }
}

/*
 * Uploads one or more local files to a server, each as its own multipart POST to the given base
 * URL plus "upload". Before upload, an image whose longer side exceeds 1024 pixels is first shrunk
 * into a copy in the app cache. Each response, success or error, advances a counter compared with
 * the number of paths. When the counter reaches that number, the optional progress callback is
 * told to finish and the listener receives the images built from the successful answers. The
 * progress callback has to be set before upload for its start notice to come first.
 */
package net.garnetix.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.ServerImage;
import net.garnetix.util.ColorUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FileLoader implements HttpResponseListener {
    private final ArrayList<String> filePaths;
    private final FilesLoadingListener loadingListener;
    private ArrayList<ServerImage> uploadedImages;
    /**
     * Counts answered requests, successful or failed; completion is detected when it equals
     * filePaths.size().
     */
    private int loadedCount;
    /**
     * Base URL given to upload, kept so each ServerImage can be built with it.
     */
    private String actionUrl;
    private LoadingCallback loadingWrapper;

    public FileLoader(ArrayList<String> filePaths, FilesLoadingListener loadingListener) {
        this.filePaths = filePaths;
        this.loadingListener = loadingListener;
    }

    /**
     * Reports the file count through onCreate at once, so the argument must not be null.
     */
    public void setLoadingWrapper(LoadingCallback loadingWrapper) {
        this.loadingWrapper = loadingWrapper;
        loadingWrapper.onCreate(filePaths.size());
    }

    public FileLoader(String filePath, FilesLoadingListener listener) {
        filePaths = new ArrayList<>();
        filePaths.add(filePath);
        loadingListener = listener;
    }

    public void upload(String url) {
        // A null URL only shows a toast; unlike the empty-list case below, the progress callback
        // is not told to finish.
        if (url == null) {
            Garnetix.showToast(Garnetix.getStr(R.string.error_file_loading_denied));
            return;
        }

        // Only the first entry of the list is checked for null here.
        if (filePaths.isEmpty() || filePaths.get(0) == null) {
            if (loadingWrapper != null) {
                loadingWrapper.onDestroy();
            }
            Garnetix.showToast(R.string.error_chat_attach_file);
            return;
        }
        this.actionUrl = url;

        for (String path : filePaths) {
            File uploadFile = new File(path);
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // A file that is no decodable image (null bitmap) is sent as it is.
            int w = bitmap == null ? 0 : bitmap.getWidth();
            int h = bitmap == null ? 0 : bitmap.getHeight();
            int mx = 1024;

            // Images larger than the limit are scaled down so the longer side fits, keeping the aspect ratio
            if (w > mx || h > mx) {
                // The width/height ratio decides which side is pinned to 1024: 2048x1536 gives
                // 1.333, so 1024 by (int)(1024/1.333) = 768; 1000x2000 gives 0.5, so 512x1024; a
                // square takes the else branch and becomes 1024x1024.
                float koef = 1f * w / h;
                if (koef > 1) {
                    w = mx;
                    h = (int) (mx / koef);
                } else {
                    w = (int) (mx * koef);
                    h = mx;
                }

                // The name must match a Bitmap.CompressFormat constant for valueOf below; any path
                // without ".png" is re-encoded as JPEG.
                String format = "JPEG";
                if (path.contains(".png")) {
                    format = "PNG";
                }
                // Each scaled copy gets a fresh random name in the cache directory, so the
                // original file is not changed.
                uploadFile = new File(Garnetix.getAppContext().getCacheDir(), ColorUtils.createRandomID() + "_garnetix." + format.toLowerCase());

                try {
                    Bitmap resize = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(uploadFile));
                    // Quality 100; PNG output is lossless and ignores the quality value.
                    resize.compress(Bitmap.CompressFormat.valueOf(format), 100, bos);
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                uploadFile = new File(path);
            }
            // One request is started per file inside the loop; the batch is tracked only by
            // counting the callbacks that come back.
            new OkHttpQuery(actionUrl + "upload", this, createFileEntity(uploadFile), null).execute();
        }
    }

    /**
     * Wraps the file as a single form part named "file" with its own file name, labelled
     * text/plain whatever its content.
     */
    private RequestBody createFileEntity(File uploadFile) {
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", uploadFile.getName(),
                        RequestBody.create(MediaType.parse("text/plain"), uploadFile))
                .build();
    }

    @Override
    public void onAnswerReceived(JSONObject object) throws JSONException {
        if (uploadedImages == null) {
            uploadedImages = new ArrayList<>();
        }

        // The "data" array of each successful answer becomes one ServerImage.
        JSONArray array = new JSONArray(object.getJSONArray("data"));
        uploadedImages.add(new ServerImage(array, actionUrl));
        loadedCount++;

        if (loadingWrapper != null) {
            loadingWrapper.onProgress(loadedCount, filePaths.size());
        }
        // Equality, not >=, so the listener is called once, when the last of the filePaths.size()
        // answers arrives.
        if (filePaths.size() == loadedCount) {
            if (loadingWrapper != null) {
                loadingWrapper.onDestroy();
            }
            loadingListener.onFilesLoaded(uploadedImages);
        }
    }

    @Override
    public void onError(String error, int errorCode) {
        // A failed upload still advances the count so the batch can finish; it just adds no image.
        loadedCount++;
        if (loadingWrapper != null) {
            loadingWrapper.onProgress(loadedCount, filePaths.size());
        }
        // Created here too, so the listener gets an empty list rather than null when every upload
        // failed.
        if (uploadedImages == null) {
            uploadedImages = new ArrayList<>();
        }
        if (filePaths.size() == loadedCount) {
            if (loadingWrapper != null) {
                loadingWrapper.onDestroy();
            }
            loadingListener.onFilesLoaded(uploadedImages);
        }
    }

    public interface FilesLoadingListener {
        void onFilesLoaded(ArrayList<ServerImage> serverImages);
    }

    /**
     * onCreate gets the total, onProgress gets answered-so-far and total after each response, and
     * onDestroy ends the display.
     */
    public interface LoadingCallback {
        void onCreate(int count);

        void onProgress(int loaded, int total);

        void onDestroy();
    }
}

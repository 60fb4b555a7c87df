/*
 * Shows one photo, either from a local file through the Universal Image Loader or downloaded over
 * HTTP with a progress indicator. newInstance stores the path or URL and the source flag in the
 * arguments, and onResume picks the route each time the screen comes back. The download runs in
 * ProgressImageQuery, which reads the whole body into memory, decodes it with a power-of-two
 * sample size and gives the bitmap to the ImageView. If the bitmap is null, an error view is shown
 * instead. onPause drops the bitmap, so a resumed screen downloads it again.
 */
package net.garnetix.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.garnetix.R;
import net.garnetix.view.ProgressBar;

public class PhotoFragment extends Fragment {

	private View fragmentView;
	private ImageView imageView;
	private ProgressBar progressBar;
	private String httpUrl;
	private Bitmap bitmap;

	public static PhotoFragment newInstance(String url, boolean sdCard) {
		PhotoFragment photoFragment = new PhotoFragment();
		Bundle args = new Bundle();
		args.putString("from_url", url);
		args.putBoolean("from_file", sdCard);
		photoFragment.setArguments(args);
		return photoFragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return fragmentView = inflater.inflate(R.layout.fragment_photo, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupRetryButton();
		// Hides the view with id progress_bar. The download indicator is the separate progress
		// view held in progressBar.
		fragmentView.findViewById(R.id.progress_bar).setVisibility(View.GONE);

		imageView = fragmentView.findViewById(R.id.photo);
		progressBar = fragmentView.findViewById(R.id.progress);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A file photo is reloaded by the image loader on every resume. A network photo is
		// downloaded whenever no decoded bitmap is held, and onPause clears that bitmap.
		if (getArguments().getBoolean("from_file", false)) {
			ImageLoader.getInstance().displayImage(Uri.fromFile(new File(getArguments().getString("from_url"))).toString(), imageView);
		} else {

			if (bitmap == null) {
				httpUrl = getArguments().getString("from_url");
				new ProgressImageQuery().execute();
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	public Bitmap decodeSampledBitmapFromDrawable(byte[] data) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass, with inJustDecodeBounds set, only fills outWidth and outHeight and
		// allocates no pixels, so the sample size can be chosen before the real decode.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		options.inSampleSize = calculateInSampleSize(options);

		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	@Override
	public void onPause() {
		super.onPause();
		bitmap = null;
		imageView.setImageBitmap(null);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options) {
		final int maxSize = 1000;
		int inSampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
		if (height > maxSize || width > maxSize) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Both halves must still exceed the limit for the factor to double. For 4000x3000 the
			// halves are 2000 and 1500, so at 1 both exceed 1000 and the factor becomes 2. Then
			// 2000/2 is 1000, which is not above 1000, so it stops and the decode is 2000x1500.
			// For 1200x800 the halves are 600 and 400, so the factor stays 1.
			while (((halfHeight / inSampleSize) > maxSize && (halfWidth / inSampleSize) > maxSize)) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}


	private void setupRetryButton() {
		fragmentView.findViewById(R.id.retry_button).setOnClickListener(v -> {
			// Starts another download using the URL that onResume stored.
			new ProgressImageQuery().execute();
		});
	}

	public class ProgressImageQuery extends AsyncTask<Void, Integer, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Shows the progress view and hides any earlier error before the download starts.
			fragmentView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL url = new URL(httpUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setDoInput(true);
				conn.connect();
				// getContentLength returns -1 when the server sends no length, and in that case
				// load skips progress updates.
				int lengthOfFile = conn.getContentLength();

				load(lengthOfFile, conn.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		public void load(int lengthOfFile, InputStream is) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			long total = 0;
			int count;
			byte temp[] = new byte[1024];

			while ((count = is.read(temp, 0, 1024)) != -1) {
				total += count;
				buffer.write(temp, 0, count);
				// публикуем прогресс загрузки
				if (lengthOfFile > 0) {
					// Progress is a percentage scaled by 3.6, so a full download sets 360. With
					// 512000 expected bytes and 256000 read, 50 percent gives 180. Math.min caps
					// the percentage at 100 when more bytes arrive than were announced.
					int percentCompleted = (int) Math.min(100, total * 100 / lengthOfFile);
					progressBar.setProgress((int) (percentCompleted * 3.6));
				}
			}
			is.close();
			byte data[] = buffer.toByteArray();
			// Becomes null if decoding fails. An IOException earlier in the download leaves the
			// field unchanged.
			bitmap = decodeSampledBitmapFromDrawable(data);

		}

		@Override
		public void onPostExecute(Void v) {
			super.onPostExecute(v);
			imageView.setImageBitmap(bitmap);
			progressBar.setVisibility(View.GONE);

			// A null bitmap, from a failed request or a failed decode, reveals the error view.
			if (bitmap == null) {
				fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
			}
		}


	}
}

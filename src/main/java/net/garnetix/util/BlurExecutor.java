package net.garnetix.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads an image, blurs it and shows it in the view, as the background behind a logo or avatar.
 */
public class BlurExecutor extends AsyncTask<String, Void, Bitmap> {

    private static final int RADIUS = 6;

    private final ImageView target;
    // Height of the small copy that is blurred; the view stretches it back.
    private int imageHeight = 100;

    public BlurExecutor(ImageView target) {
        this.target = target;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap image = urls[0] == null ? null : ImageLoader.getInstance().loadImageSync(urls[0]);
        if (image == null) return null;
        int width = Math.max(1, image.getWidth() * imageHeight / Math.max(1, image.getHeight()));
        return blur(Bitmap.createScaledBitmap(image, width, imageHeight, true));
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) target.setImageBitmap(bitmap);
    }

    /**
     * Box blur, first along the rows, then along the columns.
     */
    private static Bitmap blur(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rows = new int[pixels.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                rows[y * width + x] = average(pixels, y * width, 1, width, x);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                pixels[y * width + x] = average(rows, x, width, height, y);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Average colour of the pixels within RADIUS of position index along one line of count pixels
     * that starts at start and steps by step.
     */
    private static int average(int[] pixels, int start, int step, int count, int index) {
        int alpha = 0, red = 0, green = 0, blue = 0, n = 0;
        for (int i = Math.max(0, index - RADIUS); i <= Math.min(count - 1, index + RADIUS); i++, n++) {
            int pixel = pixels[start + i * step];
            alpha += pixel >>> 24;
            red += (pixel >> 16) & 0xFF;
            green += (pixel >> 8) & 0xFF;
            blue += pixel & 0xFF;
        }
        return (alpha / n) << 24 | (red / n) << 16 | (green / n) << 8 | blue / n;
    }
}

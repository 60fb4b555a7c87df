/*
 * Pager adapter over a list of image links. Each page is a newly inflated ImageView that the
 * shared loader fills; it is added to the container and returned as the page key. destroyItem
 * removes that same view, and isViewFromObject matches by identity because the key is the view
 * itself. setImages keeps the caller's list and redraws.
 */
package net.garnetix.adapter.discount;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.R;

/**
 * Pages of a promotion's images, one image per page.
 */
public class DiscountImagesAdapter extends PagerAdapter {

    private ArrayList<String> images = new ArrayList<>();

    public void setImages(ArrayList<String> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated with attachToRoot false and then added by hand, because instantiateItem must
        // add the page to the container itself.
        ImageView image = (ImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.page_discount_image, container, false);
        ImageLoader.getInstance().displayImage(images.get(position), image);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}

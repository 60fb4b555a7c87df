/*
 * Full-screen image viewer that reads its image list from the arguments and pages through the
 * images with a ViewPager. The list is either a parcelable "images_list" of ImagesURL or, when
 * that is absent, a serialized "images_server" list of ServerImage. One PhotoFragment is built per
 * image, the pager opens at "clicked_pos", and the toolbar subtitle shows the page number out of
 * the total. onResume switches the toolbar to white on black and disables the drawer, and onPause
 * restores the default colours and icon. currentPosition is shared by the arguments, the page
 * listener and onResume, so the subtitle stays right after a resume.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.adapter.IconsAdapter;
import net.garnetix.model.ImagesURL;
import net.garnetix.model.ServerImage;

public class AlbumFragment extends Fragment {

  /**
   * Zero-based index of the shown page; the subtitle shows it plus one, so index 2 of 5 images
   * reads "3 … 5".
   */
  private int currentPosition;

  private View fragmentView;

  private ViewPager viewPager;

  private ArrayList<ImagesURL> imagesURLs;

  private ArrayList<ServerImage> serverImages;

  private ArrayList<Fragment> pagerFragments;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    fragmentView = inflater.inflate(R.layout.fragment_album, container, false);
    return fragmentView;
  }

  @Override public void onResume() {
    super.onResume();
    Toolbar toolbar = getContext().getToolbar();
    // A non-null imagesURLs means the arguments held that list; otherwise serverImages is used and
    // must not be null.
    if (imagesURLs != null) {
      toolbar.setSubtitle((currentPosition + 1)
          + " "
          + Garnetix.getStr(R.string.from_iz)
          + " "
          + imagesURLs.size());
    } else {
      toolbar.setSubtitle((currentPosition + 1)
          + " "
          + Garnetix.getStr(R.string.from_iz)
          + " "
          + serverImages.size());
    }
    toolbar.setTitleTextColor(Garnetix.getClr(R.color.white));
    toolbar.setSubtitleTextColor(Garnetix.getClr(R.color.white));
    toolbar.setBackgroundColor(Garnetix.getClr(R.color.black));
    getContext().setCurrentTitle(Garnetix.getStr(R.string.album));
    if (getActivity() instanceof GarnetixActivity) {
      ((GarnetixActivity) getActivity()).disableDrawer();
    }
    toolbar.setNavigationIcon(R.drawable.ic_album_action_up);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // "images_list" takes precedence, and serverImages is read only when it is absent.
    imagesURLs = getArguments().getParcelableArrayList("images_list");
    if (imagesURLs == null) {
      serverImages = (ArrayList<ServerImage>) getArguments().getSerializable("images_server");
    }
    currentPosition = getArguments().getInt("clicked_pos");
    // && binds tighter than ||, so either list being present and empty shows the empty placeholder
    // and skips building the pager.
    if (imagesURLs != null && imagesURLs.isEmpty() || serverImages != null && serverImages.isEmpty()) {
      fragmentView.findViewById(R.id.empty_image).setVisibility(View.VISIBLE);
    } else {
      setupPager();
    }

    // The subtitle is set even for an empty list, which gives for example "1 … 0".
    if (imagesURLs != null) {
      getContext().getToolbar()
          .setSubtitle((currentPosition + 1)
              + " "
              + Garnetix.getStr(R.string.from_iz)
              + " "
              + imagesURLs.size());
    } else {
      getContext().getToolbar()
          .setSubtitle((currentPosition + 1)
              + " "
              + Garnetix.getStr(R.string.from_iz)
              + " "
              + serverImages.size());
    }
  }

  private void setupPager() {
    viewPager = (ViewPager) fragmentView.findViewById(R.id.garnetix_ad_pager);
    createFragmentArray();
    IconsAdapter adapter = new IconsAdapter(getChildFragmentManager(), pagerFragments);
    viewPager.setAdapter(adapter);
    // The jump to the clicked page is posted 100 ms later rather than made at once, and false
    // skips the scroll animation.
    viewPager.postDelayed(() -> viewPager.setCurrentItem(currentPosition, false), 100);
    // The total is fixed when the listener is created and equals the number of pager fragments.
    viewPager.addOnPageChangeListener(new PageChangeListener(adapter.getCount()));
  }

  private void createFragmentArray() {
    pagerFragments = new ArrayList<>();
    if (imagesURLs != null) {
      for (int i = 0; i < imagesURLs.size(); i++) {
        ImagesURL imagesURL = imagesURLs.get(i);
        pagerFragments.add(createFragment(imagesURL));
      }
    } else {
      for (int i = 0; i < serverImages.size(); i++) {
        ServerImage image = serverImages.get(i);
        pagerFragments.add(createFragment(image));
      }
    }
  }

  @Override public void onPause() {
    super.onPause();
    Toolbar toolbar = getContext().getToolbar();
    toolbar.setSubtitle(null);
    toolbar.setTitleTextColor(Garnetix.getClr(R.color.toolbar_text_color));
    toolbar.setSubtitleTextColor(Garnetix.getClr(R.color.toolbar_text_color));
    toolbar.setBackgroundColor(Garnetix.getClr(R.color.color_primary));
    toolbar.setNavigationIcon(R.drawable.ic_action_up);
  }

  private Fragment createFragment(ImagesURL imagesURL) {
    // "from_file" decides between the local file path and the large image URL, and the same flag
    // is passed on to PhotoFragment.
    boolean fromFile = getArguments().getBoolean("from_file", false);
    return PhotoFragment.newInstance(fromFile ? imagesURL.getFile() : imagesURL.getBig(),
        fromFile);
  }

  private Fragment createFragment(ServerImage image) {
    return PhotoFragment.newInstance(image.getLink(), false);
  }

  /**
   * Keeps currentPosition in step with swipes so onResume redraws the right page number.
   */
  public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    private int count;

    public PageChangeListener(int count) {
      this.count = count;
    }

    @Override public void onPageSelected(int position) {
      currentPosition = position;
      getContext().getToolbar()
          .setSubtitle((position + 1) + " " + Garnetix.getStr(R.string.from_iz) + " " + count);
    }
  }

  /**
   * The cast fails with ClassCastException if the host activity is not a NavigationActivity.
   */
  @Override public NavigationActivity getContext() {
    return ((NavigationActivity) getActivity());
  }
}

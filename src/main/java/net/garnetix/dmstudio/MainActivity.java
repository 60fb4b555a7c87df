package net.garnetix.dmstudio;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.model.Partition;

/**
 * The main screen of this app: the shell of GarnetixActivity with the language item in the drawer.
 */
public class MainActivity extends GarnetixActivity {

    @Override
    protected String getLink() {
        return "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
    }

    @Override
    protected void addCustomMenuItems(ArrayList<Partition> partitions) {
        partitions.add(new Partition(Garnetix.getStr(R.string.language), R.drawable.lang_rus, LANG));
    }
}

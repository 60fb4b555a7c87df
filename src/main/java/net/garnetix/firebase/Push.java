/*
 * Base for push payloads that are handed to a screen as if they were an activity result. A
 * subclass turns the JSON into an Intent in createParams. Either send method then passes that
 * Intent, with the fixed request code and RESULT_OK, to onActivityResult of an activity or a
 * fragment.
 */
package net.garnetix.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.http.json.JSON;

public abstract class Push {
    protected final String type;
    protected final Intent params;
    private final int requestCode;

    public Push(JSON json, int requestCode) {
        this.type = json.getString("t");
        // createParams is a subclass method called from this constructor. It runs before the
        // subclass's own fields are initialized, so it should use only the json argument.
        this.params = createParams(json);
        this.requestCode = requestCode;
    }

    public final void send(GarnetixActivity activity) {
        activity.onActivityResult(requestCode, Activity.RESULT_OK, params);
    }

    public final void send(Fragment fragment) {
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, params);
    }

    protected abstract Intent createParams(JSON json);

    public final String getType() {
        return type;
    }

    public final Intent getParams() {
        return params;
    }

    public final Bundle getArguments() {
        return params.getExtras();
    }
}

/*
 * Turns push-notification payloads, JSON objects whose "t" key holds the push type, into app
 * actions. PushFactory builds a Push from a payload and sorts its type into kinds.
 * performOpenAction switches the host activity to the messages, entries or bonuses section with
 * the push's arguments. postPush may show a snackbar and then calls the Push's send step. The
 * snackbar's action clears the back stack before it navigates.
 */
package net.garnetix.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import net.garnetix.R;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.firebase.Push;
import net.garnetix.firebase.PushFactory;
import net.garnetix.http.json.JSON;

public class PushManager {

    private final GarnetixActivity context;
    private PushFactory factory;

    public PushManager(GarnetixActivity context) {
        this.context = context;
        factory = new PushFactory();
    }


    /**
     * Returns silently on a null payload, a missing type or a payload the factory cannot turn into
     * a Push; a type that matches none of the checks below also does nothing.
     */
    public void performOpenAction(JSON dataNotificationParam) {
        if (dataNotificationParam == null) {
            return;
        }

        String type = dataNotificationParam.getString("t");
        if (type == null) {
            return;
        }

        Push push = factory.createPush(dataNotificationParam);
        if (push == null) {
            return;
        }

        if (PushFactory.isMessage(type) || PushFactory.isDialog(type)) {
            context.selectMenuItem(DrawerActivity.MESSAGES, push.getArguments());
        } else if (PushFactory.isEntry(type)) {
            context.selectMenuItem(DrawerActivity.ENTRIES, push.getArguments());
        } else if (PushFactory.isBonus(type)) {
            context.selectMenuItem(DrawerActivity.BONUSES, push.getArguments());
        }
    }


    public void postPush(JSON param, String message) {
        String type = param.getString("t");
        // The snackbar appears only when a message is given and the factory marks the type as
        // needing one, and it is shown before the push is sent.
        if (message != null && type != null && PushFactory.isNeedSnack(type)) {
            showSnackBar(param, message);
        }

        if (type == null) {
            return;
        }

        Push push = factory.createPush(param);
        push.send(context);
    }


    private void showSnackBar(final JSON params, String message) {
        if (message == null) {
            return;
        }

        // The activity's layout must contain main_parent_view for the snackbar to attach to.
        Snackbar snackbar = Snackbar.make(context.findViewById(R.id.main_parent_view), message, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.go_to_entry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // params is captured when the snackbar is built, so a tap acts on that payload
                // even if later pushes arrive.
                snackAction(params);
            }
        });
        snackbar.show();
    }

    private void snackAction(JSON param) {
        String type = param.getString("t");
        if (type == null) {
            return;
        }

        Push push = factory.createPush(param);
        // Clearing first makes the chosen section open on an empty back stack rather than on top
        // of the screens already open.
        context.clearBackStack();

        // Only entry and bonus types navigate here; a tap on any other type just clears the back
        // stack.
        if (PushFactory.isEntry(type)) {
            context.selectMenuItem(DrawerActivity.ENTRIES, push.getArguments());
        } else if (PushFactory.isBonus(type)) {
            context.selectMenuItem(DrawerActivity.BONUSES, push.getArguments());
        }
    }
}

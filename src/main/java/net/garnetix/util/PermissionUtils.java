package net.garnetix.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;

import net.garnetix.Garnetix;
import net.garnetix.dialog.RationaleDialog;

public class PermissionUtils {

    /**
     * Whether the permission is among the granted ones of a permission request's result.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i]))
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Asks for the permission; when the user has refused it before, the reason is shown first. The
     * answer reaches the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(AppCompatActivity activity, int requestCode, String permission, String rationale) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            RationaleDialog.newInstance(requestCode, permission, rationale)
                    .show(activity.getSupportFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * True while the permission still has to be asked for, that is, while it is not granted.
     */
    public static boolean isNotGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    public static void applyMyLocationLayer(GoogleMap map) {
        if (isLocationGranted()) map.setMyLocationEnabled(true);
    }

    public static boolean isLocationGranted() {
        return ContextCompat.checkSelfPermission(Garnetix.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}

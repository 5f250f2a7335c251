/*
 * Asks for a rating until the user answers: showRate checks the "answered" flag in the
 * "rate_dialog" preferences, and either button sets it, so later calls return false without
 * showing a dialog.
 */
package com.madrid.lona.abc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the maker's rating library, which is not served: it asks for a rating until the
 * user has answered once.
 */
public class RateDialog {

    private Activity activity;
    private SharedPreferences preferences;

    private RateDialog(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("rate_dialog", Context.MODE_PRIVATE);
    }

    public static RateDialog build(Activity activity) {
        return new RateDialog(activity);
    }

    /**
     * Returns true when the dialog is shown, false once the user has answered it.
     */
    public boolean showRate() {
        if (preferences.getBoolean("answered", false)) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Enjoying the app? Please rate it.")
                .setPositiveButton("RATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("NO, THANKS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered();
                    }
                })
                .show();
        return true;
    }

    private void answered() {
        preferences.edit().putBoolean("answered", true).apply();
    }
}

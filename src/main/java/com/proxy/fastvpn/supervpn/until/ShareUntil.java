/*
 * Keeps the current host and the country list in a private SharedPreferences file, storing the
 * list as a Gson JSON string.
 */
package com.proxy.fastvpn.supervpn.until;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.proxy.fastvpn.supervpn.item.ItemCountry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ShareUntil {

    private SharedPreferences preferences;

    public ShareUntil(Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public boolean putHost(String host) {
        // Writes only when the host differs from the stored one and reports whether it changed; a
        // null host throws.
        if (!host.equals(getHost())) {
            preferences.edit().putString("host", host).apply();
            return true;
        }

        return false;
    }

    public String getHost() {
        return preferences.getString("host", "203.0.113.24");
    }

    public void putArrCountry(ArrayList<ItemCountry> arrCountry) {
        String json = new Gson().toJson(arrCountry);
        preferences.edit().putString("arr_country", json).apply();
    }

    public ArrayList<ItemCountry> getArrCountry() {
        Type type = new TypeToken<List<ItemCountry>>() {
        }.getType();
        String json = preferences.getString("arr_country", "");
        // An empty stored string means no list was saved, so null is returned instead of an empty
        // list.
        return json.isEmpty() ? null : new Gson().fromJson(json, type);
    }
}

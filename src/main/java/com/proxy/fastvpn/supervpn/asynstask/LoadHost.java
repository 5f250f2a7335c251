/*
 * Reads the server list from the bundled asset server.txt on a background thread and parses it
 * with Gson, through the ItemServer wrapper, into ItemJson entries. Any failure in reading or
 * parsing is printed and returns null rather than throwing, so callers must handle a null result.
 */
package com.proxy.fastvpn.supervpn.asynstask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.proxy.fastvpn.supervpn.item.ItemJson;
import com.proxy.fastvpn.supervpn.item.ItemServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LoadHost extends AsyncTask<Void, Void, ArrayList<ItemJson>> {

    private Context context;

    protected LoadHost(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<ItemJson> doInBackground(Void... params) {

        ArrayList<ItemJson> arrServer = null;

        try {
            String json = convertStreamToString("server.txt", context);
            ItemServer itemServer = new Gson().fromJson(json, ItemServer.class);
            arrServer = itemServer.getArrServer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrServer;
    }

    private String convertStreamToString(String fileName, Context context) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
        String line;

        StringBuilder sb = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            // readLine strips line endings, so a newline is added back to keep the file's line
            // breaks in the text.
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }
}

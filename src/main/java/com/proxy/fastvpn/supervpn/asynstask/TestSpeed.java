package com.proxy.fastvpn.supervpn.asynstask;

import android.content.Context;
import android.os.AsyncTask;

import com.proxy.fastvpn.supervpn.dialog.DialogLoading;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Times a download of hawk.conf from each host, giving one result per host in the same order as
 * arrHost.
 */
public class TestSpeed extends AsyncTask<Void, Void, ArrayList<Long>> {

    private ArrayList<String> arrHost;
    private DialogLoading dialogLoading;

    /**
     * The loading dialog is shown here, so the task must be built on the UI thread; onPostExecute
     * closes it.
     */
    protected TestSpeed(Context context, ArrayList<String> arrHost) {
        this.arrHost = arrHost;
        dialogLoading = new DialogLoading(context);
        dialogLoading.show();
    }

    @Override
    protected ArrayList<Long> doInBackground(Void... urls) {

        ArrayList<Long> arrLever = new ArrayList<>();

        for (int i = 0; i < arrHost.size(); i++) {
            try {
                //set up to connect to the file
                long startTime = System.currentTimeMillis();

                URL url = new URL("http://" + arrHost.get(i) + "/hawk.conf");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                if (urlConnection.getResponseCode() == 200) {
                    //download the file
                    InputStream is = urlConnection.getInputStream();
                    BufferedInputStream isr = new BufferedInputStream(is);
                    //Create a bytebuffer and read in the file. Also define the size

                    int red;
                    int in = 0;
                    byte[] buf = new byte[1024];

                    while ((red = isr.read(buf)) != -1) {
                        in += red; //add current red to in
                    }
                    isr.close();

                    //get endTime
                    long endTime = System.currentTimeMillis();
                    arrLever.add(endTime - startTime);
                } else {
                    // Long.MAX_VALUE means the host answered with something other than 200 or could
                    // not be reached, so it counts as the slowest time.
                    arrLever.add(Long.MAX_VALUE);
                }
                urlConnection.disconnect();

            } catch (Exception e) {
                arrLever.add(Long.MAX_VALUE);
            }
        }

        return arrLever;
    }

    @Override
    protected void onPostExecute(ArrayList<Long> result) {
        super.onPostExecute(result);

        dialogLoading.cancel();
    }
}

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
    protected ArrayList<Long> doInBackground(Void... params) {

        ArrayList<Long> arrTime = new ArrayList<>();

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
                    BufferedInputStream bis = new BufferedInputStream(is);
                    //Create a bytebuffer and read in the file. Also define the size

                    int read;
                    int size = 0;
                    byte[] buf = new byte[1024];

                    while ((read = bis.read(buf)) != -1) {
                        size += read; //add current read to size
                    }
                    bis.close();

                    //get endTime
                    long endTime = System.currentTimeMillis();
                    arrTime.add(endTime - startTime);
                } else {
                    // Long.MAX_VALUE means the host answered with something other than 200 or could
                    // not be reached, so it counts as the slowest time.
                    arrTime.add(Long.MAX_VALUE);
                }
                urlConnection.disconnect();

            } catch (Exception e) {
                arrTime.add(Long.MAX_VALUE);
            }
        }

        return arrTime;
    }

    @Override
    protected void onPostExecute(ArrayList<Long> result) {
        super.onPostExecute(result);

        dialogLoading.cancel();
    }
}

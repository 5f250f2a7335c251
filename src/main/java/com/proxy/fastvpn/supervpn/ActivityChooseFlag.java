/*
 * Lets the user pick a VPN host by country and returns the choice to the caller as an activity
 * result. The country list comes from ShareUntil if one is stored; otherwise LoadHost's host list
 * is grouped by country name, stored and shown. A speed test then moves each country on to its
 * next host and times those hosts with TestSpeed. It gives each country a level from its time,
 * sorts the list so lower levels come first, and stores it again. arrCountry is the one list
 * shared by the adapter, the speed test and the result, so its order decides what each row
 * position returns.
 */
package com.proxy.fastvpn.supervpn;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.proxy.fastvpn.supervpn.adapter.AdapterCountry;
import com.proxy.fastvpn.supervpn.asynstask.LoadHost;
import com.proxy.fastvpn.supervpn.asynstask.TestSpeed;
import com.proxy.fastvpn.supervpn.item.ItemCountry;
import com.proxy.fastvpn.supervpn.item.ItemJson;
import com.proxy.fastvpn.supervpn.until.ShareUntil;
import com.proxy.fastvpn.supervpn.vpn.LocalVPNService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityChooseFlag extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Raw host entries from LoadHost, read only while they are grouped into arrCountry.
     */
    private ArrayList<ItemJson> arrJson;
    /**
     * Countries with their hosts, current host index and speed level; the adapter shows this same
     * list, so changes to it appear after notifyDataSetChanged.
     */
    private ArrayList<ItemCountry> arrCountry;
    private ListView lvCountry;
    private AdapterCountry adapterCountry;
    private ShareUntil shareUntil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flag);
        shareUntil = new ShareUntil(this);
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_repair).setOnClickListener(this);
        findViewById(R.id.ll_fastest).setOnClickListener(this);

        lvCountry = findViewById(R.id.lv_country);
        lvCountry.setOnItemClickListener(this);
        // A stored list is shown as it is, with no new speed test; only a fresh load runs one.
        arrCountry = shareUntil.getArrCountry();
        if (arrCountry == null) {
            arrCountry = new ArrayList<>();
            new LoadHost(this) {
                @Override
                protected void onPostExecute(ArrayList<ItemJson> itemJsons) {
                    super.onPostExecute(itemJsons);
                    arrJson = itemJsons;
                    // Groups hosts by country name with a linear search: entries A, B, A give two
                    // countries, and the first holds both A hosts in load order.
                    for (int i = 0; i < arrJson.size(); i++) {
                        boolean has = false;
                        for (int j = 0; j < arrCountry.size(); j++) {
                            if (arrCountry.get(j).getName().equals(arrJson.get(i).getCountry())) {
                                arrCountry.get(j).putHost(arrJson.get(i).getHost());
                                has = true;
                                break;
                            }
                        }
                        if (!has) {
                            ItemCountry itemCountry = new ItemCountry(arrJson.get(i).getCountry(), 0);
                            itemCountry.putHost(arrJson.get(i).getHost());
                            arrCountry.add(itemCountry);
                        }
                    }

                    // Stored before the speed test, then stored again once the test has sorted the
                    // list.
                    shareUntil.putArrCountry(arrCountry);
                    adapterCountry = new AdapterCountry(ActivityChooseFlag.this, R.layout.item_country, arrCountry);
                    lvCountry.setAdapter(adapterCountry);
                    testSpeed();
                }
            }.execute();
        } else {
            adapterCountry = new AdapterCountry(this, R.layout.item_country, arrCountry);
            lvCountry.setAdapter(adapterCountry);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_repair: {
                // With the VPN off the test runs at once; otherwise the user must agree to
                // disconnect first.
                if (!LocalVPNService.isRunning()) {
                    testSpeed();
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage("Disconnect VPN to refresh?")
                            .setNegativeButton("DISCONNECT", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(ActivityChooseFlag.this, LocalVPNService.class);
                                    // The stop extra asks LocalVPNService to shut down, and the
                                    // test is deferred 500 ms rather than run right after the
                                    // request.
                                    intent.putExtra("stop", true);
                                    startService(intent);

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            testSpeed();
                                        }
                                    }, 500L);

                                }
                            })
                            .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                                // CANCEL only closes the dialog and leaves the VPN running.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
                break;
            }
            case R.id.ll_fastest: {
                // Once a speed test has sorted the list, position 0 holds a country with the
                // lowest level.
                setResultHost(0);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResultHost(position);
    }

    /**
     * Returns the country's host at its current hostIndex under the data extra and its name under
     * flag; MainActivity reads both for request code 2.
     */
    private void setResultHost(int pos) {
        Intent intent = new Intent();
        intent.putExtra("data", arrCountry.get(pos).getArrHost().get(arrCountry.get(pos).getHostIndex()));
        intent.putExtra("flag", arrCountry.get(pos).getName());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void testSpeed() {
        // Move every country on to its next host, wrapping around at the end
        for (int i = 0; i < arrCountry.size(); i++) {
            // Example: with three hosts, index 2 wraps to 0 and index 0 goes to 1, so each refresh
            // tries a different host.
            if (arrCountry.get(i).getHostIndex() == arrCountry.get(i).getArrHost().size() - 1) {
                arrCountry.get(i).setHostIndex(0);
            } else {
                arrCountry.get(i).setHostIndex(arrCountry.get(i).getHostIndex() + 1);
            }
        }
        // Built in arrCountry order, so time i from TestSpeed belongs to country i.
        ArrayList<String> arrHost = new ArrayList<>();
        for (ItemCountry itemCountry : arrCountry) {
            arrHost.add(itemCountry.getArrHost().get(itemCountry.getHostIndex()));
        }

        new TestSpeed(this, arrHost) {
            @Override
            protected void onPostExecute(ArrayList<Long> times) {
                super.onPostExecute(times);

                // Example: times of 250, 500, 1000 and 1500 give levels 1, 2, 3 and 4; the bounds
                // are exclusive, so 300 already gives level 2.
                int level = 1;
                for (int i = 0; i < times.size(); i++) {
                    if (times.get(i) < 300) {
                        level = 1;
                    } else if (times.get(i) < 700) {
                        level = 2;
                    } else if (times.get(i) < 1300) {
                        level = 3;
                    } else {
                        level = 4;
                    }
                    arrCountry.get(i).setSpeed(level);
                }

                // Sorting happens only after every speed is set by index. Entries with a lower
                // speed value, the faster ones, move ahead.
                Collections.sort(arrCountry, new Comparator<ItemCountry>() {
                    @Override
                    public int compare(ItemCountry o1, ItemCountry o2) {
                        return Integer.compare(o1.getSpeed(), o2.getSpeed());
                    }
                });

                // The sorted order is what the list shows and what later row clicks return.
                shareUntil.putArrCountry(arrCountry);
                adapterCountry.notifyDataSetChanged();
            }
        }.execute();
    }
}

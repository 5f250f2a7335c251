/*
 * Main screen that starts and stops LocalVPNService, opens the country picker, and shows one of
 * three states: idle, connecting or connected. Two inputs drive the display: the
 * waitingForVPNStart flag, set when a start is requested, and LocalVPNService.isRunning();
 * enableButton reads both and redraws. A local broadcast on the VPN_STATE action tells the screen
 * when the service's state changes. While connected, a Handler ticks a timer counted from
 * LocalVPNService.startVPN. Request code 1 is the system VPN consent and code 2 is the country
 * picker, whose host choice may restart the VPN.
 */
package com.proxy.fastvpn.supervpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.madrid.lona.abc.AFC;
import com.madrid.lona.abc.RateDialog;
import com.proxy.fastvpn.supervpn.until.ShareUntil;
import com.proxy.fastvpn.supervpn.vpn.LocalVPNService;

import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView imFlag, imStatus, imTab;
    private TextView tvStatus, tvTime;
    private ImageView imTitleConnected;
    /**
     * Set when a start is requested and cleared 2200 ms after a running broadcast; while it is set
     * the connect button stays disabled.
     */
    private boolean waitingForVPNStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AFC.add(this);
        initView();

        waitingForVPNStart = false;
        // Registered for the activity's lifetime and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver,
                new IntentFilter("com.proxy.fastvpn.supervpn.VPN_STATE"));

        // Created before onResume calls enableButton, which posts or removes the timer on it.
        handler = new Handler();

    }

    private void initView() {
        imFlag = findViewById(R.id.im_flag);
        imStatus = findViewById(R.id.im_vpn_status);
        tvStatus = findViewById(R.id.tv_vpn_status);
        imTab = findViewById(R.id.im_connect);
        tvTime = findViewById(R.id.tv_time);
        imTitleConnected = findViewById(R.id.im_title_connected);

        imFlag.setOnClickListener(this);
        imTab.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_flag: {
                Intent i = new Intent(this, ActivityChooseFlag.class);
                startActivityForResult(i, 2);
                break;
            }
            case R.id.im_connect: {
                // Tapping stops when waiting or running and starts otherwise; stopServiceVpn only
                // sends the stop if the service reports running.
                if (waitingForVPNStart || LocalVPNService.isRunning()) {
                    stopServiceVpn();
                } else {
                    startVPN();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableButton();
    }

    private void startVPN() {
        // prepare returns an Intent only when the user must still grant VPN consent; with consent
        // already given, the result is fed straight to onActivityResult, so both paths share one
        // start routine.
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null)
            startActivityForResult(vpnIntent, 1);
        else
            onActivityResult(1, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            waitingForVPNStart = true;
            startService(new Intent(this, LocalVPNService.class));
            // Start time for the connected timer, set when the service is asked to start.
            LocalVPNService.startVPN = System.currentTimeMillis();
            enableButton();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // These extras come from ActivityChooseFlag.setResultHost; the flag name picks an
            // image from the app's assets.
            String flag = data.getStringExtra("flag");
            Glide.with(this)
                    .load("file:///android_asset/flags/" + flag + ".png")
                    .into(imFlag);

            ShareUntil shareUntil = new ShareUntil(this);
            // When putHost returns true, a running VPN is stopped and started again after 1000 ms;
            // otherwise it only starts if it is not already running.
            if (shareUntil.putHost(data.getStringExtra("data"))) {
                stopServiceVpn();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startVPN();
                    }
                }, 1000L);
            } else if (!LocalVPNService.isRunning()) {
                startVPN();
            }
        }
    }

    private void enableButton() {
        // Stops any connecting animation first so the field never keeps one from an earlier state.
        if (animDrawable != null) {
            animDrawable.stop();
            animDrawable = null;
        }
        if (!waitingForVPNStart && !LocalVPNService.isRunning()) {
            imTab.setEnabled(true);
            imTab.setImageResource(R.drawable.ic_vpn_dis);
            imStatus.setImageResource(R.drawable.ic_hare_connect);
            tvStatus.setText("TAB TO CONNECT");
            tvStatus.setTextColor(Color.WHITE);
            imTitleConnected.setVisibility(View.GONE);
            tvTime.setVisibility(View.INVISIBLE);

            // The idle and connecting states both stop the timer; only the connected state posts
            // it.
            handler.removeCallbacks(runnable);
        } else if (!waitingForVPNStart && LocalVPNService.isRunning()) {
            imTab.setEnabled(true);
            imStatus.setImageResource(R.drawable.ic_hare_connected);
            imTab.setImageResource(R.drawable.ic_vpn_connected);
            tvStatus.setText("CONNECTED");
            tvStatus.setTextColor(getResources().getColor(R.color.color_tv_time));
            tvTime.setVisibility(View.VISIBLE);
            handler.post(runnable);
            imTitleConnected.setVisibility(View.VISIBLE);
        } else if (waitingForVPNStart) {
            imTab.setEnabled(false);
            imStatus.setImageResource(R.drawable.connecting);

            // Depends on the connecting drawable being an AnimationDrawable; the field lets the
            // next call stop it.
            animDrawable = (AnimationDrawable) imStatus.getDrawable();
            animDrawable.start();

            tvStatus.setText("CONNECTING...");
            tvStatus.setTextColor(Color.WHITE);
            tvTime.setVisibility(View.INVISIBLE);
            imTitleConnected.setVisibility(View.GONE);

            handler.removeCallbacks(runnable);
        }
    }

    private BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.proxy.fastvpn.supervpn.VPN_STATE".equals(intent.getAction())) {
                // A running report keeps the connecting state on screen 2200 ms longer before
                // switching to connected; any other report redraws at once.
                if (intent.getBooleanExtra("running", false)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitingForVPNStart = false;
                            enableButton();
                        }
                    }, 2200L);

                } else {
                    enableButton();
                }
            }
        }
    };

    private void stopServiceVpn() {
        if (LocalVPNService.isRunning()) {
            Intent intent = new Intent(this, LocalVPNService.class);
            intent.putExtra("stop", true);
            startService(intent);
            // Redraws from isRunning at this moment; a later state broadcast redraws again.
            enableButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver);
    }

    private Handler handler;

    // Updates the connection timer once a second
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Example: 3,725,000 ms is 1 hour, 62 minutes less 60, and 3725 seconds less 3720,
            // shown as 01:02:05.
            long millis = System.currentTimeMillis() - LocalVPNService.startVPN;
            String hms = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
            tvTime.setText(hms);

            // Re-posts itself every second until removeCallbacks stops it.
            handler.postDelayed(this, 1000L);
        }
    };

    private AnimationDrawable animDrawable;

    @Override
    public void onBackPressed() {
        // The normal back action runs only when showRate returns false.
        if (!RateDialog.build(this).showRate()) {
            super.onBackPressed();
        }
    }
}

package com.proxy.fastvpn.supervpn.dialog;

import android.app.Dialog;
import android.content.Context;

import com.proxy.fastvpn.supervpn.R;

/**
 * Shown while the speed test runs; the task that shows it also closes it.
 */
public class DialogLoading extends Dialog {

    public DialogLoading(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
    }
}

package com.midavel.android.barcodescanner;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Stand-in for the camera's barcode capture: the camera is a device that is not rebuilt here. It scans
 * nothing and returns at once with no barcode.
 */
public class BarcodeCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(CommonStatusCodes.SUCCESS);
        finish();
    }
}

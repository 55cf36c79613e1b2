// Stand-in for the camera code scanner library (com.budiyev.android.codescanner), which no registry serves: the decode callback.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/** Called with the decoded code, on the scanner's decoder thread. */
public interface DecodeCallback {
    void onDecoded(Result result);
}

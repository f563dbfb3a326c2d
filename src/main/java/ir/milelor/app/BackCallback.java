/*
 * Finishes the held activity whenever the received value is anything other than the string "1",
 * null included.
 */
package ir.milelor.app;

import android.app.Activity;
import android.webkit.ValueCallback;

final class BackCallback implements ValueCallback<String> {
    private final Activity activity;
    BackCallback(Activity act) {
        activity = act;
    }

    @Override
    public void onReceiveValue(String handled) {
        if (!"1".equals(handled)) activity.finish();
    }
}

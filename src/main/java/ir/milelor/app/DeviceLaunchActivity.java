/*
 * Passes its launching intent to DeviceLinkService.launchPending, ignores any runtime exception
 * from it, and always finishes itself immediately afterwards.
 */
package ir.milelor.app;

import android.app.Activity;
import android.os.Bundle;

public final class DeviceLaunchActivity extends Activity {
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            DeviceLinkService.launchPending(this, getIntent());
        } catch (RuntimeException ignored) {
        } finally {
            finish();
        }
    }
}

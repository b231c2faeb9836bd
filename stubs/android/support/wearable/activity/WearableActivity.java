/*
 * Stand-in for the Wear support library's WearableActivity, which no registry here serves: a
 * plain Activity with the ambient-mode calls the watch screens make. Ambient mode is a device
 * feature, so enabling it does nothing here and the ambient callbacks are never raised.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    public void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }
}

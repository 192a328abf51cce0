// Stand-in for the mobile platform's GCM push service: a plain Service for the app's own class to extend.
package com.worklight.androidgap.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GCMIntentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Declares a broadcast receiver whose onReceive ignores every intent delivered to it.
 */
package com.quatelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
}

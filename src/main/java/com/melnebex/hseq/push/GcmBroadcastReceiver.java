package com.melnebex.hseq.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push and hands its extras ("id", "type") to GcmIntentService, holding a wake lock
 * until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, GcmIntentService.class);
        Bundle extras = intent.getExtras();
        service.putExtras(extras != null ? extras : new Bundle());
        startWakefulService(context, service);
        // Only an ordered broadcast (as push deliveries are) takes a result.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}

/*
 * Receives a broadcast, starts alert monitoring and then calls AlertsApi.pingIfStale; an exception
 * from either is logged under the "AutoStart" tag and not rethrown, and if startMonitoring throws,
 * the ping is skipped.
 */
package com.tordelix.tzevaadom.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.core.net.AlertsApi;

import com.tordelix.tzevaadom.SSE.Monitor;

public class AutoStart extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            Monitor.startMonitoring(context);
            AlertsApi.pingIfStale(context);
        }
        catch(Exception e)
        {
            Log.e("AutoStart", e.toString());
        }
    }
}

/*
 * Host part (stubs/host): the phone's own services that Robolectric lacks, installed before each
 * test by HostRunner: the network usage service (NetworkStatsManager reports this process's
 * traffic as TrafficStats counts it), the microphone (see Microphone) and the phone's ANDROID_ID,
 * which Robolectric leaves unset.
 */
package com.branovik.hearbysee.host;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.TrafficStats;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(NetworkStatsManager.class)
public class Device {
    public static void install() {
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(INetworkStatsService.class.getClassLoader(),
                new Class<?>[]{INetworkStatsService.class}, (proxy, method, args) -> null);
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, service);
        Microphone.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "6b1d0c4f9e2a7358");
    }

    @Implementation
    protected NetworkStats.Bucket querySummaryForUser(int networkType, String subscriberId, long startTime, long endTime)
            throws ReflectiveOperationException {
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        set(bucket, "mTxBytes", Math.max(0, TrafficStats.getUidTxBytes(Process.myUid())));
        set(bucket, "mRxBytes", Math.max(0, TrafficStats.getUidRxBytes(Process.myUid())));
        return bucket;
    }

    private static void set(NetworkStats.Bucket bucket, String name, long value) throws ReflectiveOperationException {
        Field field = NetworkStats.Bucket.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(bucket, value);
    }
}

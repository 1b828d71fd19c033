package com.zenvavex.mycall.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    // Storage for an instance of the sync adapter
    private SyncAdapter syncAdapter;
    // Object to use as a thread-safe lock
    private final Object syncAdapterLock = new Object();

    @Override
    public void onCreate() {
        // There is one adapter per service instance. The lock also belongs to the instance, so it
        // only serializes within this object.
        synchronized (syncAdapterLock){
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The sync framework binds here. onCreate always runs first, so syncAdapter is already
        // set.
        return syncAdapter.getSyncAdapterBinder();
    }
}

/*
 * Wraps one TaroService so that a client in the same process can cast the IBinder it receives on
 * binding and call the service's methods directly, without IPC.
 */
package org.aldevan.taro.async;

import android.os.Binder;

import org.aldevan.taro.async.services.TaroService;

/**
 * Binder handed to clients of a {@link TaroService} in the same process, giving them the service
 * itself.
 */
public class LocalBinder extends Binder {

    private final TaroService mService;

    public LocalBinder(TaroService service) {
        mService = service;
    }

    public TaroService getService() {
        return mService;
    }
}

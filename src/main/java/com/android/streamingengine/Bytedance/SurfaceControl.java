/*
 * A raw binder transaction with no reply parcel; the call returns once the service has taken the
 * request.
 */
package com.android.streamingengine.Bytedance;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.android.cloudgame.utils.log.ALogUtil;

/** Talks to the compositor's "SurfaceFlinger" binder service directly. */
public class SurfaceControl {
    private static final String TAG = "SurfaceControl";
    /** The compositor's transaction that forces every layer to be composed again. */
    private static final int REPAINT_EVERYTHING = 1004;

    /** Asks the compositor to redraw every layer; logs and returns where there is no compositor. */
    public static void repaintEverything() {
        IBinder flinger = ServiceManager.getService("SurfaceFlinger");
        if (flinger == null) {
            ALogUtil.w(TAG, "repaintEverything: no SurfaceFlinger service");
            return;
        }
        // The parcel comes from the pool and is recycled in the finally block on every path.
        Parcel data = Parcel.obtain();
        try {
            // The token must match the service's interface descriptor, or the service rejects the
            // call.
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            flinger.transact(REPAINT_EVERYTHING, data, null, 0);
        } catch (RemoteException e) {
            ALogUtil.e(TAG, "repaintEverything failed", e);
        } finally {
            data.recycle();
        }
    }
}

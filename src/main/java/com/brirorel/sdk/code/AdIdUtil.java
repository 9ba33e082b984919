/*
 * Obtains the device advertising ID and limit-ad-tracking flag in two ways and caches the last
 * outcome in one static field. requestAdId binds to the Google Play services identifier service
 * and waits up to three seconds for its binder through BinderConnection. AdIdServiceProxy then
 * reads both values with raw Binder transactions. It must run off the main thread and reports the
 * ID through a callback. fetchAdIdInfo instead calls the Play services client class by reflection,
 * and only while the cache is empty, so a null left by requestAdId makes the next fetch query
 * again.
 */
package com.brirorel.sdk.code;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * AdIdUtil 用于查询广告Id与限制广告追踪状态
 */
public class AdIdUtil {
    /**
     * Shared by both lookup paths. requestAdId always overwrites it, with null on the main thread
     * or on any failure, while fetchAdIdInfo fills it only when it is empty.
     */
    private static AdIdInfo mAdIdInfo;


    /**
     * 请求获取Google广告Id并返回到回调中
     * @param context Context对象实例
     * @param callback 请求后的回调接口
     */
    public static void requestAdId(final Context context, final Callback callback) {
        AdIdInfo adIdInfo = null;
        final Looper myLooper = Looper.myLooper();
        final Looper mainLooper = Looper.getMainLooper();
        // On the main thread nothing is bound and adIdInfo stays null, so the cache is cleared and
        // the callback receives an empty string.
        if (myLooper == mainLooper) {
            SdkLogger.logInfo("getAdvertisingIdInfo Cannot be called from the main thread");
        } else {
            BinderConnection connection = null;
            try {
                connection = new BinderConnection();
                final Intent serviceIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
                serviceIntent.setPackage("com.google.android.gms");

                // Returns false when the service cannot be found; then no info is built and the
                // callback gets an empty string, but the finally block still unbinds.
                boolean bindResult = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                if (bindResult) {
                    // awaitBinder returns null if the connection has not arrived within 3000 ms;
                    // the proxy's first transaction then throws, which the catch below logs.
                    final AdIdServiceProxy proxy = new AdIdServiceProxy(connection.awaitBinder());
                    // The limit-ad-tracking query is sent with flag true; an exception from either
                    // transaction leaves adIdInfo null.
                    adIdInfo = new AdIdInfo(proxy.fetchId(), proxy.queryLimitAdTracking(true));
                }
            } catch (Exception e) {
                SdkLogger.logError("AdvertisingIdClient, get GAID error: " + e.getMessage());
            } finally {
                if (connection != null) {
                    // Unbinding comes after both transactions, because the proxy's binder is only
                    // usable while the connection is held.
                    context.unbindService(connection);
                }
            }
        }

        mAdIdInfo = adIdInfo;
        if (callback != null) {
            callback.onResult(adIdInfo != null ? adIdInfo.getId() : "");
        }
    }

    public static AdIdInfo fetchAdIdInfo(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (mAdIdInfo == null) {
            // A missing Play services class surfaces to the caller as ClassNotFoundException;
            // nothing here catches the reflective exceptions.
            Class<?> advertisingIdClientCls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method beginMethod = advertisingIdClientCls.getMethod("getAdvertisingIdInfo", Context.class);
            // getAdvertisingIdInfo is static, so the receiver argument is ignored; the call blocks
            // until Play services answers.
            Object object = beginMethod.invoke(advertisingIdClientCls, context);
            Method methodGetId = object.getClass().getMethod("getId");
            Method methodIsLatEnabled = object.getClass().getMethod("isLimitAdTrackingEnabled");
            String id = methodGetId.invoke(object).toString();
            boolean isLatEnabled = (boolean) methodIsLatEnabled.invoke(object);
            mAdIdInfo = new AdIdInfo(id, isLatEnabled);
        }
        return mAdIdInfo;
    }

    public interface Callback {
        void onResult(String adid);
    }

    /**
     * Immutable pair of the ID string and limit-ad-tracking flag; only this class constructs it.
     */
    public static final class AdIdInfo {
        private final String id;
        private final boolean limitAdTracking;

        AdIdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        /**
         * 获取请求到的Advertising id
         *
         * @return 返回广告Id，也叫GAID
         */
        public String getId() {
            return id;
        }

        /**
         * 获取是否限制广告追踪
         *
         * @return 是否限制广告追踪
         */
        public boolean getLimitAdTracking() {
            return limitAdTracking;
        }
    }

    private static final class AdIdServiceProxy implements IInterface {
        private IBinder remote;

        AdIdServiceProxy(IBinder iBinder) {
            remote = iBinder;
        }

        public IBinder asBinder() {
            return remote;
        }

        /**
         * Transaction code 1 sends only the interface token and reads back one string;
         * readException rethrows any error the service wrote into the reply.
         */
        public String fetchId() throws RemoteException {
            final Parcel sendData = Parcel.obtain();
            final Parcel receiveData = Parcel.obtain();
            try {
                sendData.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                remote.transact(1, sendData, receiveData, 0);
                receiveData.readException();
                return receiveData.readString();
            } finally {
                receiveData.recycle();
                // Both parcels are recycled in finally, so they return to the pool even when
                // transact or readException throws.
                sendData.recycle();
            }
        }

        /**
         * Transaction code 2 sends the token plus the flag as an int, and any nonzero reply int
         * decodes as true.
         */
        boolean queryLimitAdTracking(boolean paramFlag) throws RemoteException {
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(paramFlag ? 1 : 0);
                remote.transact(2, data, reply, 0);
                reply.readException();
                return 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

    }

    /**
     * Hands the binder from the onServiceConnected callback to the thread waiting in requestAdId
     * through a one-slot blocking queue.
     */
    private static final class BinderConnection implements ServiceConnection {
        boolean consumed = false;
        private final LinkedBlockingQueue binderQueue;

        public BinderConnection() {
            this.binderQueue = new LinkedBlockingQueue(1);
        }

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                this.binderQueue.put(iBinder);
            } catch (Throwable e) {
                ErrorLogger.getInstance().report(e);
            }

        }

        /**
         * Disconnection is ignored; a binder already taken from the queue may then fail on
         * transact, which requestAdId catches.
         */
        public void onServiceDisconnected(ComponentName componentName) {
        }

        /**
         * May be called only once per connection; a second call throws IllegalStateException. It
         * waits at most 3000 ms and returns null on timeout.
         */
        IBinder awaitBinder() throws InterruptedException {
            if (consumed) {
                throw new IllegalStateException();
            } else {
                consumed = true;
                return (IBinder) binderQueue.poll(3000L, TimeUnit.MILLISECONDS);
            }
        }
    }
}

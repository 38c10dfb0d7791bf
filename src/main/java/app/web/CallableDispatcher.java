/*
 * Runs one of several unrelated jobs through a single Callable, choosing the job by the integer
 * kind given at construction and casting the stored target to the type that job needs. Kind 0
 * builds a result from an ad web view's host context and client id. Kind 1 reopens an HTTP
 * download stream. Kind 2 connects a billing client and probes which API levels its service
 * answers. Kinds 3, 4 and 5 load a URI, read view signals and wrap a JS reply proxy. Any other
 * kind runs a background worker's task. The billing job reports through ConnectTask callbacks and
 * returns null from call().
 */
package app.web;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.v0_2;

import app.cache.ViewSignalSource;
import app.handlers.ReplyProxyHolder;

import com.google.android.gms.internal.ads.zzaun;
import com.google.android.gms.internal.ads.zzauo;
import com.google.android.gms.internal.play_billing.zzar;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzjs;
import com.google.firebase.storage.v_2;

import billing.BillingClient;
import billing.BillingResponses;
import billing.BillingResult;
import billing.ConnectTask;
import app.licensing.Licensing;
import billing.ServiceCallback;

import common.LineFitter;
import config.NetworkConfig;
import network.HttpRequest;
import network.HttpResponse;
import util.AdUtil;
import util.UtilState;
import work.BackgroundWorker;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * kind and target must agree: a target of the wrong class for its kind fails with
 * ClassCastException only when call() runs, not at construction.
 */
public final class CallableDispatcher implements Callable {
    public final int kind;
    public final Object target;

    public CallableDispatcher(Object _this, int _id) {
        this.kind = _id;
        this.target = _this;
    }

    @Override
    public final Object call() throws IOException {
        int res;
        long retryDelay;
        switch (this.kind) {
            case 0:
                AdWebView adWebView = (AdWebView) this.target;
                return new zzauo(zzaun.zzt(adWebView.host.context, adWebView.clientId, false));
            case 1:
                v_2 adOverlayInfoParcel = (v_2) this.target;
                adOverlayInfoParcel.m.d = false;
                HttpResponse httpResponse = adOverlayInfoParcel.t;
                // A connection left open by an earlier request is closed first. A null response or
                // a null connection is simply skipped.
                if (!(httpResponse == null || httpResponse.connection == null)) {
                    httpResponse.connection.disconnect();
                }
                v0_2 requestTarget = adOverlayInfoParcel.l.c();
                NetworkConfig NetworkCl = adOverlayInfoParcel.l.b.a;
                long j = adOverlayInfoParcel.q;
                HttpRequest httpRequest = new HttpRequest(requestTarget, NetworkCl);
                // Resume the download after the bytes already received
                if (j != 0) {
                    // With 1024 bytes already held, for example, the header reads bytes=1024-,
                    // asking for everything from offset 1024 on. At zero no header is sent and the
                    // full body is requested.
                    httpRequest.addHeader("Range", "bytes=" + j + "-");
                }
                // The new request is stored before it runs, so the checks below and any later
                // reopen see this request rather than the old one.
                adOverlayInfoParcel.t = httpRequest;
                adOverlayInfoParcel.m.a(httpRequest, false);
                adOverlayInfoParcel.o = adOverlayInfoParcel.t.resultCode;
                // A failure from this request takes precedence. Without one, the failure already
                // stored is kept, so an error from an earlier request still fails this call.
                Exception cause = adOverlayInfoParcel.t.exception;
                if (cause == null) {
                    cause = adOverlayInfoParcel.n;
                }
                adOverlayInfoParcel.n = cause;
                // Passes only when the status is 308 or in 200–299, no failure is stored, and h
                // equals 4. For example, 206 passes while 404 or 301 throws.
                if ((adOverlayInfoParcel.o != 308 && (adOverlayInfoParcel.o < 200 || adOverlayInfoParcel.o >= 300)) || adOverlayInfoParcel.n != null || adOverlayInfoParcel.h != 4) {
                    throw new IOException("Could not open resulting stream.");
                }
                String eTag = adOverlayInfoParcel.t.getResponseHeader("ETag");
                // A mismatch counts only when the server sent a non-empty ETag and one was stored
                // from an earlier response. The status is then rewritten to 409, so callers see a
                // conflict rather than the server's own code.
                if (!(TextUtils.isEmpty(eTag) || adOverlayInfoParcel.u == null || adOverlayInfoParcel.u.equals(eTag))) {
                    adOverlayInfoParcel.o = 409;
                    throw new IOException("The ETag on the server changed.");
                }
                // The latest ETag is remembered even when it is null or empty, and a null stored
                // value turns off the comparison on the next reopen.
                adOverlayInfoParcel.u = eTag;
                return adOverlayInfoParcel.t.stream;
            case 2:
                ConnectTask f2 = (ConnectTask) this.target;
                BillingClient bc = f2.client;
                Object lock = bc.lock;
                boolean connecting;
                synchronized (lock) {
                    // Nothing happens when the client is already in state 3. Whether it was in
                    // state 1 is captured under the lock as connecting and passed to every later
                    // callback.
                    if (bc.connectionState == 3) {
                        return null;
                    }
                    connecting = bc.connectionState == 1;
                }
                String accountName = null;
                Bundle extras = !TextUtils.isEmpty(accountName) ? new Bundle() : null;
                if (extras != null) {
                    extras.putString("accountName", null);
                }
                if (extras != null) {
                    zzc.zzc(extras, bc.versionName, bc.sessionId, bc.sessionStart);
                }
                // Reported when the probes end in an error, unless a scan below narrows it to
                // subscriptions or one-time products being unsupported.
                zzjs failureReason = zzjs.REASON_UNSPECIFIED;
                zzar service;
                // The service reference is read under the lock but used outside it, so every call
                // below goes through this local copy.
                synchronized (bc.lock) {
                    service = bc.service;
                }
                // With no service, the state is reset to 0 and the caller receives the
                // service-reset result, without any probe being made.
                if (service == null) {
                    bc.setConnectionState(0);
                    int attempt = f2.attempt;
                    zzjs resetReason = zzjs.SERVICE_RESET_TO_NULL;
                    BillingResult qVar = BillingResponses.serviceReset;
                    bc.logFailure(attempt, resetReason, qVar);
                    f2.deliverResult(qVar);
                    return null;
                }
                String sb = bc.context.getPackageName();
                try {
                    // First probe at level 25 for in-app items. An answer of zero takes the
                    // callback-based path below; any other answer falls through to scanning levels
                    // one by one.
                    res = service.zzb(25, sb, "inapp");
                } catch (Exception e2) {
                    f2.handleException(e2, connecting);
                    return null;
                }
                if (res == 0) {
                    Context context = bc.context;
                    synchronized (Licensing.class) {
                    }
                    synchronized (Licensing.class) {
                    }
                    synchronized (Licensing.class) {
                    }
                    Exception e;
                    synchronized (Licensing.class) {
                        retryDelay = 100;
                        e = null;
                    }
                    // Retry transient failures with exponential backoff, up to three retries
                    int retryCount = 0;
                    // retryCount runs from 0 to 3, giving four attempts. The delay doubles from
                    // 100 ms, so the waits are 100, 200 and 400 ms, far below the 60000 ms cap.
                    while (((long) retryCount) <= 3) {
                        try {
                            Bundle extraParams = new Bundle();
                            extraParams.putString("callingPackage", bc.context.getPackageName());
                            zzc.zzc(extraParams, bc.versionName, bc.sessionId, bc.sessionStart);
                            if (bc.pendingPurchasesConfig != null) {
                                extraParams.putBoolean("enablePendingPurchases", true);
                            }
                            String packageName = bc.context.getPackageName();
                            // On success, the outcome arrives later through ServiceCallback, which
                            // also receives the attempt number; call() returns at once.
                            service.zzq(25, packageName, extraParams, new ServiceCallback(bc, f2, connecting, retryCount));
                            return null;
                        } catch (SecurityException securityException) {
                            // A SecurityException is not retried and ends the attempts
                            // immediately.
                            f2.handleRetryFailure(securityException, connecting, retryCount);
                            return null;
                        } catch (Exception th) {
                            e = th;
                        }
                        // After the fourth failed attempt the loop stops without sleeping again.
                        if (retryCount == 3) {
                            break;
                        }
                        zzc.zzo("BillingClient", "Transient error during initialize(), retrying in " + retryDelay + "ms", e);
                        try {
                            Thread.sleep(retryDelay);
                        } catch (InterruptedException interrupted) {
                            // The interrupt flag is restored so code further up this thread can
                            // still see the interruption.
                            Thread.currentThread().interrupt();
                            f2.handleRetryFailure(interrupted, connecting, retryCount);
                            return null;
                        }
                        retryDelay = (long) Math.min(retryDelay * 2.0, 60000L);
                        retryCount++;
                    }
                    // Reached only after every attempt threw a non-security exception; e is the
                    // last of them and retryCount is 3.
                    f2.handleRetryFailure(e, connecting, retryCount);
                    return null;
                }
                int billingApiVersion = 29;
                int apiVersion = 29;
                int responseCode = 3;
                try {
                    // Levels are tried from 29 downward until the service returns 0. If 27 is the
                    // first to answer 0, for example, apiVersion stays 27 and subscriptions count
                    // as supported. If every level down to 3 fails, apiVersion becomes 0.
                    while (true) {
                        if (apiVersion < 3) {
                            apiVersion = 0;
                            break;
                        }
                        zzc.zzm("BillingClient", LineFitter.withNumber(apiVersion, "trying subs apiVersion: "));
                        responseCode = extras == null ? service.zzb(apiVersion, sb, "subs") : service.zzc(apiVersion, sb, "subs", extras);
                        if (responseCode == 0) {
                            zzc.zzm("BillingClient", LineFitter.withNumber(apiVersion, "highestLevelSupportedForSubs: "));
                            break;
                        }
                        apiVersion -= 1;
                    }
                    bc.subscriptionsSupported = apiVersion >= 3;
                    if (apiVersion < 3) {
                        failureReason = zzjs.SUBSCRIPTIONS_NOT_SUPPORTED;
                        zzc.zzm("BillingClient", "In-app billing API does not support subscription on this device.");
                    }
                    // The same downward scan for in-app items. If no level answers 0,
                    // highestLevelSupportedForInApp keeps the value it already had, and
                    // responseCode holds the answer from level 3.
                    for (; billingApiVersion >= 3; billingApiVersion--) {
                        String num = LineFitter.withNumber(billingApiVersion, "trying inapp apiVersion: ");
                        zzc.zzm("BillingClient", num);
                        responseCode = extras == null ? service.zzb(billingApiVersion, sb, "inapp") : service.zzc(billingApiVersion, sb, "inapp", extras);
                        if (responseCode == 0) {
                            bc.highestLevelSupportedForInApp = billingApiVersion;
                            zzc.zzm("BillingClient", "mHighestLevelSupportedForInApp: " + billingApiVersion);
                            break;
                        }
                    }
                    BillingClient.recordInAppLevel(bc, bc.highestLevelSupportedForInApp);
                    if (bc.highestLevelSupportedForInApp < 3) {
                        failureReason = zzjs.ONE_TIME_PRODUCT_NOT_SUPPORTED;
                        zzc.zzn("BillingClient", "In-app billing API version 3 is not supported on this device.");
                    }
                    BillingClient.recordResponseCode(bc, responseCode);
                } catch (Exception e2) {
                    f2.handleException(e2, connecting);
                    return null;
                }
                // Only the in-app scan's final answer decides the outcome, so a device without
                // subscription support still reports ok when in-app billing answers 0.
                if (responseCode == 0) {
                    f2.logSuccess(0, connecting);
                    f2.deliverResult(BillingResponses.ok);
                } else {
                    BillingResult error = BillingResponses.apiUnsupported;
                    // failureReason carries whichever unsupported case the scans found, or stays
                    // unspecified when neither did.
                    f2.logFailure(error, failureReason, null, connecting, 0);
                    f2.deliverResult(error);
                }
                return null;
            case 3:
                UtilState utilState = AdUtil.state;
                AdUtil adUtil = AdServices.instance.util;
                return AdUtil.loadUri((Uri) this.target);
            case 4:
                return ((ViewSignalSource) this.target).getViewSignals();
            case 5:
                JsReplyProxyBoundaryInterface replyProxy = (JsReplyProxyBoundaryInterface) this.target;
                // Each call wraps the proxy in a new holder, so two calls return two different
                // holders around the same proxy.
                ReplyProxyHolder replyProxyHolder = new ReplyProxyHolder();
                replyProxyHolder.replyProxy = replyProxy;
                return replyProxyHolder;
            default:
                BackgroundWorker worker = (BackgroundWorker) this.target;
                // invoked is set before the task starts, so it reads true even when the task
                // throws.
                worker.invoked.set(true);
                try {
                    // Lowers the running thread to background priority before the task runs, and
                    // the thread keeps that priority after call() returns.
                    android.os.Process.setThreadPriority(10);
                    worker.task.execute();
                    // Binder commands queued on this thread by the task are flushed to the kernel
                    // driver now rather than later.
                    Binder.flushPendingCommands();
                    return null;
                } catch (Throwable th) {
                    // failed is set, and the original throwable is rethrown unchanged.
                    worker.failed.set(true);
                    throw th;
                } finally {
                    // postResult(null) runs on both paths; on the error path it runs after failed
                    // has been set.
                    worker.postResult(null);
                }
        }
    }
}

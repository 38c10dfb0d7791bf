package app.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import app.flow.CollectorWrapper;
import app.flow.DataSource;

import scrolling.ItemLayoutParams;
import scrolling.PopupMenuBuilder;
import scrolling.ProjectHost;

import app.model.Translator;

import app.billing.TypedHolder;
import app.compat.TypedWrapper;
import app.compat2.ContentBuilder;
import app.compat2.ContentInfoHelper;
import app.compat2.ContentPayload;
import app.fido.Fido2Client;
import app.fido.SignResultCallback;
import app.handlers.CallbackAdapter;
import app.ui3.AdSignalUtils;
import app.ui3.BackgroundTask;
import app.ui3.CancelListener;
import app.ui3.NoteFilter;
import app.ui3.PlaybackCallback;

import collections.GrowableArray;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.internal.u_2;
import com.google.android.gms.internal.ads.zzapl;
import com.google.android.gms.internal.ads.zzapq;
import com.google.android.gms.internal.ads.zzbzt;
import com.google.android.gms.internal.fido.zzp;
import com.google.android.gms.internal.fido.zzs;
import com.google.android.gms.internal.play_billing.zzca;
import com.google.android.gms.internal.play_billing.zzjs;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.SongImportingActivity;
import com.sc.scorecreator.SongImportingOptionActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import continuation.ResumeTarget;

import editing.NoteBuffer;

import emoji.MetadataLoader;
import emoji.NamedThreadFactory;

import fragment.BaseActivity;
import fragment.FragmentRegistry;
import fragment.RecordDialog;

import functions.ContentAction;

import input.InputEventBatch;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import layout.NodeCoordinates;

import menu.MenuCallbacks;
import menu.MenuContainer;

import runtime.UnitValue;

import parcel.Bar;
import parcel.HostReference;
import parcel.ItemClickRelay;
import parcel.MenuSelectionHandler;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import app.ui4.SongPreviewController;

import parcel.model.RegistrationRequest;

import pointer.PointerNode;

import results.ActivityOutcome;
import results.ResultListener;

import state.DefaultState;

import datastore.DataStoreCoroutine;

import streams.DataStream;
import streams.SharedStream;
import streams.StreamCollector;

import suspension.SuspendState;

import toolbar.MenuClickBridge;

import tracking.ChangeMap;

import transform.UpdateTransform;

import v4.TextBuilder;

import windowing.WindowCallbackHolder;

/** Shared callback adapter; {@code kind} selects which role the delegate plays. */
public class ActionDispatcher implements DataStream, ProjectHost, ResultListener, zzapl, Translator, DataSource, MetadataLoader, Bar, NoteFilter, MenuCallbacks, u_2, CancelListener, PlaybackCallback, ContentBuilder {

    /**
     * Shared instance created on first getInstance call and then reused by every caller.
     */
    public static ActionDispatcher instance;
    public final int kind;
    public Object delegate;

    public ActionDispatcher(Object delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * Kind 12 only keeps the application context. Every other kind loads stored sign-in data and
     * parses the options saved for the default account. Malformed options JSON is skipped rather
     * than failing construction.
     */
    public ActionDispatcher(Context context, int kind) {
        this.kind = kind;
        if (kind != 12) {
            CallbackInfo storage = CallbackInfo.from(context);
            this.delegate = storage;
            storage.load();
            String accountId = storage.read("defaultGoogleSignInAccount");
            if (!TextUtils.isEmpty(accountId)) {
                String optionsJson = storage.read(CallbackInfo.key("googleSignInOptions", accountId));
                if (optionsJson != null) {
                    try {
                        GoogleSignInOptions.b(optionsJson);
                    } catch (JSONException ignored) {
                    }
                }
            }
        } else {
            this.delegate = context.getApplicationContext();
        }
    }

    /**
     * Kind 20 leaves delegate null. Kind 28 starts an empty GrowableArray with 16 PointerNode
     * slots. Any other kind gets a DefaultState.
     */
    public ActionDispatcher(int kind) {
        this.kind = kind;
        if (kind != 20) {
            if (kind != 28) {
                this.delegate = new DefaultState();
                return;
            } else {
                this.delegate = new GrowableArray(new PointerNode[16]);
                return;
            }
        }
    }

    public ActionDispatcher(EditText editText) {
        kind = 16;
        this.delegate = new NoteBuffer(editText);
    }

    public ActionDispatcher(Fido2Client fido2Client, RegistrationRequest registrationRequest) {
        kind = 21;
        this.delegate = registrationRequest;
    }

    public ActionDispatcher(ClipData clipData, int flags) {
        kind = 29;
        this.delegate = com.google.android.gms.internal.ads.d_2.j(clipData, flags);
    }

    public ActionDispatcher(TypedHolder typedHolder) {
        kind = 6;
        this.delegate = (zzca) typedHolder.value;
    }

    /**
     * Uses the application context so the singleton never holds on to an Activity. Kind 0 selects
     * the storage-loading constructor path.
     */
    public static synchronized ActionDispatcher getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        synchronized (ActionDispatcher.class) {
            if (instance == null) {
                instance = new ActionDispatcher(applicationContext, 0);
            }
        }
        return instance;
    }

    /**
     * Every child receives the event, because dispatch is called before the || test and so never
     * short-circuits. Returns true if at least one child handled it, and false for an empty list.
     */
    public boolean dispatchSelect(ChangeMap changes, NodeCoordinates stateHeader, InputEventBatch origTouch, boolean isInBounds) {
        GrowableArray children = (GrowableArray) this.delegate;
        int count = children.size;
        if (count <= 0) {
            return false;
        }
        Object[] items = children.items;
        int index = 0;
        boolean dispatched = false;
        do {
            if (((PointerNode) items[index]).dispatch(changes, stateHeader, origTouch, isInBounds) || dispatched) {
                dispatched = true;
            } else {
                dispatched = false;
            }
            index++;
        } while (index < count);
        return dispatched;
    }

    /**
     * The suspension marker must be passed through unchanged so the caller suspends. Any other
     * completion is reported as Unit.
     */
    @Override
    public Object collect(StreamCollector collector, ResumeTarget continuation) {
        Object result = ((SharedStream) this.delegate).collect(new CollectorWrapper(collector, 0), continuation);
        if (result == SuspendState.COROUTINE_SUSPENDED) {
            return result;
        }
        return UnitValue.INSTANCE;
    }

    /**
     * The delegate must be the RegistrationRequest set by the Fido2Client constructor.
     */
    @Override
    public void accept(Object client, Object completionSource) {
        ((zzs) ((zzp) client).getService()).zzc(new SignResultCallback((TaskCompletionSource) completionSource), (RegistrationRequest) this.delegate);
    }

    @Override
    public void setLinkUri(Uri uri) {
        ContentInfoHelper.applyLinkUri((ContentInfo.Builder) this.delegate, uri);
    }

    @Override
    public DataStream getData() {
        return ((DataSource) this.delegate).getData();
    }

    @Override
    public Object updateData(ContentAction contentAction, DataStoreCoroutine dataStoreCoroutine) {
        return ((DataSource) this.delegate).updateData(new UpdateTransform(contentAction, null), dataStoreCoroutine);
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoHelper.applyExtras((ContentInfo.Builder) this.delegate, bundle);
    }

    @Override
    public void setFlags(int flags) {
        com.google.android.gms.internal.ads.d_2.x((ContentInfo.Builder) this.delegate, flags);
    }

    /**
     * Zero core threads, at most one worker, and a 15 s keep-alive. The single init thread exits
     * once idle, and the executor is handed to the task.
     */
    @Override
    public void initEmojiCompat(AdSignalUtils adSignalUtils) {
        NamedThreadFactory threadFactory = new NamedThreadFactory("EmojiCompatInitializer");
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new BackgroundTask(this, adSignalUtils, threadPoolExecutor, 1));
    }

    @Override
    public void onResult(Object result) {
        switch (this.kind) {
            case 7:
                ProxyBillingActivityV2 activity = (ProxyBillingActivityV2) this.delegate;
                ActivityOutcome outcome = (ActivityOutcome) result;
                // Fails with NullPointerException here if the delegate activity is null.
                activity.getClass();
                int resultCode = outcome.resultCode;
                Intent intent = outcome.data;
                Bundle extras = intent == null ? null : intent.getExtras();
                // Any code other than -1 (RESULT_OK) attaches error details. A Bundle is created
                // when the result intent carried no extras, so those details always have somewhere
                // to go.
                if (resultCode != -1) {
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    com.google.android.gms.internal.play_billing.zzc.zzn("ProxyBillingActivityV2", "External offer flow finished with resultCode: " + resultCode);
                    extras.putInt("INTERNAL_LOG_ERROR_REASON", zzjs.ERROR_IN_ACTIVITY_RESULT.zza());
                    extras.putString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS", "External offer flow finished with error resultCode: " + resultCode);
                }
                // The billing response code is read from the intent independently of the activity
                // resultCode.
                int responseCode = com.google.android.gms.internal.play_billing.zzc.zzi(intent, "ProxyBillingActivityV2").a;
                ResultReceiver resultReceiver = activity.K;
                if (resultReceiver != null) {
                    resultReceiver.send(responseCode, extras);
                } else {
                    com.google.android.gms.internal.play_billing.zzc.zzn("ProxyBillingActivityV2", "External offer flow result receiver is null");
                }
                if (responseCode != 0) {
                    com.google.android.gms.internal.play_billing.zzc.zzn("ProxyBillingActivityV2", "External offer flow finished with billing responseCode: " + responseCode);
                }
                // The activity finishes whether or not a receiver was present to get the result.
                activity.finish();
                return;
            default:
                ActivityOutcome senderOutcome = (ActivityOutcome) result;
                FragmentRegistry registry = (FragmentRegistry) this.delegate;
                // Results are matched to launched senders in FIFO order. A null poll means no
                // sender is pending, so the result is dropped.
                RecordDialog recordDialog = (RecordDialog) registry.pendingIntentSenders.pollFirst();
                if (recordDialog == null) {
                    Log.w("FragmentManager", "No IntentSenders were started for " + this);
                    return;
                }
                String who = recordDialog.who;
                int requestCode = recordDialog.requestCode;
                BaseActivity fragment = registry.fragmentStore.findByWho(who);
                if (fragment == null) {
                    Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who);
                    return;
                } else {
                    fragment.onActivityResult(requestCode, senderOutcome.resultCode, senderOutcome.data);
                    return;
                }
        }
    }

    @Override
    public void onModeChange(MenuContainer menu) {
        TypedHolder holder = ((ActionMenuView) this.delegate).E;
        if (holder != null) {
            holder.onModeChange(menu);
        }
    }

    @Override
    public View getChildAtIndex(int index) {
        return ((PopupMenuBuilder) this.delegate).getChildAt(index);
    }

    @Override
    public int getCurrentPosition() {
        return ((PopupMenuBuilder) this.delegate).paddingTop();
    }

    /**
     * End of the scrollable area. For example, height 500 with bottom padding 20 gives 480.
     */
    @Override
    public int getScrollRange() {
        PopupMenuBuilder builder = (PopupMenuBuilder) this.delegate;
        return builder.height - builder.paddingBottom();
    }

    @Override
    public void zza(zzapq error) {
        ((zzbzt) this.delegate).zzd(error);
    }

    /**
     * Holds the storage lock so the clear cannot interleave with other access that takes the same
     * lock. apply() writes to disk asynchronously.
     */
    public synchronized void clearPreferences() {
        CallbackInfo callbackInfo = (CallbackInfo) this.delegate;
        ReentrantLock reentrantLock = callbackInfo.lock;
        reentrantLock.lock();
        try {
            callbackInfo.preferences.edit().clear().apply();
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Walks backwards so removeAt never shifts an entry that has not been visited yet. Nodes with
     * no pointer ids left are removed.
     */
    public void pruneFinished(InputEventBatch origTouch) {
        GrowableArray children = (GrowableArray) this.delegate;
        for (int index = children.size - 1; -1 < index; index--) {
            if (((PointerNode) children.items[index]).pointerIds.size == 0) {
                children.removeAt(index);
            }
        }
    }

    /** Reads the whole stream, up to 10 MiB, and completes the task with its bytes. */
    public void readToResult(BufferedInputStream stream) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int total = 0;
            while (true) {
                int read = stream.read(buffer, 0, 16384);
                if (read == -1) {
                    break;
                }
                total += read;
                // On overflow the task is never completed, and the stream is still closed by the
                // finally block.
                if (total > 10485760L) {
                    Log.e("StorageReference", "the maximum allowed buffer size was exceeded.");
                    throw new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded.");
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            ((TaskCompletionSource) this.delegate).setResult(output.toByteArray());
        } finally {
            stream.close();
        }
    }

    /**
     * The index advances only for kept nodes. removeAt shifts the next node into the current slot,
     * so nothing is skipped. Detached nodes are released before they are removed.
     */
    public void dispatchUpdates() {
        GrowableArray children = (GrowableArray) this.delegate;
        int index = 0;
        while (index < children.size) {
            PointerNode node = (PointerNode) children.items[index];
            if (node.node.isAttached) {
                index++;
                node.refresh();
            } else {
                node.release();
                children.removeAt(index);
            }
        }
    }

    /**
     * Looks the attribute up with no namespace. Returns null when the attribute is absent.
     */
    @Override
    public String translate(String name) {
        return ((XmlPullParser) this.delegate).getAttributeValue(null, name);
    }

    /**
     * Outer top edge including decoration and margin. For example, top 100, inset 8 and margin 4
     * give 88.
     */
    @Override
    public int getTopOffset(View view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ItemLayoutParams) view.getLayoutParams();
        return view.getTop() - ((ItemLayoutParams) view.getLayoutParams()).decorInsets.top - marginLayoutParams.topMargin;
    }

    @Override
    public boolean isPlayable(int position) {
        return UIMusicStaff.isNextMeasureStartingAt((UIMusicStaff) this.delegate, position);
    }

    /**
     * Kinds 22, 23, 24 and 26 map to their own activities. Every other kind expects a
     * HostReference whose host is finished.
     */
    @Override
    public void onCancel() {
        switch (this.kind) {
            case 22:
                ((ExportActivity) this.delegate).finish();
                return;
            case 23:
                ((NewSongActivity) this.delegate).finish();
                return;
            case 24:
                ((SongPreviewController) this.delegate).activity.finish();
                return;
            case 26:
                ((SongImportingActivity) this.delegate).finish();
                return;
            default:
                ((SongImportingOptionActivity) ((HostReference) this.delegate).host).finish();
                return;
        }
    }

    @Override
    public void onFinished() {
        ((SongPreviewController) this.delegate).activity.accompanimentMixer.setPlaying(false);
    }

    /**
     * Playback is stopped before the failure alert is shown.
     */
    @Override
    public void onStop() {
        SongPreviewController songPreviewController = (SongPreviewController) this.delegate;
        songPreviewController.activity.accompanimentMixer.setPlaying(false);
        SongEditingActivity songEditingActivity = songPreviewController.activity;
        AdSignalUtils.showAlertDialog(songEditingActivity, songEditingActivity.getString(R.string.accompaniment_preview_failed), null);
    }

    /**
     * Outer bottom edge. For example, bottom 200, inset 8 and margin 4 give 212.
     */
    @Override
    public int getBottomOffset(View view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ItemLayoutParams) view.getLayoutParams();
        return view.getBottom() + ((ItemLayoutParams) view.getLayoutParams()).decorInsets.bottom + marginLayoutParams.bottomMargin;
    }

    @Override
    public boolean isRecordable(int position) {
        UIMusicStaff musicStaff = (UIMusicStaff) this.delegate;
        int staffColor = UIMusicStaff.DEFAULT_STAFF_COLOR;
        return musicStaff.containsActiveNote(position);
    }

    /**
     * Wraps the built ContentInfo. The delegate must be a ContentInfo.Builder, as all the content
     * setters also require.
     */
    @Override
    public ContentPayload build() {
        return new ContentPayload(new TypedWrapper(((ContentInfo.Builder) this.delegate).build()));
    }

    @Override
    public boolean onItemSelected(MenuContainer menu, MenuItem menuItem) {
        ItemClickRelay listener = ((ActionMenuView) this.delegate).J;
        boolean handled = false;
        if (listener != null) {
            Toolbar toolbar = (Toolbar) ((MenuClickBridge) listener).owner;
            // Any registered provider makes this throw before the window callback is reached.
            Iterator it = ((CopyOnWriteArrayList) toolbar.P.providers).iterator();
            if (it.hasNext()) {
                throw TextBuilder.unexpectedItem(it);
            }
            MenuSelectionHandler selectionHandler = com.sc.scorecreator.R;
            if (selectionHandler != null) {
                // Feature id 0 is passed with the item. Only a true result from the window
                // callback reports the selection as handled.
                handled = ((WindowCallbackHolder) ((CallbackAdapter) selectionHandler).target).windowCallback.onMenuItemSelected(0, menuItem);
            }
            if (handled) {
                return true;
            }
        }
        return false;
    }
}

package app.score;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.ads.AdRequestData;
import app.auth.RecaptchaConfigException;
import app.billing.TypedHolder;
import app.handlers.ClipTimeMapper;
import app.notes.Note;
import app.notes.NoteUtils;
import app.notes.TranscriptionSession;
import app.provider.IndexedProvider;
import app.provider.ProvidedItem;
import app.purchases.Licensing;
import app.purchases.PurchaseInfo;
import app.purchases.PurchaseListener;
import app.recaptcha.RecaptchaHandler;
import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.ui4.UiRunnable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.common.internal.n_2;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;
import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import layout.NoteEditorView;

/**
 * One adapter serves several callback roles. type selects the behaviour where a method branches on
 * it, and target holds the object each role casts to. A method invoked for the wrong role fails
 * with a ClassCastException.
 */
public final class CallbackAdapter implements NotesPickerListener, PurchaseListener, ResultCallback, Continuation, IndexedProvider {
    public final int type;

    public final Object target;

    public CallbackAdapter(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    /**
     * Ad-request role (type 5). It starts with one registered test device, which addAdMobExtras
     * may remove again.
     */
    public CallbackAdapter() {
        this.type = 5;
        this.target = new AdRequestData();
        ((AdRequestData) this.target).testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
    }

    /**
     * Recaptcha role (type 6). Only the action is kept; the handler is checked for null but not
     * stored.
     */
    public CallbackAdapter(RecaptchaHandler handler, RecaptchaAction action) {
        this.type = 6;
        this.target = action;
        Objects.requireNonNull(handler);
    }

    @Override
    public void onPurchasesUpdated(List purchases) {
        // Syncs local period flags with the purchases the billing client reports. It then either
        // shows the fully licensed state or queries product details for the upgrade screen.
        InfoFragment p = (InfoFragment) this.target;

        boolean hadMonthly = false;
        boolean hadThreeMonths = false;
        boolean hadYear = false;
        for (PurchaseInfo purchase : (List<PurchaseInfo>) purchases) {
            // A suspended purchase only raises an alert. Its products are not activated, so its
            // period flag is cleared below as if it were absent.
            if (purchase.json.optBoolean("suspended")) {
                String Msg = "Purchase is suspended";
                AdSignalUtils.showAlertDialog(p.getHostContext(), Msg, null);
            } else {
                Iterator productIterator = purchase.getProductIds().iterator();
                while (productIterator.hasNext()) {
                    String sku = (String) productIterator.next();
                    // Product ids compare case-insensitively, and ids that match none of these
                    // branches are ignored.
                    if ("scorecreator.fullversion.onemonth".equalsIgnoreCase(sku)) {
                        Licensing.activateProduct(sku);
                        hadMonthly = true;
                    } else if ("scorecreator.fullversion.threemonths".equalsIgnoreCase(sku) || "scorecreator.fullversion.basic.3months".equalsIgnoreCase(sku)) {
                        Licensing.activateProduct(sku);
                        hadThreeMonths = true;
                    } else if ("scorecreator.fullversion.oneyear".equalsIgnoreCase(sku) || "scorecreator.fullversion.basic.1y".equalsIgnoreCase(sku)) {
                        Licensing.activateProduct(sku);
                        hadYear = true;
                    }
                }
            }
        }

        // A period with no active reported purchase has its flag cleared, but only when that
        // product was stored before, so no key is written for periods never bought. commit()
        // writes synchronously, before the licensing checks below run.
        if (!hadMonthly) {
            SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", 0);
            if (prefs.contains("one_month_full_version")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("one_month_active", false);
                edit.commit();
            }
        }

        if (!hadThreeMonths) {
            SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", 0);
            if (prefs.contains("three_month_full_version") || prefs.contains("three_month_full_version_basic")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("three_months_active", false);
                edit.commit();
            }
        }
        if (!hadYear) {
            SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", 0);
            if (prefs.contains("one_year_full_version") || prefs.contains("one_year_full_version_basic")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("one_year_active", false);
                edit.commit();
            }
        }

        // With both tiers active nothing is left to offer, so only the UI update is posted and no
        // product queries are made.
        if (Licensing.isBasicSubscriptionActive() && Licensing.isFullVersionActive()) {
            p.upgradeButton.post(new PlaybackStateRunnable(p, 2));
        } else {
            if (Licensing.isBasicSubscriptionActive()) {
                TextView subText = (TextView) p.rootView.findViewById(R.id.txtCurrentBasicSubscription);
                SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", 0);
                // The label prefers the one-year period over three months.
                if (prefs.getBoolean("one_year_active", false)) {
                    subText.setText(AppSettings.appContext.getText(R.string.full_version_1_year) + " (" + AppSettings.appContext.getText(R.string.your_current_basic_product) + ")");
                } else if (prefs.getBoolean("three_months_active", false)) {
                    subText.setText(AppSettings.appContext.getText(R.string.full_version_3_months) + " (" + AppSettings.appContext.getText(R.string.your_current_basic_product) + ")");
                } else {
                    subText.setText(AppSettings.appContext.getText(R.string.full_version_1_year) + " (" + AppSettings.appContext.getText(R.string.your_current_basic_product) + ")");
                }
                p.oneYearBasicButton.setVisibility(View.GONE);
                p.threeMonthBasicButton.setVisibility(View.GONE);
            }
            // The one-time product and the subscriptions are queried separately, each with its own
            // callback.
            ArrayList productDetailsList = new ArrayList();

            n_2 productDetailList = new n_2();
            productDetailList.a = "scorecreator.fullversion";
            productDetailList.b = "inapp";
            productDetailsList.add(productDetailList.a());

            TypedHolder holder = new TypedHolder(7, false);
            holder.setProductList(productDetailsList);
            ActionDispatcher queryProductDetailsParams = holder.buildProductDetails();

            p.billingClient.queryProductDetails(queryProductDetailsParams, new PlaybackController(p, 0));

            ArrayList productDetailsList2 = new ArrayList();

            n_2 aProductDetail = new n_2();
            aProductDetail.a = "scorecreator.fullversion.onemonth";
            aProductDetail.b = "subs";
            productDetailsList2.add(aProductDetail.a());

            aProductDetail = new n_2();
            aProductDetail.a = "scorecreator.fullversion.threemonths";
            aProductDetail.b = "subs";
            productDetailsList2.add(aProductDetail.a());

            aProductDetail = new n_2();
            aProductDetail.a = "scorecreator.fullversion.oneyear";
            aProductDetail.b = "subs";
            productDetailsList2.add(aProductDetail.a());

            // Basic plans are offered only while no basic subscription is active.
            if (!Licensing.isBasicSubscriptionActive()) {
                aProductDetail = new n_2();
                aProductDetail.a = "scorecreator.fullversion.basic.3months";
                aProductDetail.b = "subs";
                productDetailsList2.add(aProductDetail.a());

                aProductDetail = new n_2();
                aProductDetail.a = "scorecreator.fullversion.basic.1y";
                aProductDetail.b = "subs";
                productDetailsList2.add(aProductDetail.a());
            }

            TypedHolder holder2 = new TypedHolder(7, false);
            holder2.setProductList(productDetailsList2);
            ActionDispatcher queryProductDetailsParams2 = holder2.buildProductDetails();

            p.billingClient.queryProductDetails(queryProductDetailsParams2, new ClipTimeMapper(p, 28));

            p.upgradeButton.post(new UiRunnable(this, 4));
        }
    }

    @Override
    public void onClosed() {
        // Type 3 targets a MidiRollDialog; every other type targets a PianoRollDialog.
        switch (this.type) {
            case 3: {
                MidiRollDialog md = (MidiRollDialog) this.target;
                md.stopListening();
                NoteEditorView editor = md.noteEditor;
                boolean changed = false;
                for (Note n : editor.getNotes()) {
                    // Every note is snapped to the roll grid. The layout is refreshed only if a
                    // tick moved, but an undo state is pushed either way.
                    int s = md.rollSettings.snap(n.tick);
                    if (s != n.tick) {
                        n.tick = s;
                        changed = true;
                    }
                }
                if (changed) {
                    editor.refreshLayout();
                }
                md.pushUndoState();
                break;
            }
            default: {
                PianoRollDialog dialog = (PianoRollDialog) this.target;
                dialog.stopListening();
                NoteEditorView noteEditor = dialog.noteEditor;
                if (noteEditor.getSelectedNote() != null) {
                    // Notes in the same group as a selected note take over its tick and duration.
                    for (Note n : noteEditor.getSelectedNotes()) {
                        int index = PianoRollDialog.gridIndexOf(n);
                        for (Note harmony : noteEditor.getNotes()) {
                            if (harmony != n) {
                                if (PianoRollDialog.gridIndexOf(harmony) == index) {
                                    harmony.tick = n.tick;
                                    harmony.duration = n.duration;
                                }
                            }
                        }
                    }
                    noteEditor.refreshLayout();
                }
                // Notes are committed even when nothing was selected.
                dialog.commitNotes();
            }
        }
    }

    public void addAdMobExtras(Bundle bundle) {
        AdRequestData request = (AdRequestData) this.target;
        // The bundle is keyed by the adapter class name, so a later call replaces the earlier
        // extras.
        request.networkExtras.putBundle(AdMobAdapter.class.getName(), bundle);
        // Live ads on the emulator: the emulator is no longer a test device.
        if (AdMobAdapter.class.equals(AdMobAdapter.class) && bundle.getBoolean("_emulatorLiveAds")) {
            request.testDevices.remove("B3EEABB8EE11C2BE770B684D95219ECB");
        }
    }

    @Override
    public void onNotesPicked(int measures, List notes) {
        AudioRecordingDialog ctx = (AudioRecordingDialog) this.target;
        TranscriptionSession session = ctx.session;
        // Notes are sorted by tick before their durations are clipped and before the session
        // splits them into the picked number of measures. Only staffs 1 and 2 are clipped.
        List picked = NoteUtils.copyNotes(notes);
        ArrayList sorted = NoteUtils.sortedByTick(picked);
        NoteUtils.clipNoteDurations(NoteUtils.filterByStaff(sorted, 1), 0);
        NoteUtils.clipNoteDurations(NoteUtils.filterByStaff(sorted, 2), 0);
        session.notes = sorted;
        session.splitMeasures(measures);
        ctx.showRecordingView();
        ctx.refreshViews();
    }

    @Override
    public ProvidedItem get(int index) {
        // Every index yields the same target.
        return (ProvidedItem) this.target;
    }

    @Override
    public void onSelected(Note note) {
        switch (this.type) {
            case 3: {
                ((MidiRollDialog) this.target).updateVelocityControls(note);
                break;
            }
            default: {
                ((PianoRollDialog) this.target).updateVelocityUi(note);
            }
        }
    }

    @Override
    public void onCancel() {
        ((AudioRecordingDialog) this.target).showRecordingView();
    }

    @Override
    public Object then(Task task) {
        boolean isSuccessful = task.isSuccessful();
        if (isSuccessful) {
            RecaptchaTasksClient client = (RecaptchaTasksClient) task.getResult();
            return client.executeTask((RecaptchaAction) this.target);
        } else {
            Exception e = task.getException();
            com.google.android.gms.common.internal.e0_2.h(e);
            if (e instanceof RecaptchaConfigException) {
                if (Log.isLoggable("RecaptchaHandler", 4)) {
                    Log.i("RecaptchaHandler", "Ignoring error related to fetching recaptcha config - " + e.getMessage());
                }
                return Tasks.forResult("");
            } else {
                return Tasks.forException(e);
            }
        }
    }
}

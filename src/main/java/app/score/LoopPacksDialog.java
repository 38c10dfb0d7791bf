/*
 * Shows the loop-pack screen and runs each pack's action. show() builds the views and sizes the
 * window from the pack count. It then registers the dialog as a LoopLibrary listener, fills the
 * usage line and loads the pack list on a background thread. onPackAction chooses by the library's
 * status code: it removes a pack, confirms a delete, or checks the licence, duplicates and free
 * space before queuing a DownloadManager download. Library changes come back through
 * onPacksChanged, which refreshes the usage line and the list.
 */
package app.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.licensing.Licensing;
import app.dialog.ClickDispatcher;
import app.loops.LoopLibrary;
import app.loops.PackInfo;
import app.loops.PackPoller;
import app.loops.PacksChangeListener;
import music.Localization;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.model.DispatchAdapter;
import app.util.compat.BackgroundTaskRunnable;
import app.ui4.DialogActionListener;

import com.sc.scorecreator.R;

import java.io.File;

/**
 * The "Loop packs" screen.
 *
 * <p>Lists the loop packs with a per-pack download / delete action, and reports how much
 * room the installed packs and banks use. Downloads are queued with
 * {@link android.app.DownloadManager}.
 *
 * <p>Layout: icon and title, hint line, scrollable list, usage line and a primary
 * "Done" button.
 */
public final class LoopPacksDialog extends Dialog implements PacksChangeListener {

    /**
     * The adapter is attached to the ListView in show() and refreshed in onPacksChanged.
     */
    public final LoopListAdapter adapter = new LoopListAdapter(this, 1);

    /** When set, the usage line starts with the offline note. */
    public boolean offline;

    /**
     * Null until show() builds it, so updateUsage and onPacksChanged need show() to have run
     * first.
     */
    public TextView usageLabel;
    public ListView list;

    /** Runs a pack's action, based on its current status. */
    public static void onPackAction(final Context ctx, final PackInfo pack) {
        // Status 2 does nothing, 1 removes the pack at once, 3 asks before deleting, and any other
        // value starts a download.
        LoopLibrary lib = LoopLibrary.getInstance();
        switch (lib.getStatus(pack)) {
            case 2:
                break;
            case 1:
                lib.removePack(pack);
                break;
            case 3: {
                // Sound banks and loop packs get different confirmation texts, both formatted with
                // the pack's display name.
                final int what = pack.isSoundBank()
                        ? R.string.packs_ask_delete_bank
                        : R.string.packs_ask_delete_loops;
                // The display name is the localized string for pack.path, and the pack id is used
                // when no such string exists.
                final String label = Localization.lookupStringResource(pack.path);
                final String name = label != null ? label : pack.id;
                new AlertDialog.Builder(ctx)
                        .setMessage(ctx.getString(what, name))
                        .setPositiveButton(R.string.packs_delete,
                                new DialogActionListener(pack, 3))
                        .setNegativeButton(R.string.question_cancel, null)
                        .show();
                break;
            }
            default:
                // Downloading a pack is a Full Version feature.
                if (!Licensing.isFullVersion()) {
                    String msg = ctx.getString(R.string.feature_only_available_full_version);
                    // The loop walks down the ContextWrapper chain until it reaches an Activity;
                    // if none is found, no alert is shown.
                    Context host = ctx;
                    while (host instanceof ContextWrapper
                            && !(host instanceof Activity)) {
                        host = ((ContextWrapper) host).getBaseContext();
                    }
                    if (host instanceof Activity) {
                        AdSignalUtils.showAlertDialog((Activity) host, msg, null);
                    }
                    break;
                }
                String failure = null;
                boolean interactive;
                // The lock on lib is the same one held when the ids are recorded below, so the
                // check and the record both see a consistent set of maps.
                synchronized (lib) {
                    interactive = !lib.downloadIds.containsKey(pack.id)
                            && !lib.activeIds.contains(pack.id);
                }
                // A pack that is already queued or active is neither queued again nor reported as
                // an error.
                if (interactive) {
                    // Refuse before queuing if the device cannot hold the pack.
                    try {
                        // The directory is created first so StatFs is given an existing path.
                        lib.directory.mkdirs();
                        StatFs fs = new StatFs(lib.directory.getPath());
                        long free = fs.getAvailableBytes();
                        // The download, the unpacked data and a headroom of 50 MiB (52,428,800
                        // bytes, computed as long) must all fit. For example, a 100 MB download
                        // that unpacks to 300 MB needs 450 MB free.
                        if (free < pack.downloadSize + pack.unpackedSize
                                        + 50L * 1024 * 1024) {
                            failure = "packs.error.space";
                        }
                    } catch (RuntimeException ignore) {
                        // A filesystem we cannot measure: carry on.
                    }
                    if (failure == null) {
                        // The download service and destination come from AppSettings.appContext,
                        // not from ctx.
                        Context app = AppSettings.appContext;
                        DownloadManager dm =
                                (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
                        File dir = app.getExternalFilesDir("LoopLibraryDownloads");
                        // A missing download service or missing external files directory is
                        // reported with the network error key.
                        if (dm == null || dir == null) {
                            failure = "packs.error.network";
                        } else {
                            // For an id of "drums" at revision 3, the file is "drums-3.zip"; the
                            // return value of the delete is not checked.
                            String fileName = pack.id + "-" + pack.revision + ".zip";
                            new File(dir, fileName).delete(); // remove a previous copy
                            DownloadManager.Request req = new DownloadManager.Request(
                                    Uri.parse("https://cdn.example/loop-library/v1/" + pack.title));
                            String title = Localization.lookupStringResource(pack.path);
                            req.setTitle(title != null ? title : pack.id);
                            req.setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE);
                            req.setDestinationInExternalFilesDir(
                                    app, "LoopLibraryDownloads", fileName);
                            // The id stays -1 only if enqueue throws, and failure is then set, so
                            // -1 is never recorded.
                            long id = -1;
                            try {
                                id = dm.enqueue(req);
                            } catch (RuntimeException ex) {
                                failure = "packs.error.network";
                            }
                            if (failure == null) {
                                synchronized (lib) {
                                    // Under the lock, the download id is recorded, progress is set
                                    // to 0.0 and any stored status for the pack is cleared.
                                    lib.downloadIds.put(pack.id, id);
                                    lib.pendingDownloads.put(pack.id, 0.0);
                                    lib.statuses.remove(pack.id);
                                }
                                // The saved entry has the form id:revision:checksum:downloadId and
                                // is keyed by the pack id.
                                lib.updateDownloadPrefs(
                                        pack.id + ":" + pack.revision + ":"
                                                + pack.checksum + ":" + id, pack.id);
                                lib.notifyListeners();
                                // The changed flag lets only the first download post a PackPoller;
                                // later downloads skip posting while it stays set.
                                if (!lib.changed) {
                                    lib.changed = true;
                                    lib.getHandler().post(
                                            new PackPoller(lib, 0));
                                }
                            }
                        }
                    }
                }
                if (failure != null) {
                    // failure holds a string key; its localized text replaces it when one exists,
                    // otherwise the raw key is shown.
                    String msg = failure;
                    String text = Localization.lookupStringResource(failure);
                    if (text != null) {
                        msg = text;
                    }
                    Context host = ctx;
                    while (host instanceof ContextWrapper
                            && !(host instanceof Activity)) {
                        host = ((ContextWrapper) host).getBaseContext();
                    }
                    if (host instanceof Activity) {
                        AdSignalUtils.showAlertDialog((Activity) host, msg, null);
                    }
                }
                break;
        }
    }

    public LoopPacksDialog(Context ctx) {
        super(ctx);
    }

    /** A quiet single-line hint, in the shared label colour. */
    public static TextView createHintView(Context ctx) {
        TextView tv = new TextView(ctx);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setTextColor(Color.argb(0x99, 0x3c, 0x3c, 0x43));
        return tv;
    }

    /**
     * Called through the library's listeners, as when notifyListeners runs after a download is
     * queued.
     */
    @Override public final void onPacksChanged() {
        updateUsage();
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts dp to pixels with rounding: at density 2.0, dp(16) is 32; at 1.5, dp(5) is 7.5 and
     * rounds to 8.
     */
    public final int dp(float v) {
        return Math.round(v * getContext().getResources().getDisplayMetrics().density);
    }

    /** Refresh the size line and the offline note from the library's current state. */
    public final void updateUsage() {
        Context ctx = getContext();
        LoopLibrary lib = LoopLibrary.getInstance();
        // The total adds the packs folder under the library directory to the banks folder under
        // the app's files directory.
        long packBytes = LoopLibrary.sizeOf(new File(lib.directory, "packs"));
        long bytes = LoopLibrary.sizeOf(
                new File(AppSettings.appContext.getFilesDir(), "LoopLibrary/banks")) + packBytes;
        StringBuilder sb = new StringBuilder();
        // The offline note comes first, and the newline is added only when the size line follows
        // it.
        if (offline) {
            sb.append(ctx.getString(R.string.packs_offline));
        }
        if (bytes > 0) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(ctx.getString(R.string.packs_used,
                    Formatter.formatShortFileSize(ctx, bytes)));
        }
        usageLabel.setText(sb);
        // With no offline note and zero bytes the text is empty, so the label is hidden.
        usageLabel.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override public final void show() {
        Context ctx = getContext();
        // Point the shared context at this dialog's context.
        if (ctx != null) {
            Localization.appContext = ctx;
        }
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.songs_dialog_bg);
        root.setPadding(dp(16), dp(14), dp(16), dp(14));

        // Title: icon + label.
        LinearLayout title = new LinearLayout(ctx);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.tool_loops);
        icon.setBackgroundResource(R.drawable.songs_dialog_icon_bg);
        icon.setPadding(dp(5), dp(5), dp(5), dp(5));
        title.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView heading = new TextView(ctx);
        heading.setText(R.string.packs_title);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setTextColor(ctx.getColor(R.color.sc_text));
        // Zero width with weight 1 lets the heading fill the row beside the icon.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        hp.setMarginStart(dp(10));
        title.addView(heading, hp);
        root.addView(title);

        TextView hint = createHintView(ctx);
        hint.setText(R.string.packs_intro);
        hint.setPadding(0, dp(8), 0, dp(4));
        root.addView(hint);

        list = new ListView(ctx);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setAdapter(adapter);
        // A zero height with weight 1 gives the list only the space left over, so the usage line
        // and button stay on screen.
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        usageLabel = createHintView(ctx);
        usageLabel.setPadding(0, dp(6), 0, 0);
        root.addView(usageLabel);

        Button done = new Button(ctx);
        done.setText(R.string.done);
        done.setAllCaps(false);
        done.setStateListAnimator(null);
        done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        done.setTextColor(ctx.getColor(R.color.sc_on_brand));
        done.setBackgroundResource(R.drawable.songs_dialog_button_primary);
        done.setOnClickListener(new ClickDispatcher(this, 11));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        bp.topMargin = dp(10);
        root.addView(done, bp);

        setContentView(root);

        // The width is the smaller of 440dp and the screen width minus 24dp. The height is 54dp
        // per pack, counting at least 2, plus 220dp, and is capped at the screen height minus
        // 48dp. At density 2 with 5 packs, the height is 5×108+440 = 980px, which stays under the
        // cap on a 1600px screen.
        final int wdp = 440;
        final int rowDp = 54;

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            int desired = Math.min(dp(wdp), dm.widthPixels - dp(24));
            int rows = Math.max(2, LoopLibrary.getInstance().getPacks().size());
            int desiredH = (rows * dp(rowDp)) + dp(220);
            int height = Math.min(dm.heightPixels - dp(48), desiredH);
            getWindow().setLayout(desired, height);
        }

        LoopLibrary lib = LoopLibrary.getInstance();
        // The dialog is registered before the list loads, so changes made by the background load
        // reach onPacksChanged.
        lib.addListener(this);
        setOnDismissListener(new PackDialogDismissListener(this, lib));

        // usageLabel exists at this point, so the usage line can be filled before the pack list
        // arrives.
        updateUsage();
        // Load the pack list off the UI thread.
        DispatchAdapter callback = new DispatchAdapter(this, 20);
        // The list task runs on its own named thread and reports back through a DispatchAdapter
        // bound to this dialog.
        new Thread(new BackgroundTaskRunnable(3, lib, callback),
                "LoopPacksList").start();

        // The dialog is shown only after its content, window size and listener are in place.
        super.show();
    }
}

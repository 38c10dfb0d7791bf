/*
 * Keeps the catalogue of downloadable loop packs and sound banks, and tracks which are installed,
 * downloading or active. The constructor loads installed.json and packs.json from its directory
 * and falls back to the index bundled in the app assets, with parsePacks validating every entry.
 * Static helpers read and fetch text, hash files, unzip archives with path checks, write text
 * through a .part file and delete trees. Instance state is guarded by the object's monitor, while
 * listener callbacks run outside it. getInstance builds one shared instance under the app's files
 * directory.
 */
package app.loops;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.model.EventFilter;
import app.ui3.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoopLibrary {
    public static LoopLibrary instance;
    public final File directory;
    public Handler handler;

    public boolean changed;

    public ArrayList packs;
    /**
     * Pack id to the JSONObject record read from installed.json and written back by saveInstalled.
     */
    public final HashMap installed = new HashMap<>();
    /**
     * Pack id to the Long DownloadManager id of its running download; an entry here makes
     * getStatus report 1.
     */
    public final HashMap downloadIds = new HashMap<>();

    public final HashMap pendingDownloads = new HashMap<>();
    /**
     * Ids of active packs; getStatus checks this set before anything else.
     */
    public final HashSet activeIds = new HashSet<>();
    public final HashMap statuses = new HashMap<>();

    public final ArrayList listeners = new ArrayList<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public LoopLibrary(File directory) {
        this.directory = directory;
        try {
            // A missing or unreadable installed.json leaves the map empty, and records put before
            // a parse error stay in it.
            JSONObject dl = new JSONObject(readFile(new File(directory, "installed.json")));
            for (Iterator<String> it = dl.keys(); it.hasNext();) {
                String id = it.next();
                installed.put(id, dl.getJSONObject(id));
            }
        } catch (Exception ex) {}
        ArrayList packs = null;
        try {
            packs = parsePacks(readFile(new File(directory, "packs.json")));
        } catch (Exception ex) {}
        // fall back to the index bundled with the app
        if (packs == null) {
            try (InputStream stream = AppSettings.appContext.getAssets().open("LoopLibrary/packs.json")) {
                packs = parsePacks(readStream(stream));
            } catch (Exception ex) {}
        }
        // With neither index usable the catalogue is empty rather than null.
        this.packs = packs != null ? packs : new ArrayList<>();
    }

    public static ArrayList parsePacks(String text) {
        try {
            JSONObject index = new JSONObject(text);
            JSONArray list = index.optJSONArray("packs");
            // Any version other than 1, or a missing packs array, rejects the whole index.
            if (index.optInt("version", 0) != 1 || list == null)
                return null;
            ArrayList packs = new ArrayList<>();
            for (int a = 0; a < list.length(); a++) {
                JSONObject entry = list.optJSONObject(a);
                // Entries lacking a string id, file or sha256 are skipped without failing the
                // index.
                if (entry != null && entry.opt("id") instanceof String && entry.opt("file") instanceof String &&
                            entry.opt("sha256") instanceof String) {
                    PackInfo info = new PackInfo();
                    info.sounds = new ArrayList();
                    info.id = entry.getString("id");
                    info.kind = entry.optString("kind", "");
                    // A version of 0 or below is raised to revision 1.
                    info.revision = Math.max(1, entry.optInt("version", 1));
                    info.title = entry.getString("file");
                    info.downloadSize = entry.optLong("bytes", 0);
                    info.unpackedSize = entry.optLong("unpackedBytes", 0);
                    // Lowercased so it compares equal to the lowercase hex produced by sha256.
                    info.checksum = entry.getString("sha256").toLowerCase(Locale.ROOT);
                    // Defaults to the pack id when titleKey is absent.
                    info.path = entry.optString("titleKey", info.id);
                    info.priority = entry.optInt("entries", 0);
                    JSONArray groups = entry.optJSONArray("groups");
                    for (int i = 0; groups != null && i < groups.length(); i++)
                        info.sounds.add(groups.optString(i));
                    // only plain file names are accepted
                    if (info.title.length() > 0 && !info.title.contains("/") && !info.title.startsWith(".") &&
                            ("loops".equals(info.kind) || info.isSoundBank()))
                        packs.add(info);
                }
            }
            return packs;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Connect and read each time out after 15 seconds; any status other than 200 becomes an
     * IOException carrying that status, and the connection is disconnected either way.
     */
    public static String fetchText(final String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);
        con.setUseCaches(false);
        try {
            if (con.getResponseCode() != 200)
                throw new IOException("status " + con.getResponseCode());
            try (InputStream stream = con.getInputStream()) {
                return readStream(stream);
            }
        }
        finally {
            con.disconnect();
        }
    }

    /**
     * All bytes are gathered before decoding, so a UTF-8 character split across two reads still
     * decodes correctly; the caller closes the stream.
     */
    public static String readStream(final InputStream fis) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte data[] = new byte[16384];
        for (int n; (n = fis.read(data)) > 0;)
            output.write(data, 0, n);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String readFile(final File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return readStream(stream);
        }
    }

    /**
     * Returns 64 lowercase hex digits, two per digest byte; NoSuchAlgorithmException is wrapped so
     * callers handle a single IOException type.
     */
    public static String sha256(File file) throws IOException {
        try (InputStream fis = new FileInputStream(file)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte data[] = new byte[65536];
            for (int n; (n = fis.read(data)) > 0;)
                sha.update(data, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest())
                hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * A plain file gives its length, a directory the recursive sum of its children; a path that
     * cannot be listed counts as 0.
     */
    public static long sizeOf(File file) {
        if (file.isFile())
            return file.length();
        long size = 0;
        File files[] = file.listFiles();
        for (int a = 0; files != null && a < files.length; a++)
            size += sizeOf(files[a]);
        return size;
    }

    /**
     * Returns false on the first unsafe name, size mismatch or I/O error; files written before
     * that point remain in dir.
     */
    public static boolean unzip(File zipFile, File dir) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // reject entries that could escape the target directory
                if (name.startsWith("/") || name.startsWith("\\") || name.equals("..") ||
                        name.startsWith("../") || name.contains("/../") ||
                        name.endsWith("/..") || name.contains("\\.."))
                    return false;
                // Directories are created through mkdirs on each file's parent, so directory
                // entries need no handling.
                if (entry.isDirectory())
                    continue;
                File file = new File(dir, name);
                // Canonical paths resolve any remaining tricks and symbolic links; the appended
                // separator stops a sibling such as packs/ab passing the check for packs/a.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                    return false;
                file.getParentFile().mkdirs();
                long size = 0;
                try (InputStream stream = zip.getInputStream(entry)) {
                    try (OutputStream fos = new FileOutputStream(file)) {
                        byte buf[] = new byte[65536];
                        for (int n; (n = stream.read(buf)) > 0;) {
                            fos.write(buf, 0, n);
                            size += n;
                        }
                    }
                }
                // getSize is -1 when the archive does not record a size, and the check is skipped
                // then.
                if (entry.getSize() >= 0 && size != entry.getSize())
                    return false;
            }
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * The target is replaced only after the full text is in the .part file; if the rename fails an
     * IOException is thrown and the .part file is left behind.
     */
    public static void writeText(File file, String text) throws IOException {
        final File tmp = new File(file.getPath() + ".part");
        try (OutputStream fos = new FileOutputStream(tmp)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file))
            throw new IOException("cannot write " + file);
    }

    /**
     * Children are removed first because a non-empty directory cannot be deleted; failures are
     * ignored.
     */
    public static void deleteRecursively(File file) {
        File files[] = file.listFiles();
        for (int a = 0; files != null && a < files.length; a++)
            deleteRecursively(files[a]);
        file.delete();
    }

    /**
     * Lazily created. AppSettings.appContext must be set before the first call.
     */
    public static synchronized LoopLibrary getInstance() {
        // The class lock ensures concurrent first calls build only one instance.
        if (instance == null) {
            instance = new LoopLibrary(new File(AppSettings.appContext.getFilesDir(), "LoopLibrary"));
        }
        return instance;
    }

    public final File getPackDir(PackInfo info) {
        // Every sound bank shares one banks folder, while each other pack gets its own folder
        // named by id under packs.
        return info.isSoundBank() ? new File(AppSettings.appContext.getFilesDir(), "LoopLibrary/banks") :
                               new File(new File(directory, "packs"), info.id);
    }

    public final synchronized ArrayList getPacks() {
        // A copy, so callers can iterate while the list is replaced or changed under the lock.
        return new ArrayList(packs);
    }

    public final synchronized int getInstalledVersion(PackInfo info) {
        // A recorded pack reports the version stored with it, or 0 if none was stored.
        JSONObject dl = (JSONObject)installed.get(info.id);
        if (dl != null)
            return dl.optInt("version", 0);
        // A sound bank with no record still counts as installed at the current revision when
        // SCAcoustic.sf2 is present; 0 means not installed.
        return info.isSoundBank() && new File(getPackDir(info), "SCAcoustic.sf2").exists() ?
                info.revision : 0;
    }

    /**
     * Linear search by id; returns null when no pack matches.
     */
    public final PackInfo findPack(String id) {
        synchronized (this) {
            for (PackInfo e : (ArrayList<PackInfo>)packs)
                if (e.id.equals(id))
                    return e;
        }
        return null;
    }

    public final synchronized void updateDownloadPrefs(final String key, final String remove) {
        SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
        // The stored set is copied because a set returned by SharedPreferences must not be
        // modified in place.
        Set<String> set = new HashSet<>(prefs.getStringSet("loopPacks.downloads", Collections.EMPTY_SET));
        // Removal runs before the add, so a key added in the same call survives even when the
        // filter would match it.
        if (remove != null)
            set.removeIf(new EventFilter(remove, 1));
        if (key != null)
            set.add(key);
        prefs.edit().putStringSet("loopPacks.downloads", set).apply();
    }

    /**
     * Rebuilds installed.json from the map and writes it through writeText; failures are only
     * printed.
     */
    public final synchronized void saveInstalled() {
        try {
            JSONObject dl = new JSONObject();
            for (Map.Entry e : (Set<Map.Entry>)installed.entrySet())
                dl.put((String)e.getKey(), e.getValue());
            directory.mkdirs();
            writeText(new File(directory, "installed.json"), dl.toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final synchronized Handler getHandler() {
        // Created lazily on the main looper, so work posted to it runs on the UI thread.
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public final synchronized void addListener(PacksChangeListener l) {
        // Adding a listener that is already present has no effect.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public final void notifyListeners() {
        ArrayList l;
        // Listeners are copied under the lock and called outside it, so a callback may add
        // listeners or call synchronized methods without concurrent modification or holding this
        // lock; callbacks run on the calling thread.
        synchronized (this) {
            l = new ArrayList(listeners);
        }
        for (PacksChangeListener e : (ArrayList<PacksChangeListener>)l)
            e.onPacksChanged();
    }

    /**
     * Stops tracking the download, cancels it in DownloadManager if an id was recorded, drops its
     * preference entry and notifies listeners; the installed map and files on disk are left
     * unchanged.
     */
    public final void removePack(PackInfo info) {
        Long id;
        synchronized (this) {
            id = (Long)downloadIds.remove(info.id);
            pendingDownloads.remove(info.id);
        }
        if (id != null) {
            DownloadManager dm = (DownloadManager)AppSettings.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null)
                dm.remove(id);
        }
        updateDownloadPrefs(null, info.id);
        notifyListeners();
    }

    // 0 = not installed, 1 = downloading, 2 = active, 3 = installed, 4 = older revision installed
    public final synchronized int getStatus(PackInfo info) {
        // Active takes precedence over downloading, and downloading over installed state. For
        // example, with revision 3, an installed version 2 gives 4, while version 3 or 5 gives 3.
        if (!activeIds.contains(info.id)) {
            if (downloadIds.containsKey(info.id))
                return 1;
            int version = getInstalledVersion(info);
            if (version == 0)
                return 0;
            return version < info.revision ? 4 : 3;
        }
        return 2;
    }
}

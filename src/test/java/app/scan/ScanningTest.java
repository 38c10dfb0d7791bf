/*
 * Drives sheet-music scanning end to end under Robolectric. startService runs a local HttpServer
 * on /jobs, writes its address into the ScanImagesHelper preference serviceUrl, and points the
 * firebase.storage.dir property at a temp folder where uploads and results are read and written.
 * Each test then either calls SongsFragment.startScanning or works the PDF or photo import screen
 * through its Compose semantics tree. awaitScanEnd pumps the main looper until
 * SongsFragment.currentJob clears. Assertions cover the posted job, uploaded file sizes, dialog
 * text, saved songs, and crop-handle dragging. tearDown stops the server and clears the property.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import app.model.Score;
import app.model.Staff;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import java.io.IOException;
import android.net.Uri;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import app.loops.SongLibrary;
import app.ui3.DrawingTest;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import java.util.List;
import java.util.function.Predicate;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.score.SongsFragment;
import app.ui3.AppSettings;

import androidx.compose.ui.platform.ComposeView;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.PdfSheetMusicRecognizerActivity;
import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;
import com.sc.scorecreator.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Scanning sheet music: the pages go to storage, the job goes to the recognition service (a
 * stand-in on this machine), the song list polls it and fetches the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    /**
     * Kept so tearDown can stop it; it stays null in tests that never call startService.
     */
    private HttpServer server;

    @Before
    public void resetSettings() {
        // The language code is a static, so a value left behind by another test would otherwise
        // carry into this one.
        AppSettings.originalLanguageCode = null;
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        if (server != null) server.stop(0);
        // Cleared so a later test in the same JVM does not pick up this test's temp directory.
        System.clearProperty("firebase.storage.dir");
    }

    /** Starts the stand-in recognition service: it accepts a job, stores result as the job's song and answers polls with state. */
    private File startService(AtomicReference<JSONObject> job, String state, String result) throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        // The uploaded pages are later looked up under this directory's input folder, and results
        // are written under processed.
        System.setProperty("firebase.storage.dir", storage.getPath());
        // Port 0 lets the system pick a free port; the actual port is read back from getAddress()
        // when the URL is stored.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/jobs", exchange -> {
            byte[] answer;
            // A POST is the job submission: its JSON body is kept in job, and the result text is
            // written as processed/<job_id>.sc so the app can fetch it as the job's song. Every
            // other request is a poll and gets the fixed state.
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    in.transferTo(body);
                    JSONObject request = new JSONObject(body.toString("UTF-8"));
                    job.set(request);
                    File song = new File(storage, "processed/" + request.getString("job_id") + ".sc");
                    song.getParentFile().mkdirs();
                    Files.write(song.toPath(), result.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Any failure to read or parse the body is rethrown unchecked, because the
                    // handler lambda cannot throw it as is.
                    throw new RuntimeException(e);
                }
                answer = "{}".getBytes(StandardCharsets.UTF_8);
                // The response headers must be sent with the exact body length before the body is
                // written.
                exchange.sendResponseHeaders(201, answer.length);
            } else {
                // Progress is always 100 and error is always "unreadable"; the failed-job test
                // expects that error text in its message.
                answer = ("{\"state\":\"" + state + "\",\"progress\":100,\"error\":\"unreadable\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // commit() writes synchronously, so the URL is in place before any activity reads the
        // preference.
        RuntimeEnvironment.getApplication().getSharedPreferences("ScanImagesHelper", Context.MODE_PRIVATE).edit()
            .putString("serviceUrl", "http://localhost:" + server.getAddress().getPort()).commit();
        return storage;
    }

    /** Runs the main looper until the scan in the song list has ended. */
    private static void awaitScanEnd() throws InterruptedException {
        // Allows up to 30 s. Each pass sleeps 50 ms so background work can progress, then idles
        // the main looper so its posted callbacks run; the assertion fails if the deadline passes
        // first.
        long deadline = System.currentTimeMillis() + 30000;
        while (SongsFragment.currentJob != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("the scan ends", SongsFragment.currentJob);
    }

    @Test
    public void scannedPageIsUploadedRequestedPolledAndFetched() throws Exception {
        AtomicReference<JSONObject> job = new AtomicReference<>();
        File storage = startService(job, "done", "not a song");
        // Setting up the tab activity is what makes SongsFragment.instance non-null, as asserted
        // below.
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        SongsFragment songs = SongsFragment.instance;
        assertNotNull(songs);
        Context context = RuntimeEnvironment.getApplication();

        // A white page of 200 x 280, so the stored file checked below is 16 + 56000 = 56016 bytes.
        Bitmap page = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        ArrayList<Bitmap> pages = new ArrayList<>();
        pages.add(page);
        // The 1 passed here is what the service later receives as blur_level.
        songs.startScanning(pages, 1, "Scanned", "My Songs");
        assertNotNull(SongsFragment.currentJob);

        awaitScanEnd();

        // The result is no song: the screen says so and saves nothing.
        assertEquals(context.getString(R.string.no_sheet_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Filled in by the server's POST handler; null means no job was ever submitted.
        JSONObject request = job.get();
        assertNotNull("the job reached the service", request);
        assertEquals(1, request.getInt("blur_level"));
        JSONArray names = request.getJSONArray("file_names");
        assertEquals(1, names.length());
        // The file name comes from the job's file_names, and the file is found under
        // storage/input.
        File uploaded = new File(storage, "input/" + names.getString(0));
        assertTrue(uploaded.isFile());
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(uploaded)) {
            // Reads exactly four bytes so the header text can be compared.
            assertEquals(4, in.read(header));
        }
        assertEquals("GSSC", new String(header, StandardCharsets.US_ASCII));
        // A page is stored as the 16-byte header and one gray byte per pixel.
        assertEquals(16 + 200 * 280, uploaded.length());
        // The pending scan is forgotten once the scan ends.
        assertNull(context.getSharedPreferences("ScanImagesHelper", Context.MODE_PRIVATE)
            .getString("pendingScan", null));
    }

    @Test
    public void failedJobShowsTheScreensMessage() throws Exception {
        // A poll answers "failed", so the result file written on POST is never used here.
        startService(new AtomicReference<>(), "failed", "");
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible();
        Bitmap page = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        ArrayList<Bitmap> pages = new ArrayList<>();
        pages.add(page);
        SongsFragment.instance.startScanning(pages, 1, "Failed", "My Songs");
        awaitScanEnd();
        // The message is the formatted string with the poll's error text "unreadable" as its
        // argument.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.scan_scanning_images_failed, "unreadable"),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The first node of the screen's compose tree that fits. */
    private static SemanticsNode find(SemanticsNode node, Predicate<SemanticsNode> fits) {
        // Depth-first pre-order search: the node itself is tested first, then each child in order.
        // Returns null when nothing matches.
        if (fits.test(node)) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, fits);
            if (found != null) return found;
        }
        return null;
    }

    /** The node showing text, or null. */
    private static SemanticsNode node(SemanticsNode root, String text) {
        return find(root, n -> {
            // Only the first Text entry is compared, and it must match exactly.
            List<AnnotatedString> texts = SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsProperties.INSTANCE.getText());
            return texts != null && !texts.isEmpty() && texts.get(0).getText().equals(text);
        });
    }

    private static SemanticsNode root(ComposeView view) {
        // The unmerged tree keeps text nodes separate from their clickable parents; that is why
        // press climbs to find the click action.
        return ((ViewRootForTest) view.getChildAt(0)).getSemanticsOwner().getUnmergedRootSemanticsNode();
    }

    /** Presses what shows text, as a tap does: the click action of the node or of its nearest clickable parent. */
    private static void press(ComposeView view, String text) {
        // Idles first so the tree reflects any pending recomposition, and again afterwards so the
        // click's effects run before returning.
        shadowOf(Looper.getMainLooper()).idle();
        SemanticsNode target = node(root(view), text);
        assertNotNull(text, target);
        while (!target.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) target = target.getParent();
        target.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric has no PDF engine (PdfRenderer's PdfProcessor needs pdfium): this stand-in gives
     * each "/Type/Page" of the file a 200 x 280 point page with one black bar.
     */
    @Implements(value = PdfProcessor.class, isInAndroidSdk = false)
    public static class ShadowPdfProcessor {
        /**
         * Set in create and returned by getNumPages.
         */
        private int pageCount;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.US_ASCII);
            // Split with limit -1 keeps trailing empty pieces, so the page count is the number of
            // pieces minus one. The test PDF has two "/Type/Page/Parent" objects, which gives 3
            // pieces and 2 pages; "/Type/Pages/Kids" does not match.
            pageCount = text.split("/Type/Page/", -1).length - 1;
        }

        /**
         * Every page reports 200 x 280 points. Retain, release and destroy do nothing because no
         * document is held open.
         */
        @Implementation protected int getNumPages() { return pageCount; }
        @Implementation protected int getPageWidth(int page) { return 200; }
        @Implementation protected int getPageHeight(int page) { return 280; }
        @Implementation protected void retainPage(int page) { }
        @Implementation protected void releasePage(int page) { }
        @Implementation protected void ensurePdfDestroyed() { }

        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrint) {
            // A new Paint fills in black by default, so this draws a 4 px bar across the full
            // width, starting one third of the way down.
            new Canvas(bitmap).drawRect(0, bitmap.getHeight() / 3f, bitmap.getWidth(), bitmap.getHeight() / 3f + 4, new Paint());
        }
    }

    @Test
    @Config(shadows = ShadowPdfProcessor.class)
    public void pdfPageChosenInTheImportScreenIsScannedAndSavedAsASong() throws Exception {
        AtomicReference<JSONObject> job = new AtomicReference<>();
        // The result text is DrawingTest.song() as XML, so the fetched result parses as a song.
        // The same song is saved into Scans first, and the library and list are refreshed so a
        // folder named Scans exists to press on the import screen.
        File storage = startService(job, "done", DrawingTest.song().toXml());
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible();
        SongLibrary.getInstance().saveSong(DrawingTest.song(), "Scans", true);
        SongLibrary.getInstance().reloadSongs();
        SongsFragment.instance.refreshSongList();
        Context context = RuntimeEnvironment.getApplication();

        // A one-page PDF made here.
        File pdf = new File(context.getCacheDir(), "sheet.pdf");
        // Builds page objects 3 and 4. kids becomes "3 0 R 4 0 R " and pages holds one line per
        // object.
        String kids = "", pages = "";
        for (int i = 0; i < 2; i++) {
            kids += (3 + i) + " 0 R ";
            pages += (3 + i) + " 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 280]>>endobj\n";
        }
        // Object 1 is the catalog and object 2 the page tree with Count 2; the shadow reads only
        // the raw bytes.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[" + kids
            + "]/Count 2>>endobj\n" + pages + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));

        // The import screen: pick the file, name the song, choose the folder and the page, import.
        PdfSheetMusicRecognizerActivity activity =
            Robolectric.buildActivity(PdfSheetMusicRecognizerActivity.class).setup().visible().get();
        // The screen's ComposeView is the first child of the layout's main view.
        ComposeView screen = (ComposeView) ((ViewGroup) activity.findViewById(R.id.main)).getChildAt(0);
        press(screen, context.getString(R.string.pdfimport_select_file));
        // The app must ask for a file through ACTION_GET_CONTENT. Its result is then delivered as
        // if the user had chosen the PDF's file URI.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until a node shows the pdfimport_page label for 2, meaning the file
        // has been read and its pages listed.
        while (node(root(screen), context.getString(R.string.pdfimport_page, 2)) == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        press(screen, context.getString(R.string.pdfimport_page, 2));
        press(screen, "Scans");
        // The name field is the first node offering SetText; empty span lists give a plain
        // AnnotatedString.
        SemanticsNode name = find(root(screen), n -> n.getConfig().contains(SemanticsActions.INSTANCE.getSetText()));
        name.getConfig().get(SemanticsActions.INSTANCE.getSetText()).getAction().invoke(new AnnotatedString("From PDF", new ArrayList<>(), new ArrayList<>()));
        press(screen, context.getString(R.string.pdfimport_import));
        awaitScanEnd();

        // Page 2 went up at 300 dpi, the job was polled, and the result song is saved in the chosen folder.
        assertTrue(activity.isFinishing());
        JSONArray names = job.get().getJSONArray("file_names");
        assertEquals(1, names.length());
        // Points are scaled to 300 dpi with integer division: 200 * 300 / 72 = 833 and 280 * 300 /
        // 72 = 1166. At one byte per pixel that is 971278 bytes, plus the 16-byte header, for
        // 971294.
        assertEquals(16 + (200 * 300 / 72) * (280 * 300 / 72), new File(storage, "input/" + names.getString(0)).length());
        assertEquals(context.getString(R.string.import_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Score saved = SongLibrary.loadSong("From PDF", "Scans");
        // These counts must match the song whose XML the server returned.
        assertEquals(2, saved.tracks.size());
        assertEquals(2, ((Staff) saved.tracks.get(0)).bars.size());
    }

    /** A white 300 x 420 photo to pick. */
    private static File whitePhoto(Context context) throws IOException {
        // Writes a white 300 x 420 PNG to the cache dir; PNG is lossless, so the quality value has
        // no effect.
        File photo = new File(context.getCacheDir(), "sheet.png");
        Bitmap image = Bitmap.createBitmap(300, 420, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        try (OutputStream out = new java.io.FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** The crop frame's left and top edges: its first pixels across the middle row and down the middle column. */
    private static int[] cropCorner(ComposeView view) {
        // Renders the view into a bitmap. It scans the middle row from the left and the middle
        // column from the top for the first pixel with red at most 100 and blue at least 150,
        // taken as the frame's edge.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int x = 0, y = 0;
        while (Color.red(shot.getPixel(x, shot.getHeight() / 2)) > 100 || Color.blue(shot.getPixel(x, shot.getHeight() / 2)) < 150) x++;
        while (Color.red(shot.getPixel(shot.getWidth() / 2, y)) > 100 || Color.blue(shot.getPixel(shot.getWidth() / 2, y)) < 150) y++;
        return new int[] {x, y};
    }

    /**
     * A finger dragging from corner by +200,+200 px in the given number of moves, a frame apart, speeding up
     * (Compose passes over a move that leaves the finger where it was on a handle that followed it).
     */
    private static void drag(ComposeView view, int[] corner, int moves) {
        // Every event shares the same down time, and the looper advances 16 ms before each move.
        // Move i is offset by 200 i² / n². With 10 moves the offsets go 2, 8, 18, up to 200; with
        // 1 move it is a single jump of 200. The UP event lands on +200.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, corner[0], corner[1], 0));
        for (int i = 1; i <= moves; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            float moved = 200f * i * i / (moves * moves);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, corner[0] + moved, corner[1] + moved, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, corner[0] + 200, corner[1] + 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photo screen with the given photo chosen through its picker. */
    private static PhotoSheetMusicRecognizerActivity photoChosen(Context context, File photo) {
        // The photo screen's ComposeView is the first child of the content view. The picker is
        // answered with the photo's file URI.
        PhotoSheetMusicRecognizerActivity activity =
            Robolectric.buildActivity(PhotoSheetMusicRecognizerActivity.class).setup().visible().get();
        ComposeView screen = (ComposeView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        press(screen, context.getString(R.string.photoscan_choose_photo));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return activity;
    }

    /** On the photo's crop screen the top-left handle follows a slow drag (ten moves) as far as one quick move. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropHandleFollowsASlowDrag() throws Exception {
        // The qualifiers fix screen size and density, and native graphics make the draw in
        // cropCorner produce real pixels.
        Context context = RuntimeEnvironment.getApplication();
        File photo = whitePhoto(context);
        PhotoSheetMusicRecognizerActivity activity = photoChosen(context, photo);
        ComposeView screen = (ComposeView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();

        int[] start = cropCorner(screen);
        // First a single quick move, then ten accelerating moves starting from where the frame
        // ended up.
        drag(screen, start, 1);
        int[] once = cropCorner(screen);
        drag(screen, once, 10);
        int[] slow = cropCorner(screen);
        // The quick move must shift the frame by more than 100 px, and the slow drag must shift it
        // by the same amount within 2 px on both axes.
        assertTrue(once[0] - start[0] > 100);
        assertEquals(once[0] - start[0], slow[0] - once[0], 2);
        assertEquals(once[1] - start[1], slow[1] - once[1], 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageDecoder decodes only with Robolectric's native graphics
    public void photoPickedAndCroppedIsScannedAndSavedAsASong() throws Exception {
        AtomicReference<JSONObject> job = new AtomicReference<>();
        startService(job, "done", DrawingTest.song().toXml());
        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible();
        Context context = RuntimeEnvironment.getApplication();
        File photo = whitePhoto(context);

        // The photo screen: choose a photo, keep the crop, name the song, import.
        PhotoSheetMusicRecognizerActivity activity = photoChosen(context, photo);
        ComposeView screen = (ComposeView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Pressing OK accepts the crop as it stands.
        press(screen, context.getString(R.string.ok));
        SemanticsNode name = find(root(screen), n -> n.getConfig().contains(SemanticsActions.INSTANCE.getSetText()));
        name.getConfig().get(SemanticsActions.INSTANCE.getSetText()).getAction().invoke(new AnnotatedString("From Photo", new ArrayList<>(), new ArrayList<>()));
        press(screen, context.getString(R.string.pdfimport_import));
        awaitScanEnd();

        assertTrue(activity.isFinishing());
        assertEquals(1, job.get().getJSONArray("file_names").length());
        assertEquals(context.getString(R.string.import_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No folder is pressed on this screen, so the song is looked up in the folder named by the
        // my_songs string.
        assertNotNull(SongLibrary.loadSong("From Photo", context.getString(R.string.my_songs)));
    }
}

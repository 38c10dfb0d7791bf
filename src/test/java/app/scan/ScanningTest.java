package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import app.score.SongsFragment;

import androidx.compose.ui.platform.ComposeView;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.PdfSheetMusicRecognizerActivity;
import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;
import com.sc.scorecreator.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        System.clearProperty("firebase.storage.dir");
    }

    @Test
    public void scannedPageIsUploadedRequestedPolledAndFetched() throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        System.setProperty("firebase.storage.dir", storage.getPath());
        AtomicReference<JSONObject> job = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/jobs", exchange -> {
            byte[] answer;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    in.transferTo(body);
                    JSONObject request = new JSONObject(body.toString("UTF-8"));
                    job.set(request);
                    File result = new File(storage, "processed/" + request.getString("job_id") + ".sc");
                    result.getParentFile().mkdirs();
                    Files.write(result.toPath(), "not a song".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                answer = "{}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(201, answer.length);
            } else {
                answer = "{\"state\":\"done\",\"progress\":100}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();

        Robolectric.buildActivity(ApplicationTabLayoutActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        SongsFragment songs = SongsFragment.instance;
        assertNotNull(songs);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("ScanImagesHelper", Context.MODE_PRIVATE).edit()
            .putString("serviceUrl", "http://localhost:" + server.getAddress().getPort()).commit();

        Bitmap page = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        ArrayList<Bitmap> pages = new ArrayList<>();
        pages.add(page);
        songs.startScanning(pages, 1, "Scanned", "My Songs");
        assertNotNull(SongsFragment.currentJob);

        long deadline = System.currentTimeMillis() + 30000;
        while (SongsFragment.currentJob != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("the scan ends", SongsFragment.currentJob);

        JSONObject request = job.get();
        assertNotNull("the job reached the service", request);
        assertEquals(1, request.getInt("blur_level"));
        JSONArray names = request.getJSONArray("file_names");
        assertEquals(1, names.length());
        File uploaded = new File(storage, "input/" + names.getString(0));
        assertTrue(uploaded.isFile());
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(uploaded)) {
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
    public void photoScanScreenOpensOnItsComposeContent() {
        PhotoSheetMusicRecognizerActivity activity =
            Robolectric.buildActivity(PhotoSheetMusicRecognizerActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ComposeView);
    }

    @Test
    public void pdfImportScreenOpensInItsLayout() {
        PdfSheetMusicRecognizerActivity activity =
            Robolectric.buildActivity(PdfSheetMusicRecognizerActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup main = activity.findViewById(R.id.main);
        assertTrue(main.getChildAt(0) instanceof ComposeView);
    }
}

/*
 * Runs the bridge's background tasks against the real files folder and a local HTTP server, then
 * checks the events the page receives. awaitEvent drives the main looper, where each task reports
 * back. The server is started per test by serve and stopped after each test, so ports never
 * collide between tests.
 */
package welrero.eu.quiddis.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest extends QuiddisTestBase {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the listener at once instead of waiting for open exchanges.
            server.stop(0);
        }
    }

    private static File write(File file, int size) throws Exception {
        // Parent folders are created first so nested paths like levels/one/map.dat can be written.
        // The content is size zero bytes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    // Serves / and /data.bin (the given bytes), /slow.bin (a little at a time, never all of it) and a 404 for the rest
    private String serve(byte[] data) throws Exception {
        // Port 0 lets the system pick a free port; the returned base URL uses the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.equals("/data.bin") || path.equals("/")) {
                    // Sending the real length lets the client compute percentages and publish
                    // progress.
                    exchange.sendResponseHeaders(200, data.length);
                    body.write(data);
                } else if (path.equals("/slow.bin")) {
                    // The server announces 100000 bytes but sends only 99000, in 1000-byte pieces
                    // 50 ms apart. The transfer therefore stays running for about five seconds and
                    // never completes on its own.
                    exchange.sendResponseHeaders(200, 100 * 1000);
                    for (int i = 0; i < 99; i++) {
                        body.write(new byte[1000]);
                        body.flush();
                        Thread.sleep(50);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void deleteRemovesAWholeFolder() throws Exception {
        File folder = new File(activity.getFilesDir(), "game");
        // A nested file is included so the deletion must descend more than one level.
        write(new File(folder, "levels/one/map.dat"), 10);
        write(new File(folder, "readme.txt"), 10);

        quiddis.deleteFileOrDir(folder.getAbsolutePath());

        assertTrue(awaitEvent("fileorfolderdeleted").contains("path:'" + folder.getAbsolutePath() + "'"));
        assertFalse(folder.exists());
    }

    @Test
    public void folderSizesAddUpEveryFileAtAnyDepth() throws Exception {
        File a = new File(activity.getFilesDir(), "a");
        File b = new File(activity.getFilesDir(), "b");
        write(new File(a, "one.bin"), 100);
        write(new File(a, "x/y/two.bin"), 20);
        write(new File(b, "three.bin"), 3);
        String missing = new File(activity.getFilesDir(), "missing").getAbsolutePath();

        // The paths go in as one comma-separated string. The expected total is 100 + 20 + 3 = 123,
        // with the missing folder adding 0.
        quiddis.getFoldersSize(a.getAbsolutePath() + "," + b.getAbsolutePath() + "," + missing, "h1");

        assertTrue(awaitEvent("folderssize").contains("{ hash:'h1', totalSize:'123'}"));
    }

    @Test
    public void unzipReplacesTheDestinationAndSkipsEntriesOutsideIt() throws Exception {
        File zip = new File(activity.getFilesDir(), "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The "../" entry would land beside dest if unpacked as named, so its absence shows it
            // was skipped.
            for (String name : new String[] {"top.txt", "sub/inner.txt", "../escaped.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        File dest = new File(activity.getFilesDir(), "dest");
        write(new File(dest, "stale.txt"), 1);

        quiddis.unzip(zip.getAbsolutePath(), dest.getAbsolutePath());

        assertTrue(awaitEvent("unzipcompleted").contains("zip:'" + zip.getAbsolutePath() + "'"));
        assertEquals("sub/inner.txt", new String(Files.readAllBytes(new File(dest, "sub/inner.txt").toPath())));
        assertTrue(new File(dest, "top.txt").isFile());
        assertFalse(new File(dest, "stale.txt").exists());
        assertFalse(new File(activity.getFilesDir(), "escaped.txt").exists());

        // A zip that does not exist must produce an error event that names it.
        quiddis.unzip(new File(activity.getFilesDir(), "missing.zip").getAbsolutePath(), dest.getAbsolutePath());
        assertTrue(awaitEvent("unziperror").contains("missing.zip"));
    }

    @Test
    public void downloadSavesTheFileAndReportsItsHashes() throws Exception {
        byte[] data = new byte[300 * 1024];
        // A fixed seed makes the data the same on every run. At 300 KiB it spans many 4096-byte
        // reads, so several progress events are sent.
        new Random(7).nextBytes(data);
        String url = serve(data) + "/data.bin";

        quiddis.wget(url);

        String completed = awaitEvent("downloadcompleted");
        File saved = new File(activity.getFilesDir(), "data.bin");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertTrue(completed, completed.contains("path:'" + saved.getAbsolutePath() + "'"));
        assertTrue(completed, completed.contains("md5:'" + hex("MD5", data) + "'"));
        assertTrue(completed, completed.contains("sha1:'" + hex("SHA-1", data) + "'"));
        assertTrue(scripts.toString(), scripts.get(0).contains("'downloadprogress'"));
        // The script just before the completion event must be the last progress report, at 100
        // percent.
        assertTrue(scripts.toString(), scripts.get(scripts.size() - 2).contains("downloaded: '100'"));
        // The wake lock must be released once the download has finished.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void downloadReportsAnErrorStatusAndARefusedConnection() throws Exception {
        String base = serve(new byte[0]);
        quiddis.wget(base + "/missing.bin");
        assertTrue(awaitEvent("downloaderror").contains("404"));
        // The bare base URL gets a 200 but has no last path segment to name the file after, so
        // this must also end in an error carrying the URL.
        quiddis.wget(base);
        assertTrue(awaitEvent("downloaderror").contains("url:'" + base + "'"));

        int closedPort;
        // The socket is closed at once, leaving a port with no listener, so connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        quiddis.wget("http://127.0.0.1:" + closedPort + "/data.bin");
        assertTrue(awaitEvent("downloaderror").contains("refused"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = serve(new byte[0]) + "/slow.bin";
        quiddis.wget(url);
        // Waiting for the first progress event makes sure the task is inside its read loop,
        // holding the wake lock, before it is cancelled.
        awaitEvent("downloadprogress");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        quiddis.cancelDownload(url);

        assertEquals("document.dispatchEvent(new CustomEvent('downloadcancelled', {detail: { url:'" + url + "'}}));",
                awaitEvent("downloadcancelled"));
        // The partial file must be shorter than everything the server sends, which shows the loop
        // stopped early.
        assertTrue(new File(activity.getFilesDir(), "slow.bin").length() < 99 * 1000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}

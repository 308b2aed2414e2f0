/*
 * Each test starts an HTTP server on a free port that serves stubs/site and generated client
 * packages, then opens a new applet for each panel it checks. Packages are built by a bash script
 * once per version and cached statically for every test. The applet's panelStatus and
 * nxApplication are read by reflection, and waits poll for up to 20 seconds. Tests assume the
 * Linux client, using the page's Linux parameters and bin/nxclient.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens NXApplet in the browser's stand-in against the example site, served from 127.0.0.1, with a
 * temporary user.home, and drives it with button clicks.
 */
class NXAppletTest {

    /**
     * A relative path, so the tests must run from the project root.
     */
    static final File SITE = new File("stubs/site");
    static final Hashtable<String, byte[]> packages = new Hashtable<>();

    @TempDir
    File dir;
    File home;
    HttpServer server;
    // Paths the site answers with these bytes instead of its files; an empty array answers 404.
    Hashtable<String, byte[]> pages = new Hashtable<>();
    Hashtable<String, String> params;
    String version;
    AppletHost host;
    NXApplet applet;

    @BeforeEach
    void setUp() throws Exception {
        home = new File(dir, "home");
        home.mkdir();
        // Set before any applet opens, since NXApplicationInit reads user.home while the applet
        // starts.
        System.setProperty("user.home", home.getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be answered while serveInTwo holds a download halfway.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(SITE, path);
            // Checked in order: an override from pages, then the package built for the current
            // version, then a site file; anything else is empty and gives 404.
            byte body[] = pages.containsKey(path) ? pages.get(path)
                    : path.equals("/client.lzma") ? pack(version)
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            send(exchange, body.length > 0 ? 200 : 404, body);
        });
        server.start();
        params = AppletHost.params(new String(Files.readAllBytes(new File(SITE, "index.html").toPath())));
        params.put("SiteUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Packages and installs default to the page's Linux version, so the install counts as
        // current.
        version = params.get("LinuxClientVersion");
    }

    @AfterEach
    void tearDown() {
        // Also closes LogViewer windows and the frames of applets left open.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        server.stop(0);
    }

    @Test
    void firstPanelFollowsTheInstallAndTheSite() throws Exception {
        // A page without loglevel still starts.
        params.remove("loglevel");
        // Each openPanel builds a new applet that reads the current parameters, site and install,
        // and the asserted numbers are the panels these combinations must give.
        assertEquals(0, openPanel());
        waitUntil(applet.download::isVisible);
        pages.put("/client.lzma", new byte[0]);
        assertEquals(7, openPanel());
        String site = params.get("SiteUrl");
        // closedPort returns a port just released, so the connection is refused and counts as a
        // connection error rather than a 404.
        params.put("SiteUrl", "http://127.0.0.1:" + closedPort() + "/");
        assertEquals(10, openPanel());
        install("1.0", true);
        assertEquals(12, openPanel());

        params.put("SiteUrl", site);
        assertEquals(11, openPanel());
        pages.clear();
        // With the overrides cleared, the package is served again next to the older install.
        assertEquals(3, openPanel());
        install(version, true);
        assertEquals(5, openPanel());

        params.put("SiteUrl", site);
        params.remove("LinuxClientUrl");
        params.remove("RedirectUrl");
        assertEquals(16, openPanel());
        // Without RedirectUrl, Cancel goes back a page.
        click(applet.cancel);
        // shown holds the last URL passed to showDocument.
        assertEquals("javascript:history.back()", host.shown.toString());
    }

    @Test
    void downloadInstallsAndRunsTheClient() throws Exception {
        assertEquals(0, openPanel());
        click(applet.download);
        waitForPanel(15);
        assertEquals(version, read(new File(home, ".nxclient/version")));
        // The download directory was renamed into place, not copied.
        assertFalse(new File(home, ".nxclient.download").exists());
        // The log fills only after the client exits, since the reader takes its output all at
        // once.
        waitUntil(() -> nxApplication().clientLog.toString().contains("Connecting to localhost"));
    }

    @Test
    void pauseHoldsTheDownloadUntilResume() throws Exception {
        pauseDownload();
        // The worker is held in suspend, so the panel stays at 1.
        assertEquals(1, panel());
        assertFalse(new File(home, ".nxclient").exists());
        click(applet.resume);
        waitForPanel(15);
        assertEquals(version, read(new File(home, ".nxclient/version")));
    }

    @Test
    void cancelFreesAPausedDownloadAndRemovesIt() throws Exception {
        pauseDownload();
        // Cancel releases the held worker, which then reports 2, and the partial download is
        // removed.
        click(applet.cancel);
        waitForPanel(2);
        assertFalse(new File(home, ".nxclient.download").exists());
        assertFalse(new File(home, ".nxclient").exists());
    }

    @Test
    void downloadErrorsShowTheirPanels() throws Exception {
        // The server stops halfway through the package.
        serveInTwo(pack(version), null);
        assertEquals(0, openPanel());
        click(applet.download);
        waitForPanel(8);
        // The worker has cleared runner by now; leaving the page must still clean up.
        applet.destroy();
        // Without this context, the root handler and its pages table answer for the package again.
        server.removeContext("/client.lzma");

        // A package that is no LZMA stream.
        pages.put("/client.lzma", "no lzma".getBytes());
        assertEquals(0, openPanel());
        click(applet.download);
        waitForPanel(8);
        assertFalse(new File(home, ".nxclient.download").exists());

        // A package of another version than the page's stays in the download directory.
        pages.put("/client.lzma", pack("0.9"));
        assertEquals(0, openPanel());
        click(applet.download);
        waitForPanel(19);
        assertTrue(new File(home, ".nxclient.download/bin/nxclient").exists());
        assertFalse(new File(home, ".nxclient").exists());

        // The download directory can't be made where user.home is a file.
        File file = new File(dir, "file");
        file.createNewFile();
        // mkdirs can't make a directory under a plain file, so readWebJar returns 0.
        System.setProperty("user.home", file.getPath());
        assertEquals(0, openPanel());
        click(applet.download);
        waitForPanel(9);
    }

    @Test
    void updateReplacesAnOlderInstall() throws Exception {
        install("1.0", true);
        assertEquals(3, openPanel());
        click(applet.update);
        waitForPanel(15);
        assertEquals(version, read(new File(home, ".nxclient/version")));
        assertFalse(new File(home, ".nxclient.old").exists());
    }

    @Test
    void failedUpdateKeepsTheOldInstallRunnable() throws Exception {
        install("1.0", true);
        // A leftover that the installed directory can't be moved onto.
        new File(home, ".nxclient.old/leftover").mkdirs();
        assertEquals(3, openPanel());
        click(applet.update);
        waitForPanel(20);
        assertEquals("1.0", read(new File(home, ".nxclient/version")));
        assertFalse(new File(home, ".nxclient.download").exists());
        click(applet.next);
        waitForPanel(15);
        waitUntil(() -> nxApplication().clientLog.toString().contains("Connecting to localhost"));
    }

    @Test
    void continueRunsTheClientAndExitLeavesThePage() throws Exception {
        install(version, true);
        assertEquals(5, openPanel());
        click(applet.next);
        waitForPanel(15);
        File session = new File(home, params.get("SessionName") + ".nxs");
        assertEquals(read(new File(SITE, "session.nxs")), read(session));
        waitUntil(() -> nxApplication().clientLog.toString().contains("Connecting to localhost"));
        click(applet.exit);
        // Exit sends the browser to RedirectUrl and deletes the session file.
        assertEquals(params.get("RedirectUrl"), host.shown.toString());
        assertFalse(session.exists());
    }

    @Test
    void runErrorsShowTheirPanels() throws Exception {
        install(version, true);
        // An empty override gives 404, so fetching the session fails and runNxClient returns 4.
        pages.put("/session.nxs", new byte[0]);
        assertEquals(5, openPanel());
        click(applet.next);
        waitForPanel(18);
        assertEquals("The session can't be started", field(applet, "strClientMessage"));

        // A session that names no server host: the client fails and Details shows why.
        pages.put("/session.nxs", "nothing\n".getBytes());
        assertEquals(5, openPanel());
        click(applet.next);
        waitForPanel(13);
        click(applet.detail);
        // The TextArea is the LogViewer's only component, and the wait covers the reader thread
        // that appends the log after the client exits.
        waitUntil(() -> Arrays.stream(Frame.getFrames()).anyMatch(frame -> frame instanceof LogViewer && frame.isShowing()
                && ((TextArea) frame.getComponent(0)).getText().contains("names no server host")));

        // Without the executable, starting the process fails and runNxClient returns 3.
        install(version, false);
        assertEquals(5, openPanel());
        click(applet.next);
        waitForPanel(6);
    }

    @Test
    void longTextIsBrokenIntoLinesAtSpaces() {
        String words = "a message long enough to need more than one line in the text area";
        Vector lines = stringConverter.stringToParagraph("first\n" + words);
        assertEquals("first", lines.get(0));
        assertTrue(lines.size() > 2);
        // Joining the later lines with single spaces gives back the text, so breaks fall only at
        // spaces and no word is lost.
        assertEquals(words, String.join(" ", lines.subList(1, lines.size())));
    }

    int openPanel() throws Exception {
        host = new AppletHost(new URL(params.get("SiteUrl") + "index.html"), params);
        applet = new NXApplet();
        host.open(applet, 400, 300);
        // open returns after init and start, so the panel read here is the one they set.
        return panel();
    }

    // Starts a download that the site holds halfway, pauses it, and lets the site go on.
    void pauseDownload() throws Exception {
        CountDownLatch halfway = new CountDownLatch(1);
        serveInTwo(pack(version), halfway);
        assertEquals(0, openPanel());
        click(applet.download);
        // An offset above zero means the first half has arrived and progress has been drawn.
        waitUntil(() -> applet.offset > 0);
        click(applet.pause);
        // Lets the site send the rest; the worker is then held at its next progress update.
        halfway.countDown();
        // Gives the worker time to reach suspend.
        Thread.sleep(500);
    }

    // Serves the package's first half, then the rest once halfway is counted down, or breaks off.
    void serveInTwo(byte body[], CountDownLatch halfway) {
        server.createContext("/client.lzma", exchange -> {
            if (exchange.getRequestMethod().equals("HEAD")) {
                // HEAD is answered fully, so the site reports the package as served.
                send(exchange, 200, body);
                return;
            }
            // The full length is announced, so a body cut at half arrives short.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (halfway != null) {
                    halfway.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                }
                exchange.close();
            } catch (IOException | InterruptedException e) {
                // Closing short of the length breaks the connection off.
            }
        });
    }

    static void send(HttpExchange exchange, int code, byte body[]) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // In HttpServer a length of -1 means no body, whereas 0 would mean a chunked body.
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * Synchronized so that concurrent callers don't build the same version twice; the script must
     * exit with 0.
     */
    static synchronized byte[] pack(String version) throws IOException {
        if (!packages.containsKey(version)) {
            File file = File.createTempFile("client", ".lzma");
            try {
                assertEquals(0, new ProcessBuilder("bash", "stubs/package", version, file.getPath()).inheritIO().start().waitFor());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            packages.put(version, Files.readAllBytes(file.toPath()));
            file.delete();
        }
        return packages.get(version);
    }

    void install(String installed, boolean withClient) throws IOException {
        File client = new File(home, ".nxclient/bin/nxclient");
        client.getParentFile().mkdirs();
        // Fakes an install with the given version text; without the client the executable is
        // deleted, so starting it fails.
        Files.write(new File(home, ".nxclient/version").toPath(), installed.getBytes());
        if (withClient) {
            Files.copy(new File("stubs/nxclient").toPath(), client.toPath(), StandardCopyOption.REPLACE_EXISTING);
            client.setExecutable(true);
        } else {
            client.delete();
        }
    }

    static int closedPort() throws IOException {
        // Nothing listens on the port once the socket is closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    // A click as a user makes it: through the event queue, once the panel shows the button.
    static void click(Component button) throws Exception {
        waitUntil(button::isVisible);
        // A single click at (5,5), delivered to the button's listeners as AWT delivers a real one.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new MouseEvent(button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        // The empty task runs after the posted click, so returning means the click has been
        // handled.
        EventQueue.invokeAndWait(() -> { });
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 polls 50 ms apart give up after 20 seconds, and the final check makes the test fail.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    void waitForPanel(int status) throws Exception {
        waitUntil(() -> panel() == status);
    }

    int panel() {
        return (Integer) field(applet, "panelStatus");
    }

    NXApplication nxApplication() {
        return (NXApplication) field(applet, "nxApplication");
    }

    static Object field(Object object, String name) {
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses; a missing
            // field fails the test.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

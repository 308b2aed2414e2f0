/*
 * Downloads this OS's client as an LZMA file over HTTP, decodes it to a jar and unpacks that jar
 * into a download directory beside the install directory. It then checks the jar's version, writes
 * the version file and swaps the download directory in for the install. NXApplicationInit must run
 * first, because it sets the directories, URLs and executable path that every later method reads;
 * setClientPath must run before any worker, since it derives downloadDir from installDir. The
 * workers report progress through the applet's offset and hold through a shared trafficlights
 * while the user has paused. runNxClient later starts the installed executable with a session file
 * fetched from the site.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import org.tukaani.xz.LZMAInputStream;

/**
 * The client that the applet manages: where it is installed under user.home, its download from
 * the site (an LZMA file holding a jar), its version, and its run with the page's session. The
 * worker methods return -1 on success, 0 when a directory or file can't be made, 1 on a network
 * or decoding error, and 2 when the user cancels.
 */
public class NXApplication {

    /**
     * debug prints a message only when its level is at most this value, and the level also indexes
     * LOGNAME, so it must be 0 to 3; with the default 0 the level-1 warnings stay silent.
     */
    public static int LOGLEVEL = 0;
    public static final String LOGNAME[] = {"panic", "warning", "test", "debug"};
    // The downloaded package, the jar inside it, and the file that names the installed version.
    static final String PACKAGE = "client.lzma";
    static final String JARFILE = "client.jar";
    static final String VERSIONFILE = "version";
    /**
     * True when the version file is missing or can't be read.
     */
    public boolean isToDownloaded;
    /**
     * Set only when a version file was read and its trimmed text differs from the page's version.
     */
    public boolean isToUpdate;
    /**
     * True only when a HEAD request for the package answered 200; a 404 leaves both this and
     * pluginConnectionError false.
     */
    public boolean findPlugin;
    public boolean pluginConnectionError;
    /**
     * Set by createNxVersion, and cleared again there on success.
     */
    public boolean versionError;
    // Everything the client writes to stdout and stderr, for LogViewer.
    public StringBuffer clientLog = new StringBuffer();
    private String siteUrl;
    private String clientUrl;
    private String clientVersion;
    private String clientExecutable;
    private String sessionUrl;
    private File installDir;
    private File downloadDir;
    private File originalDir;
    private File sessionFile;

    public static void debug(String msg, int level) {
        if (level <= LOGLEVEL) {
            System.out.println(NXApplet.TimeNow("HH:mm:ss") + " [" + LOGNAME[level] + "] " + msg);
        }
    }

    /**
     * Takes this OS's client from the page's parameters and finds out whether it is installed and
     * whether the site serves it. False when the OS or its client is unknown.
     */
    public boolean NXApplicationInit(Hashtable params) {
        // user.home is read on every call, so a home changed between calls gives new paths.
        String home = System.getProperty("user.home");
        installDir = new File(home, ".nxclient");
        originalDir = new File(home, ".nxclient.old");
        sessionFile = new File(home, params.get("Session Name") + ".nxs");
        siteUrl = (String) params.get("SiteUrl");
        sessionUrl = (String) params.get("session");

        String os = System.getProperty("os.name");
        String osName = null;
        // Matched by prefix, so "Windows 10" gives Windows and "Mac OS X" gives MacOS.
        if (os.startsWith("Linux")) {
            osName = "Linux";
        } else if (os.startsWith("Windows")) {
            osName = "Windows";
        } else if (os.startsWith("Mac OS")) {
            osName = "MacOS";
        } else if (os.startsWith("SunOS")) {
            osName = "Solaris";
        }
        if (osName == null) {
            debug("Unknown OS " + os, 1);
            return false;
        }
        // Parameter names are built from the OS name, for example "LinuxClient" and
        // "LinuxClientVersion".
        clientUrl = (String) params.get(osName + "Client");
        clientVersion = (String) params.get(osName + "ClientVersion");
        if (clientUrl == null || clientVersion == null) {
            debug("No client for " + osName, 1);
            return false;
        }
        // Relative path, resolved later against the download or install directory.
        clientExecutable = osName.equals("Windows") ? "bin/nxclient.exe" : "bin/nxclient";

        File versionFile = new File(installDir, VERSIONFILE);
        isToDownloaded = !versionFile.isFile();
        if (!isToDownloaded) {
            try {
                // Trimmed so that a trailing newline in the file is not taken as a different
                // version; for example "1.0\n" against "1.0" gives no update.
                isToUpdate = !clientVersion.equals(new String(Files.readAllBytes(versionFile.toPath())).trim());
            } catch (IOException e) {
                isToDownloaded = true;
            }
        }

        try {
            // HEAD asks only whether the package is served, without fetching its body.
            HttpURLConnection connection = (HttpURLConnection) new URL(siteUrl + clientUrl).openConnection();
            connection.setRequestMethod("HEAD");
            findPlugin = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            debug("Cannot reach " + siteUrl + clientUrl + ": " + e, 1);
            pluginConnectionError = true;
        }
        return true;
    }

    /**
     * Example: /home/u/.nxclient gives /home/u/.nxclient.download.
     */
    public void setClientPath() {
        downloadDir = new File(installDir.getPath() + ".download");
    }

    public int readWebJar(NXApplet applet, trafficlights synchro) {
        if (!downloadDir.isDirectory() && !downloadDir.mkdirs()) {
            return 0;
        }
        File file = new File(downloadDir, PACKAGE);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(siteUrl + clientUrl).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                debug("Download answered " + connection.getResponseCode(), 1);
                return 1;
            }
            // The length announced by the server, or -1 when no length header is sent.
            long length = connection.getContentLengthLong();
            int result;
            // The streams close before the size check below, so every written byte is in the file
            // when it is measured.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                result = pump(in, out, null, length, applet, synchro);
            }
            // A connection that ends early makes read return -1, so pump reports success;
            // comparing sizes turns a short body into error 1, for example 500 bytes written of
            // 1000 announced.
            return (result == -1 && file.length() < length) ? 1 : result;
        } catch (IOException e) {
            debug("Download failed: " + e, 1);
            return 1;
        }
    }

    public int extractingLzmaFile(NXApplet applet, trafficlights synchro) {
        applet.setPanelStatus(17, "Extracting the client ...");
        File lzma = new File(downloadDir, PACKAGE);
        try (FileInputStream source = new FileInputStream(lzma); OutputStream out = new FileOutputStream(new File(downloadDir, JARFILE))) {
            // The raw file stream is passed as source, so progress is the share of compressed
            // bytes consumed, because the decoded size is not known in advance.
            return pump(new LZMAInputStream(new BufferedInputStream(source)), out, source, lzma.length(), applet, synchro);
        } catch (FileNotFoundException e) {
            debug("Cannot write: " + e, 1);
            return 0;
        } catch (IOException e) {
            debug("Cannot decode " + lzma + ": " + e, 1);
            return 1;
        }
    }

    public int extractingFile(NXApplet applet, trafficlights synchro) {
        try (JarFile jar = new JarFile(new File(downloadDir, JARFILE))) {
            Enumeration entries = jar.entries();
            // i starts at 1, so the last entry reports 100; for 4 entries the steps are 25, 50, 75
            // and 100.
            for (int i = 1; entries.hasMoreElements(); i++) {
                JarEntry entry = (JarEntry) entries.nextElement();
                File file = new File(downloadDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Makes the parent for files whose directory entry is missing or comes later
                    // in the jar.
                    file.getParentFile().mkdirs();
                    // Replaces leftovers from an earlier unpack instead of failing on them.
                    Files.copy(jar.getInputStream(entry), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (interrupted(applet, synchro, i * 100 / jar.size())) {
                    return 2;
                }
            }
        } catch (IOException e) {
            debug("Cannot unpack: " + e, 1);
            return 1;
        }
        // A jar keeps no file modes.
        new File(downloadDir, clientExecutable).setExecutable(true);
        return -1;
    }

    public boolean versionTest() {
        try (JarFile jar = new JarFile(new File(downloadDir, JARFILE))) {
            Manifest manifest = jar.getManifest();
            // The version is the main manifest's Implementation-Version; a missing manifest, a
            // missing attribute or a read error all give false.
            return manifest != null && clientVersion.equals(manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        } catch (IOException e) {
            return false;
        }
    }

    public void createNxVersion() {
        try {
            // Written into the download directory, so the file moves with the client when that
            // directory is renamed into place.
            Files.write(new File(downloadDir, VERSIONFILE).toPath(), clientVersion.getBytes());
            versionError = false;
        } catch (IOException e) {
            versionError = true;
        }
    }

    public boolean renameOriginalDir() {
        // True when there is nothing to move, so a first install can go on.
        return !installDir.exists() || installDir.renameTo(originalDir);
    }

    public boolean renameDownloadDir() {
        return downloadDir.renameTo(installDir);
    }

    public void removeOriginalDir() {
        remove(originalDir);
    }

    public void restoreOriginalDir() {
        // The result is ignored.
        originalDir.renameTo(installDir);
    }

    public void removeInstallDirectory() {
        // Deletes the download directory tree, not installDir.
        remove(downloadDir);
    }

    /**
     * Writes the page's session under user.home and starts the client with it. Returns 4 when the
     * session can't be had, 3 when the client can't be started, and -1 once it runs.
     */
    public int runNxClient(final NXApplet applet) {
        try (InputStream in = new URL(siteUrl + sessionUrl).openStream()) {
            // Replaces the session file left by any earlier run.
            Files.copy(in, sessionFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            debug("Cannot get the session: " + e, 1);
            return 4;
        }
        final Process process;
        try {
            // Merging stderr into stdout leaves a single pipe to drain, so the client does not
            // block on an unread stream.
            process = new ProcessBuilder(new File(installDir, clientExecutable).getPath(), "--session", sessionFile.getPath()).redirectErrorStream(true).start();
        } catch (IOException e) {
            debug("Cannot start the client: " + e, 1);
            return 3;
        }
        applet.setPanelStatus(15, "");
        // readAllBytes blocks until the client closes its output, normally when it exits, so
        // clientLog grows only at the end. A LogViewer opened earlier, which copies the log when
        // it is built, shows nothing of this run.
        new Thread() {
            public void run() {
                try {
                    clientLog.append(new String(process.getInputStream().readAllBytes()));
                    int exitCode = process.waitFor();
                    debug("Client ended with " + exitCode, 2);
                    // A non-zero exit moves the panel to 13 with the code in its message.
                    if (exitCode != 0) {
                        applet.setPanelStatus(13, "The client ended with " + exitCode);
                    }
                } catch (IOException | InterruptedException e) {
                    debug("Client log error: " + e, 1);
                }
            }
        }.start();
        return -1;
    }

    public void removeNXSSession() {
        sessionFile.delete();
    }

    /**
     * Shows the progress and holds while the user has paused. True when the user has cancelled.
     */
    private boolean interrupted(NXApplet applet, trafficlights synchro, int percent) {
        // Progress shown by the applet, from 0 to 100.
        applet.offset = percent;
        applet.repaint();
        // Only a paused applet enters suspend, which checks the pause again under its lock.
        if (applet.isAttended) {
            synchro.suspend(applet);
        }
        // Read after any pause ends, so a Cancel given while paused stops the worker as soon as it
        // is released.
        return applet.isInterrupted;
    }

    // Progress is the share of length read from source, or from in when source is null.
    private int pump(InputStream in, OutputStream out, FileInputStream source, long length, NXApplet applet, trafficlights synchro) throws IOException {
        byte buffer[] = new byte[8192];
        long done = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            // The product is a long, so large files don't overflow; for example 250,000 of
            // 1,000,000 bytes gives 25.
            if (interrupted(applet, synchro, (int) ((source == null ? done : source.getChannel().position()) * 100 / length))) {
                return 2;
            }
        }
        return -1;
    }

    private void remove(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because File.delete fails on a directory that is not empty.
        File files[] = file.listFiles();
        if (files != null) {
            for (File f : files) {
                remove(f);
            }
        }
        file.delete();
    }
}

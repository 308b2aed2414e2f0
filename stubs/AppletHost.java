/*
 * Stand-in for a web browser with a Java plug-in, which no browser here has. It reads the page's
 * <applet> and <param> tags, loads the applet from the archive jars beside the page, and hosts it
 * in a window the tag's size. Run it as: java stubs/AppletHost.java PAGE-URL
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {

    static {
        // A browser knows javascript: URLs, which the applet shows to go back a page.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("No scripts here: " + url);
            }
        });
    }

    final URL page;
    final Hashtable<String, String> params;
    Applet applet;
    Frame frame;
    boolean active;
    // The last URL passed to showDocument.
    URL shown;

    AppletHost(URL page, Hashtable<String, String> params) {
        this.page = page;
        this.params = params;
    }

    public static void main(String args[]) throws Exception {
        URL page = new URL(args[0]);
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes());
        }
        Matcher tag = Pattern.compile("<applet\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!tag.find()) {
            throw new IOException("No <applet> in " + page);
        }
        Hashtable<String, String> attributes = attributes(tag.group(1));
        String archive[] = attributes.get("archive").split(",");
        URL jars[] = new URL[archive.length];
        for (int i = 0; i < archive.length; i++) {
            jars[i] = new URL(page, archive[i].trim());
        }
        Class<?> code = new URLClassLoader(jars).loadClass(attributes.get("code").replaceAll("\\.class$", ""));
        new AppletHost(page, params(html)).open((Applet) code.getDeclaredConstructor().newInstance(),
                Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
    }

    static Hashtable<String, String> attributes(String text) {
        Hashtable<String, String> attributes = new Hashtable<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(text);
        while (m.find()) {
            attributes.put(m.group(1).toLowerCase(), m.group(2));
        }
        return attributes;
    }

    static Hashtable<String, String> params(String html) {
        Hashtable<String, String> params = new Hashtable<>();
        Matcher m = Pattern.compile("<param\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        while (m.find()) {
            Hashtable<String, String> attributes = attributes(m.group(1));
            params.put(attributes.get("name"), attributes.get("value"));
        }
        return params;
    }

    void open(Applet applet, int width, int height) {
        this.applet = applet;
        applet.setStub(this);
        frame = new Frame(page.toString());
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                leave();
            }
        });
        applet.setPreferredSize(new Dimension(width, height));
        frame.add(applet);
        // pack() gives the applet the peer that its init() needs for createImage; it is shown
        // once init() has drawn it.
        frame.pack();
        applet.setVisible(false);
        call(applet::init);
        frame.validate();
        applet.setVisible(true);
        frame.setVisible(true);
        active = true;
        call(applet::start);
    }

    void leave() {
        active = false;
        call(applet::stop);
        call(applet::destroy);
        frame.dispose();
    }

    // Like a browser, report what the applet throws and go on.
    private static void call(Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        try {
            return new URL(page, ".");
        } catch (IOException e) {
            return page;
        }
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * The request is ignored and the frame keeps its packed size, where a browser plug-in resizes
     * the applet's area.
     */
    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        // Always null, where a plug-in returns a playable clip.
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        // Always null, whatever the name, where a browser returns the page's applet of that name.
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    /**
     * The target is ignored and the URL is only recorded before the applet is stopped and
     * destroyed, where a browser loads the URL into the named frame.
     */
    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
        shown = url;
        leave();
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        // Always null, since setStream keeps nothing, where a plug-in returns the stream stored
        // under the key.
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}

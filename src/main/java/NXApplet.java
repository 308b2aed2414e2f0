/*
 * The applet offers a client download in a 400x300 panel, installs the download and then launches
 * the client, driven by the integer panelStatus. initComponents reads the applet parameters, loads
 * every image and button and asks NXApplication to initialise, then picks a starting status from
 * the flags it sets. Button clicks go through showInterface, which changes the status, the pause
 * and interrupt flags or synchro, and can start the worker thread. The worker's run method
 * downloads, extracts and version-tests through NXApplication, then maps the result to a new
 * status. update redraws everything into an off-screen buffer from the current status, and
 * panelStatus, the flags, offset and synchro are shared between the worker and the event thread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class NXApplet extends Applet implements Runnable {

    /**
     * Each button is paired with the image array after it, which loadButtons fills in the order
     * over, normal, active as the parameter names are listed.
     */
    RolloverButton download;
    Image statusButtonDownload[];
    RolloverButton cancel;
    Image statusButtonCancel[];
    RolloverButton run;
    Image statusButtonRun[];
    RolloverButton next;
    Image statusButtonContinue[];
    RolloverButton detail;
    Image statusButtonDetail[];
    RolloverButton pause;
    Image statusButtonPause[];
    RolloverButton resume;
    Image statusButtonResume[];
    RolloverButton exit;
    Image statusButtonExit[];
    RolloverButton update;
    Image statusButtonUpdate[];
    /**
     * Selects where run begins: stage_downloading runs readWebJar and then falls through into
     * extraction, while stage_extracting skips the download; initComponents sets it to
     * stage_downloading.
     */
    private int downloadingStage;
    public static final int stage_downloading = 0;
    public static final int stage_extracting = 1;
    /**
     * Set by Cancel and destroy, and cleared on Continue from status 13 or 14; run passes this
     * applet to readWebJar, extractingLzmaFile and extractingFile, so these public flags are
     * visible to them.
     */
    public boolean isInterrupted;
    /**
     * True while paused: Pause sets it, and Resume, Cancel and destroy clear it and call
     * synchro.resume(); statusButton shows Resume instead of Pause while it is true.
     */
    public boolean isAttended;
    public boolean isRenamed;
    /**
     * Prefixed to every image name in loadImage, so an image URL is SiteUrl followed by the folder
     * parameter (such as ButtonsUrl) and then the image's own parameter value.
     */
    private String baseUrl;
    /**
     * Handed to every NXApplication download and extraction call in run; resume() is called on it
     * by Resume, Cancel and, when paused, by destroy.
     */
    trafficlights synchro;
    /**
     * run loops only while this still refers to the running thread, so setting it to null from
     * either thread ends the loop after the current pass.
     */
    Thread runner;
    /**
     * Message images loaded from StringsUrl; index 0 to 6 holds String1 to String7.
     */
    private Image strMessage[];
    /**
     * Chosen by statusButton for the current status and drawn by showText; statuses 17 and 18
     * leave it unchanged because they draw plain text instead.
     */
    private Image strMessageShow;
    /**
     * Plain text shown in place of a message image for statuses 17 and 18; it is set only through
     * setPanelStatus.
     */
    private String strClientMessage;
    /**
     * Error images from ErrorsUrl; Error10 is not in the list, so index 9 holds Error11 and index
     * 10 holds Error12.
     */
    private Image strError[];
    /**
     * Backgrounds from BackgroundsUrl; index 0 to 8 holds Background1 to Background9, and
     * showImages draws index 8 in every status.
     */
    private Image images[];
    private Image imgPanels;
    private MediaTracker mediaTracker;
    /**
     * Becomes true only after all backgrounds, texts and buttons have loaded; update draws an
     * error notice instead of the panel while it is false.
     */
    private boolean loadedAppletImages = false;
    /**
     * A 400x300 back buffer that update draws into through b_graph before copying it to the screen
     * in one call.
     */
    private Image buffervirtuale;
    private Graphics b_graph;
    /**
     * Progress as a percentage, read by showProgressBar while the status is 1 or 17.
     */
    public int offset;
    /**
     * Screen state from 0 to 20 that selects buttons, images, text and the actions showInterface
     * accepts.
     */
    private int panelStatus;
    /**
     * Result of versionTest in run; destroy waits for the worker only while this is still false.
     */
    private boolean ok_now_run = false;
    private NXApplication nxApplication;

    /**
     * Only creates the worker thread; the Download and Update click handlers start it after
     * showInterface has set status 1. Because run clears runner after a pass, a later call creates
     * a fresh thread.
     */
    public void start() {
        if (runner == null) {
            runner = new Thread(this);
        }
    }

    /**
     * The worker thread body: each pass with status 1 runs the download and extraction steps once,
     * records an outcome status and clears runner.
     */
    public void run() {
        
        Thread thisThread = Thread.currentThread();
        debug("thisThread" + thisThread);

        // -1 means the step succeeded, and it stays -1 if nothing is run.
        int downloadExtractResult = -1;
        // When the status is not 1, the loop only repaints and checks again, without sleeping,
        // until runner changes.
        while (runner == thisThread) {

            if (panelStatus == 1) {

                runner.setPriority(Thread.MAX_PRIORITY);
                test("Starting NX Applet");
                debug("Method run() started...");

                // Each step returns -1 on success; any other value breaks out and skips the later
                // steps, and the second switch then handles that code.
                switch (downloadingStage) {

                    case stage_downloading:
                        test("downloadingStage = stage_connecting;");
                        downloadExtractResult = nxApplication.readWebJar(this, synchro);
                        if (downloadExtractResult != -1) {
                            break;
                        }
                        // The stage advances only after a successful download, so extraction
                        // follows in the same pass through the fall-through.
                        downloadingStage = stage_extracting;
                        // fall through

                    case stage_extracting:
                        test("downloadingStage = stage_extracting;");
                        downloadExtractResult = nxApplication.extractingLzmaFile(this, synchro);
                        if (downloadExtractResult != -1) {
                            break;
                        }

                        // The result of extractingFile is not tested before the version check; it
                        // reaches the second switch unless versionTest fails.
                        downloadExtractResult = nxApplication.extractingFile(this, synchro);

                        debug("Check version (versionTest)");
                        ok_now_run = nxApplication.versionTest();

                        // A failed version test forces code 3 whatever extraction returned, which
                        // leads to status 19.
                        if (ok_now_run == false) {
                            downloadExtractResult = 3;
                        }
                }
                // Maps the code to a status: -1 installs and runs, 0 gives 9, 1 gives 8, 2 gives 2
                // and 3 gives 19. Any other code leaves the status as it is.
                switch (downloadExtractResult) {

                    case -1:

                        nxApplication.createNxVersion();
                        debug("Creating version file...");
                        // versionError is read right after createNxVersion, so the version file
                        // must be written before this check.
                        if (nxApplication.versionError == true) {
                            warning("An error occours during downloading...");
                            nxApplication.removeInstallDirectory();
                            nxApplication.removeNXSSession();
                            panelStatus = 9;
                            break;
                        }
                        // The swap has three steps: move the original directory aside, move the
                        // download into its place, then delete the original. If the second rename
                        // fails the original is restored; a failure of either rename gives status
                        // 20.
                        isRenamed = nxApplication.renameOriginalDir();
                        if (isRenamed == true) {
                            isRenamed = nxApplication.renameDownloadDir();
                            if (isRenamed == true) {
                                nxApplication.removeOriginalDir();
                                debug("Downloading Completed...");
                                // runNxClient may move the status on to 6 or 18; the repaint at
                                // the end of this pass shows it.
                                runNxClient();
                            } else {
                                nxApplication.restoreOriginalDir();
                                nxApplication.removeInstallDirectory();
                                nxApplication.removeNXSSession();
                                panelStatus = 20;
                            }
                        } else {
                            nxApplication.removeInstallDirectory();
                            nxApplication.removeNXSSession();
                            panelStatus = 20;
                        }
                        break;

                    case 0:
                        warning("Unable to create directory.");
                        nxApplication.removeInstallDirectory();
                        nxApplication.removeNXSSession();
                        panelStatus = 9;
                        break;

                    case 1:
                        warning("Network problem during downloading.\nRetry later.");
                        nxApplication.removeInstallDirectory();
                        nxApplication.removeNXSSession();
                        panelStatus = 8;
                        break;
                        
                    case 2:
                        warning("Downloading interrupted by the user");
                        nxApplication.removeInstallDirectory();
                        nxApplication.removeNXSSession();
                        panelStatus = 2;
                        break;

                    case 3:
                        warning("Problem during downloading (Vista) ");
                        panelStatus = 19;
                        // setPanelStatus sets 19 again, stores the text and repaints; status 19
                        // still shows the strError[9] image, because showText draws text only for
                        // 17 and 18.
                        setPanelStatus(19, "Problem during downloading (Vista)");
                        break;
                }

                // Ends the loop after this pass; the repaint below still runs once more.
                runner = null;
            }
            repaint();

        }
    }

    /**
     * baseUrl is reset before initComponents reads SiteUrl. Only ExceptionInInitializerError is
     * caught and logged here; other exceptions leave init.
     */
    public void init() {

        baseUrl = "";
        try {
            initComponents();
        } catch (ExceptionInInitializerError eie) {
            warning("Inizializzation error");

        }

    }

    /**
     * Tears down in order: removes the session, marks the download interrupted, unpauses it, then
     * may wait for the worker before clearing runner.
     */
    public void destroy() {
        if (nxApplication != null) {
            nxApplication.removeNXSSession();
        }
        debug(" Applet preparing to destroy ...");
        // The flag is set before synchro is woken, so the worker already sees it set when it
        // continues.
        isInterrupted = true;
        debug(" Applet preparing to destroy 1...");
        if (isAttended) {
            debug(" Applet preparing to destroy 2 ...");
            isAttended = false;
            // This is the same call the Resume button uses to continue a paused download.
            synchro.resume();
        }
        debug(" Applet preparing to destroy 3...");
        // The thread is joined only while ok_now_run is false. Once versionTest has passed, the
        // applet does not wait for it, nor once the thread has ended its pass and cleared runner.
        Thread worker = runner;
        if (ok_now_run == false && worker != null) {
            try {
                debug(" Applet preparing to destroy 4...");
                worker.join();
            } catch (InterruptedException e) {
                debug("join error ..." + e);
            }
        }

        debug(" Applet destroy ...");
        // runner is cleared only while isActive() reports true; clearing it makes run's loop
        // condition false.
        if (isActive()) {
            // Just a reference to Runner
            if (runner != null) {
                // Discard the thread
                runner = null;
            }
        }

        System.runFinalization();
    }

    public void showInterface(String action) {

        // Actions are matched with ==, so they must be the same literal strings the button
        // handlers pass. Branches clear action after acting, so a status changed by one branch
        // cannot make a later branch fire on the same action.
        if ((panelStatus == 0) & (action == "Download")) {
            // The status becomes 1 before the click handler starts runner, so the worker's first
            // pass takes the download branch.
            panelStatus = 1;
            nxApplication.setClientPath();
            action = "";
        }

        // Cancel during a download (1) or status 17 marks it interrupted and also unpauses it, so
        // a paused worker is woken rather than left waiting.
        if (((panelStatus == 1) | (panelStatus == 17)) & (action == "Cancel")) {
            isInterrupted = true;
            isAttended = false;
            synchro.resume();
            action = "";
        }

        // Only the flag changes; statusButton swaps the Pause button for Resume on the next
        // repaint.
        if ((panelStatus == 1) & (action == "Pause")) {
            isAttended = true;
            action = "";
        }

        if ((panelStatus == 1) & (action == "Resume")) {
            isAttended = false;
            synchro.resume();
            action = "";
        }

        // From status 3, Update restarts the download exactly like Download, and its handler then
        // starts runner.
        if ((panelStatus == 3) & (action == "Update")) {
            panelStatus = 1;
            nxApplication.setClientPath();
            action = "";
        }

        // From status 3, Continue launches the installed client without updating it.
        if ((panelStatus == 3) & (action == "Continue")) {
            runNxClient();
            action = "";
        }

        if ((panelStatus == 5) & (action == "Continue")) {
            runNxClient();
            action = "";
        }

        if (((panelStatus == 13) | (panelStatus == 14)) & (action == "Continue")) {
            runNxClient();
            isInterrupted = false;
            action = "";
        }

        // Opens the log viewer; the status is unchanged, so the panel stays on 13.
        if ((panelStatus == 13) & (action == "Detail")) {
            LogViewer lv = new LogViewer(nxApplication);
            lv.show();
        }

        if ((panelStatus == 20) & (action == "Continue")) {
            runNxClient();
            action = "";
        }

        // Status 15 leaves the page on any action not handled above, so not on the Continue that
        // showed it; 4 and 19 leave on Exit, and the listed statuses leave on Cancel. With no
        // RedirectUrl parameter, or an empty one, the browser goes back one page instead. Any
        // failure to navigate is ignored.
        if (((panelStatus == 15) & (action != "")) | (((panelStatus == 4) | (panelStatus == 19)) & (action == "Exit")) | ((panelStatus == 16 | panelStatus == 14 | panelStatus == 13 | panelStatus == 7 | panelStatus == 10 | panelStatus == 6 | panelStatus == 8 | panelStatus == 9 | panelStatus == 17 | panelStatus == 2 | panelStatus == 5 | panelStatus == 18 | panelStatus == 20) & (action == "Cancel"))) {
            // The RedirectUrl parameter is read on each exit rather than stored.
            String RedirectUrl = this.getParameter("RedirectUrl");
            if (RedirectUrl == null || RedirectUrl.equals("")) {
                try {
                    URL url = new URL("javascript:history.back()");
                    getAppletContext().showDocument(url, "_self");
                } catch (Exception e) {
                }
                action = "";
            } else {
                try {
                    URL url = new URL(RedirectUrl);
                    getAppletContext().showDocument(url, "_self");
                } catch (Exception e) {
                }
                action = "";
            }
        }

        // Status 11 or 12 tries to launch the client even though no download was offered;
        // runNxClient may move the status on to 6 or 18.
        if (((panelStatus == 11) | (panelStatus == 12)) & (action == "Continue")) {
            runNxClient();
        }

        // Repaints after every action, so statusButton updates the buttons for any status set
        // above.
        repaint();
    }

    /**
     * Stores the status and the text that showText draws for status 17 or 18, then asks for a
     * repaint.
     */
    public void setPanelStatus(int status, String request) {
        panelStatus = status;
        strClientMessage = request;
        repaint();

    }

    /**
     * Result 3 moves to status 6 and result 4 to status 18 with its message; any other result
     * leaves the status unchanged. Setting status 6 does not repaint here; showInterface and run
     * repaint afterwards.
     */
    public void runNxClient() {

        int result = nxApplication.runNxClient(this);

        switch (result) {

            default:
                break;
            case 3:
                panelStatus = 6;
                break;

            case 4:
                setPanelStatus(18, "The session can't be started");
                break;
        }

    }

    /**
     * Draws the panel image chosen by statusButton at a status-dependent x and y 43: 45 for status
     * 0, 53 for statuses 1 and 3, 34 for 15 and 46 for the rest up to 20. Statuses outside 0 to 20
     * draw no panel, but images[8] is still drawn at (12, 206).
     */
    public void showImages() {

        debug("---> ShowImages - PanelStatus: " + panelStatus);

        switch (panelStatus) {

            default:
                break;

            case 0:
                b_graph.drawImage(imgPanels, 45, 43, this);
                break;

            case 1:
                b_graph.drawImage(imgPanels, 53, 43, this);
                break;

            case 2:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 3:
                b_graph.drawImage(imgPanels, 53, 43, this);
                break;

            case 4:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 5:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 6:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 7:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 8:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 9:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 10:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 11:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 12:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 13:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 14:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 15:
                b_graph.drawImage(imgPanels, 34, 43, this);
                break;

            case 16:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 17:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 18:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 19:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

            case 20:
                b_graph.drawImage(imgPanels, 46, 43, this);
                break;

        }

        b_graph.drawImage(images[8], 12, 206, this);

    }

    /**
     * Draws a red frame at (180,150) and fills up to 20 segments, each 8 pixels wide with 2-pixel
     * gaps, starting at x 182.
     */
    public void showProgressBar() {

        b_graph.setColor(new Color(224, 0, 0));
        b_graph.drawRect(180, 150, 201, 14);

        int numbProgressBar = 20;
        int dimProgressBar = 8;
        int disProgressBar = 2;
        // The index of the last filled segment. offset 50 gives 50*20/100-1 = 9, so segments 0 to
        // 9 are filled and the last one ends at x 182+9*10+8 = 280. offset 100 gives 19, ending at
        // 380 inside the frame edge at 381, and any offset below 5 gives -1, so nothing is filled.
        int indexBar = (((offset * numbProgressBar) / 100) - 1);

        if (indexBar >= 0) {
            for (int i = 0; i <= indexBar; i++) {

                b_graph.fillRect((182) + (i * (dimProgressBar + disProgressBar)), 152, dimProgressBar, 11);

            }
        }
        // Restores black, the colour the rest of update draws with.
        b_graph.setColor(Color.black);
    }

    /**
     * Formats the current local time with the given SimpleDateFormat pattern, creating a new
     * formatter on each call; an invalid pattern makes the constructor throw
     * IllegalArgumentException.
     */
    public static String TimeNow(String timeFormat) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat timeNow = new SimpleDateFormat(timeFormat);
        return timeNow.format(c.getTime());
    }

    public void showText() {

        // Statuses 17 and 18 have no message image chosen, so they draw strClientMessage as lines
        // split by stringConverter, 18 pixels apart from y 26. Three lines land at y 26, 44 and
        // 62.
        if ((panelStatus != 17) & (panelStatus != 18)) {
            b_graph.drawImage(strMessageShow, 170, 20, this);
        } else {
            Vector paragrafo = stringConverter.stringToParagraph(strClientMessage);
            for (int i = 0; i < paragrafo.size(); i++) {
                b_graph.drawString(paragrafo.get(i).toString(), 170, 26 + i * 18);
            }

        }

    }

    /**
     * For each status this sets the visibility of all nine buttons, places the visible ones at
     * (320,260) on the right or (240,260) on the left, and selects strMessageShow and imgPanels.
     * The Run button is hidden in every status. Unknown statuses change nothing.
     */
    public void statusButton() {

        switch (panelStatus) {
            default:
                break;
            case 0:
                cancel.setVisible(false);
                run.setVisible(false);
                next.setVisible(false);
                detail.setVisible(false);
                download.setVisible(true);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                download.setLocation(320, 260);
                strMessageShow = strMessage[0];
                imgPanels = images[0];
                break;
            // Pause and Resume share the left slot; isAttended decides which one is shown, and
            // Cancel stays on the right.
            case 1:
                if (isAttended) {
                    cancel.setVisible(true);
                    run.setVisible(false);
                    next.setVisible(false);
                    download.setVisible(false);
                    detail.setVisible(false);
                    pause.setVisible(false);
                    resume.setVisible(true);
                    exit.setVisible(false);
                    update.setVisible(false);
                    cancel.setLocation(320, 260);
                    resume.setLocation(240, 260);

                    strMessageShow = strMessage[1];
                    imgPanels = images[1];
                } else {

                    cancel.setVisible(true);
                    run.setVisible(false);
                    next.setVisible(false);
                    download.setVisible(false);
                    detail.setVisible(false);
                    pause.setVisible(true);
                    resume.setVisible(false);
                    exit.setVisible(false);
                    update.setVisible(false);
                    cancel.setLocation(320, 260);
                    pause.setLocation(240, 260);
                    strMessageShow = strMessage[1];
                    imgPanels = images[1];
                }
                break;
            case 2:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                cancel.setLocation(320, 260);
                strMessageShow = strMessage[2];
                imgPanels = images[2];
                break;
            // Status 3 offers Continue, which launches the installed client, and Update, which
            // downloads again.
            case 3:
                cancel.setVisible(false);
                run.setVisible(false);
                next.setVisible(true);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(true);
                next.setLocation(320, 260);
                update.setLocation(240, 260);
                strMessageShow = strMessage[3];
                imgPanels = images[3];
                break;
            case 4:
                cancel.setVisible(false);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(true);
                update.setVisible(false);
                exit.setLocation(320, 260);
                strMessageShow = strMessage[4];
                imgPanels = images[4];
                break;
            case 5:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(true);
                download.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                next.setLocation(240, 260);
                cancel.setLocation(320, 260);
                detail.setVisible(false);
                strMessageShow = strMessage[5];
                imgPanels = images[5];
                break;

            case 6:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                cancel.setLocation(320, 260);
                // Error statuses use the shared error background images[6] with an error image; 6
                // shows strError[4], which is the Error5 parameter.
                strMessageShow = strError[4];
                imgPanels = images[6];
                break;

            case 7:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                cancel.setLocation(320, 260);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                strMessageShow = strError[1];
                imgPanels = images[6];
                break;

            case 8:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                cancel.setLocation(320, 260);
                // Status 8, reached after a network failure, shows strError[0], the Error1 image.
                strMessageShow = strError[0];
                imgPanels = images[6];
                break;

            case 9:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                cancel.setLocation(320, 260);
                strMessageShow = strError[3];
                imgPanels = images[6];
                break;

            case 10:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                cancel.setLocation(320, 260);
                strMessageShow = strError[2];
                imgPanels = images[6];
                break;

            case 11:
                cancel.setVisible(false);
                run.setVisible(false);
                next.setVisible(true);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                next.setLocation(320, 260);
                strMessageShow = strError[1];
                imgPanels = images[6];
                break;

            case 12:
                cancel.setVisible(false);
                run.setVisible(false);
                next.setVisible(true);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                update.setVisible(false);
                next.setLocation(320, 260);
                exit.setVisible(false);
                strMessageShow = strError[2];
                imgPanels = images[6];
                break;

            case 13:
                cancel.setVisible(false);
                run.setVisible(false);
                next.setVisible(true);
                download.setVisible(false);
                detail.setVisible(true);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                next.setLocation(320, 260);
                detail.setLocation(240, 260);
                strMessageShow = strError[5];
                imgPanels = images[6];
                break;

            case 14:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(true);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                next.setLocation(240, 260);
                cancel.setLocation(320, 260);
                strMessageShow = strError[6];
                imgPanels = images[6];
                break;

            // Status 15 is the only one using strMessage[6] and images[7]; showInterface leaves
            // the page on any non-empty action here.
            case 15:
                cancel.setVisible(false);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(true);
                update.setVisible(false);
                exit.setLocation(320, 260);
                strMessageShow = strMessage[6];
                imgPanels = images[7];
                break;
            case 16:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                cancel.setLocation(320, 260);
                strMessageShow = strError[8];
                imgPanels = images[6];
                break;
            // Status 17 keeps the previous strMessageShow, since showText draws its text instead;
            // update also draws the progress bar for it.
            case 17:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                cancel.setLocation(320, 260);
                imgPanels = images[2];
                break;
            case 18:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                cancel.setLocation(320, 260);
                imgPanels = images[6];
                break;
            // Status 19, reached after a failed version test, shows strError[9], which is the
            // Error11 parameter, on background images[5] with only Exit.
            case 19:
                cancel.setVisible(false);
                run.setVisible(false);
                next.setVisible(false);
                download.setVisible(false);
                detail.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(true);
                update.setVisible(false);
                exit.setLocation(320, 260);
                strMessageShow = strError[9];
                imgPanels = images[5];
                break;
            // Status 20, after a failed directory rename, offers Continue to launch the client and
            // Cancel to leave.
            case 20:
                cancel.setVisible(true);
                run.setVisible(false);
                next.setVisible(true);
                download.setVisible(false);
                pause.setVisible(false);
                resume.setVisible(false);
                exit.setVisible(false);
                update.setVisible(false);
                next.setLocation(240, 260);
                cancel.setLocation(320, 260);
                detail.setVisible(false);
                strMessageShow = strError[10];
                imgPanels = images[6];
                break;

        }
    }

    /**
     * Routes painting through update so every draw goes through the back buffer.
     */
    public void paint(Graphics g) {

        update(g);

    }

    /**
     * Clears the white area and the left side panel, then draws the buttons, text and images for
     * the current status into the buffer. statusButton must run first because it picks the
     * strMessageShow and imgPanels that showText and showImages draw.
     */
    public void update(Graphics g) {

        if (loadedAppletImages == true) {

            b_graph.setColor(Color.white);
            b_graph.fillRect(10, 10, 379, 234);

            b_graph.setColor(new Color(249, 248, 241));
            b_graph.fillRect(12, 12, 150, 230);
            b_graph.setColor(Color.black);
            statusButton();
            showText();
            showImages();

            if ((panelStatus == 1) || (panelStatus == 17)) {
                debug("ShowProgressBar");
                showProgressBar();
            }

        } else {

            // Without the images only this notice is drawn, and the warning is logged again on
            // every repaint.
            b_graph.drawString("Some images can't be downloaded.", 60, 140);
            b_graph.drawString("Please check the Java console for details.", 60, 170);
            warning("Applet images cannot be loaded...");

        }

        // The finished frame is copied in one draw, so the screen never shows a half-drawn buffer.
        g.drawImage(buffervirtuale, 0, 0, this);

    }

    /**
     * Loads one image from baseUrl plus the given name and blocks until it has loaded. Every image
     * uses tracker ID 1, so the wait also covers any earlier images, which are already complete.
     */
    public Image loadImage(String imageName) throws MalformedURLException, InterruptedException {
        String imageUrl = baseUrl + imageName;

        debug("NXApplet::loadImage: " + imageUrl);

        if (mediaTracker == null) {
            mediaTracker = new MediaTracker(this);
        }

        // An invalid URL throws MalformedURLException here, and an interrupted wait throws
        // InterruptedException from waitForID.
        Image image = getImage(new URL(imageUrl));
        mediaTracker.addImage(image, 1);
        mediaTracker.waitForID(1);

        // A width and height of -1 after the wait means the image did not load; that is reported
        // as MalformedURLException so the catch in initComponents handles it like a bad URL.
        if ((image.getWidth(this) == -1) && (image.getHeight(this) == -1)) {
            throw new MalformedURLException("Wrong image:" + imageUrl);
        }

        return image;
    }

    /**
     * Returns one image per catalog entry in catalog order; each URL is baseUrl, the value of the
     * key parameter and the value of the entry's own parameter. A missing key parameter throws.
     */
    public Image[] loadImages(String catalog[], String key) throws MalformedURLException, InterruptedException {
        Image[] images = new Image[catalog.length];
        String imagesUrl = "";

        if (getParameter(key) != null) {
            imagesUrl = getParameter(key);
        } else {
            throw new MalformedURLException("Applet parameter '" + key + "' is empty or missing.");
        }

        for (int i = 0; i < catalog.length; i++) {

            String catParm = getParameter(catalog[i]);
            debug("Image: " + catParm);

            if (catParm != null) {
                // An empty parameter value throws before any load is attempted.
                if (catParm.length() <= 0) {
                    throw new MalformedURLException("Applet parameter '" + catalog[i] + "' is empty or missing.");
                }
            }
            images[i] = loadImage(imagesUrl + catParm);
        }
        return images;
    }

    /**
     * Nine backgrounds from BackgroundsUrl, later used by index in statusButton and showImages.
     */
    public void loadBackgrounds() throws MalformedURLException, InterruptedException {
        debug("Loading backgrounds...");
        String backgroundMap[] = {"Background1", "Background2", "Background3", "Background4",
            "Background5", "Background6", "Background7", "Background8", "Background9"};

        images = loadImages(backgroundMap, "BackgroundsUrl");
    }

    /**
     * Loads the seven message images and then the eleven error images; the order in each list
     * fixes the index statusButton uses.
     */
    public void loadText() throws MalformedURLException, InterruptedException {
        debug("Loading strings...");
        String strMap[] = {"String1", "String2", "String3", "String4",
            "String5", "String6", "String7"};

        strMessage = loadImages(strMap, "StringsUrl");
        String strErrorMap[] = {"Error1", "Error2", "Error3", "Error4", "Error5",
            "Error6", "Error7", "Error8", "Error9", "Error11", "Error12"};
        strError = loadImages(strErrorMap, "ErrorsUrl");
    }

    // loadButtons () - Carica sul client le immagini dei bottoni.
    public void loadButtons() throws MalformedURLException, InterruptedException {

        debug("Loading buttons...");

        // Every button loads its over, normal and active images from ButtonsUrl and overrides
        // mouseClicked to send a fixed action string to showInterface, which compares it with ==.
        // Buttons start hidden, and statusButton shows them.
        String Buttondownload[] = {"DownloadOver", "Download", "DownloadActive"};
        statusButtonDownload = loadImages(Buttondownload, "ButtonsUrl");
        download = new RolloverButton(statusButtonDownload) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Download");
                debug("DOWNLOAD button pressed...");
                // showInterface has already set status 1, so the thread started here runs the
                // download; the local copy keeps the reference while runner may be changed by
                // another thread.
                Thread worker = runner;
                worker.start();
                debug("Thread Runner isAlive: " + worker.isAlive());
            }
        };
        download.setVisible(false);
        download.setEnabled(true);
        add(download);

        String Buttoncancel[] = {"CancelOver", "Cancel", "CancelActive"};
        statusButtonCancel = loadImages(Buttoncancel, "ButtonsUrl");
        cancel = new RolloverButton(statusButtonCancel) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Cancel");
                debug("CANCEL button pressed..." + isInterrupted);
            }
        };
        cancel.setVisible(false);
        cancel.setEnabled(true);
        add(cancel);

        String Buttonrun[] = {"RunOver", "Run", "RunActive"};
        statusButtonRun = loadImages(Buttonrun, "ButtonsUrl");
        run = new RolloverButton(statusButtonRun) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Run");
                debug("RUN button pressed...");
            }
        };
        run.setVisible(false);
        run.setEnabled(true);
        add(run);

        String Buttoncontinue[] = {"ContinueOver", "Continue", "ContinueActive"};
        statusButtonContinue = loadImages(Buttoncontinue, "ButtonsUrl");
        next = new RolloverButton(statusButtonContinue) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Continue");
                debug("CONTINUE button pressed...");
            }
        };
        next.setVisible(false);
        next.setEnabled(true);
        add(next);

        String Buttondetail[] = {"DetailsOver", "Details", "DetailsActive"};
        statusButtonDetail = loadImages(Buttondetail, "ButtonsUrl");
        detail = new RolloverButton(statusButtonDetail) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Detail");
                debug("DETAIL button pressed...");
            }
        };
        detail.setVisible(false);
        detail.setEnabled(true);
        add(detail);

        String Buttonpause[] = {"PauseOver", "Pause", "PauseActive"};
        statusButtonPause = loadImages(Buttonpause, "ButtonsUrl");
        pause = new RolloverButton(statusButtonPause) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Pause");
                debug("Pause button pressed...");
            }
        };
        pause.setVisible(false);
        pause.setEnabled(true);
        add(pause);

        String Buttonresume[] = {"ResumeOver", "Resume", "ResumeActive"};
        statusButtonResume = loadImages(Buttonresume, "ButtonsUrl");
        resume = new RolloverButton(statusButtonResume) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Resume");
                debug("Resume button pressed...");
            }
        };
        resume.setVisible(false);
        resume.setEnabled(true);
        add(resume);

        String Buttonexit[] = {"ExitOver", "Exit", "ExitActive"};
        statusButtonExit = loadImages(Buttonexit, "ButtonsUrl");
        exit = new RolloverButton(statusButtonExit) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Exit");
                debug("EXIT button pressed...");
            }
        };
        exit.setVisible(false);
        exit.setEnabled(true);
        add(exit);

        String Buttonupdate[] = {"UpdateOver", "Update", "UpdateActive"};
        statusButtonUpdate = loadImages(Buttonupdate, "ButtonsUrl");
        update = new RolloverButton(statusButtonUpdate) {
            public void mouseClicked(MouseEvent e) {
                showInterface("Update");
                debug("UPDATE button pressed...");
                // Update starts the worker the same way Download does, after showInterface has
                // moved status 3 to 1.
                Thread worker = runner;
                worker.start();
                debug("Thread Runner isAlive: " + worker.isAlive());
            }
        };
        update.setVisible(false);
        update.setEnabled(true);
        add(update);

    }

    /**
     * Runs once from init: sets the log level, resets the flags, creates synchro and the
     * NXApplication, fixes a null layout at 400x300, checks SiteUrl, loads all images, makes the
     * back buffer and then chooses the first status.
     */
    private void initComponents() {

        Hashtable params = new Hashtable();
        putSafeParam(params, "loglevel", "loglevel");
        // putSafeParam leaves the key absent when the parameter is missing, and the level then
        // stays as it is (0 at first). The level indexes LOGNAME, so it must lie within that array.
        if (params.containsKey("loglevel")) {
            NXApplication.LOGLEVEL = Integer.parseInt((String) params.get("loglevel"));
        }
        System.out.println("Log level: " + NXApplication.LOGLEVEL + " -> " + NXApplication.LOGNAME[NXApplication.LOGLEVEL]);

        // Each setup starts from the download stage with the flags cleared.
        downloadingStage = stage_downloading;
        isInterrupted = false;
        isAttended = false;

        synchro = new trafficlights();
        nxApplication = new NXApplication();

        debug("Applet started...");
        debug("isInterrupted..." + isInterrupted);

        this.setBackground(new Color(236, 235, 229));
        this.setBounds(0, 0, 400, 300);
        this.setLayout(null);

        //
        // Leggi l'url di base.
        //
        baseUrl = getParameter("SiteUrl");
        try {
            // The URL is built only to validate SiteUrl; a bad value is logged and setup continues
            // with it.
            new URL(baseUrl);
        } catch(MalformedURLException mfe) {
            warning("Error. Possible misconfiguration 'SiteUrl' has value '"+baseUrl+"' that is not valid url.");
        } finally {
            debug("Info. 'SiteUrl' param has value '"+baseUrl+"'.");
        }

        try {
            debug("loadBackgrounds()...");
            loadBackgrounds();
            debug("loadText()...");
            loadText();
            debug("loadButtons()...");
            loadButtons();
            // Se arrivo fin qui le immagini sono state scaricate e mi "porto avanti".
            loadedAppletImages = true;
        } catch (MalformedURLException mfe) {
            // Both failures leave loadedAppletImages false (its initial value), so update shows
            // the notice instead of the panel.
            loadedAppletImages = false;
            panic("Fatal error. Cannot download :" + mfe.toString());
            mfe.printStackTrace();
        } catch (InterruptedException ie) {
            panic("Error. InterruptedException :" + ie.toString());
        }

        // The buffer is created even when the images failed, so update can still draw the error
        // notice.
        buffervirtuale = createImage(400, 300);
        b_graph = buffervirtuale.getGraphics();

        // A failed initialisation gives status 16. When a download is needed, status 0 offers it
        // if the plugin check connected and findPlugin is true, 7 is used if findPlugin is false
        // and 10 on a connection error. Otherwise the status is 5 or 3 depending on isToUpdate, 12
        // on a connection error and 11 when findPlugin is false.
        if (nxApplication.NXApplicationInit(loadOsParameter()) == false) {
            panelStatus = 16;
        } else {
            if (nxApplication != null && nxApplication.isToDownloaded == true) {
                if (nxApplication.pluginConnectionError == false) {
                    if (nxApplication.findPlugin == true) {
                        warning("Plugin not installed");
                        panelStatus = 0;
                    } else {
                        panelStatus = 7;
                    }
                } else {
                    panelStatus = 10;
                }
            } else {
                test("Plugin installed");
                if (nxApplication.findPlugin == true && nxApplication.pluginConnectionError == false) {
                    if (nxApplication.isToUpdate == false) {
                        panelStatus = 5;
                    } else if (nxApplication.isToUpdate == true) {
                        panelStatus = 3;
                    }
                } else if (nxApplication.pluginConnectionError == true) {
                    panelStatus = 12;
                } else if (nxApplication.findPlugin == false) {
                    panelStatus = 11;
                }
            }
        }
    }
    
    /**
     * Copies one applet parameter into the table under another key. Hashtable rejects null values
     * with NullPointerException, so a missing parameter leaves the key absent and is logged; the
     * finally block logs the value even after that return.
     */
    public void putSafeParam(Hashtable params, String thisKey, String key) {
        try {
            params.put(thisKey, getParameter(key));              
        } catch(NullPointerException npe) {
            warning("Applet cannot read PARAM '" + key + "' the key '" + thisKey + "' will be empty.");
            return;              
        } finally {
            debug("Applet PARAM '" + key + "' value '" + getParameter(key) + "'");
        }
    }

    /**
     * Builds the table handed to NXApplicationInit, mapping internal keys to applet parameter
     * names; missing parameters are absent rather than null.
     */
    public Hashtable loadOsParameter() {

        Hashtable params = new Hashtable();

        putSafeParam(params, "session", "SessionUrl");
        putSafeParam(params, "Session Name", "SessionName");
        putSafeParam(params, "LinuxClient", "LinuxClientUrl");
        putSafeParam(params, "LinuxClientVersion", "LinuxClientVersion");
        putSafeParam(params, "WindowsClient", "WindowsClientUrl");
        putSafeParam(params, "WindowsClientVersion", "WindowsClientVersion");
        putSafeParam(params, "MacOSClient", "MacOSClientUrl");
        putSafeParam(params, "MacOSClientVersion", "MacOSClientVersion");
        putSafeParam(params, "SolarisClient", "SolarisClientUrl");
        putSafeParam(params, "SolarisClientVersion", "SolarisClientVersion");
        putSafeParam(params, "SiteUrl", "SiteUrl");
        putSafeParam(params, "loglevel", "loglevel");

        return params;
    }

    /**
     * The four helpers pass fixed levels to NXApplication.debug: 3 for debug, 2 for test, 1 for
     * warning and 0 for panic.
     */
    protected void debug(String msg) {
        NXApplication.debug(msg, 3);
    }

    protected void test(String msg) {
        NXApplication.debug(msg, 2);
    }
    
    protected void warning(String msg) {
        NXApplication.debug(msg, 1);
    }

    protected void panic(String msg) {
        NXApplication.debug(msg, 0);
    }
}

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A window with what the client wrote to its output, for the Details button.
 */
public class LogViewer extends Frame {

    public LogViewer(NXApplication nxApplication) {
        super("Client log");
        TextArea text = new TextArea(nxApplication.clientLog.toString(), 20, 60);
        text.setEditable(false);
        add(text);
        pack();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }
}

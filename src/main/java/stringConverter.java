import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Vector;

public class stringConverter {

    // showText draws from x 170 to the panel's right edge at x 389, in the default Dialog 12 font.
    static final int TEXTWIDTH = 389 - 170;

    /**
     * Splits text at its line breaks, and breaks a line too wide for the text area at spaces.
     */
    public static Vector stringToParagraph(String text) {
        FontMetrics metrics = new Canvas().getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
        Vector paragraph = new Vector();
        String lines[] = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String row = "";
            String words[] = lines[i].split(" ");
            for (int j = 0; j < words.length; j++) {
                if (row.length() > 0 && metrics.stringWidth(row + " " + words[j]) > TEXTWIDTH) {
                    paragraph.add(row);
                    row = words[j];
                } else {
                    row = row.length() > 0 ? row + " " + words[j] : words[j];
                }
            }
            paragraph.add(row);
        }
        return paragraph;
    }
}

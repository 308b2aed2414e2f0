/*
 * Draws one of its three images by mouse state, with pressed taking precedence over hover and
 * hover over normal; each mouse event sets a flag and repaints.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A button drawn with three images, {Over, normal, Active}, and the size of them. Users of it
 * override mouseClicked.
 */
public class RolloverButton extends Canvas implements MouseListener {

    private Image images[];
    private boolean isOver = false;
    private boolean isPressed = false;

    public RolloverButton(Image images[]) {
        this.images = images;
        // Image.getWidth and getHeight give -1 while the image is not yet loaded, so the images
        // should be loaded first.
        setSize(images[1].getWidth(this), images[1].getHeight(this));
        addMouseListener(this);
    }

    public void paint(Graphics g) {
        g.drawImage(isPressed ? images[2] : isOver ? images[0] : images[1], 0, 0, this);
    }

    /**
     * Paints without the default clearing of the background, which avoids a flash between images.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        isPressed = true;
        repaint();
    }

    public void mouseReleased(MouseEvent e) {
        isPressed = false;
        repaint();
    }

    public void mouseEntered(MouseEvent e) {
        isOver = true;
        repaint();
    }

    public void mouseExited(MouseEvent e) {
        isOver = false;
        repaint();
    }
}

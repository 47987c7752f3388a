package industries.doublehelix.pwste;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;

/**
 * An image icon that fills the component showing it, inside its insets, keeping the image's aspect
 * ratio and centred. It reports no size of its own, so a large image never grows the layout.
 */
public class StretchIcon extends ImageIcon {

  public StretchIcon(byte[] imageData) {
    super(imageData);
  }

  @Override
  public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
    // The component must be a Container, or this cast throws; the insets keep the image off any
    // border.
    Insets insets = ((Container) c).getInsets();
    int areaWidth = c.getWidth() - insets.left - insets.right;
    int areaHeight = c.getHeight() - insets.top - insets.bottom;
    // This uses super because this class's own getIconWidth and getIconHeight report 0.
    int imageWidth = super.getIconWidth();
    int imageHeight = super.getIconHeight();
    // Whichever side fills the area first decides the scale; the other side is centred.
    int width = areaWidth;
    // Integer maths, e.g. a 640x400 area and a 320x180 image gives 640x360, centred 20 px down.
    int height = areaWidth * imageHeight / imageWidth;
    if (height > areaHeight) {
      height = areaHeight;
      width = areaHeight * imageWidth / imageHeight;
    }
    g.drawImage(getImage(), insets.left + (areaWidth - width) / 2, insets.top + (areaHeight - height) / 2, width, height, c);
  }

  @Override
  public int getIconWidth() {
    return 0;
  }

  @Override
  public int getIconHeight() {
    return 0;
  }
}

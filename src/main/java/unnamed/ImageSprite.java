/*
 * Holds an image with a top-left position and draws it there. Width and height are read once at
 * construction, so getWidth and getHeight keep reporting that size even if image is later
 * replaced.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite {
   public Image image;
   public int x;
   public int y;
   public int imageWidth;
   public int imageHeight;

   public ImageSprite(Image image, int x, int y) {
      this.image = image;
      this.x = x;
      this.y = y;
      this.imageWidth = image.getWidth();
      this.imageHeight = image.getHeight();
   }

   public void draw(Graphics g) {
      g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
   }

   public int getWidth() {
      return this.imageWidth;
   }

   public int getHeight() {
      return this.imageHeight;
   }

   public void setX(int newX) {
      this.x = newX;
   }

   public void setY(int newY) {
      this.y = newY;
   }
}

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that holds the shared key codes, the screen size, the three sound slots and
 * the helpers that cut sprites into transparent images.
 */
public class GameCanvas extends Canvas
{

  public GameCanvas()
  {
    setFullScreenMode(true);
  }
  public static final byte KEY_NUM0 = 48;
  public static final byte KEY_NUM1 = 49;
  public static final byte KEY_NUM2 = 50;
  public static final byte KEY_NUM3 = 51;
  public static final byte KEY_NUM4 = 52;
  public static final byte KEY_NUM5 = 53;
  public static final byte KEY_NUM6 = 54;
  public static final byte KEY_NUM7 = 55;
  public static final byte KEY_NUM8 = 56;
  public static final byte KEY_NUM9 = 57;
  public static final byte KEY_STAR = 42;
  public static final byte KEY_POUND = 35;
  public static final byte KEY_BACK = -11;
  public static final byte KEY_UP = -1;
  public static final byte KEY_DOWN = -6;
  public static final byte KEY_LEFT = -2;
  public static final byte KEY_RIGHT = -5;
  public static final byte KEY_SELECT = -20;
  public static final byte KEY_SOFT_LEFT = -21;
  public static final byte KEY_SOFT_RIGHT = -22;
  public static int SCREEN_WIDTH = 176;
  public static int SCREEN_HEIGHT = 204;
  // colour key that is turned into fully transparent pixels
  public static int TRANSPARENT_RGB = 0xFFF8F8F8;
  public static int transparentMask = 0;
  public static boolean lightingOn = true;
  public final static byte ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;

  public final static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_SMALL);

  public static Random random = new Random();

  public static SoundPlayer mainSound;
  public static SoundPlayer menuSound;
  public static SoundPlayer bgMusic;

  /**
   * Each slot is disposed and then nulled, so stopSounds skips it afterwards. A gc is requested
   * only once all three slots have been released.
   */
  public void closeSounds()
  {
    if (mainSound != null)
    {
      mainSound.close();
      mainSound = null;
    }
    if (menuSound != null)
    {
      menuSound.close();
      menuSound = null;
    }
    if (bgMusic != null)
    {
      bgMusic.close();
      bgMusic = null;
    }
    System.gc();
  }
  
  /**
   * Sounds stop in the order background music, main, menu. Empty slots are skipped.
   */
  public void stopSounds()
  {
	    if (bgMusic != null)
	    {
	      bgMusic.stop();
	    }
	    if (mainSound != null)
	    {
	      mainSound.stop();
	    }
	    if (menuSound != null)
	    {
	      menuSound.stop();
	    }
  }

  public void paint(Graphics g)
  {
  }

  /**
   * Copies the width×height region at (x, y) of the source by drawing the whole source at the
   * negated offset. Example: x = 16 draws at -16, so source column 16 lands on column 0.
   * Colour-key pixels then become fully transparent.
   */
  public Image cutSprite(Image imageSource, int x, int y, int width, int height) {
      Image imageCut =
          Image.createImage(width, height);
      x = x * -1;
      y = y * -1;
      int pixelCount = width * height;
      int[] rgbCut = new int[pixelCount];
      imageCut.getGraphics().drawImage(imageSource, x, y, ANCHOR_TOP_LEFT);

    	 imageCut.getRGB(rgbCut, 0, width, 0, 0, width, height);
		// Example: 16×39 gives pixelCount 624. The unrolled loop starts at 619 and uses ten indices per
		// pass, so it ends exactly at 0 and never goes below it.
		int n;
		// clear the colour key ten pixels per pass, then the remainder
		for(n = pixelCount/10*10-1; n >= 0; n--)
		{
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
			n--;
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
		}
		// Handles the pixelCount % 10 pixels above the unrolled range, here 620..623. It does nothing
		// when pixelCount is a multiple of 10.
		for(n = pixelCount-1; n >= pixelCount/10*10; n--)
		{
			if(rgbCut[n] == TRANSPARENT_RGB)
				rgbCut[n] = 0;
		}
      return Image.createRGBImage(rgbCut, width, height, true);
  }

  /**
   * Splits a sheet into width×height frames, left to right and then row by row. A null source
   * gives null. The count is (imgW/width)*(imgH/height), so partial cells are dropped. Example: a
   * 90×45 sheet cut at 45×45 gives 2 frames.
   */
  public Image[] splitFrames(Image imageSource, int width, int height) {
	  if (imageSource==null) {
	      return null;
	    }	  
      // runs negative: the source is drawn shifted left/up onto the splitter
      int indexX = 0;
      int imgW = imageSource.getWidth();
      int imgH = imageSource.getHeight();
      int amount = (imgW / width) * (imgH / height);
      Image[] result = new Image[amount];
      int pixelCount = width * height;
      int[] baseRGB = new int[pixelCount];
      Image imageSplitter = Image.createImage(width, height);
      Graphics splitterG = imageSplitter.getGraphics();
      splitterG.setColor(0xFFFFFF);
      int n = 0;
 
      for (int i = 0; i < amount; i++) {
          // indexX is -(i*width). Java % keeps the sign of the dividend, so drawX stays in (-imgW,
          // 0], and the truncating division picks the row. Example: imgW 90, width 45, i = 2 gives
          // -90, which draws at (0, -45), the second row. Cells stay on the grid only when imgW is
          // a multiple of width.
          int drawX = indexX % imgW;
          int drawY = indexX / imgW * height;
          // Clears the previous frame's pixels before the next cell is drawn.
          splitterG.fillRect(0, 0, width, height);
          splitterG.drawImage(imageSource, drawX, drawY, ANCHOR_TOP_LEFT);
          imageSplitter.getRGB(baseRGB, 0, width, 0, 0, width, height);
          // Same colour-key pass as cutSprite.
          for(n = pixelCount/10*10-1; n >= 0; n--)
			{
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
				n--;
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
			}
			for(n = pixelCount-1; n >= pixelCount/10*10; n--)
			{
				if(baseRGB[n] == TRANSPARENT_RGB)
					baseRGB[n] = 0;
			}
          result[i] = Image.createRGBImage(baseRGB, width, height, true);
          indexX -= width;
      }
      return result;
  }
}

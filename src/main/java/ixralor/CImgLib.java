package ixralor;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image library: each image is cut into rows x cols equal frames and kept under an int handle.
 */
public class CImgLib
{
  /**
   * One loaded image and the size of its frames.
   */
  static class Frames
    {
      Image m_Image;
      int m_nWidth;
      int m_nHeight;
      int m_nCols;
    }

  private Vector m_Images = new Vector();

  /**
   * Reads "/" + name + ".png"; returns its handle, or -1 when there is no such image.
   */
  public int load( String name, int rows, int cols )
    {
      Frames f = new Frames();
      try
        {
          f.m_Image = Image.createImage( "/" + name + ".png" );
        }
      catch ( IOException e )
        {
          return -1;
        }
      f.m_nWidth = f.m_Image.getWidth() / cols;
      f.m_nHeight = f.m_Image.getHeight() / rows;
      f.m_nCols = cols;
      m_Images.addElement( f );
      return m_Images.size() - 1;
    }

  // null for -1, a freed handle or one never given out
  private Frames get( int handle )
    {
      if ( handle < 0 || handle >= m_Images.size() ) return null;
      return (Frames)m_Images.elementAt( handle );
    }

  /**
   * Frees one image; the other handles stay valid.
   */
  public void removeAt( int handle )
    {
      if ( get( handle ) != null ) m_Images.setElementAt( null, handle );
    }

  public int getWidth( int handle )
    {
      Frames f = get( handle );
      return f == null ? 0 : f.m_nWidth;
    }

  public int getHeight( int handle )
    {
      Frames f = get( handle );
      return f == null ? 0 : f.m_nHeight;
    }

  /**
   * Frames in one row, which a sprite steps through.
   */
  public int getCols( int handle )
    {
      Frames f = get( handle );
      return f == null ? 1 : f.m_nCols;
    }

  /**
   * Draws the frame at row, col with its top-left corner at x, y.
   */
  public void paint( Graphics g, int handle, int x, int y, int row, int col )
    {
      Frames f = get( handle );
      if ( f == null ) return;
      g.drawRegion( f.m_Image, col * f.m_nWidth, row * f.m_nHeight, f.m_nWidth, f.m_nHeight,
                    Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
    }
}

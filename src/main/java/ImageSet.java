import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads images lazily and draws through both the plain Graphics and the Nokia DirectGraphics of
 * the same canvas.
 */
public final class ImageSet
{
/**
 * An auxiliary byte array for storing image data in memory.
 */
	private byte[] rawData;
/**
 * An array of images in this image set.
 */
	protected Image[] images;
/**
 * An array of offset values pointing to the starting address of each image in <tt>rawData</tt>.
 */
	private int[] offsets;
/**
 * Whether <tt>rawData</tt> is kept in memory after an image has been loaded from it.
 */
	private boolean cacheData=true;
/**
 * The Graphics object of the current Canvas which our rendering commands will operate on.
 */
	private Graphics graphics;
/**
 * The direct-access graphics object corresponding to <tt>graphics</tt>.
 */
	private DirectGraphics directGraphics;
/**
 * Construct a new image set with the specified capacity.
 * @param size the number of images.
 */
	protected ImageSet(short size)
	{
		// All entries start as null, and getImage fills each one on first use.
		images=new Image[size];
	}
/**
 * Load an image into <tt>images[id]</tt>.
 * The image is loaded from an external PNG file, or a PNG buffer in memory as a fall-back (in the case we can't retrieve the PNG file).
 * @param id the ID number of the image to load.
 */
	public final void loadImage(int id)
	{
		try
		{
			images[id]=Image.createImage("/"+id+".png");
		}
		catch(Exception err)
		{
//Fall back to the packed image data.
			loadData();
			try
			{
				// Image id is stored in bytes offsets[id] up to offsets[id+1]. For example,
				// offsets {0,120,300} put image 1 at bytes 120..299, which is 180 bytes.
				images[id]=Image.createImage(rawData,offsets[id],offsets[id+1]-offsets[id]);
			}
			catch (Exception e){}
			if(!cacheData)
			{
//If we are not supposed to cache the image data, release the storage held by them.
				rawData=null;
			}
		}
	}
/**
 * Calls <tt>loadImage()</tt> to load the image file if the image is not cached, then returns <tt>images[id]</tt>.
 * @param id - the ID number of the image in <tt>images[]</tt>.
 * @return the image with the specified ID.
 */
	private Image getImage(int id)
	{
		// Each image is loaded at most once and reused after that.
		if(images[id]==null)loadImage(id);
		return images[id];
	}
/**
 * Returns the width of an image.
 * @param id the ID number of the image in <tt>images[]</tt>.
 * @return the width of the image with the specified ID.
 */
	public final int getImageWidth(int id)
	{
		return getImage(id).getWidth();
	}
/**
 * Returns the height of an image.
 * @param id the ID of the image in <tt>images[]</tt>.
 * @return the height of the image with the specified ID.
 */
	public final int getImageHeight(int id)
	{
		return getImage(id).getHeight();
	}
/**
 * Switch the Canvas which we will draw onto.
 * @param g the Graphics of the new Canvas.
 */
	protected final void setGraphics(Graphics g)
	{
		graphics=g;
		// Must be called before any drawing, because every draw method uses these two fields.
		directGraphics=DirectUtils.getDirectGraphics(g);
	}
/**
 * Draws an image.
 * @param id the ID number of the image.
 * @param x the x-coordinate of the anchor point.
 * @param y the y-coordinate of the anchor point.
 */
	public final void drawImage(int id, int x, int y)
	{
		graphics.drawImage(getImage(id),x,y,0);
	}
/**
 * Draws an image. Sets a clip rectangle with its top-left corner at (x,y) and with dimension (w,h), then draws an image with the upper-left
 * hand corner at (x+ox,y+oy).
 * @param id the ID of the image.
 * @param x the x-coordinate of the top-left corner.
 * @param y the y-coordinate of the top-left corner.
 * @param w the width of the clip rectangle.
 * @param h the height of the clip rectangle.
 * @param ox the x-offset of the image.
 * @param oy the y-offset of the image.
 */
	public final void drawImageClipped(int id, int x, int y, int w, int h, int ox, int oy)
	{
		// The clip stays set after the draw, so the caller restores it with resetClip.
		setClip(x,y,w,h);
		drawImage(id,x+ox,y+oy);
	}
/**
 * Draws a rectangle using the current color.
 * @param x the x-coordinate of the top-left corner of the rectangle.
 * @param y the y-coordinate of the top-left corner of the rectangle.
 * @param w the width.
 * @param h the height.
 */
	public final void drawRect(int x, int y, int w, int h)
	{
		graphics.drawRect(x,y,w,h);
	}
/**
 * Fills the specified rectangular area with the current color.
 * @param x the x-coordinate of the upper-left corner of the area.
 * @param y the y-coordinate of the upper-left corner of the area.
 * @param w the width of the area.
 * @param h the height of the area.
 */
	public final void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x,y,w,h);
	}
/**
 * Sets the current clipping area to a rectangle with the specified coordinates, width, and height.
 * @param x the x-coordinate of the clip rectangle.
 * @param y the y-coordinate of the clip rectangle.
 * @param w the width of the clip rectangle.
 * @param h the height of the clip rectangle.
 */
	public final void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x,y,w,h);
		graphics.clipRect(x,y,w,h);
	}
/**
 * Reset the clipping area to the default setting.
 */
	public final void resetClip()
	{
		// Anything beyond 1000 pixels right of or below the translated origin stays clipped.
		graphics.setClip(0,0,1000,1000);
	}
/**
 * Sets a color with RGB values.
 * @param red the red component of the color, 0-255 inclusive.
 * @param green the green component of the color, 0-255 inclusive.
 * @param blue the blue component of the color, 0-255 inclusive.
 */
	public final void setRgbColor(int red, int green, int blue)
	{
		graphics.setColor(red,green,blue);
	}
/**
 * Sets a color.
 * @param rgb the target color.
 */
	public final void setColor(int rgb)
	{
		graphics.setColor(rgb);
	}
/**
 * Draws a line between the coordinates (x1,y1) and (x2,y2) using the current color.
 * @param x1 the x-coordinate of the starting point.
 * @param y1 the y-coordinate of the starting point.
 * @param x2 the x-coordinate of the ending point.
 * @param y2 the y-coordinate of the ending point.
 */
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1,y1,x2,y2);
	}
/**
 * Translate rendering operations by (x,y).
 * @param x the horizontal translation.
 * @param y the vertical translation.
 */
	public final void translate(int x, int y)
	{
		graphics.translate(x,y);
	}
/**
 * Draws an image aligned according to the specified coordinates and alignment.
 * @param id the ID number of the image.
 * @param x the x-coordinate of the image-alignment box.
 * @param y the y-coordinate of the image-alignment box.
 * @param w the width of the image-alignment box.
 * @param h the height of the image-alignment box.
 * @param ox the x-offset of the image.
 * @param oy the y-offset of the image.
 * @param align 0 draws the image as it is, 1 mirrors it horizontally against the right edge of the box, 2 mirrors it vertically against
 * the bottom edge of the box; other values draw nothing.
 */
	public final void drawImageAligned(int id, int x, int y, int w, int h, int ox, int oy, int align)
	{
		setClip(x,y,w,h);
		// Any other align value draws nothing but still leaves the clip set.
		switch (align)
		{
			case 0:
				drawImage(id,x+ox,y+oy);
				break;
			case 1:
				// The ox offset is measured from the right edge of the box. For example, with
				// x=10, w=40, ox=5 and an image width of 20, the image is drawn at 25 and ends 5
				// pixels inside the edge at 50.
				directGraphics.drawImage(getImage(id),x-ox-getImage(id).getWidth()+w,y+oy,0,DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 2:
				// The oy offset is measured from the bottom edge of the box in the same way.
				directGraphics.drawImage(getImage(id),x+ox,y-oy-getImage(id).getHeight()+h,0,DirectGraphics.FLIP_VERTICAL);
				break;
		}
	}
/**
 * Fills the specified rounded corner rectangle with the current color.
 * @param x the x-coordinate of the rectangle to be filled.
 * @param y the y-coordinate of the rectangle to be filled.
 * @param w the width of the rectangle to be filled.
 * @param h the height of the rectangle to be filled.
 * @param arcWidth the horizontal diameter of the arc at the four corners.
 * @param arcHeight the vertical diameter of the arc at the four corners.
 */
	public final void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
	{
		graphics.fillRoundRect(x,y,w,h,arcWidth,arcHeight);
	}
/**
 * Reads the image offsets and the packed image data from <tt>/image.dat</tt>, unless they are already in memory.
 */
	private void loadData()
	{
		// The file is read only once. If reading fails, rawData stays null and the next call tries
		// again.
		if(rawData==null)
		{
			DataInputStream dataReader=null;
			try
			{
				dataReader=Storage.openResourceStream("/image.dat");
				// The header holds N, followed by N+1 offsets. The last offset is the total size
				// of the data that follows.
				int count=dataReader.readInt()+1;
				offsets=new int[count];
				for(int i=0;i<count;i=i+1)
				{
					offsets[i]=dataReader.readInt();
				}
				rawData=new byte[offsets[count-1]];
				dataReader.readFully(rawData);
			}
			catch(Exception err)
			{}
			finally
			{
				// Close is tried even when opening failed, and that exception is swallowed too.
				try { dataReader.close(); } catch(Exception err) {}
			}
		}
	}
}

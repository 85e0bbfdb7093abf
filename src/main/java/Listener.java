/**
 * Declares lifecycle, key press and release, and paint callbacks; painting receives an ImageSet.
 */
public interface Listener
{
	public void init();
	public void pause();
	public void resume();
	public void release();
	public void keyPressed(int key);
	public void keyReleased(int key);
	public void paint(ImageSet imageSet);
}

public interface Listener
{
	public void init();
	public void show();
	public void hide();
	public void release();
	public void keyPressed(int key);
	public void keyReleased(int key);
	public void paint(ImageSet imageSet);
}

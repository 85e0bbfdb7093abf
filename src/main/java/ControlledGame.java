/*
 * Switches between numbered scenes kept in scenes, building menus (ids 0-9) and the game (id 11)
 * over one shared SaveData.
 */
import javax.microedition.midlet.MIDlet;

public final class ControlledGame extends GameScreen {
	private SaveData data;
	private byte state = 0;

	public ControlledGame(MIDlet mg, byte scene, short imageCount, short soundCount) {

		super(mg, imageCount, soundCount);
		this.data = new SaveData();
		scenes = new Listener[13];
		this.setScene(scene);
	}

	public final synchronized void setScene(byte scene) {
		// State 1 keeps the outgoing scene. State 2 skips rebuilding, so the target entry must
		// already exist, as it must for ids 10 and 12, which are never built here.
		if (this.state != 1) {
			this.scenes[this.currentScene] = null;
		}

		this.currentScene = scene;
		if (this.state != 2) {
			switch (scene) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					this.scenes[scene] = new GameMenu(this, this.data);
					break;
				case 11:
					this.scenes[scene] = new CandyLandGame(this, this.data);
			}
		}

		this.scenes[scene].init();
	}

	public final void setState(byte newState) {
		this.state = newState;
	}

	public final int getState() {
		return this.state;
	}
}

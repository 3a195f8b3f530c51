/*
 * Draws one map effect at a tile position on each call to drawEffect. A one-shot animation started
 * by setKind plays first. After that, the kind picks what is drawn, and several kinds draw only on
 * certain floors while a Game.flags entry is unset. The constructor and setKind both call
 * loadAnimForKind to fetch the looping sequence for kinds 1, 4 and 9. The changeSprite bank is
 * loaded on the first construction and shared by every later instance.
 */
package unnamed;

public final class Effect {
	public static ImageBank changeSprite;
	public int posX;
	public int posY;
	private int kind = 0;
	public static GameMain game;
	public boolean animating = false;
	private boolean mirrored = false;
	private boolean forcedShow = false;

	private FrameSequence effectAnim;
	private FrameSequence tempAnim;
	private int frameIndex;

	/**
	 * Kinds other than 1, 4 and 9 leave effectAnim null, and drawEffect reaches its effectAnim
	 * draw only for those three kinds.
	 */
	public Effect(int kind) {
		this.kind = kind;
		loadAnimForKind();
		if (changeSprite == null) {
			changeSprite = ImageBank.load("change", -1);
		}
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Setting forcedShow lets kind 2 draw whatever the flags are. tempAnim is the shared
	 * BattleScene.victorySprite, so rewinding it to frame 0 also restarts it for anything else
	 * drawing that object.
	 */
	public final void setKind(int kind) {
		this.forcedShow = true;
		animating = true;
		tempAnim = BattleScene.victorySprite;
		tempAnim.frameIndex = 0;
		this.kind = kind;
		loadAnimForKind();
	}

	/**
	 * Only kinds 1, 4 and 9 assign here; other kinds keep the previous effectAnim. mirrored is
	 * only ever set to true, so a later setKind never unmirrors an effect.
	 */
	private void loadAnimForKind() {
		switch (this.kind) {
		case 1:
			effectAnim = (FrameSequence) BattleScene.spriteList.elementAt(29);
			mirrored = true;
			return;
		case 4:
			effectAnim = (FrameSequence) BattleScene.spriteList.elementAt(35);
			return;
		case 9:
			effectAnim = (FrameSequence) BattleScene.spriteList.elementAt(37);
			return;
		}
	}

	public final void drawEffect() {
		// While the one-shot plays, nothing else is drawn; animating clears on the call where the
		// sequence reports its end.
		if (animating) {
			tempAnim.draw(MapView.toScreenX(posX),
					MapView.toScreenY(posY), 20, mirrored ? 2 : 0, -1);
			tempAnim.advanceFrame();
			if (tempAnim.isAtEnd()) {
				animating = false;
			}
			return;
		}
		// frameIndex cycles 0, 1, 2, 0, so changeSprite shows frames 4 to 6 in turn, one per call.
		frameIndex++;
		if (frameIndex > 2) {
			frameIndex = 0;
		}
		switch (kind) {
		default:
			return;
		case 1:
			if ((GameMain.floor == 33 && Game.flags[8])
					|| (GameMain.floor == 10 && Game.flags[64])) {
				return;
			}
			break;
		case 2: {
			// Draws when forced, or on floor 16, 18 or 25 while flag 65, 66 or 67 is unset. For
			// example, on floor 18 with flags[66] false the middle clause is false, so the image
			// is drawn.
			if (!forcedShow && (Game.flags[65] || GameMain.floor != 16)
					&& (Game.flags[66] || GameMain.floor != 18)
					&& (Game.flags[67] || GameMain.floor != 25)) {
				return;
			}
			Screen.graphics.drawImage(GameMain.getMiscSprites().getImageAt(34, (byte) -1, 70),
					MapView.toScreenX(posX),
					MapView.toScreenY(posY), 3);
			ImageBank spritesheet = GameMain.getNpcSprites();
			spritesheet.getFrameImage(0);
			spritesheet.drawFrame(MapView.toScreenX(posX),
					MapView.toScreenY(posY) + 5, 33, mirrored ? 2 : 0);
			return;
		}
		case 4:
		case 9:
			break;
		case 5:
			// Draws only on floor 1 while flags[62] is unset, or on floor 6 while flags[63] is
			// unset.
			if ((Game.flags[62] || GameMain.floor != 1)
					&& (Game.flags[63] || GameMain.floor != 6)) {
				return;
			} else {
				ImageBank spritesheet = game.mapView.getElement(2, 0);
				spritesheet.getFrameImage(80);
				spritesheet.drawFrame(MapView.toScreenX(posX),
						MapView.toScreenY(posY) + 10, 33, mirrored ? 2 : 0);
				changeSprite.getFrameImage(4 + frameIndex);
				changeSprite.drawFrameAt(MapView.toScreenX(posX),
						MapView.toScreenY(posY), 33);
				return;
			}
		case 6:
			ImageBank spritesheet = game.mapView.getElement(2, 1);
			spritesheet.getFrameImage(73);
			spritesheet.drawFrame(MapView.toScreenX(posX),
					MapView.toScreenY(posY), 33, mirrored ? 2 : 0);
			// The map element always shows, but the cycling overlay stops once flags[63] is set.
			if (!Game.flags[63]) {
				changeSprite.getFrameImage(4 + frameIndex);
				changeSprite.drawFrameAt(MapView.toScreenX(posX),
						MapView.toScreenY(posY), 33);
			}
			return;
		case 7:
			Screen.graphics.drawImage(GameMain.getMiscSprites().getImageAt(34, (byte) -1, 70),
					MapView.toScreenX(posX),
					MapView.toScreenY(posY), 3);
			spritesheet = GameMain.getNpcSprites();
			spritesheet.getFrameImage(4);
			spritesheet.drawFrame(MapView.toScreenX(posX),
					MapView.toScreenY(posY), 33, mirrored ? 2 : 0);
			return;
		case 8:
			Screen.graphics.drawImage(GameMain.getMiscSprites().getImageAt(34, (byte) -1, 70),
					MapView.toScreenX(posX),
					MapView.toScreenY(posY), 3);
			spritesheet = GameMain.getNpcSprites();
			spritesheet.getFrameImage(5);
			spritesheet.drawFrame(8 + MapView.toScreenX(posX),
					MapView.toScreenY(posY), 33, mirrored ? 2 : 0);
			return;
		}
		// Only kinds 1, 4 and 9 reach here: the shadow image is drawn first, then the looping
		// effectAnim.
		Screen.graphics.drawImage(GameMain.getMiscSprites().getImageAt(34, (byte) -1, 70),
				MapView.toScreenX(posX),
				MapView.toScreenY(posY), 3);
		effectAnim.draw(MapView.toScreenX(posX),
				MapView.toScreenY(posY), 20, mirrored ? 2 : 0, -1);
		effectAnim.advanceFrame();
		return;
	}
}

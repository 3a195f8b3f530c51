/*
 * Moves and draws the player on the tile grid and applies whatever the player steps into. tryMove
 * runs only while the player stands on its target cell. It turns the player, shows a standing
 * sequence, and then sets a new target, applies a tile's effect or starts a scene. Tile effects
 * include keyed doors, stat pickups, stairs and monsters. update then slides the pixel position 8
 * pixels per call toward the target, scrolls the map, and on arrival swaps to the direction's
 * sequence. draw renders that sequence or steps a transformation counter. The sequences, direction
 * and transform state are static and shared by every instance; GameMain.currentMode, or
 * pendingScene during the victory sequence, picks which set is used.
 */
package unnamed;

public final class Hero implements ElementSource {
	private static GameMain game;
	private static ImageBank elementNPC;
	public static FrameSequence currentAnim;
	public static FrameSequence animFaceDown;
	private static FrameSequence animFaceUp;
	private static FrameSequence animFaceSide;
	public static FrameSequence animWalkDown;
	private static FrameSequence animWalkUp;
	private static FrameSequence animWalkSide;
	public static FrameSequence animAttackDown;
	private static FrameSequence animAttackUp;
	private static FrameSequence animAttackSide;
	public static FrameSequence animMountDown;
	private static FrameSequence animMountUp;
	private static FrameSequence animMountSide;
	public static FrameSequence animHurtDown;
	private static FrameSequence animHurtUp;
	private static FrameSequence animHurtSide;
	public static FrameSequence animHurtDownAlt;
	private static FrameSequence animHurtUpAlt;
	private static FrameSequence animHurtSideAlt;

	/**
	 * gridX/gridY is the cell occupied and targetX/targetY the cell being entered. They differ
	 * only during a step, and tryMove ignores input until update copies the target back into the
	 * grid.
	 */
	public int gridX;
	public int gridY;
	public int targetX;
	public int targetY;
	/**
	 * Pixel x is centred in the cell, gridX*tileWidth - tileWidth/2, while y is gridY*tileHeight.
	 * With 32-pixel tiles, cell (3, 2) gives (80, 64).
	 */
	public int pixelX;
	public int pixelY;
	/**
	 * Taken from tryMove's grid changes: 0 is y-1, 1 is y+1, 2 is x-1, 3 is x+1. Directions 2 and
	 * 3 share the side sequences, and direction 3 is drawn mirrored.
	 */
	public static int direction = 1;

	public static FrameSequence pendingAnim = null;
	/**
	 * While transforming, draw advances transformStep once per frame. Step 6 chooses pendingAnim
	 * and step 9 commits it.
	 */
	public static int transformStep = 0;
	public static boolean transforming = false;
	/**
	 * -1 means no prompt is pending. Otherwise it holds the icon shown on the first bump into a
	 * prompting tile.
	 */
	public int promptIcon = -1;

	static {
		boolean[] movement = new boolean[] { true, true, true, true, };
	}

	/**
	 * Every construction reloads the shared static sequences and game, so the newest Hero wins. The
	 * starting sequence follows currentMode: 1 mount set, 2 alternate hurt set, otherwise walk
	 * set.
	 */
	public Hero() {
		game = Game.main;
		animFaceDown = createWalkAnim(38);
		animFaceUp = createWalkAnim(41);
		animFaceSide = createWalkAnim(44);
		animWalkDown = createWalkAnim(50);
		animWalkUp = createWalkAnim(53);
		animWalkSide = createWalkAnim(56);
		animAttackDown = createAttackAnim(39);
		animAttackUp = createAttackAnim(42);
		animAttackSide = createAttackAnim(45);
		animMountDown = createAttackAnim(51);
		animMountUp = createAttackAnim(54);
		animMountSide = createAttackAnim(57);
		animHurtDown = createHurtAnim(40);
		animHurtUp = createHurtAnim(43);
		animHurtSide = createHurtAnim(46);
		animHurtDownAlt = createHurtAnim(52);
		animHurtUpAlt = createHurtAnim(55);
		animHurtSideAlt = createHurtAnim(58);
		if (GameMain.currentMode == 1) {
			currentAnim = animMountDown;
		} else if (GameMain.currentMode == 2) {
			currentAnim = animHurtDownAlt;
		} else {
			currentAnim = animWalkDown;
		}
	}

	/**
	 * While the victory sequence is current, the choice follows pendingScene, the mode about to
	 * take effect, rather than currentMode. pickUpAnim and pickSideAnim make the same choice for
	 * the other directions.
	 */
	public static FrameSequence pickDownAnim() {
		if (currentAnim == BattleScene.victorySprite) {
			if (GameMain.pendingScene == 1)
				return animMountDown;
			else if (GameMain.pendingScene == 2)
				return animHurtDownAlt;
			else
				return animWalkDown;
		}
		if (GameMain.currentMode == 1)
			return animMountDown;
		else if (GameMain.currentMode == 2)
			return animHurtDownAlt;
		else
			return animWalkDown;
	}

	public static FrameSequence pickUpAnim() {
		if (currentAnim == BattleScene.victorySprite) {
			if (GameMain.pendingScene == 1)
				return animMountUp;
			else if (GameMain.pendingScene == 2)
				return animHurtUpAlt;
			else
				return animWalkUp;
		}
		if (GameMain.currentMode == 1)
			return animMountUp;
		else if (GameMain.currentMode == 2)
			return animHurtUpAlt;
		else
			return animWalkUp;
	}

	public static FrameSequence pickSideAnim() {
		if (currentAnim == BattleScene.victorySprite) {
			if (GameMain.pendingScene == 1)
				return animMountSide;
			else if (GameMain.pendingScene == 2)
				return animHurtSideAlt;
			else
				return animWalkSide;
		}
		if (GameMain.currentMode == 1)
			return animMountSide;
		else if (GameMain.currentMode == 2)
			return animHurtSideAlt;
		else
			return animWalkSide;
	}

	/**
	 * tryMove shows this set, or the matching up or down set, at the start of a step. update and
	 * refreshAnim replace it with a pick*Anim sequence on arrival.
	 */
	private static FrameSequence pickIdleSideAnim() {
		if (GameMain.currentMode == 1)
			return animAttackSide;
		else if (GameMain.currentMode == 2)
			return animHurtSide;
		else
			return animFaceSide;
	}

	/**
	 * Builds a sequence over the shared npcData starting at frameStart, then reads its frames from
	 * seqData at that start's offset. The three create methods differ only in the constant passed
	 * to the constructor.
	 */
	private static FrameSequence createWalkAnim(int frameStart) {
		FrameSequence fs = new FrameSequence(BattleScene.npcData, frameStart,
				870);
		fs.readFrames(BattleScene.seqData.getData(),
				BattleScene.seqData.getFrameOffset(frameStart));
		return fs;
	}

	private static FrameSequence createAttackAnim(int frameStart) {
		FrameSequence fs = new FrameSequence(BattleScene.npcData, frameStart,
				590);
		fs.readFrames(BattleScene.seqData.getData(),
				BattleScene.seqData.getFrameOffset(frameStart));
		return fs;
	}

	private static FrameSequence createHurtAnim(int frameStart) {
		FrameSequence fs = new FrameSequence(BattleScene.npcData, frameStart,
				730);
		fs.readFrames(BattleScene.seqData.getData(),
				BattleScene.seqData.getFrameOffset(frameStart));
		return fs;
	}

	/**
	 * Places the player with no slide. Because the target equals the grid cell, tryMove accepts
	 * the next input at once.
	 */
	public final void setPosition(int x, int y) {
		gridX = x;
		gridY = y;
		setTarget(gridX, gridY);
		pixelX = gridX * game.mapView.data.tileWidth
				- game.mapView.data.tileWidth / 2;
		pixelY = gridY * game.mapView.data.tileHeight;
	}

	private void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	// grid coordinates are 1-based
	public static int tileAt(int x, int y) {
		x--;
		y--;
		int idx = y * game.mapView.data.columns + x;
		// Returns -1 for a column outside the map or an index outside cellAttrA. With 11 columns,
		// (1,1) reads index 0, while (12,1) gives x=11 and returns -1.
		if (x < 0 || x >= game.mapView.data.columns || idx < 0 || idx > game.mapView.data.cellAttrA.length - 1) {
			return -1;
		}
		return game.mapView.data.cellAttrA[y * game.mapView.data.columns + x];
	}

	/**
	 * Uses the same 1-based indexing on cellAttrB and returns -1 only when the index is negative.
	 */
	public static int objectAt(int x, int y) {
		x--;
		y--;
		int idx = y * game.mapView.data.columns + x;
		if (idx < 0) {
			return -1;
		}
		return game.mapView.data.cellAttrB[y * game.mapView.data.columns + x];
	}

	/**
	 * Writing 0 empties a cell, and tryMove treats tile 0 as enterable.
	 */
	public static void setTile(int x, int y, int tile) {
		x--;
		y--;
		game.mapView.data.cellAttrA[y * game.mapView.data.columns + x] = tile;
	}

	/**
	 * True for the three flying sequences; draw lifts the sprite 10 pixels when this holds while
	 * flying.
	 */
	private static boolean isMounted() {
		if (!currentAnim.equals(BattleScene.getForwardSprite())
				&& !currentAnim.equals(BattleScene.getBackwardSprite())
				&& !currentAnim.equals(BattleScene.getRetreatSprite())) {
			return false;
		}
		return true;
	}

	public final void draw(int cameraX, int cameraY) {
		Screen.graphics.drawImage(GameMain.getMiscSprites().getImageAt(34, (byte) -1, 70),
				cameraX, cameraY - 6, 3);
		// The transform loop pauses while a mode-4 dialog is busy, because draw returns before
		// transformStep moves.
		if (transforming) {
			if (direction == 3) {
				pendingAnim.draw(cameraX, cameraY - 5
						+ (GameMain.flying && isMounted() ? -10 : 0), 20, 2, -1);
				pendingAnim.advanceFrame();
			} else {
				pendingAnim.draw(cameraX, cameraY - 5
						+ (GameMain.flying && isMounted() ? -10 : 0), 20, 0, -1);
				pendingAnim.advanceFrame();
			}
			if (DialogPanel.isBusy() && DialogPanel.mode == 4) {
				System.out.println("~~~~@~@@@");
				return;
			}
			// Steps 0 to 4 draw overlay frames 117 to 121, one per frame.
			if (transformStep < 5) {
				PanelSet.dialogPanel.getFrameImage(117 + transformStep);
				PanelSet.dialogPanel.drawFrameAt(cameraX, cameraY - 20, 3);
			}
			new StringBuffer().append(transformStep).append("变身").toString();
			// At step 6 pendingAnim switches to the facing sequence for the new mode. At step 9 it
			// becomes currentAnim, currentMode takes pendingScene and transforming clears.
			// transformStep then reaches 10 and is not reset here.
			switch (transformStep) {
			case 6:
				switch (direction) {
				case 0:
					pendingAnim = GameMain.flying ? BattleScene
							.getBackwardSprite() : pickUpAnim();
					transformStep++;
					return;
				case 1:
					pendingAnim = GameMain.flying ? BattleScene
							.getForwardSprite() : pickDownAnim();
					transformStep++;
					return;
				case 2:
				case 3:
					pendingAnim = GameMain.flying ? BattleScene
							.getRetreatSprite() : pickSideAnim();
					transformStep++;
					return;
				}
				transformStep++;
				return;
			case 9:
				currentAnim = pendingAnim;
				GameMain.currentMode = GameMain.pendingScene;
				transforming = false;
				break;
			default:
				break;
			}
			transformStep++;
			return;
		}
		// Direction 3, or the default sequence, draws with transform 2 (mirrored); the other cases
		// draw unmirrored.
		if (direction != 3 && currentAnim != BattleScene.defaultSprite) {
			currentAnim.draw(cameraX, cameraY - 5
					+ (GameMain.flying && isMounted() ? -10 : 0), 20, 0, -1);
			currentAnim.advanceFrame();
		} else {
			currentAnim.draw(cameraX, cameraY - 5
					+ (GameMain.flying && isMounted() ? -10 : 0), 20, 2, -1);
			currentAnim.advanceFrame();
		}
		game.updateAction();
		// game.updateBattle receives the point 16 pixels ahead in the facing direction. For
		// direction 2 at (100, 80), that is (84, 75).
		switch (direction) {
		case 0:
			cameraY -= 16;
			break;
		case 1:
			cameraY += 16;
			break;
		case 2:
			cameraX -= 16;
			break;
		case 3:
			cameraX += 16;
			break;
		}
		game.updateBattle(cameraX, cameraY - 5, 20, 0, -1);
	}

	/**
	 * Nothing moves while the default sequence is current. During the victory sequence, update
	 * only waits for its end and then picks the facing sequence.
	 */
	public final void update() {
		if (currentAnim.equals(BattleScene.defaultSprite))
			return;
		if (currentAnim.equals(BattleScene.victorySprite)) {
			if (currentAnim.isAtEnd()) {
				switch (direction) {
				case 0:
					currentAnim = GameMain.flying ? BattleScene
							.getBackwardSprite() : pickUpAnim();
					return;
				case 1:
					currentAnim = GameMain.flying ? BattleScene
							.getForwardSprite() : pickDownAnim();
					return;
				case 2:
				case 3:
					currentAnim = GameMain.flying ? BattleScene
							.getRetreatSprite() : pickSideAnim();
					break;
				}
			}
			return;
		}
		switch (direction) {
		case 0:
			// Each call moves 8 pixels, and arrival below needs exact equality. Tile width and
			// height must therefore be multiples of 8, or the position passes the target and the
			// step never ends.
			if (pixelY > targetY * game.mapView.data.tileHeight) {
				pixelY -= 8;
			}
			break;
		case 1:
			if (pixelY < targetY * game.mapView.data.tileHeight) {
				pixelY += 8;
			}
			break;
		case 2:
			if (pixelX > targetX * game.mapView.data.tileWidth
					- game.mapView.data.tileWidth / 2) {
				pixelX -= 8;
			}
			break;
		case 3:
			if (pixelX < targetX * game.mapView.data.tileWidth
					- game.mapView.data.tileWidth / 2) {
				pixelX += 8;
			}
			break;
		}

		// Unless StoryScene.cursorMoved is set, the map scrolls 8 pixels to keep screen x between
		// 80 and 160. Vertical scrolling compares both ways against 200, so it scrolls on every
		// call unless screen y is exactly 200.
		if (!StoryScene.cursorMoved) {
			if (MapView.toScreenX(pixelX) > 160) {
				game.mapView.scrollHorizontal(8);
			} else if (MapView.toScreenX(pixelX) < 80) {
				game.mapView.scrollHorizontal(-8);
			}

			if (MapView.toScreenY(pixelY) > 200) {
				game.mapView.scrollVertical(8);
			} else if (MapView.toScreenY(pixelY) < 200) {
				game.mapView.scrollVertical(-8);
			}
		}

		// On arrival the grid takes the target, which lets tryMove run again, and the sequence
		// switches to the direction's set.
		if (pixelX == targetX * game.mapView.data.tileWidth
				- game.mapView.data.tileWidth / 2
				&& pixelY == targetY * game.mapView.data.tileHeight) {
			gridX = targetX;
			gridY = targetY;
			switch (direction) {
			case 0:
				currentAnim = GameMain.flying ? BattleScene.getBackwardSprite()
						: pickUpAnim();
				return;
			case 1:
				currentAnim = GameMain.flying ? BattleScene.getForwardSprite()
						: pickDownAnim();
				return;
			case 2:
			case 3:
				currentAnim = GameMain.flying ? BattleScene.getRetreatSprite()
						: pickSideAnim();
				break;
			}
		}
		return;
	}

	/**
	 * Makes the same choice as arrival, callable without an instance after flying or the mode
	 * changes.
	 */
	public static void refreshAnim() {
		switch (direction) {
		case 0:
			currentAnim = GameMain.flying ? BattleScene.getBackwardSprite()
					: pickUpAnim();
			return;
		case 1:
			currentAnim = GameMain.flying ? BattleScene.getForwardSprite()
					: pickDownAnim();
			return;
		case 2:
		case 3:
			currentAnim = GameMain.flying ? BattleScene.getRetreatSprite()
					: pickSideAnim();
			break;
		}
	}

	public final void moveDir(int dir) {
		tryMove(dir, true);
	}

	public final void tryMove(int dir, boolean useAnimation) {
		// A step already in progress swallows the input.
		if (gridX != targetX || gridY != targetY) {
			return;
		}
		direction = dir;
		int newGridX;
		int newGridY;
		switch (dir) {
		case 0:
			currentAnim = GameMain.flying ? BattleScene.getBackwardSprite()
					: (GameMain.currentMode == 1 ? animAttackUp
							: (GameMain.currentMode == 2 ? animHurtUp
									: animFaceUp));
			newGridX = gridX;
			newGridY = gridY - 1;
			break;
		case 1:
			currentAnim = GameMain.flying ? BattleScene.getForwardSprite()
					: (GameMain.currentMode == 1 ? animAttackDown
							: (GameMain.currentMode == 2 ? animHurtDown
									: animFaceDown));
			newGridX = gridX;
			newGridY = gridY + 1;
			break;
		case 2:
			currentAnim = GameMain.flying ? BattleScene.getRetreatSprite()
					: pickIdleSideAnim();
			newGridX = gridX - 1;
			newGridY = gridY;
			break;
		case 3:
			currentAnim = GameMain.flying ? BattleScene.getRetreatSprite()
					: pickIdleSideAnim();
			newGridX = gridX + 1;
			newGridY = gridY;
			break;
		default:
			System.out.println("dir is" + dir);
			newGridX = 0;
			newGridY = 0;
			break;
		}

		// Tiles 0, 12 and 13 set the target at once; every tile still goes through the handling
		// below.
		int tile = tileAt(newGridX, newGridY);
		if (tile == 0 || tile == 12 || tile == 13) {
			setTarget(newGridX, newGridY);
		}

		// On floor 3 with flag 31 set and the full version (offer 0) not bought, tile 11 resets
		// the player and offers the full version instead of changing floor.
		if (tile == 11 && GameMain.floor == 3 && Game.flags[31]
				&& Game.canvas.isKeyHeld(0)) {
			SoundManager.hideNotify();
			GameMain.resetPlayer();
			MenuScreen.maxFloorPerPage = 0;
			Game.main.queueScene(98);
			return;
		}

		// While flying, any tile inside the map except 10, 11 and 14 is entered directly and no
		// pickup, door or monster logic runs.
		if (tile != 11 && tile != 10 && tile != 14 && GameMain.flying && newGridX > 0 && newGridY > 0
				&& newGridX <= game.mapView.data.columns && newGridY <= game.mapView.data.rows) {
			setTarget(newGridX, newGridY);
			return;
		}

		// Pickups, doors and monsters are handled only while no dialog is busy.
		if (!DialogPanel.isBusy()) {
			// The first bump into tiles 20, 21, 42, 30, 44 or 34 only shows an icon and returns.
			// The next tryMove clears promptIcon and falls through, so taking the item needs two
			// moves.
			if (promptIcon >= 0) {
				promptIcon = -1;
			} else {
				switch (tileAt(newGridX, newGridY)) {
				case 20:
					promptIcon = 0;
					DialogPanel.showIcon(promptIcon, -1);
					return;
				case 21:
					promptIcon = 2;
					DialogPanel.showIcon(promptIcon, -1);
					return;
				case 42:
					promptIcon = 3;
					DialogPanel.showIcon(promptIcon, -1);
					return;
				case 30:
					promptIcon = 5;
					DialogPanel.showIcon(promptIcon, -1);
					return;
				case 44:
					promptIcon = 8;
					DialogPanel.showIcon(promptIcon, -1);
					return;
				case 34:
					promptIcon = 11;
					DialogPanel.showIcon(promptIcon, -1);
					return;
				}
			}

			// Screen.state is restored to this value at the end, undoing changes made by the
			// handlers. For tile 0, and for -1 while flying, oldState is read again first, so
			// changes made there are kept.
			int oldState = Screen.state;
			// Stairs tiles carrying an object run it first; if useItem returns true, the move
			// stops there.
			if ((tileAt(newGridX, newGridY) == 10
					|| tileAt(newGridX, newGridY) == 11)
					&& objectAt(newGridX, newGridY) >= 0
					&& game.useItem(objectAt(newGridX, newGridY))) {
				return;
			}
			// In tiles 20 to 42, object 8 runs and its cell is cleared; any other object only
			// runs.
			if (tileAt(newGridX, newGridY) >= 20
					&& tileAt(newGridX, newGridY) <= 42) {
				if (objectAt(newGridX, newGridY) == 8) {
					game.useItem(objectAt(newGridX, newGridY));
					setTile(newGridX, newGridY, 0);
				} else if (objectAt(newGridX, newGridY) >= 0) {
					game.useItem(objectAt(newGridX, newGridY));
				}
			}
			// Tiles 135 to 149 always run their object. For other tiles from 100, an object that
			// runs, when the monster can be fought, records the cell as a pending move and ends
			// the move.
			if (tileAt(newGridX, newGridY) >= 100) {
				if (tileAt(newGridX, newGridY) >= 135
						&& tileAt(newGridX, newGridY) < 150) {
					game.useItem(objectAt(newGridX, newGridY));
				} else if (objectAt(newGridX, newGridY) >= 0
						&& game.canFightMonster(tileAt(newGridX, newGridY))
						&& game.useItem(objectAt(newGridX, newGridY))) {
					Game.storyScene.setPendingMove(newGridX, newGridY);
					return;
				}
			}
			switch (tileAt(newGridX, newGridY)) {
			case -1:
				if (GameMain.flying) {
					oldState = Screen.state;
				}
				break;
			case 0:
				oldState = Screen.state;
				break;
			case 1:
				// Cases 1, 4 and 7 also clear the cell above, 2, 5 and 8 the cell below, and 3, 6
				// and 9 only the cell itself. Each costs one key of the counter named. With no
				// key, only a message is shown and the door stays.
				if (GameMain.yellowKeys > 0) {
					setTile(newGridX, newGridY, 0);
					setTile(newGridX, newGridY - 1, 0);
					GameMain.yellowKeys--;
					GameMain.showMessage("黄钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 2:
				if (GameMain.yellowKeys > 0) {
					setTile(newGridX, newGridY, 0);
					setTile(newGridX, newGridY + 1, 0);
					GameMain.yellowKeys--;
					GameMain.showMessage("黄钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 3:
				if (GameMain.yellowKeys > 0) {
					setTile(newGridX, newGridY, 0);
					GameMain.yellowKeys--;
					GameMain.showMessage("黄钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 4:
				if (GameMain.blueKeys > 0) {
					setTile(newGridX, newGridY, 0);
					setTile(newGridX, newGridY - 1, 0);
					GameMain.blueKeys--;
					GameMain.showMessage("蓝钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 5:
				if (GameMain.blueKeys > 0) {
					setTile(newGridX, newGridY, 0);
					setTile(newGridX, newGridY + 1, 0);
					GameMain.blueKeys--;
					GameMain.showMessage("蓝钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 6:
				if (GameMain.blueKeys > 0) {
					setTile(newGridX, newGridY, 0);
					GameMain.blueKeys--;
					GameMain.showMessage("蓝钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 7:
				if (GameMain.redKeys > 0) {
					setTile(newGridX, newGridY, 0);
					setTile(newGridX, newGridY - 1, 0);
					GameMain.redKeys--;
					GameMain.showMessage("红钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 8:
				if (GameMain.redKeys > 0) {
					setTile(newGridX, newGridY, 0);
					setTile(newGridX, newGridY + 1, 0);
					GameMain.redKeys--;
					GameMain.showMessage("红钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 9:
				if (GameMain.redKeys > 0) {
					setTile(newGridX, newGridY, 0);
					GameMain.redKeys--;
					GameMain.showMessage("红钥匙-1");
				} else {
					StoryScene.showMessage("没有钥匙！", -1);
				}
				break;
			case 10:
				game.enterFloor(false);
				break;
			case 11:
				// On the highest floor reached, when that floor is 6, 12, 18 or 26, tile 11 shows
				// a score instead of climbing. For example, life 1000, attack 10, defense 10 and
				// maxFloor 6, with all else 0, gives 10 + 2000 + 2000 + 6000 = 10010.
				if (GameMain.floor == MenuScreen.maxFloor
						&& (GameMain.floor == 6 || GameMain.floor == 12
								|| GameMain.floor == 18 || GameMain.floor == 26)) {
					int score = GameMain.life / 100
							+ GameMain.attack
							* 200
							+ GameMain.defense * 200
							+ GameMain.gold * 20
							+ GameMain.experience
							* 20
							+ GameMain.artifacts
							* 50
							+ GameMain.yellowKeys
							* 5
							+ GameMain.blueKeys
							* 10
							+ GameMain.redKeys
							* 50
							+ MenuScreen.maxFloor
							* 1000
							+ GameMain.gemCount * 10;
					SoundManager.stopAll();
					Game.canvas.showResult(score, "", "");
					return;
				}
				game.enterFloor(true);
				break;
			case 14:
			case 15:
				break;
			case 20:
				// Each pickup empties its cell before applying its effect, so it is taken only
				// once.
				setTile(newGridX, newGridY, 0);
				GameMain.teleportUnlocked = true;
				break;
			case 42:
				setTile(newGridX, newGridY, 0);
				GameMain.flyUnlocked = true;
				break;
			case 21:
				setTile(newGridX, newGridY, 0);
				GameMain.skillTwoUnlocked = true;
				break;
			case 45:
				setTile(newGridX, newGridY, 0);
				DialogPanel.showIcon(6, -1);
				GameMain.itemUnlocked = true;
				break;
			case 34:
				setTile(newGridX, newGridY, 0);
				GameMain.skillOneUnlocked = true;
				break;
			case 23:
				setTile(newGridX, newGridY, 0);
				GameMain.setDefense(GameMain.getDefense() + 30);
				break;
			case 22:
				setTile(newGridX, newGridY, 0);
				GameMain.setDefense(GameMain.getDefense() + 3);
				break;
			case 25:
				setTile(newGridX, newGridY, 0);
				GameMain.setAttack(GameMain.getAttack() + 30);
				break;
			case 24:
				setTile(newGridX, newGridY, 0);
				GameMain.setAttack(GameMain.getAttack() + 3);
				break;
			case 26:
				setTile(newGridX, newGridY, 0);
				// gemCount stops at 200, but the life, attack and defense bonuses still apply past
				// the cap.
				if (GameMain.gemCount < 200) {
					GameMain.gemCount++;
					GameMain.showMessage("等级+1");
				}
				GameMain.setLife(GameMain.life + 1000);
				GameMain.setAttack(GameMain.attack + 7);
				GameMain.setDefense(GameMain.defense + 7);
				break;
			case 27:
				setTile(newGridX, newGridY, 0);
				GameMain.artifacts += 20;
				StoryScene.showMessage("徽章加20", -1);
				break;
			case 31:
				setTile(newGridX, newGridY, 0);
				GameMain.artifacts += 5;
				StoryScene.showMessage("徽章加5", -1);
				break;
			case 32:
				setTile(newGridX, newGridY, 0);
				GameMain.setAttack(GameMain.getAttack() + 10);
				GameMain.stepCount = 3;
				DialogPanel.showIcon(9, -1);
				break;
			case 28:
				setTile(newGridX, newGridY, 0);
				break;
			case 35:
				setTile(newGridX, newGridY, 0);
				GameMain.artifacts += 10;
				StoryScene.showMessage("徽章加10", -1);
				break;
			case 33:
				setTile(newGridX, newGridY, 0);
				GameMain.setDefense(GameMain.getDefense() + 10);
				GameMain.switchMode(3);
				DialogPanel.showIcon(10, -1);
				break;
			case 29:
				setTile(newGridX, newGridY, 0);
				GameMain.setAttack(GameMain.getAttack() + 500);
				DialogPanel.showIcon(4, -1);
				GameMain.stepCount = 1;
				break;
			case 30:
				setTile(newGridX, newGridY, 0);
				GameMain.setDefense(GameMain.getDefense() + 500);
				GameMain.switchMode(1);
				break;
			case 41:
				setTile(newGridX, newGridY, 0);
				GameMain.setBlueKeys(GameMain.blueKeys + 1);
				break;
			case 40:
				setTile(newGridX, newGridY, 0);
				GameMain.setYellowKeys(GameMain.yellowKeys + 1);
				break;
			case 39:
				setTile(newGridX, newGridY, 0);
				GameMain.setRedKeys(GameMain.redKeys + 1);
				break;
			case 38:
				setTile(newGridX, newGridY, 0);
				GameMain.setRedKeys(GameMain.redKeys + 1);
				GameMain.setYellowKeys(GameMain.yellowKeys + 1);
				GameMain.setBlueKeys(GameMain.blueKeys + 1);
				break;
			case 37:
				setTile(newGridX, newGridY, 0);
				GameMain.setLife(GameMain.getLife() + 200);
				break;
			case 36:
				setTile(newGridX, newGridY, 0);
				GameMain.setLife(GameMain.getLife() + 500);
				break;
			case 43:
				setTile(newGridX, newGridY, 0);
				GameMain.setAttack(GameMain.getAttack() + 150);
				DialogPanel.showIcon(7, -1);
				GameMain.stepCount = 2;
				break;
			case 44:
				setTile(newGridX, newGridY, 0);
				GameMain.setDefense(GameMain.getDefense() + 150);
				GameMain.switchMode(2);
				break;
			// Tiles 135 to 149 already ran their object above. Any other tile from 100 starts a
			// battle; if startBattle returns false, a message is shown and the monster stays.
			// Other positive tiles are simply cleared.
			default:
				if (tileAt(newGridX, newGridY) >= 135
						&& tileAt(newGridX, newGridY) < 150) {
					break;
				}
				// tiles from 100 upwards are monsters
				if (tileAt(newGridX, newGridY) >= 100) {
					if (game.startBattle(tileAt(newGridX, newGridY))) {
						// With battleOpen set the monster is removed outright. Otherwise only the
						// cell is recorded on game.
						if (GameMain.battleOpen) {
							setTile(newGridX, newGridY, 0);
							break;
						}
						System.out.println("tmpxy:" + newGridX + ","
								+ newGridY);
						game.battleCellX = newGridX;
						game.battleCellY = newGridY;
						break;
					}
					StoryScene.showMessage("能力不足\\无法战胜这个敌人！", 20);
					break;
				}
				if (tileAt(newGridX, newGridY) > 0) {
					setTile(newGridX, newGridY, 0);
				}
				break;
			}
			// Restores the saved screen state.
			Screen.state = oldState;
		}
	}

	public final ImageBank getElement(int frameOffset, int dummy) {
		return null;
	}
}

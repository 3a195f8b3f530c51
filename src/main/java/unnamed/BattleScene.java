/*
 * Runs a turn-based battle screen. The constructor loads the sequence data and NPC data, builds
 * the hero, effect and monster animations, and loads DataTable. startBattle sets up two
 * Combatants, computes the number of hits, the predicted outcome and a random offset for each hit.
 * drawScene is then called every frame: in sceneState 0 it draws the fight and advances a phase
 * machine (hero strike, monster strike, a second exchange, a finishing strike, the skill effect,
 * the end). endBattle takes the life loss from GameMain.life and opens the reward view in state 2,
 * while state 1 is a two-item menu that starts battles with fixed stats.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * getElement supplies the ElementSource side, and the constructor passes this instance to the
 * GroupCache it builds.
 */
public final class BattleScene implements ElementSource {
   /**
    * Each hero pose has three sequences. The plain field comes from createSprite, the Alt field
    * from createSpriteSmall and the Right field from createSpriteLarge. GameMain.currentMode 1
    * selects Alt, mode 2 selects Right, and any other mode selects the plain one.
    */
   private static FrameSequence idleSprite;
   private static FrameSequence attackSprite;
   private static FrameSequence hurtSprite;
   private static FrameSequence castSprite;
   private static FrameSequence guardSprite;
   private static FrameSequence itemSprite;
   private static FrameSequence idleSpriteAlt;
   private static FrameSequence attackSpriteAlt;
   private static FrameSequence hurtSpriteAlt;
   private static FrameSequence castSpriteAlt;
   private static FrameSequence guardSpriteAlt;
   private static FrameSequence itemSpriteAlt;
   private static FrameSequence idleSpriteRight;
   private static FrameSequence attackSpriteRight;
   private static FrameSequence hurtSpriteRight;
   private static FrameSequence castSpriteRight;
   private static FrameSequence guardSpriteRight;
   private static FrameSequence itemSpriteRight;
   /**
    * The A, B and C groups are returned by getForwardSprite, getBackwardSprite and
    * getRetreatSprite, with the stance set standing in for the plain variant.
    */
   private static FrameSequence stanceSpriteA;
   private static FrameSequence stanceSpriteB;
   private static FrameSequence stanceSpriteC;
   private static FrameSequence moveSpriteA;
   private static FrameSequence moveSpriteB;
   private static FrameSequence moveSpriteC;
   private static FrameSequence moveSpriteRightA;
   private static FrameSequence moveSpriteRightB;
   private static FrameSequence moveSpriteRightC;
   /**
    * Phase 4 picks one of these four effect sequences from DataTable.counts for the monster's row;
    * a count outside 1–4 also gives skillSprite1.
    */
   private static FrameSequence skillSprite1;
   private static FrameSequence skillSprite2;
   private static FrameSequence skillSprite3;
   private static FrameSequence skillSprite4;
   /**
    * The three public getters compare Hero.currentAnim with victorySprite to choose how they pick
    * a variant.
    */
   public static FrameSequence victorySprite;
   public static FrameSequence defaultSprite;
   /**
    * currentSprite rests on the mode's finish sequence between strikes, and phase 1 tests
    * currentSprite against getFinishSprite() to tell a running strike from a pause.
    */
   private static FrameSequence finishSprite;
   private static FrameSequence finishSpriteLeft;
   private static FrameSequence finishSpriteRight;
   /**
    * leftSprite is the overlay of the finishing strike. It is rewound in phase 6, advanced only in
    * phase 8 and drawn while attacking is set, until its last frame.
    */
   public static FrameSequence rightSprite;
   public static FrameSequence leftSprite;
   /** The on-map fight animation (battleOpen off): the right sprite, the one sequence nothing else draws. */
   public static FrameSequence battleSprite;
   /** The skill cast drawn at the hero (GameMain.startAction) and the hero's store pose (StoryScene state 9): sequence 63. */
   public static FrameSequence skillSprite;
   /**
    * actionAnim is assigned the same object as skillSprite, so a frameIndex change through one
    * field is seen through the other.
    */
   public static FrameSequence actionAnim;
   /**
    * currentSprite is the hero sequence drawn at x 172 (77 for the finish pose while attacking).
    * subSprite is the monster sequence drawn at x 68, and effectSprite is the skill effect drawn
    * over the monster.
    */
   private FrameSequence currentSprite;
   private FrameSequence subSprite;
   private FrameSequence effectSprite;
   /**
    * Holds 33 entries, one per monster slot in initSprites, and each entry is passed as the third
    * FrameSequence argument for both sequences of that slot.
    */
   private final int[] spriteSizes = new int[]{288, 306, 319, 330, 360, 374, 392, 413, 435, 459, 497, 514, 537, 547, 560, 572, 0, 19, 37, 71, 87, 106, 133, 143, 169, 178, 189, 218, 232, 256, 273, 483, 1126};
   /**
    * Holds 66 sequences. Entry 2n is the strike of slot n and entry 2n+1 is the pose the monster
    * shows between strikes.
    */
   public static Vector spriteList;
   /**
    * Comes from spriteIndexOf(monsterTile) and must lie in 0–32, or slotIndex * 2 + 1 falls
    * outside spriteList.
    */
   private int slotIndex;
   private GameMain owner;
   public static GroupCache npcData;
   public static ImageBank seqData = null;
   /**
    * 0 is the fight, 1 the menu and 2 the reward view; drawScene switches on it.
    */
   private int sceneState;
   private String[] menuItems = new String[]{"换人物*战斗", "换人物*秒杀"};
   private int menuCursor = 0;
   /**
    * Starts at 31, so the first battle started from the menu passes tile 131 (slot 31), the next
    * 132, and then the count wraps to 100.
    */
   private int blinkFrame = 31;
   /**
    * Counts the five intro images (dialog frames 83–87) of the finishing strike; it is reset in
    * phase 7.
    */
   private int introFrame = 0;
   private int flashCount = 0;
   private boolean flashOn = false;
   /**
    * Each flash is switched on by the phase machine and switched off after three frames by the
    * timer checks near the end of state 0.
    */
   private boolean hitFlashOn = false;
   private int hitFlashTimer = 0;
   private int flashTimer = 0;
   /**
    * bgY() adds these to the fixed y 230 used for every battle sprite, and the stat panel is
    * placed from baseY.
    */
   private int baseX = 200;
   private int baseY = 60;
   /**
    * Alternates between 0 and 2 on each frame of a shake, moving the background panels 2 pixels
    * down and right.
    */
   private int shakeOffset = 0;
   private static ImageBank battleBackground;
   private Combatant monsterUnit;
   private Combatant heroUnit;
   public boolean inBattleOver = false;
   /**
    * unitCount is the number of hero hits needed to empty the monster's life. unitIndex is the
    * current exchange and only takes 0 or 1, because phase 3 jumps to the finishing strike after
    * the second exchange.
    */
   private int unitCount = 0;
   private int unitIndex = 0;
   /**
    * phase runs 0 (wait), 1 (hero strike), 2 (monster strike), 3 (next exchange), 6–8 (finishing
    * strike), 4 (skill effect) and 5 (end).
    */
   private int phase = 0;
   private int phaseTimer = 0;
   private boolean active = false;
   /**
    * Holds one signed offset per hit, stored as a decimal string, and is built only when the
    * battle is not decided in advance.
    */
   private Vector damageTexts;
   private int skillIndex;
   /**
    * The DataTable.speeds entry for the monster. A value of 0 or more is a flat life cost, and a
    * negative value divides life by its magnitude.
    */
   private int offsetScale = 0;
   /**
    * Counts the 15 frames of the charge drawing that a decided battle shows in phase 1.
    */
   private int chargeFrame = 0;
   /**
    * attacking stays true from phase 7 until the next startBattle. casting is cleared every frame
    * and set again by phase 4 to make the monster blink.
    */
   private boolean attacking = false;
   private boolean casting = false;
   /**
    * Filled lazily by getElement, one bank per NPC file.
    */
   private static ImageBank[] npcSprites;

   /**
    * Order matters: createSprite and its variants read the static npcData and seqData, so both
    * must be loaded first, and initSprites needs them as well.
    */
   public BattleScene(GameMain owner) {
      // Every construction replaces the static caches and sprites, so other classes holding the
      // old objects keep using them.
      npcData = new GroupCache(this, "npcdata", 40);
      seqData = ImageBank.load("seqdata", -1);
      this.owner = owner;
      defaultSprite = createSprite(34);
      idleSprite = createSprite(13);
      attackSprite = createSprite(14);
      hurtSprite = createSprite(22);
      castSprite = createSprite(35);
      itemSprite = createSprite(60);
      guardSprite = createSprite(47);
      idleSpriteAlt = createSpriteSmall(15);
      attackSpriteAlt = createSpriteSmall(16);
      hurtSpriteAlt = createSpriteSmall(23);
      castSpriteAlt = createSpriteSmall(36);
      itemSpriteAlt = createSpriteSmall(61);
      guardSpriteAlt = createSpriteSmall(48);
      idleSpriteRight = createSpriteLarge(17);
      attackSpriteRight = createSpriteLarge(18);
      hurtSpriteRight = createSpriteLarge(24);
      castSpriteRight = createSpriteLarge(37);
      itemSpriteRight = createSpriteLarge(62);
      guardSpriteRight = createSpriteLarge(49);
      stanceSpriteA = createSprite(25);
      stanceSpriteB = createSprite(28);
      stanceSpriteC = createSprite(31);
      moveSpriteA = createSpriteSmall(26);
      moveSpriteB = createSpriteSmall(29);
      moveSpriteC = createSpriteSmall(32);
      moveSpriteRightA = createSpriteLarge(27);
      moveSpriteRightB = createSpriteLarge(30);
      moveSpriteRightC = createSpriteLarge(33);
      skillSprite1 = createSprite(7);
      skillSprite2 = createSprite(8);
      skillSprite3 = createSprite(9);
      skillSprite4 = createSprite(10);
      victorySprite = createSprite(59);
      finishSprite = createSprite(19);
      finishSpriteLeft = createSpriteSmall(20);
      finishSpriteRight = createSpriteLarge(21);
      rightSprite = createSpriteLarge(11);
      leftSprite = createSprite(12);
      // battleSprite is the same object as rightSprite, so both fields share frameIndex.
      battleSprite = rightSprite;
      skillSprite = createSprite(63);
      actionAnim = skillSprite;
      this.initSprites();

      // An exception from the text stream is only printed, leaving DataTable with whatever it held
      // before, although startBattle reads DataTable.ids and DataTable.speeds.
      try {
         DataTable.loadTable(Game.gameText.openStream(8));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns Alt for mode 1, Right for mode 2 and the plain finish sequence otherwise; the attack
    * and cast getters follow the same pattern.
    */
   private static FrameSequence getFinishSprite() {
      if (GameMain.currentMode == 1) {
         return finishSpriteLeft;
      } else {
         return GameMain.currentMode == 2 ? finishSpriteRight : finishSprite;
      }
   }

   private static FrameSequence getAttackSprite() {
      if (GameMain.currentMode == 1) {
         return attackSpriteAlt;
      } else {
         return GameMain.currentMode == 2 ? attackSpriteRight : attackSprite;
      }
   }

   /**
    * Returns the guard sequences (ids 47, 48 and 49), not the cast sequences; phase 1 uses it as
    * the fallback choice after the charge drawing.
    */
   private static FrameSequence getCastSprite() {
      if (GameMain.currentMode == 1) {
         return guardSpriteAlt;
      } else {
         return GameMain.currentMode == 2 ? guardSpriteRight : guardSprite;
      }
   }

   /**
    * While the hero shows victorySprite, the Alt-style choice is made by GameMain.pendingScene ==
    * 1 instead of currentMode == 1. Both branches otherwise give the Right sequence for mode 2 and
    * the stance sequence for any other mode.
    */
   public static FrameSequence getForwardSprite() {
      if (Hero.currentAnim == victorySprite) {
         if (GameMain.pendingScene == 1) {
            return moveSpriteA;
         } else {
            return GameMain.currentMode == 2 ? moveSpriteRightA : stanceSpriteA;
         }
      } else if (GameMain.currentMode == 1) {
         return moveSpriteA;
      } else {
         return GameMain.currentMode == 2 ? moveSpriteRightA : stanceSpriteA;
      }
   }

   /**
    * Has the same choice as getForwardSprite, but over the B sequences.
    */
   public static FrameSequence getBackwardSprite() {
      if (Hero.currentAnim == victorySprite) {
         if (GameMain.pendingScene == 1) {
            return moveSpriteB;
         } else {
            return GameMain.currentMode == 2 ? moveSpriteRightB : stanceSpriteB;
         }
      } else if (GameMain.currentMode == 1) {
         return moveSpriteB;
      } else {
         return GameMain.currentMode == 2 ? moveSpriteRightB : stanceSpriteB;
      }
   }

   /**
    * Has the same choice as getForwardSprite, but over the C sequences.
    */
   public static FrameSequence getRetreatSprite() {
      if (Hero.currentAnim == victorySprite) {
         if (GameMain.pendingScene == 1) {
            return moveSpriteC;
         } else {
            return GameMain.currentMode == 2 ? moveSpriteRightC : stanceSpriteC;
         }
      } else if (GameMain.currentMode == 1) {
         return moveSpriteC;
      } else {
         return GameMain.currentMode == 2 ? moveSpriteRightC : stanceSpriteC;
      }
   }

   /**
    * Creates a sequence in npcData and fills its frames from seqData at the offset for id. The
    * small and large variants differ only in the number passed as the third argument.
    */
   private static FrameSequence createSprite(int id) {
      FrameSequence sprite = new FrameSequence(npcData, id, 870);
      sprite.readFrames(seqData.getData(), seqData.getFrameOffset(id));
      return sprite;
   }

   private static FrameSequence createSpriteSmall(int id) {
      FrameSequence sprite = new FrameSequence(npcData, id, 590);
      sprite.readFrames(seqData.getData(), seqData.getFrameOffset(id));
      return sprite;
   }

   private static FrameSequence createSpriteLarge(int id) {
      FrameSequence sprite = new FrameSequence(npcData, id, 730);
      sprite.readFrames(seqData.getData(), seqData.getFrameOffset(id));
      return sprite;
   }

   /**
    * Slot n yields sequence ids 64 + 2n and 65 + 2n, both built with spriteSizes[n], so a
    * sequence's index in spriteList is its id minus 64 and slot 32 ends at id 129.
    */
   private void initSprites() {
      spriteList = new Vector();
      int seqIndex = 0;

      // Two sequences per slot, sequence ids starting at 64
      for(int slot = 0; slot < 33; ++slot) {
         for(int k = 0; k < 2; ++k) {
            int size = this.spriteSizes[slot];
            int id = seqIndex + 64;
            FrameSequence sprite = new FrameSequence(npcData, id, size);
            sprite.readFrames(seqData.getData(), seqData.getFrameOffset(id));
            ++seqIndex;
            spriteList.addElement(sprite);
         }
      }

   }

   /**
    * Called once per frame. In state 0 the sprites are drawn before the phase machine advances
    * them, so each frame shows the indices left by the previous step.
    */
   public final void drawScene(Graphics g) {
      switch(this.sceneState) {
      case 0:
         this.drawBackground(g);
         // In phase 2 the hero is drawn before the monster, so the monster strike appears on top.
         // During a hit flash, frame 81 of npc16 replaces the hero image.
         if (this.phase == 2) {
            if (this.hitFlashOn) {
               ImageBank npcBank = this.getElement(0, 16);
               npcBank.getFrameImage(81);
               npcBank.drawFrame(172, this.bgY(), 33, 2);
            } else {
               this.currentSprite.draw(172, this.bgY(), 20, 0, -1);
            }
         }

         // The last argument switches from -1 to 0 on frames where casting or flashOn is set,
         // which produces the blink and the strike flash on the monster.
         if (this.subSprite != null) {
            this.subSprite.draw(68, this.bgY(), 20, 2, !this.casting && !this.flashOn ? -1 : 0);
         }

         // Outside phase 2 the hero is drawn after the monster. During the first five intro frames
         // of the finishing strike the hero is held on frame 6 of its attack.
         if (this.phase != 2) {
            if (this.attacking && this.introFrame < 5) {
               this.currentSprite.frameIndex = 6;
            }

            // After the intro has switched the hero to the finish pose, the hero is drawn at x 77,
            // nearer the monster.
            if (this.attacking && this.currentSprite == getFinishSprite()) {
               this.currentSprite.draw(77, this.bgY(), 20, 0, -1);
            } else {
               this.currentSprite.draw(172, this.bgY(), 20, 0, -1);
            }
         }

         if (this.effectSprite != null) {
            this.effectSprite.draw(68, this.bgY(), 20, 2, -1);
         }

         // Draws one intro image per frame until introFrame reaches 5; on the fifth image the hero
         // changes to the finish pose. leftSprite is drawn 5 pixels lower until it reaches its
         // end.
         if (this.attacking && !leftSprite.isAtEnd()) {
            if (this.introFrame < 5) {
               PanelSet.dialogPanel.getFrameImage(83 + this.introFrame);
               g.drawImage(PanelSet.dialogPanel.image, 85, this.bgY(), 33);
               ++this.introFrame;
               if (this.introFrame > 4) {
                  this.currentSprite = getFinishSprite();
               }
            }

            leftSprite.draw(85, this.bgY() + 5, 20, 0, -1);
         }

         // Cleared every frame; only phase 4 sets it again, for two frames out of every four.
         this.casting = false;
         // A break to this label skips the subSprite and currentSprite advances at the bottom of
         // the block.
         attackStep:
         if (this.active) {
            FrameSequence effect;
            switch(this.phase) {
            // Waits three frames (phaseTimer 1, 2, 3) on the pose left by the previous step, then
            // starts the hero strike from frame 0.
            case 0:
               ++this.phaseTimer;
               if (this.phaseTimer > 2) {
                  FrameSequence nextSprite;
                  // A decided battle stays on the finish pose here, and phase 1 then replaces it
                  // after the charge drawing.
                  if (this.inBattleOver) {
                     nextSprite = getFinishSprite();
                  } else {
                     switch(Screen.random(1, 2)) {
                     case 0:
                        nextSprite = GameMain.currentMode == 1 ? idleSpriteAlt : (GameMain.currentMode == 2 ? idleSpriteRight : idleSprite);
                        break;
                     case 1:
                        SoundManager.startBackground(11);
                        nextSprite = getAttackSprite();
                        break;
                     case 2:
                        SoundManager.startBackground(11);
                        nextSprite = GameMain.currentMode == 1 ? hurtSpriteAlt : (GameMain.currentMode == 2 ? hurtSpriteRight : hurtSprite);
                        break;
                     default:
                        nextSprite = getAttackSprite();
                        break;
                     }
                  }

                  this.currentSprite = nextSprite;
                  this.currentSprite.frameIndex = 0;
                  this.phaseTimer = 0;
                  ++this.phase;
                  this.chargeFrame = 0;
               }
               break;
            // On a decided battle, chargeFrames 0–2 draw growing bars straight onto
            // Screen.graphics, 3 and 4 add dialog frames 123 and 122, and 5–14 repeat frames 124
            // and 122.
            case 1:
               if (this.inBattleOver && this.chargeFrame < 15) {
                  switch(this.chargeFrame) {
                  case 0:
                     Screen.graphics.setColor(16777215);
                     Screen.graphics.fillRect(194, 118, 46, 3);
                     break;
                  case 1:
                     Screen.graphics.setColor(16777215);
                     Screen.graphics.fillRect(118, 118, 122, 3);
                     break;
                  case 2:
                     Screen.graphics.setColor(16777215);
                     Screen.graphics.fillRect(118, 114, 122, 11);
                     break;
                  case 3:
                     PanelSet.dialogPanel.getFrameImage(123);
                     PanelSet.dialogPanel.drawFrameAt(161, 122, 3);
                     break;
                  case 4:
                     PanelSet.dialogPanel.getFrameImage(122);
                     PanelSet.dialogPanel.drawFrameAt(161, 122, 3);
                     PanelSet.dialogPanel.getFrameImage(123);
                     PanelSet.dialogPanel.drawFrameAt(161, 122, 3);
                     break;
                  default:
                     PanelSet.dialogPanel.getFrameImage(124);
                     PanelSet.dialogPanel.drawFrameAt(161, 122, 3);
                     PanelSet.dialogPanel.getFrameImage(122);
                     PanelSet.dialogPanel.drawFrameAt(161, 122, 3);
                     break;
                  }

                  ++this.chargeFrame;
                  // After the fifteenth charge frame, a strike sequence is chosen and started from
                  // frame 0; the strike then plays through the branch below.
                  if (this.chargeFrame > 14) {
                     FrameSequence nextSprite;
                     // Result 1 gives the cast sequence with sound 3. Result 2 plays sound 11 and
                     // falls through to default, giving the guard sequence. Result 3 gives the
                     // item sequence with sound 3, and any other value gives the guard sequence
                     // with no sound.
                     switch(Screen.random(1, 3)) {
                     case 1:
                        SoundManager.startBackground(3);
                        nextSprite = GameMain.currentMode == 1 ? castSpriteAlt : (GameMain.currentMode == 2 ? castSpriteRight : castSprite);
                        break;
                     case 2:
                        SoundManager.startBackground(11);
                     default:
                        nextSprite = getCastSprite();
                        break;
                     case 3:
                        SoundManager.startBackground(3);
                        nextSprite = GameMain.currentMode == 1 ? itemSpriteAlt : (GameMain.currentMode == 2 ? itemSpriteRight : itemSprite);
                        break;
                     }

                     this.currentSprite = nextSprite;
                     this.currentSprite.frameIndex = 0;
                  }
                  // Charging frames skip the sprite advance below
                  break attackStep;
               }

               // Covers a running strike. The monster flash starts at the middle frame, for
               // example frame 4 of an 8-frame sequence.
               if (!this.currentSprite.equals(getFinishSprite())) {
                  if (this.currentSprite.frameIndex == this.currentSprite.getFrameCount() / 2) {
                     this.flashOn = true;
                     this.flashTimer = 0;
                  }

                  // On a decided battle, the background shakes on every frame of the second half
                  // of the strike.
                  if (this.inBattleOver && this.currentSprite.frameIndex >= this.currentSprite.getFrameCount() / 2) {
                     if (this.shakeOffset == 0) {
                        this.shakeOffset = 2;
                     } else {
                        this.shakeOffset = 0;
                     }
                  }

                  // When the strike ends, the hero returns to the finish pose, so the next frame
                  // falls through to the three-frame wait below.
                  if (this.currentSprite.isAtEnd()) {
                     this.currentSprite = getFinishSprite();
                     this.currentSprite.frameIndex = 0;
                     // The amount passed is hero attack minus monster defense plus this unit's
                     // pre-rolled offset. On the decided path damageTexts does not exist, so the
                     // offset term must stay behind the inBattleOver check. unitIndex must stay
                     // below damageTexts.size().
                     Combatant.moveTo(this.monsterUnit, this.heroUnit.attack - this.monsterUnit.defense + (this.inBattleOver ? 0 : Integer.parseInt((String)this.damageTexts.elementAt(this.unitIndex))));
                     // Life is clamped at 0 so the number drawn from it never goes negative.
                     if (this.monsterUnit.life < 0) {
                        this.monsterUnit.life = 0;
                     }

                     // A decided battle ends after its single strike: the monster's life is forced
                     // to 0 and play jumps to the skill effect in phase 4.
                     if (this.inBattleOver) {
                        this.shakeOffset = 0;
                        this.monsterUnit.life = 0;
                        this.resetAttack();
                     }

                     // Also jumps to phase 4 when the hit just landed is the last one needed; with
                     // unitCount 1 this happens after the first strike.
                     if (this.unitIndex == this.unitCount - 1) {
                        this.resetAttack();
                     }
                  }
                  break;
               }

               // Back on the finish sequence, wait three frames, then start the monster's strike
               // from pair entry slotIndex * 2.
               ++this.phaseTimer;
               if (this.phaseTimer > 2) {
                  ++this.phase;
                  this.phaseTimer = 0;
                  this.subSprite = (FrameSequence)spriteList.elementAt(this.slotIndex * 2);
                  this.subSprite.frameIndex = 0;
               }
               break;
            // Runs the monster strike (entry 2n) until it ends, then switches to the monster's
            // rest pose (entry 2n+1) and waits three frames before phase 3.
            case 2:
               if (!this.subSprite.equals((FrameSequence)spriteList.elementAt(this.slotIndex * 2 + 1))) {
                  // The hero flash starts two thirds of the way through the strike, for example
                  // frame 6 of a 9-frame or 10-frame sequence.
                  if (this.subSprite.frameIndex == (this.subSprite.getFrameCount() << 1) / 3) {
                     this.hitFlashTimer = 0;
                     this.hitFlashOn = true;
                  }

                  // The hero takes damage once per strike, when the last frame is reached.
                  if (this.subSprite.isAtEnd()) {
                     int damage = this.monsterUnit.attack - this.heroUnit.defense;
                     // Damage to the hero is clamped at 0 when its defense exceeds the monster's
                     // attack.
                     if (damage < 0) {
                        damage = 0;
                     }

                     Combatant.moveTo(this.heroUnit, damage);
                     this.subSprite = (FrameSequence)spriteList.elementAt(this.slotIndex * 2 + 1);
                     this.subSprite.frameIndex = 0;
                  }
                  break;
               }

               // The rest pose is only reached after the strike ends, so these three frames always
               // follow a completed monster hit.
               ++this.phaseTimer;
               if (this.phaseTimer > 2) {
                  ++this.phase;
                  this.phaseTimer = 0;
               }
               break;
            // After the first exchange (unitIndex 0) the next one starts from phase 0. After the
            // second, the finishing strike begins, so menu item 0 with unitCount 10 shows two
            // exchanges and then the finishing strike.
            case 3:
               if (this.unitIndex >= 1) {
                  this.phase = 6;
                  this.phaseTimer = 0;
               } else {
                  ++this.unitIndex;
                  this.phase = 0;
                  this.phaseTimer = 0;
               }
               break;
            // Sets casting on timers 0, 1, 4, 5, 8, 9 and so on, which makes the monster blink.
            // The effect starts at timer 5 and the monster is removed at timer 7.
            case 4:
               if (this.phaseTimer / 2 % 2 == 0) {
                  this.casting = true;
               }

               // The effect is chosen by the monster's DataTable row (skillIndex), not by its
               // slot.
               if (this.phaseTimer == 5) {
                  switch(DataTable.counts[this.skillIndex]) {
                  case 1:
                     effect = skillSprite1;
                     break;
                  case 2:
                     effect = skillSprite2;
                     break;
                  case 3:
                     effect = skillSprite3;
                     break;
                  case 4:
                     effect = skillSprite4;
                     break;
                  default:
                     effect = skillSprite1;
                  }

                  this.effectSprite = effect;
                  this.effectSprite.frameIndex = 0;
               }

               if (this.phaseTimer == 7) {
                  this.subSprite = null;
               }

               // Advances only the effect, because the break below skips the other advances. When
               // the effect ends, the timer restarts for phase 5.
               if (this.effectSprite != null) {
                  this.effectSprite.advanceFrame();
                  if (this.effectSprite.isAtEnd()) {
                     this.effectSprite = null;
                     this.phaseTimer = 0;
                     ++this.phase;
                  }
               }

               ++this.phaseTimer;
               break attackStep;
            // The effect ends with phaseTimer reset to 0 and then incremented to 1, so phase 5
            // runs six frames before calling endBattle on the seventh.
            case 5:
               if (this.phaseTimer > 6) {
                  this.endBattle();
               }

               ++this.phaseTimer;
               break;
            // Restarts the hero attack and the overlay together, then moves to phase 7 in the same
            // frame.
            case 6:
               this.currentSprite = getAttackSprite();
               this.currentSprite.frameIndex = 0;
               leftSprite.frameIndex = 0;
               this.phase = 7;
               break;
            // Waits for the hero attack to reach frame 6, which is the frame the intro holds it on
            // while the five intro images play.
            case 7:
               if (this.currentSprite.frameIndex == 6) {
                  this.attacking = true;
                  this.introFrame = 0;
                  ++this.phase;
               }
               break;
            // Shakes the background on every frame until the overlay finishes, then forces the
            // monster's life to 0 and moves on to the skill effect.
            case 8:
               if (this.shakeOffset == 0) {
                  this.shakeOffset = 2;
               } else {
                  this.shakeOffset = 0;
               }

               if (leftSprite.isAtEnd()) {
                  this.shakeOffset = 0;
                  this.monsterUnit.life = 0;
                  // This is the same reward formula as endBattle, but GameMain.life is not reduced
                  // here. heroUnit.life only shows the result; the subtraction happens once, when
                  // phase 5 calls endBattle.
                  MenuScreen.rewardDamage = this.inBattleOver ? 0 : (this.unitCount - 1) * (this.monsterUnit.attack - GameMain.getDefense());
                  // Adds the speed cost: with offsetScale -4 and GameMain.life 80, the cost is 80
                  // / 4 = 20.
                  if (this.offsetScale >= 0) {
                     MenuScreen.rewardDamage += this.offsetScale;
                  } else {
                     MenuScreen.rewardDamage += GameMain.life / -this.offsetScale;
                  }

                  // heroUnit.life here is the value drawn on the right side of the panel.
                  this.heroUnit.life = GameMain.life - MenuScreen.rewardDamage;
                  this.resetAttack();
               } else {
                  leftSprite.advanceFrame();
               }
               break;
            default:
               break;
            }

            // Both sequences advance once per active frame, apart from the frames that break out
            // of attackStep.
            if (this.subSprite != null) {
               this.subSprite.advanceFrame();
            }

            this.currentSprite.advanceFrame();
         }

         // Each flash runs three frames, while its timer counts 1, 2 and 3, and is then switched
         // off.
         if (this.hitFlashOn) {
            ++this.hitFlashTimer;
            if (this.hitFlashTimer > 2) {
               this.hitFlashOn = false;
            }
         }

         if (this.flashOn) {
            ++this.flashTimer;
            if (this.flashTimer > 2) {
               this.flashOn = false;
            }
         }

         // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so frame 29 is placed at the screen's
         // lower-right corner.
         ImageBank miscSprites = GameMain.getMiscSprites();
         miscSprites.getFrameImage(29);
         miscSprites.drawFrameAt(237, 317, 40);
         // Key -7 ends an active battle from any phase and still applies the reward.
         if (this.active && Screen.keyCode == -7) {
            this.endBattle();
         }

         g.setColor(0);
         break;
      // Draws the two entries with the cursor line highlighted, then handles one key per frame and
      // keeps the cursor in range by wrapping.
      case 1:
         Screen.setColor(0);

         for(int item = 0; item < this.menuItems.length; ++item) {
            DataTable.drawOutlinedText(this.menuItems[item], item == this.menuCursor ? 16777215 : 13820668, 2631463, 120, 100 + item * 25, 33);
         }

         // Keys 56 and 50 are the MIDP codes for digit keys 8 and 2, and 53 is digit key 5. Key -7
         // goes back to state 0 without starting a new battle.
         switch(Screen.keyCode) {
         case -7:
            this.sceneState = 0;
            break;
         case -6:
         case -5:
         case 53:
            this.sceneState = 0;
            if (this.menuCursor == 0) {
               // The id passed is 100 plus blinkFrame, which advances after every confirm and wraps
               // from 32 back to 0, so spriteIndexOf gives slots 0–32.
               this.startBattle(100, 20, 10, 100, 15, 10, 100 + this.blinkFrame);
            }

            // Item 1 gives the hero attack 50 against a monster with life 20, so only one hit is
            // needed, and with speed 0 judgeOutcome reports the battle as decided.
            if (this.menuCursor == 1) {
               this.startBattle(100, 50, 10, 20, 15, 10, 100 + this.blinkFrame);
            }

            // Advances after either item, so successive battles move through the slots.
            ++this.blinkFrame;
            if (this.blinkFrame > 32) {
               this.blinkFrame = 0;
            }
            break;
         case -2:
         case 56:
            ++this.menuCursor;
            break;
         case -1:
         case 50:
            --this.menuCursor;
         }

         // With two items, moving up from 0 gives 1 and moving down from 1 gives 0.
         if (this.menuCursor < 0) {
            this.menuCursor = this.menuItems.length - 1;
         }

         if (this.menuCursor > this.menuItems.length - 1) {
            this.menuCursor = 0;
         }

         Game.drawLeftKey("返回", 16777215);
         Game.drawRightKey("确认", 1048575);
         break;
      // Draws the background without the stat panel, because sceneState is 2, then draws the
      // reward screen for this slot.
      case 2:
         this.drawBackground(g);
         Game.menuScreen.drawRewardScreen(g, this.slotIndex);
         // Once the reward screen is fading out, a confirm key applies the reward, queues scene 1,
         // resumes a pending story event if one is flagged, and clears the shown flag.
         if (Game.menuScreen.fadingOut && (Screen.keyCode == -7 || Screen.keyCode == 53 || Screen.keyCode == -5)) {
            Game.menuScreen.applyReward();
            this.owner.queueScene(1);
            if (Game.storyScene.pendingExit) {
               this.owner.app.continueEvent();
               Game.storyScene.pendingExit = false;
            }

            Game.menuScreen.rewardShown = false;
         }
      }

   }

   /**
    * Gives 60 + 200 - 30 = 230; neither field is assigned anywhere else in this class.
    */
   private int bgY() {
      return this.baseY + this.baseX - 30;
   }

   /**
    * Clears the 240 × 320 screen and draws the panels shifted by shakeOffset. The battle
    * background bank is loaded on first use and kept in a static field.
    */
   private void drawBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      PanelSet.dialogPanel.getFrameImage(45);
      PanelSet.dialogPanel.drawFrameAt(0 + this.shakeOffset, 37 + this.shakeOffset, 20);
      PanelSet.dialogPanel.getFrameImage(42);
      PanelSet.dialogPanel.drawFrameAt(120 + this.shakeOffset, 26 + this.shakeOffset, 24);
      PanelSet.dialogPanel.drawFrame(120 + this.shakeOffset, 26 + this.shakeOffset, 20, 2);
      // The stat panel shows the monster on the left from monsterUnit and the hero on the right,
      // using GameMain.getAttack and getDefense rather than heroUnit's values.
      if (this.sceneState != 2) {
         if (battleBackground == null) {
            battleBackground = ImageBank.load("battlebg", -1);
         }

         battleBackground.getFrameImage(5);
         g.drawImage(battleBackground.image, 5, this.baseY + 19 - 34, 20);
         g.drawImage(battleBackground.image, 235, this.baseY + 19 - 34, 24);
         // Monster life is drawn left-anchored at x 25, while hero life is right-anchored at x 215
         // (anchor 24 includes Graphics.RIGHT).
         drawNumber(PanelSet.dialogPanel.getFrameImage(54), 25, this.baseY + 19 - 35, this.monsterUnit.life, 20, 10);
         drawNumber(PanelSet.dialogPanel.getFrameImage(54), 215, this.baseY + 19 - 35, this.heroUnit.life, 24, 10);
         PanelSet.dialogPanel.getFrameImage(44);
         ImageDraw.drawRegion(PanelSet.dialogPanel.image, 1, 66, 0, 13, 27, 13, 20);
         ImageDraw.drawRegion(PanelSet.dialogPanel.image, 180, 66, 0, 13, 27, 13, 20);
         ImageDraw.drawRegion(PanelSet.dialogPanel.image, 1, 80, 0, 26, 27, 13, 20);
         ImageDraw.drawRegion(PanelSet.dialogPanel.image, 180, 80, 0, 26, 27, 13, 20);
         MenuScreen.drawStatValue(g, this.monsterUnit.attack, 54, 70, 4);
         MenuScreen.drawStatValue(g, GameMain.getAttack(), 174, 70, 4);
         MenuScreen.drawStatValue(g, this.monsterUnit.defense, 54, 84, 4);
         MenuScreen.drawStatValue(g, GameMain.getDefense(), 174, 84, 4);
      }

   }

   /**
    * Maps a tile id to a slot: 200 and up subtract 200, 150–199 subtract 150, and lower ids
    * subtract 100. For example 131 gives 31, 165 gives 15 and 207 gives 7.
    */
   public static int spriteIndexOf(int id) {
      if (id >= 200) {
         return id - 200;
      } else {
         return id >= 150 ? id - 150 : id - 100;
      }
   }

   /**
    * Returns the first row whose id matches. An id with no match returns row 0, so that row's
    * speed and count apply.
    */
   public static int skillIndexOf(int id) {
      for(int row = 0; row < DataTable.ids.length; ++row) {
         if (DataTable.ids[row] == id) {
            return row;
         }
      }

      return 0;
   }

   /**
    * offsetScale has to be read before the hero's starting life is computed, and the Combatants
    * have to exist before unitCount and the offsets are computed.
    */
   public final void startBattle(int heroLife, int heroAttack, int heroDefense, int monsterLife, int monsterAttack, int monsterDefense, int monsterTile) {
      this.attacking = false;
      this.phase = 0;
      this.phaseTimer = 0;
      this.unitIndex = 0;
      this.offsetScale = DataTable.speeds[skillIndexOf(monsterTile)];
      int heroStartLife;
      // A non-negative speed is subtracted from heroLife. A negative one removes
      // heroLife / -speed, so heroLife 100 with speed -4 gives 75.
      if (this.offsetScale >= 0) {
         heroStartLife = heroLife - this.offsetScale;
      } else {
         heroStartLife = heroLife - heroLife / -this.offsetScale;
      }

      // slotIndex selects the monster animations, while skillIndex selects the DataTable row; both
      // come from the same tile id.
      this.slotIndex = spriteIndexOf(monsterTile);
      this.skillIndex = skillIndexOf(monsterTile);
      this.monsterUnit = new Combatant(this, monsterLife, monsterAttack, monsterDefense, monsterTile);
      this.heroUnit = new Combatant(this, heroStartLife, heroAttack, heroDefense, -1);
      // unitCount is monsterLife / (heroAttack - monsterDefense), rounded up. heroAttack must
      // differ from monsterDefense or this divides by zero. Menu item 0 gives 100 / 10 = 10 and
      // item 1 gives 20 / 40, rounded up to 1.
      this.unitCount = monsterLife / (heroAttack - monsterDefense) + (monsterLife % (heroAttack - monsterDefense) > 0 ? 1 : 0);
      // The monster starts on its rest pose and the hero on the finish pose, so phase 0's
      // three-frame wait runs on those.
      this.subSprite = (FrameSequence)spriteList.elementAt(this.slotIndex * 2 + 1);
      this.currentSprite = getFinishSprite();
      this.active = true;
      // judgeOutcome gets the adjusted heroStartLife, not heroLife, so the speed entry shapes both
      // the prediction and the fight. A result of 1 marks the battle as decided: damageTexts is
      // then never built and phase 1 plays the charge sequence.
      this.inBattleOver = this.judgeOutcome(heroStartLife, heroAttack, heroDefense, monsterLife, monsterAttack, monsterDefense, monsterTile) == 1;
      if (!this.inBattleOver) {
         this.damageTexts = null;
         this.damageTexts = new Vector();
         // Offsets lie within a quarter of the hero's attack, either way; with attack 20 the range
         // is -5 to 5, as far as Screen.random(-5, 5) reaches.
         int spread = this.heroUnit.attack / 4;

         // The first unitCount / 2 entries are random, so unitCount 10 gives five random entries
         // and then five mirrored ones.
         for(int unit = 0; unit < this.unitCount / 2; ++unit) {
            this.damageTexts.addElement((new StringBuffer()).append(Screen.random(-spread, spread)).append("").toString());
         }

         int mirrorIndex = 0;

         // Second half mirrors the first half's offsets
         for(int unit = this.unitCount / 2; unit < this.unitCount; ++unit) {
            // mirrorIndex walks the list from 0 while entries are still being appended, so an odd
            // count ends by negating an already mirrored entry. With unitCount 3 and first offset
            // a the list is [a, -a, a]; an even count always sums to zero.
            int mirrored = -Integer.parseInt((String)this.damageTexts.elementAt(mirrorIndex));
            this.damageTexts.addElement((new StringBuffer()).append(mirrored).append("").toString());
            ++mirrorIndex;
         }
      }

      // Setting state 0 switches drawing to the fight, even when startBattle is called from
      // outside the menu.
      this.sceneState = 0;
      this.effectSprite = null;
      SoundManager.playLoop(13);
   }

   /**
    * Jumps to the skill effect and puts the monster back on its rest pose from frame 0.
    */
   private void resetAttack() {
      this.phaseTimer = 0;
      this.phase = 4;
      this.subSprite = (FrameSequence)spriteList.elementAt(this.slotIndex * 2 + 1);
      this.subSprite.frameIndex = 0;
   }

   /**
    * Clearing active stops the phase machine and the -7 check. Switching to state 2 stops further
    * calls from state 0, so GameMain.life is reduced once per battle.
    */
   private void endBattle() {
      this.active = false;
      Game.storyScene.pendingMove = false;
      // Example: unitCount 10, monster attack 15 and GameMain defense 10 give 9 * 5 = 45 before
      // the speed cost. A decided battle costs only the speed term.
      MenuScreen.rewardDamage = this.inBattleOver ? 0 : (this.unitCount - 1) * (this.monsterUnit.attack - GameMain.getDefense());
      if (this.offsetScale >= 0) {
         MenuScreen.rewardDamage += this.offsetScale;
      } else {
         MenuScreen.rewardDamage += GameMain.life / -this.offsetScale;
      }

      GameMain.life -= MenuScreen.rewardDamage;
      this.sceneState = 2;
   }

   /**
    * Predicts the result without animation, using the same hit formula as startBattle and the same
    * cost formula as endBattle, but with the given hero life in place of GameMain.life.
    */
   public final int judgeOutcome(int heroLife, int heroAttack, int heroDefense, int monsterLife, int monsterAttack, int monsterDefense, int monsterTile) {
      Combatant hero = new Combatant(this, heroLife, heroAttack, heroDefense, -1);
      Combatant monster = new Combatant(this, monsterLife, monsterAttack, monsterDefense, monsterTile);
      // Returns 4 at once when the hero cannot hurt the monster; this also prevents a division by
      // zero in the hit count below.
      if (hero.attack - monster.defense <= 0) {
         return 4;
      } else {
         // Hits the hero needs to empty the monster's life, rounded up; life 100 with
         // attack 20 against defense 10 takes 10 hits.
         int hits = monster.life / (hero.attack - monster.defense);
         if (monster.life % (hero.attack - monster.defense) > 0) {
            ++hits;
         }

         // The monster strikes once fewer than the hero does; a single needed hit leaves only the
         // speed cost.
         int damage = (hits - 1) * (monster.attack - hero.defense);
         int speed = DataTable.speeds[skillIndexOf(monster.id)];
         if (speed >= 0) {
            damage += speed;
         } else {
            damage += hero.life / -speed;
         }

         // Keeps a defense above the monster's attack from turning the cost into a gain.
         if (damage < 0) {
            damage = 0;
         }

         // 4 means the hero cannot hurt the monster or would lose all its life.
         if (damage >= hero.life) {
            return 4;
         } else if (monster.attack > hero.defense && hero.attack < monster.defense + monster.life) {
            return hero.life * 10 / damage >= 25 ? 2 : 3;
         } else {
            return 1;
         }
      }
   }

   /**
    * cells is the number of equal-width digit cells across the image, and bit 8 (Graphics.RIGHT)
    * makes x the right edge. A 100-pixel image with 10 cells gives 10-pixel digits, so 123
    * right-anchored at 215 starts at 185. value must be non-negative.
    */
   public static void drawNumber(Image image, int x, int y, int value, int anchor, int cells) {
      // Digit d is cut from the strip at x = d * digitWidth, using the full image height, so the
      // image must hold the digits 0–9 in order when cells is 10.
      String text = (new StringBuffer()).append("").append(value).toString();
      int digitWidth = image.getWidth() / cells;
      if ((anchor & 8) == 8) {
         x -= (new StringBuffer()).append("").append(value).toString().length() * digitWidth;
      }

      // Each digit is drawn top-left anchored at x + i * digitWidth, after any right-anchor shift.
      for(int i = 0; i < text.length(); ++i) {
         String digit = text.substring(i, i + 1);
         ImageDraw.drawRegion(image, x + i * digitWidth, y, Integer.parseInt(digit) * digitWidth, 0, digitWidth, image.getHeight(), 20);
      }

   }

   /**
    * Builds a 35-entry cache and loads each entry on first use. npcId must lie in 0–34 and picks
    * the file "npc" plus twoDigit, so 16 loads "npc16".
    */
   public final ImageBank getElement(int index, int npcId) {
      if (npcSprites == null) {
         npcSprites = new ImageBank[35];
      }

      if (npcSprites[npcId] == null) {
         npcSprites[npcId] = ImageBank.load((new StringBuffer()).append("npc").append(twoDigit(npcId)).toString(), -1);
      }

      return npcSprites[npcId];
   }

   /**
    * Calls release on each bank that has been loaded; the entries stay in the array, so getElement
    * returns those same banks afterwards.
    */
   public static void releaseNpcSprites() {
      if (npcSprites != null) {
         for(int i = 0; i < 35; ++i) {
            if (npcSprites[i] != null) {
               npcSprites[i].release();
            }
         }

      }
   }

   /**
    * Pads values 0–9 with a leading zero, so 7 gives "07" and 16 gives "16"; getElement builds NPC
    * file names from it.
    */
   public static String twoDigit(int value) {
      return value < 10 ? (new StringBuffer()).append("0").append(value).toString() : (new StringBuffer()).append("").append(value).toString();
   }
}

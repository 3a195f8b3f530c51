package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static, so the last constructed instance sets the engine that all static methods
 * use.
 */
public final class LoadingScreen
{
    /** The game that this instance belongs to. */
    private static Game engine;

    /** Loading image bank, never assigned. */
    private static ImageBank sharedBin = null;

    private Image soundImage;

    private int animFrame = 0;
    private int animPhase = 0;
    /**
     * Set to -100 when the bar finishes, after which loadCurrent does nothing.
     */
    private static int loadState = 0;

    /**
     * Each entry packs the x offset in the low 16 bits and the y offset above them; both are added
     * to 58 and 82 when drawn.
     */
    private int[] cardColorsA = {0x5A0031, 0x230065, 0x1C0020, 0x410050};
    private int[] cardColorsB = {0x520034, 0x25005F, 0x230024, 0x410049};
    /**
     * One entry per three frames. Bit i draws card i, bit i+4 selects the image argument, bit i+8
     * picks colour table B over A, and bits 12+2i pick a nibble of cardMask.
     */
    private int [] cardMasks = {0x58001, 0x58003, 0x5B013, 0x53033, 0x53037,
        0x5303F, 0x930FF, 0xFFFFF};
    /**
     * Packed like the colour tables: x in the low 16 bits, y in the high bits.
     */
    private int[] cardPositions = {0x3A0039, 0x3C003C, 0x4E003D, 0x2A0049, 0x260048};
    
    private int cardMask = 0x3210;
    
    /** Index of current loading operation. */
    private static int loadIndex = 0;

    /** If true, loading operations have finished or not started. */
    private static boolean loadDone = true;

    /** Background resource loading thread. */
    private static LoaderTask loadThread;

    /** Drawn loading screen progress. */
    private static int progress = 0;


    /**
     * Creates a new loading screen.
     * @param e Reference to the game object.
     */
    public LoadingScreen(Game e)
    {
        engine = e;
        loadState = 0;
    }

    /**
     * Resets the state of this screen depending on the game state.
     */
    public final void resetState()
    {
        switch (Game.state)
        {
            case 5:
                animFrame = 0;
                // Phase 1 skips the card animation and goes straight to the progress bar.
                animPhase = 1;
                
                animFrame = -2;
                // Prepare the loading screen for loading tasks:

                progress = -1;

                break;
	}
    }

    public final void render()
    {
        switch (Game.state)
        {
            case 1:
                Screen.setColor(0xffffff);

                Screen.graphics.setColor(0x000000);

                // Draw a pattern of growing squares:
                int blankPass = 1;
                for (int px = 0; px < 16; px++)
                {
                    for (int py = 0; py < 21; py++)
                    {
                        // A size is px+py+19-animPhase capped at 16, so squares shrink from the
                        // top-left first. Starting from phase 0, all sizes are negative at phase
                        // 55.
                        int sizeX = px + py + 16 - animPhase + 3;
                        int sizeY = px + py + 16 - animPhase + 3;
                        if (sizeX >= 0 && sizeY >= 0)
                        {
                            if (sizeX > 16)
                            {
                                sizeX = 16;
                            }
                            if (sizeY > 16)
                            {
                                sizeY = 16;
                            }

                            // Shift binds looser than minus, so (16 - size) >> 1 centres each
                            // square in its 16-pixel cell.
                            Screen.graphics.fillRect(
                                (px << 4) + (16 - sizeX >> 1)
                                , (py << 4) + (16 - sizeY >> 1)
                                , sizeX, sizeY);

                            blankPass = 0;
                        }
                    }
                }

                animPhase ++;
                // A pass that draws nothing ends the transition.
                if (blankPass != 0)
                {
                    engine.changeState(0);
                }
                
                break;

            case 4:
                {
                    Graphics g = Screen.graphics;
                    // Set drawing color to black:
                    Screen.setColor(0x000000);

                    // Listen for soft key and fire key presses:
                    switch (Screen.keyCode)
                    {
                        case -7:
                            // Turn sound off and continue:
                            Screen.volume = 0;
                            SoundManager.setVolume(0, Screen.volume);
                            engine.changeState(13);
                            break;

                        case -6:
                        case -5:
                        case 53:
                            // Turn sound on and continue:
                            Screen.volume = 20;
                            SoundManager.setVolume(20, Screen.volume);
                            engine.changeState(13);
                            break;
		    }

                    // Loaded once and kept until releaseImage runs after leaving state 4.
                    if (soundImage == null)
                    {
                        try
                        {
                            // Create sound image.
                            ImageBank loadBin = ImageBank.load("load"
                                , 0);

                            soundImage = loadBin.getFrameImage(7);
                            loadBin.release();
                            System.gc();
                        }
                        catch (Exception e)
                        {
                            // On failure soundImage stays null, the load is retried next frame,
                            // and the picture is left out.
                            String msgError = "err @ create sound pic : " +
                                e.getMessage();
                        }
                    }
                    // Draw the image for sound inquiry:
                    if (soundImage != null) g.drawImage(soundImage, 120
                        , 160
                        , Graphics.BOTTOM | Graphics.HCENTER);

                    // Draw text for this screen:
                    // first set font color to white.
                    g.setColor(0xffffff);
                    // Draw the question below the sound picture:
                    g.drawString("\u5f00\u542f\u58f0\u97f3\uff1f", 120,
                    165,
                    Graphics.TOP | Graphics.HCENTER);

                    // toggle to white color:
                    Screen.graphics.setColor(0xffffff);
                    Screen.graphics.drawString("\u662f", 3, 320, Graphics.LEFT | Graphics.BOTTOM);
                    Screen.graphics.drawString("\u5426", 237, 320, Graphics.RIGHT | Graphics.BOTTOM);

                    break;
                }
            case 5:
                {
                    Screen.setColor(0x000000);
                    Graphics g = Screen.graphics;
                    
                    // Clear background:
                    if (animFrame < 0 )
                    {
                        Screen.setColor(0x000000);
                        animFrame++;
                    }
                    else if (animPhase == 0)
                    {
                        int i;
                        Screen.setColor(0x000000);
                        if (animFrame < 22)
                        {
                            //draw the shifting effect
                            for (i=0; i<4; i++)
                            {
                                
                                // Frames 0 to 21 use cardMasks entries 0 to 7.
                                if (((cardMasks[animFrame/3]>>i)&1)!=0)
                                {
                                    sharedBin.getImage((cardMasks[animFrame/3]>>(i+4))&1, (byte)((cardMask>>(((cardMasks[animFrame/3]>>(12+(i<<1)))&3)<<2))&0xf));
                                    int temp = ((cardMasks[animFrame/3]>>(i+8))&1)==0 ? cardColorsA[i] : cardColorsB[i];
                                    g.drawImage(sharedBin.image, 58 + (temp&0xffff), (82 + (temp>>16))&0xffff, Graphics.HCENTER|Graphics.VCENTER);
                                }
                            }
                            
                        }
                        else
                        {
                            sharedBin.getFrameImage(2);
                            g.drawImage(sharedBin.image, (cardPositions[0]&0xffff)+ 58, ((cardPositions[0]>>16)&0xffff) + 82, Graphics.HCENTER|Graphics.VCENTER);
                            if (animFrame<=22)
                                Screen.setColor(0xffffff);
                            if (animFrame > 22){
                                // Alternates frames 5 and 6 every three animation frames;
                                // tempFrame - 2 picks cardPositions 3 or 4.
                                int tempFrame = 5 + ((animFrame/3) % 2 == 0 ? 0 : 1);
                                sharedBin.getFrameImage(tempFrame);
                                g.drawImage(sharedBin.image,  (cardPositions[tempFrame - 2]&0xffff)+58, ((cardPositions[tempFrame - 2]>>16)&0xffff)+82, Graphics.HCENTER|Graphics.VCENTER);
                                sharedBin.getFrameImage(3);
                                g.drawImage(sharedBin.image, (cardPositions[1]&0xffff)+58, ((cardPositions[1]>>16)&0xffff)+82, Graphics.HCENTER|Graphics.VCENTER);
                                sharedBin.getFrameImage(4);
                                g.drawImage(sharedBin.image,  (cardPositions[2]&0xffff)+58, ((cardPositions[2]>>16)&0xffff)+82, Graphics.HCENTER|Graphics.VCENTER);
                            }
                        }
                        
                        animFrame++;
                        if (animFrame > 36) {
                            // Continue with the progress bar:
                            animFrame = 0;
                            animPhase = 1;
                        }
                    }
                    else
                    {
                        
                        Screen.graphics.setColor(0x092329);
                                Screen.graphics.fillRect(70, 216, 100, 4);
                                Screen.graphics.setColor(0x044B74);
                                Screen.graphics.drawRect(69, 215, 102, 6);
                                Screen.graphics.setColor(0x2EC9C2);
                                // The bar width is clamped to 1 through 100 pixels.
                                int px = (progress > 0) ? progress : 1;
                                if (px > 100) px = 100;
                                Screen.graphics.fillRect(70, 216, px * 100 / 100, 5);
                                Screen.graphics.setColor(0x13808D);
                                Screen.graphics.fillRect(70, 219, px * 100 / 100, 2);
                        animateProgress();
                    }

                    break;
		
                }
	}
}
    
    public final void releaseImage()
    {
        // Leaving state 4 frees the sound picture; state 5 keeps everything.
        switch (Game.prevState)
        {
            case 4:
                soundImage = null;
        
                break;

            case 5:
                return;
        }
    }

    // Draws the "paused" screen.
    public static void drawPaused()
    {
        Screen.graphics.setColor(0x000000);
        Screen.graphics.fillRect(0, 0, 240, 320);
        
        Screen.graphics.setColor(0xffffff);
        Screen.graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d...",
                120, 151,
                Graphics.TOP | Graphics.HCENTER);

        Game.drawLeftKey("\u7ee7\u7eed\u6e38\u620f", 0x0fffff);
    }

    /** Starts a load operation on a new loader thread. */
    private static synchronized void startLoad(int i)
    {
        // Each call starts a new thread and replaces the stored task, whatever loadDone holds.
        loadIndex = i;
        loadDone = false;

        loadThread = new LoaderTask();
        // Let the loader thread work:
        (new Thread(loadThread)).start();
    }

    /** Marks loading as finished and drops the loader thread. */
    public static synchronized void stopLoad()
    {
        loadDone = true;

        loadIndex = -1;

        loadThread = null;
    }

    /** Asks the engine to load the resource at the current load index. */
    public static final synchronized void loadCurrent()
    {
        // Synchronized on the class, so it never overlaps startLoad or stopLoad.
        if (loadState >= -1)
        {
            try
            {
                engine.loadResource(loadIndex);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // Advances the progress bar and starts loads on even steps:
    private static void animateProgress() {
        
        
        try {
            // Even steps start a load at index progress. Odd steps return without advancing while
            // loadDone is false, so the bar waits until stopLoad runs.
            if (progress % 2==0) {
                startLoad(progress);
            } else if (loadDone == false) {
                return;
            }
        }
            catch (Exception e) {
                    e.getMessage();
            } 
                

        // Change state once the end of the progress is reached:
        if (progress >=120) {
            engine.changeState(4);
            loadState = -100;
        }
      
        
        progress += 5;
        
    }
}

package unnamed;

/**
 * A cache of animation frame groups loaded from one image pack,
 * replaced round-robin when all slots are in use.
 */
public final class GroupCache {

    // Array of frames in memory:
    private    AnimationFrames[]    slots;

    // Preselected slot's frames:
    private    AnimationFrames           current;

    // Number of cache slots:
    private    int             capacity = 0;

    // The next slot to be replaced when all slots are full:
    private    int             nextSlot = 0;

    // The image pack the frame groups are read from:
    private    ImageBank       binData;

    // Game resources handed to the frame groups:
    private    ElementSource            resources;

    /**
     * Creates a new slot cache.
     *
     * @param newResources Reference to resources available in the game data.
     * @param slotBinFilename Filename for the binData of this slot.
     * @param slotCapacity The number of frame groups to keep in memory
     *                     at any given time.
     */
    public GroupCache(ElementSource newResources
        , String slotBinFilename, int slotCapacity) {
    
        // On failure the error is dropped and binData stays null, so later loads in select fail.
        try {
            resources = newResources;
            binData = ImageBank.load(slotBinFilename
                , 0);
        } catch (Exception e) {
        }

        // Must be at least 1; with 0, the eviction path indexes an empty array and takes modulo 0.
        capacity = slotCapacity;
        slots = new AnimationFrames[capacity];
        current = null;
    }


    /**
     * Draws the current frame group at a given location.
     *
     * @param x X top left draw coordinate.
     * @param y Y top left draw coordinate.
     * @param index Index of the image to draw within the cached frame group.
     * @param anchor Anchor constants valid in Graphics API.
     */
    public final void draw(int x, int y, int index, int anchor) {

        if (current == null) {
            // With no cache, don't draw at all (for safety)
            return;
        }

        current.drawAligned(x, y, index, anchor, -1);
    }


    /**
     * Draws the current frame group at a given location.
     *
     * @param x X top left draw coordinate.
     * @param y Y top left draw coordinate.
     * @param index Index of the frame within the cached group.
     * @param anchor Anchor constants valid in Graphics API.
     * @param frameIndex Index of image within the frame, -1 for drawing
     *                   the whole frame as usual.
     */
    public final void drawFrame(int x, int y, int index, int anchor, int frameIndex) {

        if (current == null) {
            // With no cache, don't draw at all (for safety)
            return;
        }

        if (frameIndex < 0) {
             // Draw the whole frame:
            current.draw(x, y, anchor);
        } else {
            // Draw an image from a frame:
            current.drawAligned(x, y, index, anchor, frameIndex);
        }
    }


    /**
     * Returns the current group's type, or -1 when nothing is selected.
     */
    public final int getCurrentType() {
        if (current != null) {
            return current.type;
        } else {
            return -1;
        }
    }


    /**
     * Returns the current group's anchor x, or 0 when nothing is selected.
     */
    public final int getCurrentAnchorX() {
        if (current != null) {
            return current.anchorX;
        } else {
            return 0;
        }
    }


    /**
     * Returns the current group's anchor y, or 0 when nothing is selected.
     */
    public final int getCurrentAnchorY() {
        if (current != null) {
            return current.anchorY;
        } else {
            return 0;
        }
    }


    /** Selects a group to be used next from this cache, loading it
     * if it is not in memory yet. */
    public final AnimationFrames select(int slotTypeIndex) {
        // Checks the selected group first, then cached slots, then a free slot, and finally
        // evicts.
        if (current != null && current.type
              == slotTypeIndex) {
            // Since this type is currently selected, just pass it:
            return current;
        }

        /* First loop through to see if the type exists: */
        for (int i = 0; i < capacity; i ++) {
            if (slots[i] != null && slots[i].type
                    == slotTypeIndex) {
                current = slots[i];
                return current;
            }
        }
        /* Now the type needs to be loaded. */

        /*
         * Find an empty cache slot and load the requested type.
         */
        for (int i = 0; i < capacity; i ++) {
            // Find a free slot:
            if (slots[i] == null) {
                slots[i] = new AnimationFrames(resources, slotTypeIndex);
                    // Read data from binData into slot `i':
                    slots[i].readFrames(binData.getData()
                            , binData.getFrameOffset(slotTypeIndex)
                    );

                current = slots[i];
                return current;
            }
        }

        /* This code is reached only when all cache slots are full.
         * The slot at nextSlot is replaced round-robin.
         */
        current = null;
        // The new group is read before the old slot is reset, so a read failure leaves the cache
        // as it was.
        current = new AnimationFrames(resources, slotTypeIndex);
        current.readFrames(binData.getData()
                , binData.getFrameOffset(slotTypeIndex));

        // Get rid of currently allocated item:
        slots[nextSlot].reset();
        slots[nextSlot] = null;
        slots[nextSlot] = current;

        // Move the slot pointer on forward in the array:
        nextSlot += 1;
        // Rotates through slots, e.g. with capacity 3 evictions hit 0, 1, 2, 0.
        nextSlot = nextSlot % capacity;

        return current;
    }
}

package unnamed;

/**
 * Class doing outline operations. Some routines in this class
 * can be used by other classes to do outline related operations.
 */
final class OutlineRenderer
{
    /** Outline buffer. */
    static int[] pixels;
    
    /** Outline buffer stride. */
    static int stride;

    /** Renders an outline of the given pixels arr[y * width + x] */
    public static void buildOutline(int[] arr, int width, int mode)
    {
        
        // The buffer is created once, with a one pixel border:
        if (pixels == null)
        {
            // Sized by the first call only, so later calls must pass the same width or a smaller
            // one. The source is a square of width by width pixels.
            OutlineRenderer.stride = width + 2;
            pixels = new int[stride * stride];
        }
        
        // Clear cache:
        for (int i = 0; i < pixels.length; ++ i)
        {
            pixels[i] = 0x000000;
        }

        // Draw centered, inside the border
        for (int y = 0,oy=stride + 1,sy=0; y < width; ++ y, sy+=width, oy+=stride)
        {	
         	// The one-pixel border keeps every neighbour index below inside the buffer.
         	for (int x = 0, ox=0; x < width; ++ x, ox++)
        	{
        		if (arr[sy + x] != 0)
        		{

        			// Source pixels are copied unconditionally, so they overwrite outline marks
        			// left by earlier pixels.
        			pixels[(oy + ox)] = arr[sy + x];
        			// Mode 4 marks all four neighbours. Modes 0 to 3 mark a single diagonal
        			// neighbour: down-right, down-left, up-left or up-right.
        			if (mode==4){
        				markOutline(oy + ox - 1);
        				markOutline(oy + ox + 1);
        				markOutline(oy + ox - stride);
        				markOutline(oy + ox + stride);
		    	    }						
		    	    else if (mode==0){
        				markOutline(oy + ox + stride + 1);
        			}
        			else if (mode==1){
        				markOutline(oy + ox + stride - 1);
        			}
        			else if (mode==2){
        				markOutline(oy + ox - stride - 1);
        			}
        			else if (mode==3){
        				markOutline(oy + ox - stride + 1);
       				}
       			 }        			
       		}        		
    	}
    }
		
        /** Draws a single outlined pixel (if non-drawn) to the given value. */
        private static void markOutline(int i)
        {
            // Only pixels with a zero alpha byte are marked, so source pixels with alpha set are
            // kept.
            if ((pixels[i] & 0xff000000) == 0)
            {
                pixels[i] = outlineColor;
            }
        }

        /** The color for all the outlines drawn. */
        private static int outlineColor = 0xff000000;
}

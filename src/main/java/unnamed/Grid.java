/*
 * Creates a rowCount by columnCount int grid in static fields, so each new Grid replaces the
 * previous one, and passes the size to GameMain.initTileMarks.
 */
package unnamed;

public final class Grid {
   private static int[][] grid;
   private static int cols;
   private static int rows;

   static {
      int[] dx = new int[]{1, 0, -1, 0};
      int[] dy = new int[]{0, 1, 0, -1};
   }

   public Grid(int rowCount, int columnCount) {
      grid = new int[rowCount][columnCount];
      if(grid.length < 2) {
         throw new RuntimeException("the grid is at least 2X2");
      } else {
         rows = grid.length;
         cols = grid[0].length;
         GameMain.initTileMarks(rows, cols);
      }
   }
}

/*
 * Loads one level's board and answers questions about it. The constructor reads the level resource
 * through loadLevel, then derives per-cell group letters, numbers, owners and upgrade levels. It
 * also builds four price tables per group and places the fairy and devil on free cells. cellState,
 * calcValue, countGroup, baseCost, levelCost and sellProperty all work on an index into the
 * parallel arrays cellIds, movable, labels, numbers, owner and upgradeLevels. draw renders the
 * scrolling 176x208 view, and drawBoard renders a scaled overview map with player markers; cell
 * ids are packed as x + y * 16 over 22-pixel tiles.
 */
import java.io.DataInputStream;

public final class Board {
   /**
    * Packed tile ids (x + y * 16) of the path cells; labels, numbers, owner and upgradeLevels are
    * indexed in step with it.
    */
   public int[] cellIds;
   /**
    * Player type owning each cell, or -1 when unowned.
    */
   public byte[] owner;
   /**
    * Upgrade level 1 to 4 of each cell; it picks the price table and the marker sprite row.
    */
   public byte[] upgradeLevels;
   /**
    * Cells for which cellState reports ownership states; the other cells can carry blocks, the
    * fairy or the devil.
    */
   public boolean[] movable;
   /**
    * Tile values indexed [x][y]; on a path cell, values 5-8 and 11-14 start a new letter group,
    * and draw uses the value to choose a sprite frame.
    */
   private byte[][] grid;
   /**
    * Rows of {type, x, y} in pixels; draw looks up size and source offset by type - 1 in the
    * sprite table for the level.
    */
   public int[][] obstacles;
   /**
    * Rows of {type, x, y}; a block belongs to the cell whose pixel x equals its x and whose pixel
    * y equals its y + 5, and types 3 and 4 change cellState.
    */
   public int[][] blocks;
   public byte width = 16;
   public byte height = 16;
   /**
    * Group letter per cell as a character code from 'A' (65); subtracting 65 indexes the cost
    * tables.
    */
   public byte[] labels;
   /**
    * Running 1-based number of movable cells, -1 for the others.
    */
   public byte[] numbers;
   /**
    * Non-movable cells that have no block and are not the goal, used as spawn spots for fairy and
    * devil.
    */
   private int[] emptyCells;
   /**
    * Price per group at upgrade levels 1 to 4; each level is the one before times 150 / 100,
    * truncated.
    */
   private int[] costLevel1;
   private int[] costLevel2;
   private int[] costLevel3;
   private int[] costLevel4;
   /**
    * {cell id, hidden flag}; flag 1 hides the token and lets refreshFairy move it.
    */
   public int[] fairy;
   public int[] devil;
   /**
    * Cell count of the board built most recently, shared by all instances.
    */
   public static int totalCells;
   public int level;
   public short spriteId;
   public int goalX;
   public int goalY;
   /**
    * Index in cellIds of the goal tile (14, 3), id 62, found during loading.
    */
   public int goalIndex;
   /**
    * Rows per obstacle type of {width, height, source x, source y}, one table per tile sprite set.
    */
   private static int[][] spritesSmall = new int[][]{};
   private static int[][] spritesMedium = new int[][]{};
   private static int[][] spritesLarge = new int[][]{};
   /**
    * Frame counters and vertical bob offsets per token (0 fairy, 1 devil), driven by
    * updateAnimation.
    */
   private int[] drawCounts = new int[]{0, 0};
   private int[] drawOffsets = new int[]{0, 0};

   public Board(int lvl) {
      this.level = lvl;
      // Only levels 0 to 2 set a tile sprite; any other id leaves spriteId at 0.
      switch(lvl) {
         case 0: this.spriteId = 35; break;
         case 1: this.spriteId = 37; break;
         case 2: this.spriteId = 39; break;
      }

      // This has to run first, because the arrays below are sized from cellIds.
      this.loadLevel(lvl);
      this.labels = new byte[this.cellIds.length];
      this.numbers = new byte[this.cellIds.length];
      this.owner = new byte[this.cellIds.length];
      this.upgradeLevels = new byte[this.cellIds.length];
      totalCells = this.cellIds.length;
      int group = 0;
      int nextNumber = 1;

      // Cells are walked in path order, so each letter covers a run of consecutive cells; the last
      // cell never opens a group and gets no letter unless it is movable.
      for(int i = 0; i < this.movable.length; ++i) {
         if (i == this.movable.length - 1) {
            if (this.movable[i]) {
               this.labels[i] = (byte)(65 + group);
               this.numbers[i] = (byte)nextNumber++;
            } else {
               this.labels[i] = -1;
               this.numbers[i] = -1;
            }
         } else {
            // A cell on tile value 5-8 or 11-14 bumps the group before it is labelled, so it
            // becomes the first cell of the next letter; if cell 3 is the first such cell, cells
            // 0-2 are 'A' and cell 3 starts 'B'.
            if (this.grid[this.cellIds[i] % 16][this.cellIds[i] / 16] >= 5 && this.grid[this.cellIds[i] % 16][this.cellIds[i] / 16] <= 8 || this.grid[this.cellIds[i] % 16][this.cellIds[i] / 16] >= 11 && this.grid[this.cellIds[i] % 16][this.cellIds[i] / 16] <= 14) {
               ++group;
            }

            if (this.movable[i]) {
               this.labels[i] = (byte)(65 + group);
               this.numbers[i] = (byte)nextNumber++;
            } else {
               this.labels[i] = (byte)(65 + group);
               this.numbers[i] = -1;
            }
         }

         this.owner[i] = -1;
         this.upgradeLevels[i] = 1;
      }

      // There is one price slot per letter. Group 0 starts at 80 and each later group adds 10,
      // with levels scaled by truncated 150 / 100, so group 0 costs 80, 120, 180, 270 and group 1
      // costs 90, 135, 202, 303.
      this.costLevel1 = new int[group + 1];
      this.costLevel2 = new int[group + 1];
      this.costLevel3 = new int[group + 1];
      this.costLevel4 = new int[group + 1];
      this.costLevel1[0] = 80;
      this.costLevel2[0] = this.costLevel1[0] * 150 / 100;
      this.costLevel3[0] = this.costLevel2[0] * 150 / 100;
      this.costLevel4[0] = this.costLevel3[0] * 150 / 100;

      for(int i = 1; i < this.costLevel1.length; ++i) {
         this.costLevel1[i] = this.costLevel1[i - 1] + 10;
         this.costLevel2[i] = this.costLevel1[i] * 150 / 100;
         this.costLevel3[i] = this.costLevel2[i] * 150 / 100;
         this.costLevel4[i] = this.costLevel3[i] * 150 / 100;
      }

      int freeCount = 0;
      int[] tmp = new int[this.movable.length];

      // Collects the non-movable cells that no block matches by pixel position and that are not
      // the goal tile.
      for(int i = 0; i < this.movable.length; ++i) {
         if (!this.movable[i]) {
            boolean occupied = false;

            for(int j = 0; j < this.blocks.length; ++j) {
               if (this.blocks[j][1] == this.cellIds[i] % this.width * 22 && this.blocks[j][2] + 5 == this.cellIds[i] / this.height * 22) {
                  occupied = true;
                  break;
               }
            }

            if (this.cellIds[i] % this.width * 22 == this.goalX && this.cellIds[i] / this.height * 22 == this.goalY) {
               occupied = true;
            }

            if (!occupied) {
               tmp[freeCount] = this.cellIds[i];
               ++freeCount;
            }
         }
      }

      this.emptyCells = new int[freeCount];

      for(int i = 0; i < freeCount; ++i) {
         this.emptyCells[i] = tmp[i];
      }

      this.fairy = new int[2];
      this.devil = new int[2];
      // The do-while draws again until the devil lands on another cell, so emptyCells needs at
      // least two distinct entries for the loop to end.
      this.fairy[0] = this.emptyCells[ControlledGame.randomInt(this.emptyCells.length)];
      do {
         this.devil[0] = this.emptyCells[ControlledGame.randomInt(this.emptyCells.length)];
      } while(this.devil[0] == this.fairy[0]);

      // Both tokens start visible (flag 0).
      this.devil[1] = 0;
      this.fairy[1] = 0;
   }

   /**
    * Moves the fairy only once its flag is 1, to a free cell that is not the devil's, and makes it
    * visible again.
    */
   public final void refreshFairy() {
      if (this.fairy[1] == 1) {
         do {
            this.fairy[0] = this.emptyCells[ControlledGame.randomInt(this.emptyCells.length)];
         } while(this.fairy[0] == this.devil[0]);

         this.fairy[1] = 0;
      }

   }

   /**
    * Does the same as refreshFairy for the devil, avoiding the fairy's cell.
    */
   public final void refreshDevil() {
      if (this.devil[1] == 1) {
         do {
            this.devil[0] = this.emptyCells[ControlledGame.randomInt(this.emptyCells.length)];
         } while(this.devil[0] == this.fairy[0]);

         this.devil[1] = 0;
      }

   }

   /**
    * Reads the resource named by the id. A header of shorts gives the grid size, the obstacle and
    * block table sizes, and the counts of ids and flags; then come bytes, ints, ints, ints and
    * booleans in that order. Any read error is swallowed and leaves the arrays partly filled.
    */
   public final void loadLevel(int id) {
      DataInputStream dis = null;
      try {

         dis = Storage.openResourceStream("/" + id + "");
         // Java evaluates dimension expressions left to right, so the first short is the outer (x)
         // size.
         this.grid = new byte[dis.readShort()][dis.readShort()];
         this.obstacles = new int[dis.readShort()][dis.readShort()];
         this.blocks = new int[dis.readShort()][dis.readShort()];
         this.cellIds = new int[dis.readShort()];
         this.movable = new boolean[dis.readShort()];

         int i;
         int j;
         for(i = 0; i < this.grid.length; ++i) {
            for(j = 0; j < this.grid[i].length; ++j) {
               this.grid[i][j] = dis.readByte();
            }
         }

         for(i = 0; i < this.obstacles.length; ++i) {
            for(j = 0; j < this.obstacles[i].length; ++j) {
               this.obstacles[i][j] = dis.readInt();
            }
         }

         for(i = 0; i < this.blocks.length; ++i) {
            for(j = 0; j < this.blocks[i].length; ++j) {
               this.blocks[i][j] = dis.readInt();
            }

            // The goal is fixed at pixel (308, 66), tile (14, 3), and is assigned only when the
            // level has at least one block row.
            this.goalX = 308;
            this.goalY = 66;
         }

         for(i = 0; i < this.cellIds.length; ++i) {
            this.cellIds[i] = dis.readInt();
            // 308 / 22 + 66 / 22 * 16 = 14 + 48 = 62, so goalIndex ends as the last index whose id
            // is 62.
            if (this.cellIds[i] == this.goalX / 22 + this.goalY / 22 * this.width) {
               this.goalIndex = i;
            }
         }

         for(i = 0; i < this.movable.length; ++i) {
            this.movable[i] = dis.readBoolean();
         }
      } catch (Exception ignored) {
      } finally {
         // If the stream never opened, calling close on null throws and this inner catch absorbs
         // it.
         try { dis.close(); } catch (Exception ignored) { }
      }
   }

   /**
    * Returns a display code for the cell as seen by playerType. A non-movable cell yields 0, 4
    * under a type-3 block or 10 under a type-4 block, with a visible fairy (12) or devil (13)
    * taking precedence. A movable cell yields 2 when unowned, 11 when owned by playerType and 8
    * when owned by another player.
    */
   public final byte cellState(byte playerType, int idx) {
      int state = 0;
      int i;
      if (!this.movable[idx]) {
         for(i = 0; i < this.blocks.length; ++i) {
            if (this.blocks[i][1] == this.cellIds[idx] % this.width * 22 && this.blocks[i][2] + 5 == this.cellIds[idx] / this.height * 22) {
               if (this.blocks[i][0] == 3) {
                  state = 4;
               } else if (this.blocks[i][0] == 4) {
                  state = 10;
               }
               break;
            }
         }

         if (this.cellIds[idx] == this.fairy[0] && this.fairy[1] == 0) {
            state = 12;
         } else if (this.cellIds[idx] == this.devil[0] && this.devil[1] == 0) {
            state = 13;
         }
      } else if (this.owner[idx] == -1) {
         state = 2;
      } else if (this.owner[idx] == playerType) {
         state = 11;
      } else {
         state = 8;
      }

      return (byte)state;
   }

   /**
    * Sums the current-level price of every cell sharing idx's letter and owner, idx included, and
    * returns 40% truncated. Two group-A cells of one owner at levels 1 and 2 give 80 + 120 = 200,
    * returning 80; levels outside 1-4 add nothing.
    */
   public final int calcValue(int idx) {
      int totalVal = 0;

      for(int i = 0; i < this.cellIds.length; ++i) {
         if (this.labels[i] == this.labels[idx] && this.owner[i] == this.owner[idx]) {
            switch(this.upgradeLevels[i]) {
               case 1:
                  totalVal += this.costLevel1[this.labels[i] - 65];
                  break;
               case 2:
                  totalVal += this.costLevel2[this.labels[i] - 65];
                  break;
               case 3:
                  totalVal += this.costLevel3[this.labels[i] - 65];
                  break;
               case 4:
                  totalVal += this.costLevel4[this.labels[i] - 65];
                  break;
            }
         }
      }

      return totalVal * 40 / 100;
   }

   /**
    * Counts the cells with idx's letter and owner, idx included; for an unowned cell it counts the
    * unowned cells of that letter.
    */
   public final int countGroup(int idx) {
      int c = 0;

      for(int i = 0; i < this.cellIds.length; ++i) {
         if (this.labels[i] == this.labels[idx] && this.owner[i] == this.owner[idx]) {
            ++c;
         }
      }

      return c;
   }

   /**
    * Level-1 price of the cell's group; labels[idx] must be a letter for the index to be in range.
    */
   public final int baseCost(int idx) {
      return this.costLevel1[this.labels[idx] - 65];
   }

   /**
    * Price of the next upgrade: level 1 returns the level-2 price, level 2 the level-3 price and
    * level 3 the level-4 price; level 4 returns 0.
    */
   public final int levelCost(int index) {
      int cost = 0;
      switch(this.upgradeLevels[index]) {
         case 1:
            cost = this.costLevel2[this.labels[index] - 65];
            break;
         case 2:
            cost = this.costLevel3[this.labels[index] - 65];
            break;
         case 3:
            cost = this.costLevel4[this.labels[index] - 65];
      }

      return cost;
   }

   /**
    * Finds the ownedIndex-th (0-based, in cell order) cell of the token's type. Its value is taken
    * before ownership is cleared, so the cell itself counts; then it becomes unowned at level 1
    * and the token's count drops. A lone level-1 group-A cell gives 80 * 40 / 100 = 32, then 32 *
    * 180 / 100 = 57. Returns 0 when the token owns fewer cells.
    */
   public final int sellProperty(Token token, int ownedIndex) {
      int pc = 0;
      int value = 0;

      for(int i = 0; i < this.owner.length; ++i) {
         if (this.owner[i] == token.type) {
            if (pc != ownedIndex) {
               ++pc;
            } else {
               value = this.calcValue(i) * 180 / 100;
               this.owner[i] = -1;
               this.upgradeLevels[i] = 1;
               --token.propertyCount;
               break;
            }
         }
      }

      return value;
   }

   /**
    * Renders the 176x208 view whose top-left is board pixel (cx, cy): tile columns, obstacles,
    * blocks, tokens, then ownership markers. Each tile is drawn by placing the whole tile sheet
    * shifted left, so that the wanted 22-pixel frame falls inside a one-column clip.
    */
   public final void draw(ImageSet gfx, int cx, int cy) {
      int drawnColumns = 0;
      int tileXOffset = 0;

      int i;
      for(i = 0; i < this.grid.length; ++i) {
         if (rectsOverlap(i * 22, 0, 22, this.height * 22, cx, cy, 176, 208)) {
            // The clip of each visible column is shifted by how much the first column is cut on
            // the left, and the ninth column (drawnColumns 8) is narrowed to that cut. With cx =
            // 10, column 0 clips to x 0-12, column 1 starts at 12 and column 8 starts at 166 with
            // width 10.
            if (tileXOffset == 0) {
               gfx.setClip(drawnColumns * 22, 0, 22, 208);
            } else if (drawnColumns != 8) {
               gfx.setClip(22 - tileXOffset + (drawnColumns - 1) * 22, 0, 22, 208);
            } else {
               gfx.setClip(22 - tileXOffset + (drawnColumns - 1) * 22, 0, tileXOffset, 208);
            }

            // A column that starts left of the view records its hidden width and overrides the
            // clip set above.
            if (i * 22 - cx < 0) {
               tileXOffset = cx - i * 22;
               gfx.setClip(0, 0, 22 - tileXOffset, 208);
            }

            for(int j = 0; j < this.grid[i].length; ++j) {
               if (rectsOverlap(i * 22, j * 22, 22, 22, cx, cy, 176, 208)) {
                  // The frame index is value - 1, but values above 8 use value - 7 and so share
                  // the frame of value - 6.
                  if (this.grid[i][j] > 8) {
                     gfx.drawImage(this.spriteId, i * 22 - cx - 22 * (this.grid[i][j] - 6 - 1), j * 22 - cy);
                  } else {
                     gfx.drawImage(this.spriteId, i * 22 - cx - 22 * (this.grid[i][j] - 1), j * 22 - cy);
                  }
               }
            }

            ++drawnColumns;
            // When the view reaches below the board (16 * 22 = 352 px), the strip underneath is
            // filled with the sheet's second frame in this column.
            if (cy + 208 > this.height * 22) {
               gfx.setClip(i * 22 - cx, 208 - (cy + 208 - this.height * 22), 22, cy + 208 - this.height * 22);
               gfx.drawImage(this.spriteId, i * 22 - cx - 22, 208 - (cy + 208 - this.height * 22));
            }
         }
      }

      for(i = 0; i < this.obstacles.length; ++i) {
         // Obstacle image ids are spriteId + 1; row type - 1 of the table gives the size and the
         // negated source offset.
         switch(this.spriteId) {
            case 35:
               if (rectsOverlap(this.obstacles[i][1], this.obstacles[i][2], spritesSmall[this.obstacles[i][0] - 1][0], spritesSmall[this.obstacles[i][0] - 1][1], cx, cy, 176, 208)) {
                  gfx.drawImageClipped(36, this.obstacles[i][1] - cx, this.obstacles[i][2] - cy, spritesSmall[this.obstacles[i][0] - 1][0], spritesSmall[this.obstacles[i][0] - 1][1], -spritesSmall[this.obstacles[i][0] - 1][2], -spritesSmall[this.obstacles[i][0] - 1][3]);
               }
               break;
            case 37:
               if (rectsOverlap(this.obstacles[i][1], this.obstacles[i][2], spritesMedium[this.obstacles[i][0] - 1][0], spritesMedium[this.obstacles[i][0] - 1][1], cx, cy, 176, 208)) {
                  gfx.drawImageClipped(38, this.obstacles[i][1] - cx, this.obstacles[i][2] - cy, spritesMedium[this.obstacles[i][0] - 1][0], spritesMedium[this.obstacles[i][0] - 1][1], -spritesMedium[this.obstacles[i][0] - 1][2], -spritesMedium[this.obstacles[i][0] - 1][3]);
               }
               break;
            case 39:
               if (rectsOverlap(this.obstacles[i][1], this.obstacles[i][2], spritesLarge[this.obstacles[i][0] - 1][0], spritesLarge[this.obstacles[i][0] - 1][1], cx, cy, 176, 208)) {
                  gfx.drawImageClipped(40, this.obstacles[i][1] - cx, this.obstacles[i][2] - cy, spritesLarge[this.obstacles[i][0] - 1][0], spritesLarge[this.obstacles[i][0] - 1][1], -spritesLarge[this.obstacles[i][0] - 1][2], -spritesLarge[this.obstacles[i][0] - 1][3]);
               }
         }
      }

      for(i = 0; i < this.blocks.length; ++i) {
         // Type-4 blocks use a taller 22x35 sprite drawn 17 px above the block's y so it rises
         // over the tile; other types take frame type - 1 from a 22x22 strip.
         if (this.blocks[i][0] == 4) {
            if (rectsOverlap(this.blocks[i][1], this.blocks[i][2], 22, 35, cx, cy, 176, 208)) {
               gfx.drawImageClipped(32, this.blocks[i][1] - cx, this.blocks[i][2] + 5 - cy - 22, 22, 35, 0, 0);
            }
         } else if (rectsOverlap(this.blocks[i][1], this.blocks[i][2], 22, 22, cx, cy, 176, 208)) {
            gfx.drawImageClipped(41, this.blocks[i][1] - cx, this.blocks[i][2] - cy, 22, 22, 0 - (this.blocks[i][0] * 22 - 22), 0);
         }
      }

      // Clears the clip left by the last column so tokens can draw anywhere on screen.
      gfx.setClip(0, 0, 176, 208);
      int dx;
      // Hidden tokens (flag 1) are skipped. The fairy uses frames at source x 0 and 22 of image 31
      // and the devil those at 44 and 66; the second frame shows only on the draw where its
      // counter is 1, and the bob offset lifts the sprite.
      if (rectsOverlap(this.fairy[0] % this.width * 22, this.fairy[0] / this.width * 22, 22, 22, cx, cy, 176, 208) && this.fairy[1] != 1) {
         this.updateAnimation(0);
         dx = this.fairy[0] % this.width * 22 - cx;
         int dy = this.fairy[0] / this.height * 22 - this.drawOffsets[0] - cy;
         gfx.drawImageClipped(31, dx, dy, 22, 22, 0 - (this.drawCounts[0] == 1 ? 22 : 0), 0);
         ++this.drawCounts[0];
      }

      if (rectsOverlap(this.devil[0] % this.width * 22, this.devil[0] / this.height * 22, 22, 22, cx, cy, 176, 208) && this.devil[1] != 1) {
         this.updateAnimation(1);
         dx = this.devil[0] % this.width * 22 - cx;
         int dy = this.devil[0] / this.height * 22 - this.drawOffsets[1] - cy;
         gfx.drawImageClipped(31, dx, dy, 22, 22, -44 - (this.drawCounts[1] == 1 ? 22 : 0), 0);
         ++this.drawCounts[1];
      }

      // The marker goes on the first neighbour with tile value 1, checked left, right, up, then
      // down, and is drawn 6 px up. The owner picks the 23-px column, and the level picks the row
      // at source y -84 + (level - 1) * 28.
      for(i = 0; i < this.owner.length; ++i) {
         if (this.owner[i] != -1) {
            if (this.grid[(this.cellIds[i] - 1) % this.width][(this.cellIds[i] - 1) / this.height] == 1) {
               if (rectsOverlap((this.cellIds[i] - 1) % this.width * 22, (this.cellIds[i] - 1) / this.height * 22, 22, 22, cx, cy, 176, 208)) {
                  gfx.drawImageClipped(30, (this.cellIds[i] - 1) % this.width * 22 - cx, (this.cellIds[i] - 1) / this.height * 22 - cy - 6, 23, 28, 0 - this.owner[i] * 23, -84 + (this.upgradeLevels[i] == 1 ? 0 : (this.upgradeLevels[i] - 1) * 28));
               }
            } else if (this.grid[(this.cellIds[i] + 1) % this.width][(this.cellIds[i] + 1) / this.height] == 1) {
               if (rectsOverlap((this.cellIds[i] + 1) % this.width * 22, (this.cellIds[i] + 1) / this.height * 22, 22, 22, cx, cy, 176, 208)) {
                  gfx.drawImageClipped(30, (this.cellIds[i] + 1) % this.width * 22 - cx, (this.cellIds[i] + 1) / this.height * 22 - cy - 6, 23, 28, 0 - this.owner[i] * 23, -84 + (this.upgradeLevels[i] == 1 ? 0 : (this.upgradeLevels[i] - 1) * 28));
               }
            } else if (this.grid[(this.cellIds[i] - 16) % this.width][(this.cellIds[i] - 16) / this.height] == 1) {
               if (rectsOverlap((this.cellIds[i] - 16) % this.width * 22, (this.cellIds[i] - 16) / this.height * 22, 22, 22, cx, cy, 176, 208)) {
                  gfx.drawImageClipped(30, (this.cellIds[i] - 16) % this.width * 22 - cx, (this.cellIds[i] - 16) / this.height * 22 - cy - 6, 23, 28, 0 - this.owner[i] * 23, -84 + (this.upgradeLevels[i] == 1 ? 0 : (this.upgradeLevels[i] - 1) * 28));
               }
            } else if (this.grid[(this.cellIds[i] + 16) % this.width][(this.cellIds[i] + 16) / this.height] == 1 && rectsOverlap((this.cellIds[i] + 16) % this.width * 22, (this.cellIds[i] + 16) / this.height * 22, 22, 22, cx, cy, 176, 208)) {
               gfx.drawImageClipped(30, (this.cellIds[i] + 16) % this.width * 22 - cx, (this.cellIds[i] + 16) / this.height * 22 - cy - 6, 23, 28, 0 - this.owner[i] * 23, -84 + (this.upgradeLevels[i] == 1 ? 0 : (this.upgradeLevels[i] - 1) * 28));
            }
         }
      }

      gfx.setClip(0, 0, 176, 208);
   }

   /**
    * Bobs a token once every ten draws: counts 4-6 raise the offset to 3 and counts 7-9 lower it
    * back to 0. At count 10 the offset is 0 again, so the counter resets to 0. This relies on draw
    * incrementing drawCounts after each call.
    */
   private void updateAnimation(int elf) {
      if (this.drawCounts[elf] > 4 && this.drawOffsets[elf] == 0) {
         this.drawCounts[elf] = 0;
      }

      if (this.drawCounts[elf] >= 4 && this.drawCounts[elf] <= 6) {
         this.drawOffsets[elf]++;
      } else if (this.drawCounts[elf] > 6) {
         this.drawOffsets[elf]--;
      }

   }

   /**
    * Comparisons are strict, so rectangles that only share an edge do not overlap; with cx = 0, a
    * tile at x 176 lies outside the view.
    */
   public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
   }

   /**
    * Draws the overview map as 6x6 cells from (57, 67): tile values 3-14 are filled and others
    * outlined. Then come owner markers in player colours, a legend icon per player and the
    * players' map positions. players[0..3] are read, so players needs at least four entries.
    */
   public final void drawBoard(ImageSet gfx, Token[] players) {
      gfx.drawImage(19, 0, 0);
      gfx.setClip(0, 0, 176, 208);
      gfx.setColor(16772563);
      gfx.fillRect(0, 55, 176, 153);
      gfx.setClip(0, 0, 176, 208);

      int i;
      for(i = 0; i < this.grid.length; ++i) {
         for(int j = 0; j < this.grid[0].length; ++j) {
            if (this.grid[i][j] >= 3 && this.grid[i][j] <= 14) {
               gfx.setColor(16756589);
               gfx.fillRect(57 + i * 6, 67 + j * 6, 6, 6);
            } else {
               gfx.setColor(16777215);
               gfx.drawRect(56 + i * 6, 66 + j * 6, 6, 6);
            }
         }
      }

      for(i = 0; i < this.owner.length; ++i) {
         if (this.owner[i] != -1) {
            // Takes the colour of the player whose type equals the owner; if none matches, the
            // previous colour stays.
            for(int j = 0; j < 4; ++j) {
               if (players[j].type == this.owner[i]) {
                  gfx.setColor(players[j].color);
               }
            }

            // Uses the same neighbour rule as draw: the marker sits on the first adjacent tile
            // with value 1.
            if (this.grid[(this.cellIds[i] - 1) % this.width][(this.cellIds[i] - 1) / this.height] == 1) {
               gfx.fillRect((this.cellIds[i] - 1) % this.width * 6 + 57, (this.cellIds[i] - 1) / this.height * 6 + 67, 5, 5);
            } else if (this.grid[(this.cellIds[i] + 1) % this.width][(this.cellIds[i] + 1) / this.height] == 1) {
               gfx.fillRect((this.cellIds[i] + 1) % this.width * 6 + 57, (this.cellIds[i] + 1) / this.height * 6 + 67, 5, 5);
            } else if (this.grid[(this.cellIds[i] - 16) % this.width][(this.cellIds[i] - 16) / this.height] == 1) {
               gfx.fillRect((this.cellIds[i] - 16) % this.width * 6 + 57, (this.cellIds[i] - 16) / this.height * 6 + 67, 5, 5);
            } else if (this.grid[(this.cellIds[i] + 16) % this.width][(this.cellIds[i] + 16) / this.height] == 1) {
               gfx.fillRect((this.cellIds[i] + 16) % this.width * 6 + 57, (this.cellIds[i] + 16) / this.height * 6 + 67, 5, 5);
            }
         }
      }

      i = 0;

      int j;
      // Players whose getAnimState is 1 are left out; state 2 also adds an icon to a second row,
      // each one 10 px right of the last.
      for(j = 0; j < 4; ++j) {
         if (players[j].getAnimState() != 1) {
            gfx.drawImageClipped(20, 12, 54 + CandyLandGame.font.getHeight() * (j + 1) + 5 + j * 5, 7, 7, 0 - players[j].type * 7, 0);
            if (players[j].getAnimState() == 2) {
               gfx.drawImageClipped(20, 12 + i * 10, 132 + CandyLandGame.font.getHeight() + 4 + CandyLandGame.font.getHeight() - 2, 7, 7, 0 - players[j].type * 7, 0);
               ++i;
            }
         }
      }

      // Scales board pixels (352 across) onto the 97-pixel map, drawing from player 3 down so
      // player 0 ends on top.
      for(j = 3; j >= 0; --j) {
         if (players[j].getAnimState() != 1) {
            gfx.drawImageClipped(20, 57 + players[j].posX * 97 / 352 - 1, 67 + players[j].posY * 97 / 352 - 1, 7, 7, 0 - players[j].type * 7, 0);
         }
      }

   }
}

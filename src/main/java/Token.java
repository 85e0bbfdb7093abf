/*
 * Holds one player's state on the board (score, held cards, luck effect, position and sprite
 * animation) together with helpers that read it against a Board. Cards sit in a Vector as objects
 * whose text form parses as an int. The card helpers only consider ids 0 to 7, in ascending order,
 * so index p means the p-th distinct id held and duplicates count once. reset stores the board
 * that setLuck later calls into. tick advances the walking and blinking animations that draw
 * renders, and chooseCard ranks the held cards against the board.
 */
import java.util.Vector;

public final class Token
{
  /**
   * Set to 5000 by reset; chooseCard treats a value under 600 as the case for card 0.
   */
  public int score;
  /**
   * Luck effect from 0 to 4, changed through setLuck; 0 means none and stops the blink in tick.
   */
  private byte luck;
  /**
   * Animation state: 0 shows a still frame, 3 to 6 cycle two frames, and 1 and 2 make draw show
   * nothing.
   */
  private byte animState;
  /**
   * Rounds left on the current luck: 4 after luck 3 or 4, otherwise 3.
   */
  public int luckRounds;
  public int detainedRounds;
  public byte type;
  public Vector cards;
  /**
   * Board cell the token stands on; chooseCard and cheapestOwnedCell read owner and labels at this
   * index.
   */
  public int pathIndex;
  public int targetIndex;
  public int columns;
  public int posX;
  public int posY;
  /**
   * Toggles between 0 and 2 every third tick while luck is nonzero.
   */
  public int blinkPhase;
  public int blinkTimer;
  public int color;
  public int propertyCount;
  /**
   * Sprite strip row, applied as a vertical offset of frameIndex times the frame height.
   */
  private int frameIndex;
  private int frameTick;
  private Board board;

  /**
   * Colour is fixed by type for types 0 to 4; any other type leaves it 0.
   */
  public Token(byte p_type)
  {
    this.type = p_type;

    switch (p_type) {
    case 0:
      this.color = 30975;
      break;
    case 1:
      this.color = 14687944;
      break;
    case 2:
      this.color = 16754688;
      break;
    case 3:
      this.color = 963077;
      break;
    case 4:
      this.color = 16711680;
    }
  }

  public final void reset(Board p_stage)
  {
    this.cards = new Vector();
    this.board = p_stage;
    score = 5000;
    this.luck = 0;
    this.animState = 0;
    this.detainedRounds = 0;
    this.luckRounds = 0;
    this.pathIndex = 0;
    this.propertyCount = 0;

    // Starts on the board's first cell id, split into 22-pixel cells: the column comes from the
    // remainder by width and the row from the quotient by height, so with width 8 an id of 10
    // gives posX = 2 * 22 = 44.
    this.posX = ((p_stage.cellIds[0] % p_stage.width) * 22);
    this.posY = ((p_stage.cellIds[0] / p_stage.height) * 22);
  }

  public final void tick()
  {
    switch (this.animState) {
    case 3:
    case 4:
    case 5:
    case 6:
      // frameIndex flips to the other frame of its pair on every tick; on the third tick frameTick
      // resets and the pair is named outright, which pulls a stray frame back in. From frame 3 in
      // state 3 the sequence runs 4, 3, 4, 3.
      this.frameTick += 1;

      if (this.frameTick > 2) {
        switch (this.animState) {
        case 3:
          this.frameIndex = (this.frameIndex == 3 ? 4 : 3);
          break;
        case 4:
          this.frameIndex = (this.frameIndex == 1 ? 2 : 1);
          break;
        case 5:
        case 6:
          this.frameIndex = (this.frameIndex == 5 ? 6 : 5);
        }

        this.frameTick = 0;

        break;
      }
      this.frameIndex += (this.frameIndex % 2 == 0 ? -1 : 1);
    }

    if (this.luck != 0) {
      this.blinkTimer += 1;

      if (this.blinkTimer > 2) {
        if (this.blinkPhase == 0) this.blinkPhase = 2;
        else
          this.blinkPhase = 0;

        this.blinkTimer = 0;
      }
    }
  }

  /**
   * Returns the p_index-th distinct card id held, in ascending order, or -1: with cards 5, 2, 2,
   * index 0 gives 2, index 1 gives 5 and index 2 gives -1. The inner break stops after the first
   * copy, so duplicates count once.
   */
  public final int cardKindAt(int p_index)
  {
    int j = 0;
    for (int i = 0; i < 8; i++) {
      for (int k = 0; k < this.cards.size(); k++) {
        if (Integer.parseInt(this.cards.elementAt(k).toString()) != i) continue;

        if (j == p_index) return i;

        j++;
        break;
      }
    }

    return -1;
  }

  /**
   * Counts the distinct ids 0 to 7 held, so valid indexes for cardKindAt and removeCardAt run from
   * 0 to this count less 1.
   */
  public final int cardKindCount() {
    int i = 0;

    for (int j = 0; j < 8; j++) {
      for (int k = 0; k < this.cards.size(); k++) {
        if (Integer.parseInt(this.cards.elementAt(k).toString()) != j) continue;

        i++;
        break;
      }
    }

    return i;
  }

  /**
   * Scans cells in index order for those whose owner equals this token's type and returns the
   * p_index-th of them, or -1 when it owns fewer.
   */
  public final int ownedCellAt(int p_index, Board p_stage)
  {
    int k = 0;
    for (int i = 0; i < p_stage.owner.length; i++) {
      if (p_stage.owner[i] != this.type) continue;

      if (k == p_index)
      {
        return i;
      }

      k++;
    }

    return -1;
  }

  /**
   * Removes one copy, the first in Vector order, of the id cardKindAt returns for the same index;
   * an out-of-range index removes nothing.
   */
  public final void removeCardAt(int p_index)
  {
    int j = 0;
    for (int i = 0; i < 8; i++) {
      for (int k = 0; k < this.cards.size(); k++) {
        if (Integer.parseInt(this.cards.elementAt(k).toString()) != i) continue;

        if (j == p_index) {
          this.cards.removeElementAt(k);
          return;
        }

        j++;
        break;
      }
    }
  }

  /**
   * Only when standing on one of its own cells, finds the owned cell with the lowest calcValue,
   * keeping the first on ties; returns -1 otherwise, or when every owned value is 9999 or more.
   */
  public final int cheapestOwnedCell(Board p_stage)
  {
    int j = -1;
    int k = 9999;
    if (p_stage.owner[this.pathIndex] == this.type) {
      for (int i = 0; i < p_stage.owner.length; i++) {
        if ((p_stage.owner[i] != this.type) || 
          (p_stage.calcValue(i) >= k)) continue;
        k = p_stage.calcValue(i);
        j = i;
      }
    }

    return j;
  }

  // picks the held card with the lowest priority value, or -1
  public final int chooseCard(Board p_stage)
  {
    // j is the chosen id and k its priority; a lower k wins, and a later card replaces the choice
    // only with a strictly lower k, so ties keep the earlier card in Vector order.
    int j = -1;
    int k = 9;

    if (this.cards.size() == 0) return -1;

    for (int i = 0; i < this.cards.size(); i++) {
      int cardId = Integer.parseInt(this.cards.elementAt(i).toString());
      // For example, holding 2 then 4 while standing on an own cell that shares its label with
      // another owned cell, card 2 may set k to 4, then card 4 lowers it to 2 and 4 is returned.
      // Id 7 has no case and is never picked.
      switch (cardId) {
      case 0:
        // Card 0 takes priority 1 without comparing k, which beats every other card.
        if (this.score < 600) {
          j = 0;
          k = 1;
        }break;
      case 1:
        // Card 1 needs luck other than 2 or 3 and a random draw below 6.
        if ((this.luck != 2) && 
          (this.luck != 3) && 
          (ControlledGame.randomInt(10) < 6) && 
          (k > 4)) {
          j = 1;
          k = 4;
        }

        break;
      case 2:
        if ((ControlledGame.randomInt(10) < 4) && 
          (k > 4)) {
          j = 2;
          k = 4;
        }

        break;
      case 3:
        // Card 3 applies on a cell owned by another player that shares its label with another cell
        // this token owns; priority 2.
        if ((p_stage.owner[this.pathIndex] != this.type) && 
          (p_stage.owner[this.pathIndex] != -1)) {
          for (int n = 0; n < p_stage.labels.length; n++) {
            if ((p_stage.labels[this.pathIndex] != p_stage.labels[n]) || 
              (this.pathIndex == n) || 
              (p_stage.owner[n] != this.type) || 
              (k <= 2)) continue;
            j = 3;
            k = 2;
          }
        }

        break;
      case 4:
        // Card 4 applies on the token's own cell when it owns another cell with the same label;
        // priority 2.
        if (p_stage.owner[this.pathIndex] == this.type)
          for (int n = 0; n < p_stage.labels.length; n++) {
            if ((p_stage.labels[this.pathIndex] != p_stage.labels[n]) || 
              (this.pathIndex == n) || 
              (p_stage.owner[n] != this.type) || 
              (k <= 2)) continue;
            j = 4;
            k = 2;
          }

        break;
      case 5:
        // Card 5 applies on another player's cell whose upgrade level exceeds 2; priority 3.
        if ((p_stage.owner[this.pathIndex] != this.type) && 
          (p_stage.owner[this.pathIndex] != -1) && 
          (p_stage.upgradeLevels[this.pathIndex] > 2) && 
          (k > 3)) {
          j = 5;
          k = 3;
        }

        break;
      case 6:
        // Card 6 has card 4's condition at priority 3, so card 4 wins when both are held.
        if (p_stage.owner[this.pathIndex] == this.type)
          for (int n = 0; n < p_stage.labels.length; n++) {
            if ((p_stage.labels[this.pathIndex] != p_stage.labels[n]) || 
              (this.pathIndex == n) || 
              (p_stage.owner[n] != this.type) || 
              (k <= 3)) continue;
            j = 6;
            k = 3;
          }

        break;
      }
    }

    return j;
  }

  /**
   * Draws the luck overlay from image 31, then the body from image 43 plus type. Luck 1 or 4 uses
   * the strip at horizontal offset -44 and luck 2 or 3 the strip at 0. Types 0 and 1 have 33-pixel
   * sprites, so both overlay and body sit 11 pixels higher than for types 2 to 4.
   */
  public final void draw(ImageSet p_imageSet, int p_x, int p_y)
  {
    if ((this.animState != 1) && (this.animState != 2)) {
      switch (this.luck) {
      case 1:
      case 4:
        switch (this.type)
        {
        case 0:
        case 1:
          p_imageSet.drawImageClipped(31, p_x + 1, p_y - 29, 22, 22, -44, 0);
          break;
        case 2:
        case 3:
        case 4:
          p_imageSet.drawImageClipped(31, p_x + 1, p_y - 18, 22, 22, -44, 0);
        }

        break;
      case 2:
      case 3:
        switch (this.type)
        {
        case 0:
        case 1:
          p_imageSet.drawImageClipped(31, p_x + 1, p_y - 29, 22, 22, 0, 0);
          break;
        case 2:
        case 3:
        case 4:
          p_imageSet.drawImageClipped(31, p_x + 1, p_y - 18, 22, 22, 0, 0);
        }

      }

    }

    switch (this.animState) {
    case 0:
      switch (this.type)
      {
      case 0:
        p_imageSet.drawImageClipped(43, p_x, p_y - 14, 22, 33, 0, 0);
        break;
      case 1:
        p_imageSet.drawImageClipped(44, p_x, p_y - 14, 22, 33, 0, 0);
        break;
      case 2:
        p_imageSet.drawImageClipped(45, p_x, p_y - 3, 22, 22, 0, 0);
        break;
      case 3:
        p_imageSet.drawImageClipped(46, p_x, p_y - 3, 22, 22, 0, 0);
        break;
      case 4:
        p_imageSet.drawImageClipped(47, p_x, p_y - 3, 22, 22, 0, 0);
      }

      break;
    case 3:
    case 4:
    case 6:
      switch (this.type)
      {
      case 0:
        // Animated frames are chosen by shifting the source strip up by frameIndex times the frame
        // height: frame 5 of a 22-pixel sprite starts at -110.
        p_imageSet.drawImageClipped(43, p_x, p_y - 14, 22, 33, 0, -(this.frameIndex * 33));
        break;
      case 1:
        p_imageSet.drawImageClipped(44, p_x, p_y - 14, 22, 33, 0, -(this.frameIndex * 33));
        break;
      case 2:
        p_imageSet.drawImageClipped(45, p_x, p_y - 3, 22, 22, 0, -(this.frameIndex * 22));
        break;
      case 3:
        p_imageSet.drawImageClipped(46, p_x, p_y - 3, 22, 22, 0, -(this.frameIndex * 22));
        break;
      case 4:
        p_imageSet.drawImageClipped(47, p_x, p_y - 3, 22, 22, 0, -(this.frameIndex * 22));
      }

      break;
    case 5:
      switch (this.type)
      {
      case 0:
        // State 5 uses the same frames through drawImageAligned with a last argument of 1.
        p_imageSet.drawImageAligned(43, p_x, p_y - 14, 22, 33, 0, -(this.frameIndex * 33), 1);
        break;
      case 1:
        p_imageSet.drawImageAligned(44, p_x, p_y - 14, 22, 33, 0, -(this.frameIndex * 33), 1);
        break;
      case 2:
        p_imageSet.drawImageAligned(45, p_x, p_y - 3, 22, 22, 0, -(this.frameIndex * 22), 1);
        break;
      case 3:
        p_imageSet.drawImageAligned(46, p_x, p_y - 3, 22, 22, 0, -(this.frameIndex * 22), 1);
        break;
      case 4:
        p_imageSet.drawImageAligned(47, p_x, p_y - 3, 22, 22, 0, -(this.frameIndex * 22), 1);
      }
    }

    // Restores a full-screen clip after the clipped draws.
    p_imageSet.setClip(0, 0, 176, 208);
  }

  public final byte getAnimState()
  {
    return this.animState;
  }

  /**
   * A change of state moves frameIndex into the new state's pair (to 4 if it was 3, else 3, and
   * likewise for 1-2 and 5-6); setting the current state again leaves the animation where it is.
   */
  public final void setAnimState(byte p_state) {
    if (this.animState != p_state) {
      this.animState = p_state;
      switch (this.animState) {
      case 3:
        this.frameIndex = (this.frameIndex == 3 ? 4 : 3);
        break;
      case 4:
        this.frameIndex = (this.frameIndex == 1 ? 2 : 1);
        break;
      case 5:
      case 6:
        this.frameIndex = (this.frameIndex == 5 ? 6 : 5);
      }
    }
  }

  public final byte getLuck()
  {
    return this.luck;
  }

  /**
   * Before overwriting, leaving luck 3 or 4 calls the board's refreshFairy or refreshDevil on the
   * board stored by reset. A new luck of 3 or 4 lasts 4 rounds and any other nonzero value 3,
   * while 0 leaves luckRounds unchanged.
   */
  public final void setLuck(byte p_state) {
    if (this.luck == 3) this.board.refreshFairy();
    else if (this.luck == 4) this.board.refreshDevil();

    if ((p_state == 4) || (p_state == 3)) this.luckRounds = 4;
    else if (p_state != 0) this.luckRounds = 3;

    this.luck = p_state;
  }
}

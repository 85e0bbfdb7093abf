/**
 * Draws and measures text taken from a strip of glyph images, and breaks text into lines that fit
 * a pixel width. The constructor builds two lookup tables that the other methods read.
 * glyphOffsets holds each glyph's x position in the strip, as the running sum of the widths before
 * it. charIndexMap maps a character code below 256 to its glyph index. Drawing advances, and
 * measuring and wrapping add, each glyph's width minus spacing, so all of them agree on how wide a
 * run of text is.
 */
public final class BitmapFont {

    private byte[] glyphWidths;
    private short[] glyphOffsets;
    private byte height;
    private short baseTile;
    private int spacing;
    private int[] charIndexMap = new int[256];
    private boolean tiled;

    public BitmapFont(short baseTile, byte[] glyphWidths, byte height, char[] charData){

        this.baseTile = baseTile;
        this.glyphWidths = glyphWidths;
        this.height = height;

        // precompute the char offsets
        int i, j;

        glyphOffsets = new short[glyphWidths.length];

        // Running sum: widths {7, 6, 3} give offsets {0, 7, 13}, and entry 0 stays 0 from array
        // creation.
        for(i = 1; i < glyphWidths.length; i++)
            glyphOffsets[i] += glyphOffsets[i - 1] + glyphWidths[i - 1];

        // For each code the first matching position in charData wins, so a repeated character such
        // as a doubled trailing space uses its earlier glyph. Codes absent from charData keep
        // index 0 and show glyph 0.
        for(i = 0; i < charIndexMap.length; i++) {
            for(j = 0; j < charData.length; j++) {
                if(i == charData[j]) {
		            charIndexMap[i] = j;
		            break;
                }
            }
        }
    }

    public final void drawString(ImageSet painter, int x, int y, String text){
        drawChars(painter, x, y, text.toCharArray(), 0, text.length());
    }

    public final void drawChars(ImageSet painter, int x, int y, char[] text, int start, int end) {

        painter.resetClip();

        // Character codes must be below 256, or the charIndexMap lookup throws.
        for(int i = start; i < end; i++) {

	        if(tiled) {
                painter.drawImage((baseTile + charIndexMap[text[i]]), x, y);
	        }
	        else {
                // Draws a window of the strip image that is one glyph wide and one font high,
                // shifted left by the glyph's offset so that this glyph lands at x.
                painter.drawImageClipped(baseTile, x, y,
		          glyphWidths[charIndexMap[text[i]]], height,
		          -glyphOffsets[charIndexMap[text[i]]], 0);
	        }
            // A positive spacing pulls glyphs closer together and a negative one spreads them
            // apart.
            x += glyphWidths[charIndexMap[text[i]]] - spacing;
        }

        painter.resetClip();
    }

    public final void drawStringAligned(ImageSet painter, int x, int y, String text, byte alignment) {
        drawCharsAligned(painter, x, y, text.toCharArray(), 0, text.length(), alignment);
    }

    public final void drawCharsAligned(ImageSet painter, 
                                       int x, 
                                       int y, 
                                       char[] text, 
                                       int start, 
                                       int end, 
                                       byte alignment) {
		
	  // 1 centres the text on x and 2 makes it end at x; any other value draws from x. Example:
	  // text 40 wide at x 100 with alignment 1 starts at 80.
	  switch(alignment){
		  case 1:
			 x -= measureChars(text, start, end) / 2;
		    break;
		  case 2:
			 x -= measureChars(text, start, end);
		    break;
		}

        drawChars(painter, x, y, text, start, end);
    }

    public final int getCharWidth(char c) {
        return glyphWidths[charIndexMap[c]];
    }

    public final int getTextWidth(char[] text) {
	    return measureChars(text, 0, text.length);
    }
	 
	 public final int measureChars(char[] text, int start, int end) {

        int width = 0, w;

        // A width of -1 is skipped rather than added.
        for(int i = start; i < end; i++)
	        if((w = getCharWidth(text[i])) != -1)
		        width += w;

	     // Spacing is removed once per gap between glyphs, so widths 7, 6, 3 with spacing 1 give
	     // 16 - 2 = 14. Empty text gives 0.
	     if(end > start)
		     width -= (end - start - 1) * spacing;

        return width;
	 }

	 public final int measureString(String text){
        return getTextWidth(text.toCharArray());
	 }

	 public final int getHeight() {
        return height;
	 }

    public final String[] wrapText(char[] text, int width) {

        // Each entry is the exclusive end index of one line and the start index of the next.
        int[] lineBreaks = new int[text.length];
        int lw, i, numBreaks = 0, lastStart = 0, lastSpace = 0;

        lw = 0;
        i = 0;

        while(lastStart < text.length){
                lw = 0;
			    lastSpace = 0;

			    for(i = lastStart; i < text.length; i++){

			   	    // unix line break?

			   	    if(text[i] == '\n'){
			   		    // if so
			   		    text[i] = ' ';
			   		    // The newline is turned into a space in the caller's own array. The line
			   		    // ends just after it, so that space stays at the end of the line.
			   		    lineBreaks[numBreaks++] = i + 1;
			   		    lastStart = i + 1;
			   		    break;
			   	   }

			        lw += getCharWidth(text[i]) - spacing;

				    if(lw <= width){
				        if(text[i] == ' ')
					       lastSpace = i;
					    continue;
				    }
				    else{

				       // Greedy fill: when a glyph overflows, the line breaks after the last space
				       // seen on it and keeps that space at its end. A space at the very start of
				       // the line doesn't count. Example: width 25, glyphs 7 wide, spacing 0, "ab
				       // cd": the width reaches 28 at 'c', giving "ab " and "cd".
				       if(lastSpace > lastStart){
					      lineBreaks[numBreaks++] = lastSpace + 1;
					      lastStart = lastSpace + 1;
                          break;
				       }
				       else {
				          if(i == lastStart)
				             i++;    // a glyph wider than the line still takes a line of its own
				          // With no usable space, the word is cut just before the overflowing
				          // glyph.
				          lineBreaks[numBreaks++] = i;
				          lastStart = i;
				          break;
				       }
				    }
            }

	        // Only a pass that runs off the end of the text stops the outer loop; the text left
	        // over becomes the last line below.
	        if(i == text.length)
			    break;
        }

        // Empty input yields no lines, and text that ends in a newline gets no empty last line.
        if(lastStart != text.length)
            lineBreaks[numBreaks++] = text.length;
        lastStart = 0;

        // create the line collection
        String[] lines = new String[numBreaks];

        // fill collection with the substrings

        for(i = 0; i < numBreaks; i++){
	        lines[i] = new String(text, lastStart, lineBreaks[i] - lastStart);
	        lastStart = lineBreaks[i];
        }

        return lines;
    }

    public final void setSpacing(int spacing){
        this.spacing = spacing;
    }
}

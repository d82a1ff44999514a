/*
 * Lays out and draws text by copying glyph cells out of the engine's atlas image, using metrics
 * that loadFonts takes from RunesMidlet.instance.engine. Characters map to glyph indexes in one
 * scheme: ASCII 33 to 126 become 0 to 93, and chars 1040 to 1103 in strings or bytes -64 to -1 in
 * byte arrays become 94 to 157. Anything else becomes a 4-pixel gap. wrapText only measures and
 * returns where each page starts; drawPage and drawBytes break text into lines with the same
 * greedy word logic and draw them; drawString draws one aligned line.
 */
package ru.melvaza.text;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.melvaza.foretell_runes.RunesMidlet;

public class TextRenderer
{
    /**
     * Atlas of the current font, cached by loadFonts; the drawing methods clip it to one glyph
     * cell at a time.
     */
    private Image         fontImage;
    public Image         image;
    public int         spacing, offset;
    public int         currentFont = -1;
    public int         lineIndex = 0;

    /**
     * Static, so each loadFonts call replaces the metrics seen by every instance; rows are [left,
     * width, top] of a glyph in fontImage.
     */
    private static int[][] glyphMetrics;
    
    public TextRenderer()
    {
        // The engine must already have a font loaded, or the cached atlas and metrics are null.
        loadFonts();
    }

    /**
     * Must run again after the engine loads another font, because the engine then builds new
     * arrays while these fields still hold the old ones.
     */
    public void loadFonts()
    {
        //takes the glyph atlas and metrics of the current font
        
    	fontImage = RunesMidlet.instance.engine.glyphImage;
    	glyphMetrics = RunesMidlet.instance.engine.glyphMetrics;
    }

    /**
     * Runs the line-breaking pass over data without drawing, to find page boundaries for an image
     * of this size with text starting at yPos. The Vector holds int[1] entries: {0} first, then
     * the start index of each further page, and, when the last page is not full, the negative of
     * the index where the text ran out. For example, 300 bytes over pages starting at 0 and 180
     * give {0}, {180}, {-300}.
     */
    public Vector wrapText(byte[] data, Image image, int yPos)
    {
        // pageBuff holds the glyphs of the word being read (lineCharLen of them, isFitPxl wide);
        // lineBuff holds the glyphs committed to the line (lineCharIndex of them, lineWidthPxl
        // wide). Both have 50 entries, so a longer word or line throws
        // ArrayIndexOutOfBoundsException.
        short[] pageBuff = new short[50];
        short[] lineBuff = new short[50];
        short[] lineParamsBuff = null;
        Vector rows = new Vector();
        rows.addElement(new int[]
        {
            0
        });
        int dataLength = data.length;
        int pageCharIndex = 0;
        int isFit = 0;
        int isFitChars = 0;
        int isFitPxl = 0;
        int lineCount = 0;
        int lineHeight = RunesMidlet.instance.engine.lineHeight;
        int lineCharIndex = 0;
        int lineCharLen = 0;
        int lineWidthPxl = 0;
        int lineIndex = 0;
        int startPos = 0;
        boolean notReady = false;

        while (pageCharIndex < dataLength)
        {
        	// A line fits while its bottom, yPos + (lineIndex + 1) * lineHeight, stays above the
        	// image height; otherwise the page is full and the next one starts at pageCharIndex.
        	if (yPos+((lineIndex + 1) * lineHeight) < image.getHeight())
        	{
	 
        	    // pageCharIndex is the first char not yet placed on a line; chars from
        	    // pageCharIndex + lineCharLen onward are still unread.
        	    for ( notReady=false; (pageCharIndex + lineCharLen) < (dataLength) && !notReady;)
        	    {	// divide into lines
	
	        	//read next char to form a word 
	        	byte temp1 = data[pageCharIndex + lineCharLen];
	
	        	//a line feed ends the line
	        	if (temp1 == 10) 
	        	{
	                    notReady = true;
	                    // The newline is consumed only if the pending word fits. Otherwise the
	                    // line ends with the word still pending, and the newline is met again when
	                    // the next line begins.
	                    if (lineWidthPxl + isFitPxl <= image.getWidth())
	                    {
	                        for (int k = 0; k < lineCharLen; k++)
	                            lineBuff[lineCharIndex + k] = pageBuff[k];
	                        lineCharIndex += lineCharLen;
	                        pageCharIndex += lineCharLen;
	                        lineCharLen = 0;
	                        lineWidthPxl += isFitPxl;
	                        isFitPxl = 0;
	                        pageCharIndex += 1;
	                    }
	                    continue;
	                }
        			 
        	
	                
	                short temp2 = 0;
	                                   	
	                    //maps the char to a glyph index
	                    if (temp1 >= 33 && temp1 <= 126)
	                    {
	                        temp2 = (short) (temp1 - 33);
	                    }
	                    else if (temp1 >= -64 && temp1 < 0)
	                    {
	                        // Byte -64 maps to 94 and byte -1 to 157, the same range that chars
	                        // 1040 to 1103 reach in drawString.
	                        temp2 = (short) (temp1 + 158);
	                    }
	                    else
	                    {
	                        //no glyph for this char
	                        temp2 = -1;
	                    }
	        
	                // Unmapped chars take a fixed 4-pixel gap. Only indexes above 0 extend a word
	                // below, so '!' (index 0) and unmapped chars end a word the way a space does.
	                int width = (temp2 == -1) ? 4 : glyphMetrics[temp2][1];
	                  
	                    //chars that are part of a word
	                    if (temp2 > 0)
	                    {   
		                        if (isFitPxl + width > image.getWidth())
		                        {
		                            // The word alone is wider than the image and the line is
		                            // empty: the glyphs gathered so far become the line, and the
		                            // rest of the word starts the next one. With width 40 and
		                            // 6-pixel glyphs, 6 glyphs (36 px) fit and the 7th opens the
		                            // next line.
		                            if (lineWidthPxl == 0)
		                            {
		                                //one word longer than the line
		                                lineCharIndex = lineCharLen;

		                                pageCharIndex += lineCharLen;
		                                lineCharLen = 0;
		                                lineWidthPxl = isFitPxl;
		                                isFitPxl = 0;
		                                
		                            }
		                            // If the line already holds text, the long word stays pending
		                            // and is split on the next, empty line.
		                            notReady = true;
		                        }
		                        else
		                        {
		                            pageBuff[lineCharLen] = temp2;
		                            isFitPxl += width;
		                            lineCharLen++;
		                        }
	                        
	                    }
	                    else
	                    {
	                        // A break char first commits the pending word if it fits after the
	                        // line, then adds itself if room is left; a break char with no room is
	                        // consumed and dropped, and the line ends.
	                        if (lineWidthPxl + isFitPxl <= image.getWidth())
	                        {
	                            for (int k = 0; k < lineCharLen; k++)
	                                lineBuff[lineCharIndex + k] = pageBuff[k];
	                            lineCharIndex += lineCharLen;
	                            pageCharIndex += lineCharLen;
	                            lineCharLen = 0;
	                            lineWidthPxl += isFitPxl;
	                            isFitPxl = 0;

	                            if (lineWidthPxl + width <= image.getWidth())
	                            {
	                            	lineBuff[lineCharIndex] = temp2;
	                            	lineWidthPxl += width;
	                            	lineCharIndex++;
	                            	pageCharIndex += 1;
	                            } else
	                            {
	                            	pageCharIndex += 1;
	                            	notReady = true;
	                            }
	                        }
	                        else
	                        {
	                            // The pending word does not fit after the line, so the line ends
	                            // and the word, still in pageBuff, opens the next one.
	                            notReady = true;
	                        }
	                        
	                    }
	                     
	            
	        	}
	          	
	            // Reached when the data ended mid-word rather than at a break; the pending chars
	            // are counted into pageCharIndex.
	            if (!notReady && lineWidthPxl + isFitPxl <= image.getWidth())  //the last word, if it fits
	            {
	                pageCharIndex += lineCharLen;
	                lineCharLen = 0;
	            }
	            notReady = false;
	            lineIndex += 1;
	            lineWidthPxl = 0;
	            lineCharIndex = 0;
	            
	        }
	        else
	        {
	        	// Page full: lineIndex restarts and the current position is recorded as the next
	        	// page's start.
	        	lineIndex = 0;
	        	//next page
	 
	        	rows.addElement(new int[]{pageCharIndex});
	        	lineCount++;
	        	startPos = pageCharIndex;
	        }
         
        }
        //the end of an unfinished last page is stored as a negative index
        
        if (startPos != pageCharIndex)
        {        
        // Skipped for empty text or text ending exactly at a page boundary, since startPos then
        // equals pageCharIndex.
        rows.addElement(new int[]{-pageCharIndex});
        }
        return rows;
      
    }

    /**
     * The shorter overloads fill in defaults: left alignment, yPos 0, not immutable, the engine's
     * current font and no extra offset.
     */
    protected void drawString(String str, Image image)
    {
        drawString(str, image, 0);
    }

    protected void drawString(String str, Image image, boolean isImmutable)
    {
        drawString(str, image, 0, isImmutable);
    }

    protected void drawString(String str, Image image, int align)
    {
        drawString(str, image, align, 0, false, RunesMidlet.instance.engine.currentFont, 0);
    }

    public void drawString(String str, Image image, int align, int yPos, int specialOffset)
    {
        drawString(str, image, align, yPos, false, RunesMidlet.instance.engine.currentFont, specialOffset);
    }

    protected void drawString(String str, Image image, int align, boolean isImmutable)
    {
        drawString(str, image, align, 0, isImmutable, RunesMidlet.instance.engine.currentFont, 0);
    }

    protected void drawString(String str, Image image, int align, int yPos)
    {
        drawString(str, image, align, yPos, false, RunesMidlet.instance.engine.currentFont, 0);
    }

    /**
     * Draws str as one unbroken line on image at yPos. A first pass sums glyph widths so align can
     * place the line: 0 starts at specialOffset, 1 centers, 2 right-aligns, and any other value
     * starts at 0. A centered 60-pixel string on a 176-pixel image starts at (176 - 60) / 2 = 58.
     */
    protected void drawString(String str, Image image, int align,
            int yPos, boolean isImmutable, int font, int specialOffset)
    {
        Graphics g = image.getGraphics();

        int height, width = 0, lineWidth = 0, currentOffset = 0;
        short temp2;
        int temp1;
        Image glyph2 = null;
        int strLength = str.length();
        // Cell height for clipping: the engine's lineHeight for its current font, otherwise the
        // height the engine recorded for that font number.
        height = font == RunesMidlet.instance.engine.currentFont ? RunesMidlet.instance.engine.lineHeight
                        : RunesMidlet.instance.engine.fontHeights[font];

        for (int i = 0; i < strLength; i++)
        {
            temp1 = str.charAt(i);
            
            glyph2 = null;

            if (temp1 >= 33 && temp1 <= 126)
            {
                temp2 = (short) (temp1 - 33);
            }
            else if (temp1 >= 1040 && temp1 <= 1103)
            {
                temp2 = (short) (temp1 - 946);
            }
            else
            {
                //no glyph for this char
                temp2 = -1;
            }

            // The cached atlas belongs to the engine's current font, so a glyph of another font is
            // rendered as its own image and measured by that image's width.
            if (font != RunesMidlet.instance.engine.currentFont && temp2 != -1)
            	{ 	glyph2 = RunesMidlet.instance.engine.renderGlyph(font, temp2, 11306854, 14272439);
		            lineWidth += glyph2.getWidth();
		       	}
		        else lineWidth += (temp2 == -1) ? 4 : glyphMetrics[temp2][1];

        }

        switch (align)
        {
            case 0:
                currentOffset = specialOffset;
                break;
            case 1:
                currentOffset = (image.getWidth() - lineWidth) / 2;
                break;
            case 2:
                currentOffset = image.getWidth() - lineWidth;
                break;
        }

        for (int i = 0; i < strLength; i++)
        {
            temp1 = str.charAt(i);

            if (temp1 >= 33 && temp1 <= 126)
            {
                temp2 = (short) (temp1 - 33);
            }
            else if (temp1 >= 1040 && temp1 <= 1103)
            {
                temp2 = (short) (temp1 - 946);
            }
            else
            {
                //no glyph for this char
                temp2 = -1;
            }
            
            // Same mapping and widths as the first pass, so the drawn line matches the measured
            // width; glyphs of another font are rendered a second time here.
            if (font != RunesMidlet.instance.engine.currentFont && temp2 != -1)
           	{ 	glyph2 = RunesMidlet.instance.engine.renderGlyph(font, temp2, 11306854, 14272439);
	            width = glyph2.getWidth();
	       	}
	        else width = (temp2 == -1) ? 4 : glyphMetrics[temp2][1];

            
            if (temp2 >= 0)
            {
                // isImmutable draws a freshly rendered glyph image instead of clipping the atlas.
                if (isImmutable)
                {
                    if (font == RunesMidlet.instance.engine.currentFont) 
                    g.drawImage(RunesMidlet.instance.engine.renderGlyph(font, temp2, 11306854, 14272439), currentOffset, yPos, Graphics.LEFT
                                    | Graphics.TOP);
                    else g.drawImage(glyph2, currentOffset, yPos, Graphics.LEFT
                            | Graphics.TOP);

                }
                else
                {
                	// The clip limits drawing to the glyph's cell, and the whole atlas is drawn
                	// shifted by the glyph's left and top so that glyph lands at currentOffset,
                	// yPos. A glyph at atlas (24, 10) drawn at x 5 puts the atlas at x -19 and y
                	// yPos - 10.
                	g.setClip(currentOffset, yPos, width, height);
                	g.drawImage(fontImage, currentOffset - (glyphMetrics[temp2][0]), yPos - (glyphMetrics[temp2][2]), Graphics.LEFT
                                    | Graphics.TOP);
               		// The clip is reset so later drawing on this image is not confined to the last
               		// cell.
               		g.setClip(0, 0, image.getWidth(), image.getHeight());
                }
            }
            // Unmapped chars are not drawn but still advance 4 pixels.
            currentOffset += width;
        }

    }

    protected void drawPage(String str, Image image, int align, int yPos)
    {
        drawPage(str, image, align, yPos, (byte) 0, 0);
    }

    /**
     * offset is passed on as lMargin.
     */
    protected void drawPageOffset(String str, Image image, int align,
            int yPos, int offset)
    {
        drawPage(str, image, align, yPos, (byte) 0, offset);
    }

    /**
     * Word-wraps str onto image from yPos with the same greedy rules as wrapText, but uses
     * carriage return (13) as the line break, places lines skipY apart and draws each line as it
     * completes. Returns true when text remains that did not fit.
     */
    public boolean drawPage(String str, Image image, int align,
            int yPos, byte rowOffset, int lMargin)
    {
        short[] pageBuff = new short[50];
        short[] lineBuff = new short[50];
        Graphics g = image.getGraphics();
        int strLength = str.length();
        short temp2;
        char temp1;
        int pageIndex = 0;
        // Lines are drawn 2 pixels closer than the font's line height.
        int skipY = RunesMidlet.instance.engine.lineHeight - 2;

        int xOffset = 0;
        int fontWidth = 0;
        // lMargin narrows the usable width and, for left alignment, shifts lines right; centered
        // and right-aligned lines are placed within the narrowed width from x 0. With a 176-pixel
        // image and lMargin 8, the limit is 168, and a centered 100-pixel line starts at 34.
        int pageWidthLimit = image.getWidth() - lMargin;
        int height = image.getHeight();
        int drawnRows = 0;
        int skippedRows = 0;
        int pageCharIndex = 0;
        int lineCharIndex = 0;
        int lineCharLen = 0;
        int lineWidthPxl = 0;
        int lineIndex = 0;
        int isFitPxl = 0;
        boolean notReady = false;
        
        //wrap around screen
        while (pageCharIndex < strLength && ((yPos+((lineIndex + 1 - rowOffset) * skipY)) < height))
        {

 
            // rowOffset moves every line up by that many rows: line lineIndex goes at yPos +
            // (lineIndex - rowOffset) * skipY, so the first rowOffset lines land above the image
            // top and the outer loop runs that many lines further.
            for (notReady=false; (pageCharIndex + lineCharLen) < (strLength) && !notReady;)
            {
            	//read next char to form a word 
        		temp1 = str.charAt(pageCharIndex + lineCharLen);
                                         
        		//a carriage return ends the line
        		if (temp1 == 13) 
        		{
                    notReady = true;
                    if (lineWidthPxl + isFitPxl <= pageWidthLimit)
                    {
                        for (int k = 0; k < lineCharLen; k++)
                            lineBuff[lineCharIndex + k] = pageBuff[k];
                        lineCharIndex += lineCharLen;
                        pageCharIndex += lineCharLen;
                        lineCharLen = 0;
                        lineWidthPxl += isFitPxl;
                        isFitPxl = 0;
                        pageCharIndex += 1;
                    }
                    continue;
                }
        		
        		temp2 = 0;
                                   	
                //maps the char to a glyph index
                if (temp1 >= 33 && temp1 <= 126)
                {
                    temp2 = (short) (temp1 - 33);    
                }
                else if (temp1 >= 1040 && temp1 <= 1103)
                {
                    temp2 = (short) (temp1 - 946);
                }
                else
                {
                    //We want only ASCII or cyrillic, ignore all else
                    temp2 = -1;
                }
        
                fontWidth = (temp2 == -1) ? 4 : glyphMetrics[temp2][1];
                  
                //chars that are part of a word
                if (temp2 > 0)
                {   
                    if (isFitPxl + fontWidth > pageWidthLimit)
                    {
                        if (lineWidthPxl == 0)
                        {
                        	// Unlike in wrapText, the gathered part of an overlong word is copied
                        	// into lineBuff so it can be drawn.
                        	lineCharIndex = lineCharLen;

                            pageCharIndex += lineCharLen;
                            lineWidthPxl = isFitPxl;
                            for (int k = 0; k < lineCharIndex; k++)
                                lineBuff[k] = pageBuff[k];
                            isFitPxl = 0;
                            lineCharLen = 0;
                            
                        }
                        notReady = true;
                    }
                    else
                    {
                        pageBuff[lineCharLen] = temp2;
                        isFitPxl += fontWidth;
                        lineCharLen++;
                    }   
                }
                else
                {
                    // A break char uses the same commit-then-place logic as in wrapText.
                    if (lineWidthPxl + isFitPxl <= pageWidthLimit)
                    {
                        for (int k = 0; k < lineCharLen; k++)
                            lineBuff[lineCharIndex + k] = pageBuff[k];
                        lineCharIndex += lineCharLen;
                        pageCharIndex += lineCharLen;
                        lineCharLen = 0;
                        lineWidthPxl += isFitPxl;
                        isFitPxl = 0;

                        if (lineWidthPxl + fontWidth <= pageWidthLimit)
                        {
                                      lineBuff[lineCharIndex] = temp2;
                                      lineWidthPxl += fontWidth;
                                      lineCharIndex++;
                                      pageCharIndex += 1;
                        } else
                        {
                                pageCharIndex += 1;
                                notReady = true;
                        }
                    }
                    else
                    {
                    	notReady = true;
                    }    
                }
              	
            }
            //new line
            
            if (!notReady && lineWidthPxl + isFitPxl <= pageWidthLimit)  //not cut mid and fits, all saved into buffer
            {	
	            // The pending last word is copied into lineBuff too, since this line is drawn
	            // next.
	            for (int k = 0; k < lineCharLen; k++)
	      		          lineBuff[lineCharIndex + k] = pageBuff[k];
	      	  lineCharIndex += lineCharLen;
	      	  pageCharIndex += lineCharLen;
	      	  lineCharLen = 0;
	      	  lineWidthPxl += isFitPxl;
            }
            
            // xOffset is where the line's first glyph goes; align values other than 0, 1 and 2
            // keep whatever xOffset the previous line left, initially 0.
            switch (align)
                {
                    case 0:
                        xOffset = lMargin;
                        break;
                    case 1:
                        xOffset = (pageWidthLimit - lineWidthPxl) / 2;
                        break;
                    case 2:
                        xOffset = pageWidthLimit - lineWidthPxl;
                        break;
                }
            
            
            //render completed line
            for (int i = 0; i < lineCharIndex; i++)
            {
            	
            	
                temp2 = lineBuff[i];

                fontWidth = (temp2 == -1) ? 4 : glyphMetrics[temp2][1];
                
            	// The clip is set for every entry, including 4-pixel gaps, which only advance
            	// xOffset.
            	g.setClip(xOffset, yPos+(lineIndex-rowOffset) * skipY, fontWidth, RunesMidlet.instance.engine.lineHeight);
            	
            	if (temp2 >= 0)
                {
	            		
	             	// The line's y is yPos plus (lineIndex - rowOffset) * skipY, less the glyph's
	             	// top to align the atlas.
	             	g.drawImage(fontImage, xOffset - (glyphMetrics[temp2][0]), yPos - (glyphMetrics[temp2][2])+(lineIndex-rowOffset) * skipY, Graphics.LEFT
	                                | Graphics.TOP);
                }
            	g.setClip(0, 0, image.getWidth(), image.getHeight());  
                xOffset += fontWidth;
            }
            
            
            // Per-line state is reset, but a word carried over in pageBuff keeps lineCharLen and
            // isFitPxl.
            notReady = false;
            lineIndex += 1;
            lineWidthPxl = 0;
            lineCharIndex = 0;
        }
                  
        return (pageCharIndex < strLength);
    }

    /**
     * Byte form of drawPage with the byte mapping of wrapText: line feed (10) breaks lines, lines
     * are a full lineHeight apart, and there is no margin or row offset. Returns the index of the
     * first byte not placed on a line, which is bytes.length when everything fit.
     */
    protected int drawBytes(byte[] bytes, Image image, int align, int yPos)
    {
        short[] pageBuff = new short[50];
        short[] lineBuff = new short[50];
        Graphics g = image.getGraphics();
        int dataLength = bytes.length;
        short temp2;
        byte temp1;
        int pageIndex = 0;
        int skipY = RunesMidlet.instance.engine.lineHeight;

        int xOffset = 0;
        int fontWidth = 0;
        int pageWidthLimit = image.getWidth();
        int height = image.getHeight();
        int drawnRows = 0;
        int skippedRows = 0;
        int pageCharIndex = 0;
        int lineCharIndex = 0;
        int lineCharLen = 0;
        int lineWidthPxl = 0;
        int lineIndex = 0;
        int isFitPxl = 0;
        boolean isCut = false;
        
        
        // Uses the same page-full test and break rules as wrapText.
        while (pageCharIndex < dataLength && ((yPos+((lineIndex + 1)  * skipY)) < height))
        {

 
            for (isCut=false; (pageCharIndex + lineCharLen) < (dataLength) && !isCut;)
            {	// divide into lines
            	//read next char to form a word 
        		temp1 = bytes[pageCharIndex + lineCharLen];
                                     	
        		//a line feed ends the line
        		if (temp1 == 10) 
        		{
            		isCut = true;
                    if (lineWidthPxl + isFitPxl <= pageWidthLimit)
                    {
                        for (int k = 0; k < lineCharLen; k++)
                            lineBuff[lineCharIndex + k] = pageBuff[k];
                        lineCharIndex += lineCharLen;
                        pageCharIndex += lineCharLen;
                        lineCharLen = 0;
                        lineWidthPxl += isFitPxl;
                        isFitPxl = 0;
                        pageCharIndex += 1;
                    }
                    continue;
                }
        		
        		temp2 = 0;
                                   	
                //maps the char to a glyph index
                if (temp1 >= 33 && temp1 <= 126)
                {
                    temp2 = (short) (temp1 - 33);  
                }
                else if (temp1 >= -64 && temp1 < 0)
                {
                    temp2 = (short) (temp1 + 158);
                }
                else
                {
                    //no glyph for this char
                    temp2 = -1;
                }
        
                fontWidth = (temp2 == -1) ? 4 : glyphMetrics[temp2][1];
                  
                //chars that are part of a word
                if (temp2 > 0)
                {   
                    if (isFitPxl + fontWidth > pageWidthLimit)
                    {
                        if (lineWidthPxl == 0)
                        {
                        	lineCharIndex = lineCharLen;

                            pageCharIndex += lineCharLen;
                            lineWidthPxl = isFitPxl;
                            for (int k = 0; k < lineCharIndex; k++)
                                lineBuff[k] = pageBuff[k];
                            isFitPxl = 0;
                            lineCharLen = 0;
                            
                        }
                        isCut = true;
                    }
                    else
                    {
                        pageBuff[lineCharLen] = temp2;
                        isFitPxl += fontWidth;
                        lineCharLen++;
                    }
                }
                else
                {
                
                    if (lineWidthPxl + isFitPxl <= pageWidthLimit)
                    {
                        for (int k = 0; k < lineCharLen; k++)
                            lineBuff[lineCharIndex + k] = pageBuff[k];
                        lineCharIndex += lineCharLen;
                        pageCharIndex += lineCharLen;
                        lineCharLen = 0;
                        lineWidthPxl += isFitPxl;
                        isFitPxl = 0;

                        if (lineWidthPxl + fontWidth <= pageWidthLimit)
                        {
                        		lineBuff[lineCharIndex] = temp2;
                        		lineWidthPxl += fontWidth;
                        		lineCharIndex++;
                        		pageCharIndex += 1;
                        } else
                        {
                        		pageCharIndex += 1;
                        		isCut = true;
                        }
                    }
                    else
                    {
                    	isCut = true;
                    }
                    
                } 
            	
            }

            // Unlike in wrapText, the pending last word is copied into lineBuff for drawing.
            if (!isCut && lineWidthPxl + isFitPxl <= pageWidthLimit)  //the last word, if it fits
            {
                for (int k = 0; k < lineCharLen; k++)
                    lineBuff[lineCharIndex + k] = pageBuff[k];
                lineCharIndex += lineCharLen;
                pageCharIndex += lineCharLen;
                lineCharLen = 0;
                lineWidthPxl += isFitPxl;
            }

            switch (align)
            {
                case 0:
                    xOffset = 0;
                    break;
                case 1:
                    xOffset = (pageWidthLimit - lineWidthPxl) / 2;
                    break;
                case 2:
                    xOffset = pageWidthLimit - lineWidthPxl;
                    break;
            }
              
            
            for (int i = 0; i < lineCharIndex; i++)
            {
            	
            	
                temp2 = lineBuff[i];

                fontWidth = (temp2 == -1) ? 4 : glyphMetrics[temp2][1];
                
            	// The clip confines the shifted atlas to this glyph's cell on line lineIndex.
            	g.setClip(xOffset, yPos+(lineIndex) * skipY, fontWidth, RunesMidlet.instance.engine.lineHeight);
            	
            	if (temp2 >= 0)
            	{ 
            		 
    	          	g.drawImage(fontImage, xOffset - (glyphMetrics[temp2][0]), yPos - (glyphMetrics[temp2][2])+(lineIndex) * skipY, Graphics.LEFT
                                    | Graphics.TOP);
                }
            	g.setClip(0, 0, image.getWidth(), image.getHeight());
                xOffset += fontWidth;
            }
                           
            
          
            lineIndex += 1;
            lineWidthPxl = 0;
            lineCharIndex = 0;
        }
                  
        // Bytes from this index on were not drawn.
        return pageCharIndex;
    }

}

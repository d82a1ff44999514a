/*
 * Loads bitmap fonts stored as numbered resources: a .prop file whose five header bytes give atlas
 * width, atlas height, line height, glyph count and metrics per glyph, followed by three bytes per
 * glyph, plus either a .png atlas or a 1-bit .ar atlas. The constructor only counts the fonts and
 * records each one's line height. loadFont or renderFontImage then fills the public metrics and
 * glyphImage for one font and sets currentFont. The renderGlyph methods rebuild single glyphs
 * straight from the .ar bits. Every method reuses the stream and data fields as scratch, so each
 * call overwrites what an earlier call left there.
 */
package ru.melvaza.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont 
{
	    /**
	     * Atlas holding every glyph of the current font; loadFont reads it from the .png resource,
	     * while renderFontImage draws it from the .ar bits in the set colors.
	     */
	    public Image 	glyphImage;
	    
		/**
		 * Scratch buffer that each method reading a resource reassigns.
		 */
		private byte[] data;
		/**
		 * Last resource stream opened; a null here after a read marks a missing file or a failed
		 * read, and later steps test it to skip their work.
		 */
		public InputStream stream;
		public int fontCount =0;
		/**
		 * Font number last passed to loadFont or renderFontImage; renderGlyph(g, ...) reads this
		 * font's .ar file, and the four-argument form reuses the loaded metrics when asked for
		 * this font.
		 */
		public int currentFont = 0;
		/**
		 * Line height of each font found by the constructor, indexed by font number; TextRenderer
		 * reads it for fonts other than the current one.
		 */
		public int [] fontHeights;
		
		/**
		 * Header fields of the current font, each decoded from one byte of its .prop file, so each
		 * lies in 0 to 255.
		 */
		public int atlasWidth;  
	    public int atlasHeight;
		public int lineHeight;
		public int glyphCount; 
	    /**
	     * Header byte four; metrics rows are allocated this wide, but only entries 0 to 2 are ever
	     * filled.
	     */
	    public int metricsPerGlyph;
	    
		/**
		 * One row per glyph: [0] is the left x and [2] the top y of the glyph in the atlas, [1] is
		 * its width in pixels, as renderGlyph uses them.
		 */
		public int [][] glyphMetrics;
		
		/**
		 * Byte length of the .prop resource, used to size the metrics buffer that follows the five
		 * header bytes.
		 */
		private int dataLength;
		
		/**
		 * Colors in 0xRRGGBB form as taken by Graphics.setColor; used by renderFontImage and
		 * getGlyph.
		 */
		private int foregroundColor = 0xFFFFFF;
		private int backgroundColor = 0x0000FF;
		
	    /**
	     * Probes /fontin0.prop, /fontin1.prop and onward until one is missing or unreadable,
	     * appending header byte 2 of each to fontHeights. With only fonts 0 and 1 present, i ends
	     * at 2 and fontCount becomes 2. No metrics or image are loaded here.
	     */
	    public BitmapFont()
	    {
	    	boolean m = true; int i =0;
	    	
	    	while(m)
	    	{
	    		
	    		
	    		stream = null;
	    		stream = this.getClass().getResourceAsStream("/fontin"+i+".prop");
	    		// Only the first three header bytes are needed, up to the line height.
	    		data=new byte[3]; 
	    		if (stream == null)
	    		{
	    			m = false;
	    			
	    		} else
	    			try {
						dataLength = stream.available();
		    			new DataInputStream(stream).readFully(data);
					} catch (IOException e) {
						stream = null;
						m = false;
					}
	    		
	    		// decodeByte keeps heights above 127 positive.
	    		if (stream != null) fontHeights = appendToArray(decodeByte(data[2]), fontHeights);
	    		// i is not advanced on the failing probe, so it ends equal to the number of fonts
	    		// found.
	    		if (m) i++;
	    	}
	    	
	    	fontCount = i;
	    	
	    }
	    
	    public void setColors(int FG, int BG)
	    {
	    	foregroundColor = FG;
	    	backgroundColor = BG;
	    }
	    
	    /**
	     * Sets currentFont to f and fills the header fields, glyphMetrics and glyphImage from
	     * /fontin<f>.prop and /fontin<f>.png. A missing .png leaves glyphImage as it was.
	     */
	    public void loadFont(int f)
	    {
	    	
    		currentFont = f;
    		
    		stream = null;
    		stream = this.getClass().getResourceAsStream("/fontin"+f+".prop");
    		
    		// Starts at -1 because the loop also counts the final read that returns -1: a 3-byte
    		// file gives reads b, b, b, -1 and dataLength -1, 0, 1, 2, 3.
    		dataLength = -1;
    		
    		int res = 0;
    		
    		// count the bytes of the .prop file
    		while (res >= 0)
    		{
    			try {
					res =  stream.read();
					dataLength++;
				} catch (IOException e) {
				}
    		} 
    		
    		// Reopened because counting consumed the first stream.
    		stream = null;
    		stream = this.getClass().getResourceAsStream("/fontin"+f+".prop");
    		data = new byte[5];
    		if (stream == null)
    		{
    		   System.out.println("Resource not found");	
    		} else
    		try {
    			
    			new DataInputStream(stream).readFully(data);
			} catch (IOException e) {
				stream = null;
			
		}
    		
		if (stream != null)
		{
		
			 atlasWidth = decodeByte(data[0]);  
		     atlasHeight = decodeByte(data[1]);
			 lineHeight = decodeByte(data[2]);
			 glyphCount = decodeByte(data[3]); 
		     metricsPerGlyph = decodeByte(data[4]);
	     
		     // Everything after the header is glyph metrics, three bytes per glyph.
		     data = new byte[dataLength-5];
		     glyphMetrics = new int[glyphCount][metricsPerGlyph];
	     
			 try {
				new DataInputStream(stream).readFully(data);
			} catch (IOException e) {
				stream = null;
			}
		     
		}
		 
		if (stream != null)
		{
			// Fills rows 0 to data.length / 3 - 1, so glyphCount must cover that many glyphs and
			// metricsPerGlyph must be at least 3, or the writes throw
			// ArrayIndexOutOfBoundsException.
			for (int i =0; i<data.length / 3; i++)
			{
				glyphMetrics[i][0] = decodeByte(data[i*3]);
				glyphMetrics[i][1] = decodeByte(data[i*3 + 1]);
				glyphMetrics[i][2] = decodeByte(data[i*3 + 2]);
			}
		} 
		 try {
			 //try to load file with png image
			glyphImage = Image.createImage("/fontin" + f + ".png");
			} catch (IOException e) {
				 
			}
			 	
		
				 // Drops the metrics bytes once they are decoded.
				 data = null;
		 
	    }
	    
	    /**
	     * Reads the metrics as loadFont does, but sizes them with available() and builds
	     * glyphImage itself. It makes an atlasWidth by atlasHeight image filled with the
	     * background color, then plots each set bit of /fontin<f>.ar as one foreground pixel.
	     */
	    public void renderFontImage(int f) 
	    {
	    	currentFont = f;
	    	stream = null;
	    	
	    	stream = this.getClass().getResourceAsStream("/fontin"+f+".prop");
	    	data = new byte[5];
	    	if (stream == null)
		    {
		   	System.out.println("Resource not found");	
			} else
			{
			try {
				dataLength = stream.available();
		    	new DataInputStream(stream).readFully(data);
		    	
			} catch (IOException e) {
				stream = null;
	
			} }
		
			if (stream != null)
			{
		
			 atlasWidth = decodeByte(data[0]);  
		     atlasHeight = decodeByte(data[1]);
			 lineHeight = decodeByte(data[2]);
			 glyphCount = decodeByte(data[3]); 
		     metricsPerGlyph = decodeByte(data[4]);
	     
		     data = new byte[dataLength-5];
		     glyphMetrics = new int[glyphCount][metricsPerGlyph];
       
			 try {
			 	new DataInputStream(stream).readFully(data);
			} catch (IOException e) {
			 stream = null;
			}
		     
		}
			
		 
		if (stream != null)
		{
			for (int i =0; i<data.length / 3; i++)
			{
			 glyphMetrics[i][0] = decodeByte(data[i*3]);
			glyphMetrics[i][1] = decodeByte(data[i*3 + 1]);
		 	glyphMetrics[i][2] = decodeByte(data[i*3 + 2]);
			}
		} 
		 
			 	
		// Image.createImage(w, h) returns a mutable image, so getGraphics may draw on it.
		glyphImage =  Image.createImage(atlasWidth, atlasHeight);
			 
		Graphics g = glyphImage.getGraphics();
			 
		g.setColor(backgroundColor);
		g.fillRect(0,0, glyphImage.getWidth(), glyphImage.getHeight());
		
		
        g.setColor(foregroundColor);

        stream = null;
	    	
        stream = this.getClass().getResourceAsStream("/fontin"+f+".ar");
	    	
        if (stream == null)
		    {
        	System.out.println("Resource not found");		  	
			} else
			{
			try {
				data = new byte[stream.available()];
		    	new DataInputStream(stream).readFully(data);
			} catch (IOException e) {}
			}
			 // Bytes per atlas row: with atlasWidth 128 each row takes 16 bytes, and a byte of
			 // 0x05 lights pixels x and x + 2.
			 short rowLength = (short) (atlasWidth / 8);
			 int x = 0, y = 0;
			 
			 // the .ar file is a 1-bit atlas, 8 pixels per byte, lowest bit first
			 for (int i =0; i<data.length; i++)
			 {
				 int m = decodeByte(data[i]);
				 int pot = 1;
				 
				 for (int k =0; k<8; k++)
				 {
					 if ((m & pot) > 0)
					 {
					 	g.drawLine(x, y, x, y);	 
					 }
					 pot*=2;
					 x++;
				 }
				 
				 // After every rowLength bytes, the next byte starts a new pixel row.
				 if ((i+1) % rowLength == 0)  
				 { 
				 	x = 0;
				 	y++;
				 }
			 }
		  data = null;	    	
	    }
	    
	    
	    /**
	     * Returns single character image using current palette colors
	     * @param g - glyph index;
	     * @return a glyph image
	     * 
	     */
	    public Image getGlyph(int g)
	    {
	    	return renderGlyph(g, foregroundColor, backgroundColor);
	    }
	    
	    /**
	     * Builds a width by lineHeight image of glyph g of the current font by rescanning the .ar
	     * bits, filled with bColor with set bits plotted in fColor. Pixels come only from rows
	     * below the glyph's top and from columns left to left + width, shifted so the glyph's
	     * corner lands at the image origin. Index 0 and negative indexes yield a blank cell 4
	     * pixels wide.
	     */
	    public Image renderGlyph(int g, int fColor, int bColor)
	    {
		    Image m; 
		    
		    if (g>0)
		    {
				   m = Image.createImage(glyphMetrics[g][1], lineHeight);
				   Graphics gph = m.getGraphics();
				   gph.setColor(bColor);
				   gph.fillRect(0, 0, m.getWidth(), lineHeight);
				   
				   gph.setColor(fColor);
				   
				   boolean stop = false;
				  
				   int top = glyphMetrics[g][2];
				   int left = glyphMetrics[g][0];
				   int width = glyphMetrics[g][1];
				   
				   stream = null;
				   
				   stream = this.getClass().getResourceAsStream("/fontin" + currentFont + ".ar");
				   
				   if (stream == null)
				    {
				   	System.out.println("Resource not found");		  	
					} else
					{	
						try {
							data = new byte[stream.available()];
							new DataInputStream(stream).readFully(data);
						} catch (IOException e) {}
						
					} 
				   
				   short rowLength = (short) (atlasWidth/ 8);
				   int x = 0, y = 0;
			 
				   // stop ends the scan once y passes top + lineHeight, so rows further down the
				   // atlas are never read.
				   for (int i =0; (i<data.length) && !stop; i++)
				   {
					 int s = decodeByte(data[i]);
					 int pot = 1;
					 
					 // Whole bytes on rows at or above top are skipped by moving x eight pixels
					 // without testing their bits.
					 if (top < y)
					 {
					 
						 for (int k =0; k<8; k++)
						 {
							if ((x >= left) && (x<=(left + width)))
							{
								if ((s & pot) > 0)
								{
						 		gph.drawLine(x - left, y - top, x - left, y - top);	 
						 		}
							}
							
							pot*=2;
							x++;
						 } 
					 } else x+=8; 
					 
					 if ((i+1) % rowLength == 0)
					 {
						x = 0;
						y++; 
					 }
				 
					if (y > top + lineHeight) stop = true;
				
				   }
				   data = null;
		    } else // if image of non-existing glyph is requested
		    {
		    	m = Image.createImage(4, lineHeight);
				Graphics gph = m.getGraphics(); 
				gph.setColor(bColor);
				gph.fillRect(0, 0, 4, lineHeight);
		    }

		   return m; 
	    }
	    
	    
	    /**
	     * Works like the three-argument form but for any font f: for a font other than
	     * currentFont, its .prop is parsed into local metrics, and the fields of the current font
	     * stay untouched. The blank cell for index 0 or below still uses the current font's
	     * lineHeight.
	     */
	    public Image renderGlyph(int f, int g, int fColor, int bColor)
	    {
		    Image m; 
		    
		    if (g>0)
		    {
				   int lHeight =0;
				   int [][] fontMetrics = null;
				   int fAtlasWidth = 0;
		    	
				   if (f != currentFont)
				   {
				   stream = null;
				   int dLength = 0;
				   stream = this.getClass().getResourceAsStream("/fontin"+f+".prop");
				   data = new byte[5];
				   if (stream == null)
				   {
					   System.out.println("Resource not found");	
				   } else
				   try {
					   dLength = stream.available();
					   new DataInputStream(stream).readFully(data);
				   } catch (IOException e) {
					stream = null;

				   }
				   
				   if (stream != null)
				   {
					   lHeight = decodeByte(data[2]);
					   int glyphCount = decodeByte(data[3]); 
					   int metr = decodeByte(data[4]);
					   fAtlasWidth =  decodeByte(data[0]);  
			
					   data = new byte[dLength-5];
					   fontMetrics = new int[glyphCount][metr];
				   
					   try {
						   new DataInputStream(stream).readFully(data);
					   } catch (IOException e) {
						stream = null;

					   }
					   
				   }
				   
				   if (stream != null)
				   {
				
					   for (int i =0; i<data.length / 3; i++)
					   {
						   fontMetrics[i][0] = decodeByte(data[i*3]);
				 		   fontMetrics[i][1] = decodeByte(data[i*3 + 1]);
				 		   fontMetrics[i][2] = decodeByte(data[i*3 + 2]);
					   }
				   }
				  } else
				   {
					   fontMetrics = glyphMetrics;
					   lHeight = lineHeight;
					   fAtlasWidth = atlasWidth;
				   }
				   
				   m = Image.createImage(fontMetrics[g][1], lHeight);
				   Graphics gph = m.getGraphics();
				   gph.setColor(bColor);
				   gph.fillRect(0, 0, m.getWidth(), lHeight);
				   
				   gph.setColor(fColor);
				   
				   boolean stop = false;
				  
				   int top = fontMetrics[g][2];
				   int left = fontMetrics[g][0];
				   int width = fontMetrics[g][1];
				   
				   stream = null;
				   
				   stream = this.getClass().getResourceAsStream("/fontin"+f+".ar");
				   
				   if (stream == null)
				    {
				   	System.out.println("Resource not found");		  	
					} else
					{	
						try {
							data = new byte[stream.available()];
							new DataInputStream(stream).readFully(data);
						} catch (IOException e) {}
						
					} 
				   
				   short rowLength = (short) (fAtlasWidth/ 8);
				   int x = 0, y = 0;
			 
				   for (int i =0; (i<data.length) && !stop; i++)
				   {
					 int s = decodeByte(data[i]);
					 int pot = 1;
					 
					 if (top < y)
					 {
					 
						 for (int k =0; k<8; k++)
						 {
							if ((x >= left) && (x<=(left + width)))
							{
								if ((s & pot) > 0)
								{
						 		gph.drawLine(x - left, y - top, x - left, y - top);	 
						 		}
							}
							
							pot*=2;
							x++;
						 } 
					 } else x+=8; 
					 
					 if ((i+1) % rowLength == 0) 
					 {
					    x = 0;
					    y++;
					 }
					 
					if (y > top + lHeight) stop = true;
				
				   }
				   data = null;
		    } else // if image of non-existing glyph is requested
		    {
		    	m = Image.createImage(4, lineHeight);
				Graphics gph = m.getGraphics(); 
				gph.setColor(bColor);
				gph.fillRect(0, 0, 4, lineHeight);
		    }

		     return m; 
	    }
	    
	    //converts a signed byte to its unsigned value
	    private static int decodeByte(byte b)
	    {
	    	// Sign extension sets the high bits of the int; masking with 240 and 15 keeps only the
	    	// low eight, so byte -1 (0xFF) gives 240 | 15 = 255.
	    	return b&240|b&15;
	    	
	    }
	    
	    /**
	     * Returns a new array one element longer with n at the end; a null a counts as empty and
	     * gives {n}.
	     */
	    private int[] appendToArray(int n, int [] a)
	    {
	    	int [] temp;
	    	if (a ==null) 
	    	{
	    		temp = new int[1];
	    		temp[0] = n;
	    	}
	    	else
	    	{
	    		temp = new int[a.length + 1];
	    		for (int i=0; i<a.length; i++)
	    		{
	    			temp[i] = a[i];
	    		}
	    		temp[a.length] = n;
	    	}
	    	return temp;
	    }
}

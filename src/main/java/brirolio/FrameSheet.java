/*
 * Holds a sprite sheet split into frames and draws one frame at a time with an alignment and an
 * optional flip. load records the frame layout, and for PNG sheets loadImages reads the sheet
 * image plus an "_f" flipped copy. loadImages also works out each frame's top-left position in a
 * grid with the given column count. With clipping, drawFrame clips to one frame and shifts the
 * sheet so only that frame shows; without it, drawFrame draws per-frame images using Graphics
 * anchors. For .dat sheets, readFrameIndex parses a header, raw or RLE indexed pixels and palettes
 * into static fields shared by all instances.
 */
package brirolio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSheet {
	static long startTime;
	static long loadTime; //debug

	/**
	 * Sheet size in pixels, read from the .dat header as two big-endian bytes each.
	 */
	static int sheetWidth;
	static int sheetHeight;
	/**
	 * Static fields holding the last parsed .dat sheet: palette bytes (three per color), the alpha
	 * mask, and one palette index per pixel. Each load overwrites them.
	 */
	static byte[] palette;
	static byte[] alphaMask;
	static byte[] pixels;
	//Read the palettes (and their alpha masks) from the dat file
	public static boolean hasPalette= true;
	//Decode the pixel data from the dat file
	public static boolean decodePixels= true;
	public int frameCount;
	public int frameWidth;
	public int frameHeight;
	/**
	 * When set, these override frameWidth and frameHeight for each frame, and their length becomes
	 * frameCount.
	 */
	public byte[] frameWidths;
	public byte[] frameHeights;
	/**
	 * Per-frame position offsets inside the sheet, used when clipping.
	 */
	private int[] offsetX = null;
	private int[] offsetY = null;
	public Image[] images;
	public Image[] flippedImages;
	/**
	 * Cleared during loading if the flipped PNG can't be created.
	 */
	public boolean hasFlipped;
	public boolean useClip;
	private final int screenWidth=240;
	private final int screenHeight=320;
	public boolean loading=false;
	public boolean drawBackground=false;
	private String imageName; //The file path to the image
	/**
	 * Fill color for each frame when drawBackground is set, indexed by frame like frameWidths.
	 */
	public int[] colors;
	public int spacing=0;
	public int lineHeight = 0;

	public static boolean load_from_png = false;
	static public boolean debug_flag= false;

	public static int instance_count= 0;
	public static int total_count= 0;

	/**
	 * The int cast sign-extends a negative byte, but the nibble masks below still recover the same
	 * two values.
	 */
	public final void drawFrame(Graphics g,int i,int x,int y,int flipHV, byte align)
	{
		drawFrame(g, i,x,y, flipHV, (int)(align));
	}

	// align packs the horizontal alignment in the high nibble and the vertical one in the low nibble
	private final void drawFrame(Graphics g, int i,int x,int y, int flipHV, int align)
	{
		// Negative indices draw nothing, and indices past the end clamp to the last frame.
		if(i<0){
			return;
		}
		if(i>frameCount-1)
			i=frameCount-1;
		// For example, align 0x12 gives horizontal 1 (center) and vertical 2 (bottom); 0 in either
		// nibble means left or top.
		byte horizontal=(byte)((align>>4)&0X0F);
		byte vertical=(byte)(align&0X0F);

		int anchor_h = Graphics.LEFT;
		int anchor_v = Graphics.TOP;

		// Updates the shared frameWidth and frameHeight to this frame's size, which the alignment
		// and clip math below reads.
		if (frameWidths!=null) {
			this.frameWidth=frameWidths[i];
		}
		if (frameHeights!=null) {
			this.frameHeight=frameHeights[i];
		}

		if (!useClip) {
			if (horizontal == 1) {
				anchor_h = Graphics.HCENTER;
			} else if (horizontal == 2) {
				anchor_h = Graphics.RIGHT;
			}

			if (vertical == 1) {
				anchor_v = Graphics.VCENTER;
			} else if (vertical == 2) {
				anchor_v = Graphics.BOTTOM;
			}
		} else {
			// With clipping the whole sheet is drawn, so x and y are moved to the frame's top-left
			// by hand. For example, width 20 centered at x 100 gives x 90.
			if (horizontal == 1) {
				x -= frameWidth >> 1;
			} else if (horizontal == 2) {
				x -= frameWidth;
			}

			if (vertical == 1) {
				y -= frameHeight >> 1;
			} else if (vertical == 2) {
				y -= frameHeight;
			}
		}

		// Fills a strip of frame height plus lineHeight beside the frame. When right-aligned it
		// fills from 0 to x minus width and spacing; otherwise it fills from the frame's right
		// side to the screen width. Centered alignment skips this, and it needs colors,
		// frameWidths and frameHeights set.
		if( drawBackground && horizontal!=1 && vertical!=1){
			g.setColor(colors[i]);
	        if (horizontal == 2) {
	        	int width = x - (frameWidths[i]+spacing);
	        	g.fillRect(0, y-frameHeights[i], width, frameHeights[i]+lineHeight);
	        } else {
	        	g.fillRect(x + (frameWidths[i]-spacing), y-frameHeights[i], screenWidth, frameHeights[i]+lineHeight);
	        }
		}

		try{
			// A flip value of 1 draws like 0, unflipped; any other nonzero value uses the flipped
			// image when one exists.
			if (flipHV == 1)
				flipHV = 0;
			if (!useClip) {
				if (flipHV != 0 && hasFlipped) {
					g.drawImage(flippedImages[ i ], x, y, anchor_h | anchor_v);
				} else {
					g.drawImage(images[ i ], x, y, anchor_h | anchor_v);
				}
			} else {
				// Clips to the frame's rectangle and draws the sheet shifted back by the frame's
				// sheet position, so only that frame shows. The clip is then reset to the full
				// 240x320 screen.
				g.setClip(x, y, frameWidth, frameHeight);
				if (flipHV != 0 && hasFlipped) {
					g.drawImage(images[ 1 ], x-offsetX[ i ], y-offsetY[ i ], Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(images[ 0 ], x-offsetX[ i ], y-offsetY[ i ], Graphics.TOP|Graphics.LEFT);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		} catch (Exception e){}
	}

	private static final void skipBytes(InputStream ins, int len) throws IOException {
		// Reads one byte at a time. Past end of stream read returns -1, which readBytes stores as
		// 0xFF.
		for (int i = 0; i < len; i++) ins.read();
	}

	private static final void readBytes(InputStream ins, byte[] dest) throws IOException {
		for (int i = 0; i < dest.length; i++) dest[i] = (byte)ins.read();
	}

	/**
	 * Always loads as a PNG sheet with clipping and palette index 0; the color argument isn't
	 * used.
	 */
	public FrameSheet(String aFrameSheetName, int frm,int columns, int wid, int hig,   byte[] anchoFrames,  byte[] altoFrames, boolean hasFlip, byte[] color )
	{
		load(aFrameSheetName,0,frm,columns,  wid, hig,  anchoFrames,  altoFrames, hasFlip, false, true);
	}

	public void load(String aFrameSheetName,int offset, int frm,int columns, int wid, int hig,   byte[] anchoFrames,  byte[] altoFrames, boolean hasFlip, boolean separado, boolean clip )	{
		// load_from_png is static, so each load sets it for every instance. separado selects the
		// .dat path, where offset is the 1-based palette to keep.
		load_from_png = true;
		if(separado){
			load_from_png = false;
		}

		// Collects garbage first, so the free-memory reading before and after the load is less
		// affected by earlier garbage.
		System.gc();

		//check how much memory the image uses
		long memoria1= Runtime.getRuntime().freeMemory();


		//report on load time
		startTime = System.currentTimeMillis();


		try {
			if(load_from_png)
				imageName = "/brirolio/png/" + aFrameSheetName;
			else
				imageName = "" + aFrameSheetName + " " + offset;

			//I add flipped images
			hasFlipped = hasFlip;
			useClip = clip;

			frameWidths = anchoFrames;
			frameHeights = altoFrames;

			frameCount = frm;
			frameWidth = wid;
			frameHeight = hig;

			int transparentIndex = -1;

			if(!load_from_png){
				InputStream ins = this.getClass().getResourceAsStream("/brirolio/png/" + aFrameSheetName + ".dat");
				try {
					transparentIndex =	readFrameIndex(ins, offset);
				} finally {
					if (ins != null) ins.close();
				}
			}
			loadImages(transparentIndex, columns, useClip);

			loadTime = System.currentTimeMillis()-startTime;
			long memoria2= Runtime.getRuntime().freeMemory();

			System.out.println("creado mclip " + imageName + " tradicional; memoria empleada: " + ((memoria1-memoria2)/8));

		} catch (Exception e) {
			System.out.println("Problema al cargarImagen sin tintados con nombre " + imageName + " " + e);
		}
	}

	private final void loadImages(int transparentIndex, int columns, boolean clip) {
		try {
			Image imageAux = null;
			int col=0;
			int vectorPositionX=0;
			int vectorPositionY=0;
			int rowMaxHeight=0;

			if(this.load_from_png){
				try{
					imageAux = Image.createImage(this.imageName+".png");
				} catch(Exception e) {
                    imageAux = null;
					System.out.println("error cargandoimg " + this.imageName + ".png");
				}
			}

			// frameCount comes from the width list, else from the height list, else stays as
			// passed.
			if(frameWidths!=null){
				frameCount= frameWidths.length;
			}else if(frameHeights!=null){
				frameCount= frameHeights.length;
			}
			if(!clip){
				images = new Image[ frameCount ];
				if (hasFlipped) {
					flippedImages = new Image[ frameCount ];
				} else {
					flippedImages = null;
				}
			}else{
				int numImages = 1;
				if(hasFlipped){
					numImages = 2;
				}
				images = new Image[ numImages ];
				offsetX = new int[ frameCount ];
				offsetY = new int[ frameCount ];
			}
			// Lays frames out left to right, wrapping after the given number of columns, and each
			// row is as tall as its tallest frame. For example, columns 2 with widths 10, 12, 8
			// and heights 5, 7, 6 puts the frames at (0,0), (10,0) and (0,7).
			for (int i=0 ;i<frameCount;i++){
				if(frameWidths!=null){
						frameWidth=frameWidths[i];
				}
				if(frameHeights!=null){
						frameHeight=frameHeights[i];
				}
				if(clip){
					offsetX[i] = vectorPositionX;
					offsetY[i] = vectorPositionY;
				}
				//un frame más por coordenadas
				vectorPositionX=vectorPositionX+frameWidth;
				rowMaxHeight= Math.max(rowMaxHeight, frameHeight);
				if (col<columns-1){
					col++;
				}else{
					vectorPositionX=0;
					vectorPositionY=vectorPositionY+rowMaxHeight;
					col=0;
					rowMaxHeight=0;
				}
			}

			//inserta imagen y la par tida
			if (clip) {
				if(load_from_png){
					images[0] = imageAux;
				}

				// If no _f.png exists, flipping is turned off, so drawFrame falls back to the
				// plain sheet.
				if(hasFlipped) {
					try {
						if (load_from_png) {
							images[1] = Image.createImage(this.imageName+"_f.png");
						}
					} catch (Exception e) {
						hasFlipped = false;
						images[1] = null;
					}
				}
			}
			loading = false;
			System.gc();
		} catch(RuntimeException e){
			System.out.println("petando en MClipSinTintados");
			e.printStackTrace();
		}
   }

	/**
	 * Set from the first .dat byte; a value of 1 means the pixel block is RLE-packed.
	 */
	private static boolean packedData;

	/**
	 * The .dat layout is a flag byte, a palette count, big-endian 16-bit width and height, a
	 * 32-bit packed length, and the pixels. Then, per palette, come a color count, three bytes per
	 * color, a mask length and the mask. paletteIndex is 1-based: only that palette and its mask
	 * are kept, and reading stops after them. The method returns the first zero mask entry, or -1.
	 */
	private final static int readFrameIndex(InputStream ins, int paletteIndex) throws IOException {
		int transparentIndex = -1; //index of the first transparent palette entry, or -1
		// With both decoding and palettes off, nothing is read and the mask left by an earlier
		// load is searched.
		if (!decodePixels && !hasPalette) {
			//if skipping pixels and palette, read the mask to find alloc.
			return firstTransparentEntry();
		}
		packedData = (ins.read() == 1);         //read/skip bytes unpakd/pakd
		byte numPals = (byte) ins.read();       //read/skip num palettes
		sheetWidth = (ins.read() << 8 | ins.read());    //read the sheet width
		sheetHeight = (ins.read() << 8 | ins.read());   //read the sheet height
		int lengthPixels = ins.read() << 24 | ins.read() << 16 | ins.read() << 8 | ins.read();//read/skip the pixels
		byte[] rawData = null;
		// Pixels are decoded to one byte per pixel, or skipped by the packed length or by width
		// times height.
		if (decodePixels) {
			pixels = new byte[ sheetWidth * sheetHeight ];
			if (packedData) {
				rawData = new byte[ lengthPixels ];
				readBytes(ins, rawData);
				decodeRle(rawData, pixels);
				rawData = null;
			} else {
				readBytes(ins, pixels);
			}
		} else {
			if (packedData) {
				skipBytes(ins, lengthPixels);
			} else {
				skipBytes(ins, sheetWidth * sheetHeight);
			}
		}

		if (hasPalette) {

			//read/skip palettes
			for (int j = 0; j < numPals; j++) {
				//numofcolors
				int numColors = ins.read();
				if (paletteIndex == j + 1) {
					palette = new byte[ numColors * 3 ];
					readBytes(ins, palette);
				} else {
					skipBytes(ins, numColors * 3);
				}

				// Holds the mask length until the end, where a positive value is replaced by the
				// first transparent entry.
				transparentIndex = ins.read(); //the alpha mask length, until the search below
				if (paletteIndex == j + 1) {
					if (transparentIndex != 0) {
						alphaMask = new byte[ transparentIndex ];

						readBytes(ins, alphaMask);
						break;
					} else {
						transparentIndex = -1;
						break;
					}
				} else {
					if (transparentIndex > 0) {
						skipBytes(ins, transparentIndex);
					}
				}
			}
		}
		rawData = null;
		if (transparentIndex > 0) {
			transparentIndex = firstTransparentEntry();
		} else {
			//no hay máscara de transparencia, todo es pintable
			alphaMask= new byte[ palette.length  ];
			for (int jx= 0; (jx<alphaMask.length); jx++){
				alphaMask[jx]= (byte)0xFF;
			}
			transparentIndex=-1;
		}
		return transparentIndex;
	}

	// the first transparent palette entry of the alpha mask, or -1
	private static final int firstTransparentEntry() {
		// Scans downward and keeps overwriting, so the lowest zero index wins; a mask of FF, 00,
		// FF, 00 gives 1.
		int transparentIndex = -1;
		for (int jx = (alphaMask.length - 1); (jx >= 0); jx--) {
			if (alphaMask[ jx ] == 0) {
				transparentIndex = jx;
			}
		}
		return transparentIndex;
	}

	/**
	 * Each header byte's top bit picks the mode and its low 7 bits give a count n. A set bit
	 * repeats the next byte n times; a clear bit copies the next n bytes. For example, 83 05 02 07
	 * 09 yields 05 05 05 07 09.
	 */
	private static final void decodeRle(byte[] packed, byte[] pixels) {
		int pos = 0;
		int pixelPos = 0;
		int rlchead;
		int rldflag;
		int rldata;
		int rldi;

	 	for (pos = 0; pos < packed.length; pos++) {
	 		rlchead = packed[pos++] & 0xFF;
	 		rldflag = rlchead >> 0x07;
	 		rldata = rlchead & 0x7F;
	 		if (rldflag == 1) {
	 			for (rldi = 0; rldi < rldata; rldi++) pixels[pixelPos++] = packed[pos];
	 		} else {
	 			for (rldi = 0; rldi < rldata; rldi++) pixels[pixelPos++] = packed[pos++];
	 			// Steps back one so that the loop's own increment lands on the next header byte.
	 			pos--;
	 		}
	 	}
	}

}

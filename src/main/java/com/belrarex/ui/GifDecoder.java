/*
 * Decodes a whole GIF stream into a list of full-canvas Android bitmaps, each with a delay, plus a
 * loop count. read() resets state and parses the header and logical screen. readContents() then
 * walks the blocks: graphic-control extensions set transparency, delay and disposal for the next
 * image, and each image goes through readImage(). readImage() picks a colour table, runs
 * decodeLzw() into the shared pixels buffer, and calls composeFrame() to draw the frame over
 * whatever the previous frame's disposal left behind. clearFrameState() hands the finished frame's
 * rectangle and disposal on to the next frame. readByte() sets status to 1 when the stream throws,
 * readBlock() does so when a sub-block comes up short, and readContents() stops once hasError() is
 * true.
 */
package com.belrarex.ui;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder {
	/**
	 * 0 means no error so far; 1 marks malformed or truncated data and 2 a null stream, as
	 * returned by read().
	 */
	protected int status;

	protected InputStream input;

	protected int logicalWidth; 
	protected int logicalHeight;

	protected boolean hasGlobalColorTable; 
	protected int globalColorTableSize;  

	protected int[] globalColorTable; 
	protected int[] localColorTable; 
	/**
	 * Points at either the global table or the current frame's local table, so it may alias
	 * globalColorTable while readImage() temporarily zeroes its transparent entry.
	 */
	protected int[] activeColorTable; 

	protected int backgroundIndex; 
	protected int backgroundColor; 
	protected int previousBackgroundColor; 
	protected int aspectRatio;

	protected boolean hasLocalColorTable;
	protected int localColorTableSize;
	protected boolean interlaced;

	protected int frameLeft; 
	protected int frameTop;
	protected int frameWidth;
	protected int frameHeight; 
	/**
	 * Rectangle of the last completed frame, kept by clearFrameState() so that composeFrame() can
	 * clear it for disposal method 2 while drawing the next frame.
	 */
	protected int savedFrameLeft; 
	protected int savedFrameTop;
	protected int savedFrameWidth;
	protected int savedFrameHeight;

	protected Bitmap currentFrame;
	/**
	 * Canvas of the last completed frame; it is the starting image for the next composeFrame()
	 * unless disposal 3 replaces it.
	 */
	protected Bitmap previousImage;

	protected int frameCount;
	protected Vector frames; 
	/**
	 * Replaced by the application extension's loop count; a value of 0 there makes GifImageView
	 * repeat without end.
	 */
	protected int loopCount = 1; 
	/**
	 * Colour-table indices of the current frame, one byte per pixel, row after row, filled by
	 * decodeLzw(); reused across frames and only ever grown.
	 */
	protected byte[] pixels; 

	/**
	 * LZW dictionary: entry n holds the code of its prefix string and one suffix byte; 4096
	 * entries cover every 12-bit code.
	 */
	protected short[] prefixTable; 
	protected byte[] suffixTable; 
	/**
	 * Holds one decoded string back-to-front; decodeLzw() pops one byte per output pixel.
	 */
	protected byte[] pixelStack; 

	/**
	 * A sub-block length byte is at most 255, so 256 bytes always hold one block.
	 */
	protected byte[] blockBuffer = new byte[256]; 
	protected int blockSize = 0; 

	/**
	 * Set by readGraphicControl() for the next image only; clearFrameState() moves it to
	 * pendingDisposal and resets it to 0.
	 */
	protected int disposalMethod = 0;
	/**
	 * Disposal of the previous frame, applied at the start of composeFrame(); 0 means there is
	 * nothing to undo, as for the first frame.
	 */
	protected int pendingDisposal = 0;
	protected boolean hasTransparency = false;
	protected int delay = 0; 
	protected int transparentIndex; 

	public GifDecoder() {
	}

	/**
	 * Returns frame n's delay in milliseconds, or -1 when n lies outside 0..frameCount-1; it also
	 * overwrites the delay field.
	 */
	public int getDelay(int n) {
		delay = -1;
		if ((n >= 0) && (n < frameCount)) {
			delay = ((GifFrame) frames.elementAt(n)).delay;
		}
		return delay;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getLoopCount() {
		return loopCount;
	}

	protected void composeFrame() {
		// Starts from a fully transparent canvas (all zeros), which is what the first frame sees,
		// and also disposal 3 when there is no earlier frame.
		int[] dest = new int[logicalWidth * logicalHeight];
		if (pendingDisposal > 0) {
			// Disposal 3 restores the image from before the previous frame. frameCount already
			// counts the current frame, so with frameCount 4 (composing index 3) n is 2 and
			// getFrame(1) is used; with n of 0 or less nothing is restored.
			if (pendingDisposal == 3) {
				int n = frameCount - 2;
				if (n > 0) {
					previousImage = getFrame(n - 1);
				} else {
					previousImage = null;
				}
			}
			if (previousImage != null) {
				previousImage.getPixels(dest, 0, logicalWidth, 0, 0,
						logicalWidth, logicalHeight);
				// Disposal 2 clears the previous frame's rectangle to its background colour, or to
				// transparent 0 when the current frame uses transparency. Rows below the canvas
				// end the loop, and each row is clipped at the right edge: with width 100, left 90
				// and width 20, k falls from 110 to 100 on row 0.
				if (pendingDisposal == 2) {
					int c = 0;
					if (!hasTransparency) {
						c = previousBackgroundColor;
					}
					for (int i = 0; i < savedFrameHeight; i++) {
						int line = savedFrameTop + i;
						if (line >= logicalHeight) {
							break;
						}
						if (savedFrameLeft >= logicalWidth) {
							break;
						}
						int j = line * logicalWidth + savedFrameLeft;
						int k = j + savedFrameWidth;
						int rowEnd = (line + 1) * logicalWidth;
						if (k > rowEnd) {
							k = rowEnd;
						}
						for (int index = j; index < k; index++) {
							dest[index] = c;
						}
					}
				}
			}
		}
		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i = 0; i < frameHeight; i++) {
			int line = i;
			if (interlaced) {
				if (iline >= frameHeight) {
					pass++;
					switch (pass) {
					case 2:
						iline = 4;
						break;
					case 3:
						iline = 2;
						inc = 4;
						break;
					case 4:
						iline = 1;
						inc = 2;
						break;
					default:
						break;
					}
				}
				line = iline;
				iline += inc;
			}
			// Offsets the row by the frame's top edge; lines below the canvas are skipped, and the
			// span is clipped at the canvas's right edge.
			line += frameTop;
			if (line < logicalHeight) {
				int k = line * logicalWidth;
				int dx = k + frameLeft; 
				int dlim = dx + frameWidth;
				if ((k + logicalWidth) < dlim) {
					dlim = k + logicalWidth;
				}
				// pixels is in stream order, so source row i always starts at i * frameWidth,
				// whatever line it lands on.
				int sx = i * frameWidth; 
				while (dx < dlim) {
					int index = ((int) pixels[sx++]) & 255;
					int c = activeColorTable[index];
					// Zero is how readImage() marks the transparent colour, so those pixels keep
					// what the disposal step left underneath.
					if (c != 0) {
						dest[dx] = c;
					}
					dx++;
				}
			}
		}
		// The composed canvas replaces the blank bitmap that readImage() created.
		currentFrame = Bitmap.createBitmap(dest, logicalWidth, logicalHeight,
				Bitmap.Config.ARGB_4444);
	}

	/**
	 * Wraps n modulo frameCount, so any non-negative index maps to a frame; returns null before
	 * any frame is decoded.
	 */
	public Bitmap getFrame(int n) {
		Bitmap im = null;
		if (frameCount > 0) {
			im = ((GifFrame) frames.elementAt(n % frameCount)).image;
		}
		return im;
	}

	/**
	 * Decodes the whole stream synchronously and returns the status: 0 on success, 1 for bad or
	 * truncated data, 2 for a null stream. The stream is closed afterwards, and a failure to close
	 * is ignored.
	 */
	public int read(InputStream inputStream) {
		init();
		if (inputStream != null) {
			input = inputStream;
			readHeader();
			if (!hasError()) {
				readContents();
				if (frameCount < 0) { 
					status = 1;
				}
			}
		} else {
			status = 2;
		}
		try {
			inputStream.close();
		} catch (Exception e) {
		}
		return status;
	}

	protected void decodeLzw() {
		int npix = frameWidth * frameHeight;
		int available, clear, code_mask, code_size, end_of_information, in_code, old_code, bits, code, count, i, datum, data_size, first, top, bi, pi;
		if ((pixels == null) || (pixels.length < npix)) {
			pixels = new byte[npix]; 
		}
		if (prefixTable == null) {
			prefixTable = new short[4096];
		}
		if (suffixTable == null) {
			suffixTable = new byte[4096];
		}
		if (pixelStack == null) {
			pixelStack = new byte[4097];
		}
		// The minimum code size sets the fixed codes. With data_size 8, clear is 256,
		// end-of-information is 257, the first free dictionary slot is 258, and codes start out 9
		// bits wide.
		data_size = readByte();
		clear = 1 << data_size;
		end_of_information = clear + 1;
		available = clear + 2;
		old_code = -1;
		code_size = data_size + 1;
		code_mask = (1 << code_size) - 1;
		// Codes below clear stand for themselves as single bytes.
		for (code = 0; code < clear; code++) {
			prefixTable[code] = 0; 
			suffixTable[code] = (byte) code;
		}
		datum = bits = count = first = top = pi = bi = 0;
		for (i = 0; i < npix;) {
			// A new code is decoded only when the stack of pending bytes is empty; otherwise the
			// loop just pops the next byte.
			if (top == 0) {
				// Codes are packed least significant bit first across sub-blocks, so bytes are
				// added above the bits still held in datum until a whole code is available.
				if (bits < code_size) {
					if (count == 0) {
						count = readBlock();
						// Running out of sub-blocks ends decoding, and the rest of the buffer is
						// zero-filled below.
						if (count <= 0) {
							break;
						}
						bi = 0;
					}
					datum += (((int) blockBuffer[bi]) & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;
					// A code beyond the next free slot cannot be valid, and end-of-information
					// ends the image.
					if ((code > available) || (code == end_of_information)) {
					break;
				}
				// Clear resets the code width and forgets all added entries; their slots are
				// overwritten as new codes are added.
				if (code == clear) {
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available = clear + 2;
					old_code = -1;
					continue;
				}
				// The first code after a clear is output as it is, and it has no predecessor to
				// extend the dictionary with.
				if (old_code == -1) {
					pixelStack[top++] = suffixTable[code];
					old_code = code;
					first = code;
					continue;
				}
				in_code = code;
				// A code not yet in the dictionary stands for the previous string plus that
				// string's first byte.
				if (code == available) {
					pixelStack[top++] = (byte) first;
					code = old_code;
				}
				// Walks the prefix chain, pushing suffixes so the string comes out back-to-front,
				// and stops at a root code.
				while (code > clear) {
					pixelStack[top++] = suffixTable[code];
					code = prefixTable[code];
				}
				first = ((int) suffixTable[code]) & 0xff;
				// A full 4096-entry dictionary stops decoding.
				if (available >= 4096) {
					break;
				}
				pixelStack[top++] = (byte) first;
				prefixTable[available] = (short) old_code;
				suffixTable[available] = (byte) first;
				available++;
				// Widens codes by one bit when the next free slot reaches the current maximum; at
				// 512, for example, a 9-bit mask of 511 becomes 1023. The width never goes past 12
				// bits.
				if (((available & code_mask) == 0) && (available < 4096)) {
					code_size++;
					code_mask += available;
				}
				old_code = in_code;
			}
			// Pops one byte per pixel, which turns the stacked string back into stream order.
			top--;
			pixels[pi++] = pixelStack[top];
			i++;
		}
		// Pixels the data never reached are set to index 0.
		for (i = pi; i < npix; i++) {
			pixels[i] = 0; 
		}
	}

	protected boolean hasError() {
		return (status != 0);
	}

	/**
	 * Resets the status, frame list and colour tables so that one decoder can read a fresh stream.
	 */
	protected void init() {
		status = 0;
		frameCount = 0;
		frames = new Vector();
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * Returns the next byte (0-255), or -1 at end of stream; only an exception sets status to 1,
	 * and then 0 is returned.
	 */
	protected int readByte() {
		int curByte = 0;
		try {
			curByte = input.read();
		} catch (Exception e) {
			status = 1;
		}
		return curByte;
	}

	/**
	 * Reads one length-prefixed sub-block into blockBuffer and returns its byte count; a length of
	 * 0 is the terminator and returns 0. InputStream.read may return fewer bytes than asked, hence
	 * the loop, and a short block sets status to 1.
	 */
	protected int readBlock() {
		int n = 0;
		blockSize = readByte();
		if (blockSize > 0) {
			try {
				int count = 0;
				while (n < blockSize) {
					count = input.read(blockBuffer, n, blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (n < blockSize) {
				status = 1;
			}
		}
		return n;
	}

	/**
	 * Reads ncolors RGB triples into opaque ARGB ints, so bytes FF 00 80 become 0xFFFF0080. The
	 * table always has 256 entries so that any byte index stays in bounds, and unused slots are 0.
	 * A short read sets status to 1 and returns null.
	 */
	protected int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			int count;
			while (n < nbytes && (count = input.read(c, n, nbytes - n)) != -1) {
				n += count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (n < nbytes) {
			status = 1;
		} else {
			tab = new int[256];
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = ((int) c[j++]) & 0xff;
				int g = ((int) c[j++]) & 0xff;
				int b = ((int) c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Dispatches on each block introducer until the trailer 0x3B or an error: 0x2C starts an
	 * image, 0x21 an extension whose label picks the handler, and any other byte is a format
	 * error.
	 */
	protected void readContents() {
		boolean done = false;
		while (!(done || hasError())) {
			int code = readByte();
			switch (code) {

			case 0x2C:
				readImage();
				break;

			case 0x21:
				code = readByte();
				switch (code) {

				case 0xf9:
					readGraphicControl();
					break;

				// Application extension: the first 11 bytes of its first sub-block identify it.
				// Only NETSCAPE2.0 is parsed; for any other, the remaining sub-blocks are skipped.
				case 0xff:
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++) {
						app += (char) blockBuffer[i];
					}
					if (app.equals("NETSCAPE2.0")) {
						readNetscapeExtension();
					} else
						skipBlocks(); 
					break;

				case 0xfe:
					skipBlocks(); 
					break;

				case 0x01:
					skipBlocks(); 
					break;

				default: 
					skipBlocks();
				}
				break;

			case 0x3b: 
				done = true;
				break;

			default:
				status = 1;
			}
		}
	}

	protected void readGraphicControl() {
		// Skips the block size byte. The packed byte holds the disposal method in bits 2-4 and the
		// transparency flag in bit 0.
		readByte(); 
		int packed = readByte(); 
		disposalMethod = (packed & 0x1c) >> 2; // disposal method
		// Disposal 0 (unspecified) is treated as 1, which leaves the frame in place.
		if (disposalMethod == 0) {
			disposalMethod = 1; 
		}
		hasTransparency = (packed & 1) != 0;
		// The delay is stored in hundredths of a second, so 10 becomes 100 ms.
		delay = readShort() * 10; 
		transparentIndex = readByte(); 
		// Consumes the block terminator.
		readByte(); 
	}

	/**
	 * Only the first three of the six signature bytes are checked. The background colour is looked
	 * up only when a global table was read without error.
	 */
	protected void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		if (!id.startsWith("GIF")) {
			status = 1;
			return;
		}
		readLogicalScreen();
		if (hasGlobalColorTable && !hasError()) {
			globalColorTable = readColorTable(globalColorTableSize);
			if (!hasError())
				backgroundColor = globalColorTable[backgroundIndex];
		}
	}

	protected void readImage() {
		frameLeft = readShort(); 
		frameTop = readShort(); 
		frameWidth = readShort();
		frameHeight = readShort();
		int packed = readByte();
		// Fields are read as unsigned 16-bit values, so a negative one means the stream ended. The
		// product check keeps frameWidth * frameHeight within int range for the pixel buffer.
		if (frameLeft < 0 || frameTop < 0 || frameWidth < 0
				|| frameHeight < 0
				|| (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
			status = 1;
			return;
		}
		hasLocalColorTable = (packed & 0x80) != 0; 
		// Packed bits 0-2 give the local table size; 3, for example, yields 2^4 = 16 colours.
		localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
		interlaced = (packed & 0x40) != 0; 
		if (hasLocalColorTable) {
			localColorTable = readColorTable(localColorTableSize);
			activeColorTable = localColorTable;
		} else {
			activeColorTable = globalColorTable;
			// When the background index equals transparentIndex, the background becomes
			// transparent 0 for a later disposal 2.
			if (backgroundIndex == transparentIndex) {
				backgroundColor = 0;
			}
		}
		int save = 0;
		// The transparent entry is zeroed so that composeFrame() skips it. It is restored after
		// composing because the global table is shared by later frames.
		if (hasTransparency && activeColorTable != null) {
			save = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0;
		}
		if (activeColorTable == null) {
			status = 1; 
		}
		if (hasError()) {
			return;
		}
		decodeLzw();
		// Consumes any remaining sub-blocks and the terminator after the image data.
		skipBlocks();
		if (hasError()) {
			return;
		}
		// Counted before composing, because composeFrame()'s disposal-3 lookup relies on
		// frameCount including this frame.
		frameCount++;
		currentFrame = Bitmap.createBitmap(logicalWidth, logicalHeight,
				Bitmap.Config.ARGB_4444);
		composeFrame();
		frames.addElement(new GifFrame(currentFrame, delay));
		if (hasTransparency) {
			activeColorTable[transparentIndex] = save;
		}
		// Must come after composing so that the next frame disposes of this one.
		clearFrameState();
	}

	protected void readLogicalScreen() {

		logicalWidth = readShort(); // logical screen size
		logicalHeight = readShort();
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0; 
		// Packed bits 0-2 give the global table size as 2 << n, so 7 gives 256.
		globalColorTableSize = 2 << (packed & 7);
		backgroundIndex = readByte(); 
		aspectRatio = readByte(); 
		// The canvas must be non-empty and its pixel count must fit in an int, since
		// composeFrame() allocates width * height ints.
		if (logicalWidth <= 0 || logicalHeight <= 0
				|| (long) logicalWidth * logicalHeight > Integer.MAX_VALUE) {
			status = 1;
		}
	}

	protected void readNetscapeExtension() {
		do {
			readBlock();
			// Sub-block id 1 carries a little-endian 16-bit loop count, so bytes 01 03 00 give 3;
			// sub-blocks are read until the terminator.
			if (blockBuffer[0] == 1) {
				int b1 = ((int) blockBuffer[1]) & 0xff;
				int b2 = ((int) blockBuffer[2]) & 0xff;
				loopCount = (b2 << 8) | b1;
			}
		} while ((blockSize > 0) && !hasError());
	}

	/**
	 * Little-endian: bytes 0x40 0x01 give 320.
	 */
	protected int readShort() {
		return readByte() | (readByte() << 8);
	}

	/**
	 * Moves this frame's disposal, rectangle, canvas and background into the fields that the next
	 * composeFrame() reads. It then resets the graphic-control values so they apply to one image
	 * only.
	 */
	protected void clearFrameState() {
		pendingDisposal = disposalMethod;
		savedFrameLeft = frameLeft;
		savedFrameTop = frameTop;
		savedFrameWidth = frameWidth;
		savedFrameHeight = frameHeight;
		previousImage = currentFrame;
		previousBackgroundColor = backgroundColor;
		disposalMethod = 0;
		hasTransparency = false;
		delay = 0;
		localColorTable = null;
	}

	/**
	 * Reads and discards sub-blocks until the zero-length terminator or an error.
	 */
	protected void skipBlocks() {
		do {
			readBlock();
		} while ((blockSize > 0) && !hasError());
	}

	/**
	 * Pairs a composed full-canvas bitmap with its delay in milliseconds.
	 */
	private static class GifFrame {
		public GifFrame(Bitmap im, int del) {
			image = im;
			delay = del;
		}

		public Bitmap image;
		public int delay;
	}

}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Sprite sheet: decodes a packed sprite resource and renders frames, piece
// groups, animations and bitmap-font text, colored through paletted frames.
final class SpriteSheet
{
	/**
	 * Shared decode target returned by decodeFrame, so each decode overwrites the previous frame's
	 * pixels. A frame's width times height must not exceed 3072, e.g. 64 by 48.
	 */
	static int[]		pixelBuffer = new int[3072];

	byte[]				frameSizes;			// 2 bytes/frame: width, height (0 = frame is empty)
	byte[]				groupPieceCounts;	// number of pieces in each group
	short[]				groupStarts;		// index of each group's first piece
	byte[]				groupBounds;		// 4 bytes/group: offset x, offset y, width, height
	byte[]				pieceData;			// 4 bytes/piece: frame index, offset x, offset y, flags
	byte[]				animFrameCounts;	// number of frames in each animation
	short[]				animStarts;			// index of each animation's first frame
	byte[]				frameInfo;			// 5 bytes/animation frame: group index, parameter, offset x, offset y, flags
	int[][]				remapTables;
	int					activeRemap;
	int[][]				palettes;
	int					paletteCount;
	int					currentPalette;
	boolean				hasAlpha;
	short				format;
	byte[]				pixels;
	short[]				pixelOffsets;

	Image[][] imageCache;

	final void load(byte[] pReadBuffer) {
		int pReadPos = 0;
		short pieceCount;

		try	{
			System.gc();

			// The frame count sits at offset 6; the frame sizes follow the 8-byte header.
			pReadPos = 8;
			// Counts are 16-bit little-endian: bytes 0x10, 0x02 give 528. The short cast turns
			// counts of 0x8000 and up negative, so they are treated as absent.
			short frameCount = (short) ((pReadBuffer[6] & 0xFF) + ((pReadBuffer[7] & 0xFF) << 8));
			if (frameCount > 0) {
				this.frameSizes = new byte[frameCount << 1];
				System.arraycopy(pReadBuffer, 8, this.frameSizes, 0, this.frameSizes.length);
				pReadPos = 8 + this.frameSizes.length;
			}

			// Piece data, 4 bytes per piece.
			if ((pieceCount = (short) ((pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8))) > 0) {
				this.pieceData = new byte[pieceCount << 2];
				System.arraycopy(pReadBuffer, pReadPos, this.pieceData, 0, this.pieceData.length);
				pReadPos += this.pieceData.length;
			}

			// Group definitions, followed by the group bounds.
			short groupCount;
			if ((groupCount = (short) ((pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8))) > 0) {
				this.groupPieceCounts = new byte[groupCount];
				this.groupStarts = new short[groupCount];

				for (int i = 0; i < groupCount; i++) {
					this.groupPieceCounts[i] = pReadBuffer[pReadPos++];
					// Each group record is 4 bytes: piece count, a skipped byte, then the 16-bit
					// first-piece index.
					pReadPos++;
					this.groupStarts[i] = (short) ((pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8));
				}

				int boundsLength = groupCount << 2;
				this.groupBounds = new byte[boundsLength];
				for (int i = 0; i < boundsLength; i++) {
					this.groupBounds[i] = pReadBuffer[pReadPos++];
				}
			}

			// Animation frames, 5 bytes per frame.
			short animFrameTotal;
			if ((animFrameTotal = (short) ((pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8))) > 0) {
				this.frameInfo = new byte[animFrameTotal * 5];
				System.arraycopy(pReadBuffer, pReadPos, this.frameInfo, 0, this.frameInfo.length);
				pReadPos += this.frameInfo.length;
			}

			// Animation definitions.
			short animCount;
			if ((animCount = (short) ((pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8))) > 0) {
				this.animFrameCounts = new byte[animCount];
				this.animStarts = new short[animCount];

				for (int i = 0; i < animCount; i++) {
					this.animFrameCounts[i] = pReadBuffer[pReadPos++];
					// Same 4-byte layout as the group records.
					pReadPos++;
					this.animStarts[i] = (short) ((pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8));
				}
			}

			// A sheet without frames stops here, so palettes, pixels, pixelOffsets and remapTables
			// stay null.
			if (frameCount <= 0) {
				System.gc();
				return;
			}

			// Palettes
			pReadPos += 2;
			this.paletteCount = pReadBuffer[pReadPos++] & 0xFF;
			int paletteSize = pReadBuffer[pReadPos++] & 0xFF;
			// Sixteen palette slots are fixed; a palette count above 16 throws and ends the load
			// through the catch below.
			this.palettes = new int[16][];
			for (int paletteScheme = 0; paletteScheme < this.paletteCount; paletteScheme++) {
				this.palettes[paletteScheme] = new int[paletteSize];
				for (int schemeEntry = 0; schemeEntry < paletteSize; schemeEntry++) {
					// Entries are little-endian ARGB: bytes 00 00 FF FF give 0xFFFF0000. One
					// non-opaque entry in any palette sets hasAlpha for the whole sheet.
					int color = (pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8) + ((pReadBuffer[pReadPos++] & 0xFF) << 16) + ((pReadBuffer[pReadPos++] & 0xFF) << 24);
					if ((color & 0xFF000000) != 0xFF000000)
						this.hasAlpha = true;
					this.palettes[paletteScheme][schemeEntry] = color;
				}
			}

			this.format = (short) ((pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8));

			if (frameCount > 0) {
				this.pixelOffsets = new short[frameCount];
				int total = 0;
				int scanPos = pReadPos;
				// First determine each frame's offset and the total pixel bytes,
				for (int i = 0; i < frameCount; i++) {
					short length = (short) ((pReadBuffer[scanPos++] & 0xFF) + ((pReadBuffer[scanPos++] & 0xFF) << 8));
					// Offsets are stored as shorts and read back with & 0xFFFF, so all frame data
					// together must stay within 65535 bytes.
					this.pixelOffsets[i] = (short) total;
					scanPos += length;
					total += length;
				}

				this.pixels = new byte[total];
				// ... then copy the frames into that buffer.
				for (int i = 0; i < frameCount; i++) {
					short length = (short) ((pReadBuffer[pReadPos++] & 0xFF) + ((pReadBuffer[pReadPos++] & 0xFF) << 8));
					System.arraycopy(pReadBuffer, pReadPos, this.pixels, this.pixelOffsets[i] & 0xFFFF, length);
					pReadPos += length;
				}
			}

			this.remapTables = new int[16][];
			// -1 means drawFrame uses frame indices unchanged.
			this.activeRemap = -1;

			System.gc();
		} catch (Exception e) {}
	}

	/**
	 * lastFrame is the last frame index, inclusive, not a count; -1 means up to the last frame. A
	 * srcSet of 0 or more shares that set's already built Images; a negative srcSet decodes the
	 * frames with destSet's palette.
	 */
	final void buildImages(int destSet, int startFrame, int lastFrame, int srcSet) {
		if (this.frameSizes == null)
			return;

		int iFrame;

		/* Handle params */
		if (lastFrame == -1)
			lastFrame = (this.frameSizes.length >> 1) - 1;

		/* Prepare image cache for destination paletteset */
		if (this.imageCache == null)
			this.imageCache = new Image[this.paletteCount][];
		// The cache has one row per palette, so destSet must be below paletteCount as read at
		// load.
		if (this.imageCache[destSet] == null)
			this.imageCache[destSet] = new Image[this.frameSizes.length >> 1];

		/* Either reuse the cache or create it */
		if (srcSet >= 0) {
			/* Sharing cache: Just copy the Images from the src paletteset */
			for (int i = startFrame; i <= lastFrame; i++) {
				this.imageCache[destSet][i] = this.imageCache[srcSet][i];
			}
		} else {
			/* Save current paletteset and change to new set */
			int saveSet = this.currentPalette;
			// decodeFrame reads currentPalette, so it is switched for the loop and restored after.
			this.currentPalette = destSet;
			System.gc();

			int fWidth, fHeight;
			int[] framePx;

			for (int i = startFrame; i <= lastFrame; i++) {
				fWidth = this.frameSizes[(iFrame = i << 1)] & 0xFF;
				fHeight = this.frameSizes[iFrame + 1] & 0xFF;
				if (fWidth > 0 && fHeight > 0 && (framePx = this.decodeFrame(i)) != null) {
					// Test if sprite has alpha
					boolean hasAlpha = false;
					// Alpha is tested per frame, so frames using only opaque entries become opaque
					// images even when the palette has translucent ones.
					int count = fWidth * fHeight;
					for (int j = 0; j < count; j++) {
						if ((framePx[j] & 0xFF000000) != 0xFF000000) {
							hasAlpha = true;
							break;
						}
					}

					// createRGBImage copies the pixels, so the shared buffer can be reused for the
					// next frame.
					this.imageCache[destSet][i] = Image.createRGBImage(framePx, fWidth, fHeight, hasAlpha);
				}
			}
			System.gc();
			this.currentPalette = saveSet;
		}

		System.gc();
	}

	/**
	 * src holds 4-byte pairs of 16-bit little-endian frame indices, destination first: bytes 05 00
	 * 02 00 give destSet frame 5 the Image of srcSet frame 2. Both cache rows must already exist.
	 */
	final void copyImageRefs(int destSet, int srcSet, byte[] src) {
		int src1, dst, srcIdx;

		for (srcIdx = 0; srcIdx < src.length;) {
			dst = (src[srcIdx++] & 0xFF) + ((src[srcIdx++] & 0xFF) << 8);
			src1 = (src[srcIdx++] & 0xFF) + ((src[srcIdx++] & 0xFF) << 8);

			this.imageCache[destSet][dst] = this.imageCache[srcSet][src1];
		}
		System.gc();
	}

	final int getAnimFrameParam(int anim, int frameIdx) {
		return this.frameInfo[(this.animStarts[anim] + frameIdx) * 5 + 1] & 0xFF;
	}

	final int getAnimFrameCount(int anim) {
		return this.animFrameCounts[anim] & 0xFF;
	}

	private int getGroupPieceCount(int group) {
		return this.groupPieceCounts[group] & 0xFF;
	}

	final void computeAnimFrameBounds(int[] rect, int anim, int frameIdx, int originX, int originY, int dir, int posX, int posY) {
		int frameBase;
		int group;

		frameBase = (this.animStarts[anim] + frameIdx) * 5;
		// Record byte 4 supplies the top two bits of the group index, as in drawPiece. Its low 4
		// bits are flip flags XORed into dir, so a flipped frame inside a flipped animation draws
		// unflipped.
		group = (this.frameInfo[frameBase] & 0xFF) | ((this.frameInfo[frameBase + 4] & 0xC0) << 2);

		// bit 5: apply the animation frame's own offset
		if ((dir & 0x20) != 0) {
			if ((dir & 1) != 0)
				posX += this.frameInfo[frameBase + 2];
			else
				posX -= this.frameInfo[frameBase + 2];

			if ((dir & 2) != 0)
				posY += this.frameInfo[frameBase + 3];
			else
				posY -= this.frameInfo[frameBase + 3];
		}

		this.computeFrameBounds(rect, group, originX, originY, dir ^ (this.frameInfo[frameBase + 4] & 0x0F), posX, posY);
	}

	/**
	 * group indexes groupBounds, 4 bytes per group. The result is left, top, right, bottom,
	 * with positions scaled by 256 and taken from originX and originY. Offset x -4, width 16
	 * and posX 10 unflipped give x 14, rect[0] = originX - 3584 and rect[2] = rect[0] + 4096.
	 */
	final void computeFrameBounds(int[] rect, int group, int originX, int originY, int dir, int posX, int posY) {
		int frame;
		int ofsX, ofsY, width, height;

		int x, y;

		frame = group << 2;
		ofsX = this.groupBounds[frame++];
		ofsY = this.groupBounds[frame++];
		width = this.groupBounds[frame++] & 0xFF;
		height = this.groupBounds[frame] & 0xFF;

		if ((dir & 1) != 0)
			x = posX + (ofsX + width);
		else
			x = posX - ofsX;

		if ((dir & 2) != 0)
			y = posY + (ofsY + height);
		else
			y = posY - ofsY;

		rect[0] = originX - (x << 8);
		rect[1] = originY - (y << 8);
		rect[2] = rect[0] + (width << 8);
		rect[3] = rect[1] + (height << 8);
	}

	/**
	 * Same 256 scaling, but here frameIdx indexes frameSizes and the rectangle starts at originX,
	 * originY.
	 */
	final void setPieceBounds(int[] rect, int frameIdx, int originX, int originY) {
		int fIdx;

		fIdx = frameIdx << 1;
		rect[0] = originX;
		rect[1] = originY;
		rect[2] = originX + ((this.frameSizes[fIdx] & 0xFF) << 8);
		rect[3] = originY + ((this.frameSizes[fIdx + 1] & 0xFF) << 8);
	}

	final void drawAnimFrame(Graphics pGraphics, int anim, int frameIdx, int posX, int posY, int dir, int originX, int originY) {
		int frameBase;
		int group;

		frameBase = (this.animStarts[anim] + frameIdx) * 5;
		group = (this.frameInfo[frameBase] & 0xFF) | ((this.frameInfo[frameBase + 4] & 0xC0) << 2);

		// bit 5: apply the animation frame's own offset
		if ((dir & 0x20) != 0) {
			if ((dir & 1) != 0)
				originX += this.frameInfo[frameBase + 2];
			else
				originX -= this.frameInfo[frameBase + 2];

			if ((dir & 2) != 0)
				originY += this.frameInfo[frameBase + 3];
			else
				originY -= this.frameInfo[frameBase + 3];
		}
		// The adjusted originX and originY are subtracted from the position and also passed on;
		// drawPiece only forwards them to nested groups.
		this.drawGroup(pGraphics, group, posX - originX, posY - originY, dir ^ (this.frameInfo[frameBase + 4] & 0x0F), originX, originY);
	}

	final void drawGroup(Graphics pGraphics, int group, int posX, int posY, int dir, int originX, int originY) {
		int pieceTotal = this.groupPieceCounts[group] & 0xFF;

		/* Draw all pieces of this group */
		for (int pieceCount = 0; pieceCount < pieceTotal; pieceCount++)
			this.drawPiece(pGraphics, group, pieceCount, posX, posY, dir, originX, originY);
	}

	private void drawPiece(Graphics pGraphics, int group, int pieceIdx, int posX, int posY, int dir, int originX, int originY) {
		int fIdx, pFlags;

		/* Get the frame idx of this piece */
		fIdx = (this.groupStarts[group] + pieceIdx) << 2;
		pFlags = this.pieceData[fIdx + 3] & 0xFF;

		/* Draw the piece (or its frame group) */
		int fFrame;
		int x, y;

		// The top two flag bits extend the 8-bit index to 10 bits: index byte 0x05 with flags 0x40
		// gives 0x105, which is 261.
		fFrame = (this.pieceData[fIdx] & 0xFF) | ((pFlags & 0xC0) << 2);

		// Under a flip the piece offset is negated, and below the frame size is subtracted, so the
		// image lands mirrored about posX. With offset 3, width 8 and posX 100, the frame covers
		// 103..110 unflipped and 89..96 flipped.
		x = ((dir & 1) != 0 ? (posX - this.pieceData[fIdx + 1]) : (posX + this.pieceData[fIdx + 1]));
		y = ((dir & 2) != 0 ? (posY - this.pieceData[fIdx + 2]) : (posY + this.pieceData[fIdx + 2]));

		// bit 4: the piece refers to another group
		if ((pFlags & 0x10) != 0) {
			// Mixed & and ^ parse as dir ^ (pFlags & 0x0F), so the piece's flips toggle the
			// caller's. Groups must not refer back to themselves, directly or through others, or
			// this recursion never ends.
			this.drawGroup(pGraphics, fFrame, x, y, dir ^ pFlags & 0x0F, originX, originY);
			return;
		}

		/* Calculate x position */
		if ((dir & 1) != 0)
			x -= (this.frameSizes[fFrame << 1] & 0xFF);

		/* Calculate y position */
		if ((dir & 2) != 0)
			y -= (this.frameSizes[(fFrame << 1) + 1] & 0xFF);

		this.drawFrame(pGraphics, fFrame, x, y, dir ^ pFlags & 0x0F);
	}

	final void drawFrame(Graphics pGraphics, int frameIdx, int posX, int posY, int dir) {
		int fWidth, fHeight;
		int transform;

		// Remapping happens before the size lookup, so the substitute frame's own size and cache
		// entry are used.
		if (this.activeRemap >= 0)
			frameIdx = this.remapTables[this.activeRemap][frameIdx];

		/* Get sprite dimensions */
		fWidth = this.frameSizes[frameIdx << 1] & 0xFF;
		fHeight = this.frameSizes[(frameIdx << 1) + 1] & 0xFF;
		if (fWidth <= 0 || fHeight <= 0)
			return;

		Image pImage = null;
		int[] framePx;

		if (this.imageCache != null && this.imageCache[this.currentPalette] != null)
			pImage = this.imageCache[this.currentPalette][frameIdx];

		// Without a cached image the frame is decoded on every draw, using the sheet-wide
		// hasAlpha.
		if (pImage == null) {
			if ((framePx = this.decodeFrame(frameIdx)) == null)
				return;
			pImage = Image.createRGBImage(framePx, fWidth, fHeight, this.hasAlpha);
		}

		// bit 0 flips horizontally, bit 1 vertically
		if ((dir & 1) != 0) {
			// Both flips together equal a 180-degree rotation.
			if ((dir & 2) != 0)
				transform = Sprite.TRANS_ROT180;
			else
				transform = Sprite.TRANS_MIRROR;
		} else if ((dir & 2) != 0) {
			// A vertical flip alone is a mirror combined with a 180-degree rotation.
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else {
			transform = Sprite.TRANS_NONE;
		}
		// Anchor 0 is treated as TOP | LEFT, so posX, posY is the top-left corner after the
		// transform.
		pGraphics.drawRegion(pImage, 0, 0, pImage.getWidth(), pImage.getHeight(), transform, posX, posY, 0);
	}

	private int[] decodeFrame(int frameIdx) {
		if (this.pixels == null || this.pixelOffsets == null)
			return null;

		int[] pPalette = this.palettes[this.currentPalette];

		if (pPalette == null)
			return null;
		int fWidth = this.frameSizes[frameIdx << 1] & 0xFF, fHeight = this.frameSizes[(frameIdx << 1) + 1] & 0xFF;

		// Only the one-byte-per-pixel indexed format is decoded
		if (this.format == 0x5602) {
			int nextPixels = 0, len;
			len = fWidth * fHeight;

			for (int idx = this.pixelOffsets[frameIdx] & 0xFFFF; nextPixels < len;) {
				pixelBuffer[nextPixels++] = pPalette[this.pixels[idx++] & 0xFF];
			}
		}

		return pixelBuffer;
	}

	private int lineSpacing = 0;

	static int
		rangeStart = -1,
		rangeEnd = -1,

		textWidth,
		textHeight;

	final void setLineSpacing(int space) {
		this.lineSpacing = space;
	}

	/**
	 * Glyphs are the pieces of group 0. Piece 0 supplies the baseline offset and the x gap after
	 * every character; frame 0 supplies the space width and line height.
	 */
	final void drawText(Graphics pGraphics, String aString, int posX, int posY, int dirAlign) {
		int baseline;

		baseline = posY - this.pieceData[2];

		// Align x and y
		if ((dirAlign & (Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
			// Measures the final width and height.
			this.layoutText(pGraphics, aString, posX, baseline, true);

			// x-Align.
			if ((dirAlign & Graphics.RIGHT) != 0)
				posX -= textWidth;
			else if ((dirAlign & Graphics.HCENTER) != 0)
				posX -= textWidth >> 1;
			// y-Align.
			if ((dirAlign & Graphics.BOTTOM) != 0)
				baseline -= textHeight;
			else if ((dirAlign & Graphics.VCENTER) != 0)
				baseline -= textHeight >> 1;
		}

		this.layoutText(pGraphics, aString, posX, baseline, false);
	}

	// With bDummyPaint set only measures the text into textWidth/textHeight.
	final int layoutText(Graphics pGraphics, String aString, int baseX, int baseY, boolean bDummyPaint) {
		int posX;
		int posY = 0;
		int palScheme;
		int sizeIndex;

		if (bDummyPaint) {
			textWidth = 0;
			// Measuring starts with one line of frame 0's height, and each newline adds
			// lineSpacing plus that height: height 10, spacing 2 and two newlines give 34.
			textHeight = this.frameSizes[1] & 0xFF;
			posX = 0;
		} else {
			posX = baseX;
			posY = baseY;
		}
		palScheme = this.currentPalette;

		int rs, rl;
		// When not -1, rangeStart and rangeEnd limit the characters laid out; drawTextBox sets
		// them per line.
		rs = (rangeStart >= 0 ? rangeStart : 0);
		rl = rangeEnd >= 0 ? rangeEnd : aString.length();
		for (int i = rs; i < rl; i++) {
			switch (aString.charAt(i)) {
			case ' ':
				posX += (this.frameSizes[0] & 0xFF) + this.pieceData[1];
				break;

			case '\n':
				if (bDummyPaint) {
					if (posX > textWidth)
						textWidth = posX;
					posX = 0;
					textHeight += this.lineSpacing + (this.frameSizes[1] & 0xFF);
				} else {
					posX = baseX;
					posY += this.lineSpacing + (this.frameSizes[1] & 0xFF);
				}
				break;

			default: {
				int charFrame;

				if (aString.charAt(i) < ' ') {
					switch (aString.charAt(i)) {
					// While measuring, the palette character is skipped without changing
					// currentPalette.
					case '\001':
						// the next character selects the palette
						if (!bDummyPaint)
							this.currentPalette = aString.charAt(++i);
						else
							i++;
						continue;

					case '\002':
						// the next character is a raw piece index
						charFrame = aString.charAt(++i);
						break;

					// Other control characters take no space and are not drawn.
					default:
						continue;
					}
				} else {
					charFrame = mapChar(aString.charAt(i));
				}

				// Indices past group 0's piece count fall back to piece 0, as do pieces whose
				// frame lies outside frameSizes. These lookups index pieceData by charFrame
				// directly, which matches drawPiece only while group 0 starts at piece 0.
				if (charFrame >= this.getGroupPieceCount(0))
					charFrame = 0;
				if ((sizeIndex = (this.pieceData[charFrame << 2] & 0xFF) << 1) >= this.frameSizes.length) {
					sizeIndex = 0;
					charFrame = 0;
				}
				if (!bDummyPaint)
					this.drawPiece(pGraphics, 0, charFrame, posX, posY, 0, 0, 0);

				// Advance is the frame width minus the piece's x offset plus the gap: width 7,
				// offset 1 and gap 1 advance 7.
				posX += (this.frameSizes[sizeIndex] & 0xFF) - this.pieceData[(charFrame << 2) + 1] + this.pieceData[1];
			}
			}
		}

		if (bDummyPaint) {
			if (posX > textWidth)
				textWidth = posX;
			// The gap after the last character is removed from the measured width.
			if (textWidth > 0)
				textWidth -= this.pieceData[1];
		} else {
			// Palette changes made by 0x01 codes are undone after drawing.
			this.currentPalette = palScheme;
		}

		return posX;
	}

	/**
	 * charMap must be set and cover every character code passed in.
	 */
	private static int mapChar(int aCharacter) {
		return charMap[aCharacter] & 0xFF;
	}

	final void drawTextBox(Graphics pGraphics, String aString, int posX, int posY, int dirAlign) {
		int aSizeEOL = 0;
		int len = aString.length();
		// At most 99 newlines fit.
		int[] eolPos = new int[100];

		for (int i = 0; i < len; i++) {
			if (aString.charAt(i) == '\n')
				eolPos[aSizeEOL++] = i;
		}
		eolPos[aSizeEOL++] = len;

		int lineHeight = this.lineSpacing + (this.frameSizes[1] & 0xFF);

		// Shifts the block up by all lines but the first: line height 12 and three lines with
		// BOTTOM move it up 24.
		if ((dirAlign & Graphics.BOTTOM) != 0)
			posY -= lineHeight * (aSizeEOL - 1);
		else if ((dirAlign & Graphics.VCENTER) != 0)
			posY -= (lineHeight * (aSizeEOL - 1)) >> 1;

		for (int l = 0; l < aSizeEOL; l++) {
			rangeStart = (l > 0) ? (eolPos[l - 1] + 1) : 0;
			rangeEnd = eolPos[l];
			this.drawText(pGraphics, aString, posX, posY + l * lineHeight, dirAlign);
		}
		// Reset so later drawText calls cover whole strings.
		rangeStart = rangeEnd = -1;
	}

	/**
	 * Bits 0x01, 0x04 and 0x08 match Graphics.HCENTER, LEFT and RIGHT. With none of them set, the
	 * result is 0 whatever aBaseX is.
	 */
	private static int getAlignedX(String aString, int aBaseX, int aBaseY, int aJustify) {
		int acX = 0;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int iStrWidth = font.stringWidth(aString);
		if ((aJustify & 0x01) == 0x01) {
			acX = aBaseX - (iStrWidth / 2);
		} else if ((aJustify & 0x04) == 0x04) {
			acX = aBaseX;
		} else if ((aJustify & 0x08) == 0x08) {
			acX = aBaseX - iStrWidth;
		}
		return acX;
	}

	/**
	 * Counts newlines, not lines: a string without one gives 0. Only the low byte is compared, so
	 * U+010A also counts.
	 */
	static int countLines(String aString) {
		int nLin = 0;
		for (int i = 0; i < aString.length(); i++)
			if ((aString.charAt(i) & 0xFF) == '\n')
				nLin++;

		return nLin;
	}

	private void drawUtf8Line(Graphics g, byte[] str, int paletteSet, int posX, int posY, int justify) {
		Font oldFont = g.getFont();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// A palette set of 0 or more draws white; a negative one draws gray.
		if (paletteSet >= 0)
			g.setColor(0x00FFFFFF);
		else
			g.setColor(0x00808080);

		try	{
			String aString = new String(str, "UTF-8");
			int acX = getAlignedX(aString, posX, paletteSet, justify);
			g.drawString(aString, acX, posY, 0);
		} catch (Exception e) {
			System.out.println("##### Error At drawSringB( , , , , ) " + e.getMessage());
		}
		g.setFont(oldFont);
	}

	final void drawTextAt(Graphics g, String str, int paletteSet, int posX, int posY, int justify) {
		// -100 draws str as-is with the current font and color, without markup handling.
		if (paletteSet == -100) {
			g.drawString(str, posX, posY, 0);
			return;
		}

		byte[] byteStr = new byte[str.length()];
		for (int i = 0; i < str.length(); i++) {
			// Each char is cut to its low byte, and plain runs are later decoded as UTF-8. Text
			// should therefore hold one UTF-8 byte per char, e.g. "é" as 0xC3, 0xA9.
			byteStr[i] = (byte) str.charAt(i);
		}

		drawMarkupText(g, byteStr, paletteSet, posX, posY, justify);
	}

	// Plain runs are drawn with the system font; a run opened by 0x01 and closed
	// by 0x00 or '#' is drawn with the bitmap font.
	final void drawMarkupText(Graphics g, byte[] str, int paletteSet, int posX, int posY, int justify) {
		boolean onCode = false;
		int runLength = 0, runStart = 0;
		int lineY = posY;
		byte[] run;

		if (str == null) {
			System.out.println("DrawStringA(...) str == null");
			return;
		}

		for (int i = 0; i <= str.length; i++) {
			if (i == str.length) {
				run = new byte[runLength];
				System.arraycopy(str, runStart, run, 0, runLength);
				// The final plain run is always drawn, even when empty.
				drawUtf8Line(g, run, paletteSet, posX, lineY, justify);
				return;
			}

			int aByte = str[i] & 0xFF;

			if (!onCode) {
				if (aByte == 0x0A) {
					run = new byte[runLength];
					System.arraycopy(str, runStart, run, 0, runLength);
					drawUtf8Line(g, run, paletteSet, posX, lineY, justify);

					lineY += 17;		// fixed line advance

					runStart = i + 1;
					runLength = 0;
				} else if (aByte == 0x01) {
					if (runLength > 0) {
						run = new byte[runLength];
						System.arraycopy(str, runStart, run, 0, runLength);
						drawUtf8Line(g, run, paletteSet, posX, lineY, justify);

						lineY += 17;
					}
					// The run starts at the 0x01 itself, which layoutText reads as a palette code
					// for the next character.
					runStart = i;
					runLength = 1;
					onCode = true;
				} else {
					runLength++;
				}
			} else if (aByte != 0x00 && aByte != 0x23) {
				runLength++;
			} else {
				// end of the markup run, terminator included
				runLength++;
				run = new byte[runLength];
				System.arraycopy(str, runStart, run, 0, runLength);
				// Markup runs do not advance lineY, so the text after them on that line draws at
				// the same y.
				drawText(g, new String(run), posX, lineY, justify);

				runStart = i + 1;
				runLength = 0;
				onCode = false;
			}
		}
	}

	static byte[] charMap;
}

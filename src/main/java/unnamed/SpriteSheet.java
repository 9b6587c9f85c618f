/*
 * Loads sprite animation tables from a binary resource and draws one frame of one sequence from an
 * image atlas. load opens /res/<name>.dat, read fills the tables, and reset then selects sequence
 * 0, frame 0. Callers set position, sequence, frame and flip, either directly or through
 * applyState. draw then blits each part of that frame through drawClipped.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵动画数据：从 /res/名称.dat 读取图块区域、帧和动作序列，并按当前动作的帧绘制。
 * 图块区域每4个数字表示一块(x,y,w,h)。
 */
public final class SpriteSheet {
    public Image image;
    public Image overlay;
    public short[] regions;
    /**
     * One row per frame, with four shorts per part: region index, flip bits (1 horizontal, 2
     * vertical), x offset and y offset.
     */
    public short[][] frames;
    public byte[][] boxes;
    public byte[][] hitBoxes;
    /**
     * Per sequence, the frame index played at each step.
     */
    public short[][] sequences;
    public short[][] sequenceOffsets;
    public int sequence;
    public int frameIndex;
    public boolean flipX;
    public boolean flipY;
    public int posX;
    public int posY;
    public short[] frameCounts;
    public short[] pivots;
    public short originX = 0;
    public short originY = 0;

    /**
     * Fields are read in a fixed order, so the file must match it exactly; a short or malformed
     * file throws midway and leaves the tables partly filled.
     */
    public final void read(DataInputStream stream) throws Exception {
        stream.readShort();
        stream.readShort();
        stream.readInt();
        stream.readUTF();

        this.regions = new short[stream.readShort() * 4];
        readShorts(stream, this.regions, 0, this.regions.length);

        short count = stream.readShort();
        this.frames = new short[count][];
        for (int i = 0; i < count; i++) {
            int len = stream.readUnsignedShort();
            this.frames[i] = new short[len * 4];
            readShorts(stream, this.frames[i], 0, this.frames[i].length);
        }

        this.boxes = new byte[count][4];
        this.hitBoxes = new byte[count][4];
        for (int i = 0; i < count; i++) {
            this.boxes[i] = readBytes(stream, 4);
            // Turns the second corner into a size: bytes 2, 3, 10, 15 become x 2, y 3, width 8,
            // height 12. The byte cast wraps for sizes past 127.
            this.boxes[i][2] = (byte) (this.boxes[i][2] - this.boxes[i][0]);
            this.boxes[i][3] = (byte) (this.boxes[i][3] - this.boxes[i][1]);
        }
        for (int i = 0; i < count; i++) {
            this.hitBoxes[i] = readBytes(stream, 4);
            this.hitBoxes[i][2] = (byte) (this.hitBoxes[i][2] - this.hitBoxes[i][0]);
            this.hitBoxes[i][3] = (byte) (this.hitBoxes[i][3] - this.hitBoxes[i][1]);
        }

        int seqCount = stream.readUnsignedShort();
        this.frameCounts = new short[seqCount];
        this.sequences = new short[seqCount][];
        this.sequenceOffsets = new short[seqCount][];
        this.pivots = new short[seqCount * 4];
        for (int i = 0; i < seqCount; i++) {
            int entries = stream.readUnsignedShort();
            this.frameCounts[i] = (short) entries;
            this.sequences[i] = new short[entries];
            this.sequenceOffsets[i] = new short[entries];
            for (int k = 0; k < entries; k++) {
                this.sequences[i][k] = stream.readShort();
                this.sequenceOffsets[i][k] = stream.readShort();
            }
        }

        readBytes(stream, seqCount);

        readShorts(stream, this.pivots, 0, this.pivots.length);

        reset();
    }

    /**
     * frameIndex is cleared here as well, because setSequence keeps the frame when the sequence is
     * already 0; flipY is left as it is.
     */
    public final void reset() {
        setSequence(0);
        this.frameIndex = 0;
        this.flipX = false;
    }

    /**
     * Failures, including a missing resource, are only printed. The sheet is still returned,
     * possibly with empty tables and no image, so a null result never signals an error.
     */
    public static final SpriteSheet load(String name, Image image) {
        String path = new StringBuffer().append("/res/").append(name).append(".dat").toString();
        SpriteSheet sheet = null;
        try {
            sheet = new SpriteSheet();
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            try {
                sheet.read(stream);
            } finally {
                stream.close();
            }
            sheet.image = image;
            int imgW = sheet.image.getWidth();
            int imgH = sheet.image.getHeight();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sheet;
    }

    /**
     * Reselecting the running sequence keeps its current frame; choosing a different one restarts
     * at frame 0.
     */
    public final void setSequence(int sequence) {
        if (this.sequence == sequence) {
            return;
        }
        this.sequence = sequence;
        this.frameIndex = 0;
    }

    public final void applyState(Body body) {
        this.posX = body.x;
        this.posY = body.y;
        this.sequence = body.action;
        this.flipX = body.flipped;
        this.frameIndex = body.frame;
    }

    /**
     * A frame index outside the current sequence draws nothing instead of throwing.
     */
    public final void draw(Graphics graphics) {
        if (this.frameIndex < 0) {
            return;
        }
        if (this.frameIndex >= this.sequences[this.sequence].length) {
            return;
        }
        int x = this.posX;
        int y = this.posY;
        boolean flipX = this.flipX;
        boolean flipY = this.flipY;
        short frame = this.sequences[this.sequence][this.frameIndex];
        short[] parts = this.frames[frame];
        int index = 0;
        for (int p = 0; p < parts.length; p += 4) {
            // The unsigned region index times four gives its x, y, w, h slot; for example, region
            // 3 starts at slot 12.
            int slot = (parts[p] & 0xFFFF) << 2;
            int cmd = parts[p + 1] & 0xFFFF;
            short sx = this.regions[slot];
            short sy = this.regions[slot + 1];
            short sw = this.regions[slot + 2];
            short sh = this.regions[slot + 3];
            // A part's flip bits toggle against the sheet flip, so a part mirrored in the data is
            // drawn unmirrored when the whole sprite flips.
            boolean useFlip = flipX ^ (cmd & 1) != 0;
            boolean vFlip = flipY ^ (cmd & 2) != 0;
            int baseX = x, baseY = y, partX, partY;
            if (flipX) {
                partX = baseX - parts[p + 2];
            } else {
                partX = baseX + parts[p + 2];
            }
            if (flipY) {
                partY = baseY - parts[p + 3];
            } else {
                partY = baseY + parts[p + 3];
            }
            // A mirrored part shifts left by its width so it covers the mirrored span. With posX
            // 50, offset 10, width 8 and flipX set, partX is 40 and the region is drawn over 32 to
            // 40, the mirror of 60 to 68.
            int drawX = partX - (useFlip ? sw : (short) 0);
            int drawY = partY - (vFlip ? sh : (short) 0);
            int transform = flipIndex(useFlip, vFlip);
            drawClipped(graphics, this.image, this.overlay, sx, sy, sw, sh, transform, drawX, drawY, 20);
        }
    }

    /**
     * Draws shifted by (-dx, -dy), then restores the position; for example, posX 150 with dx 100
     * draws at 50.
     */
    public final void drawAt(Graphics graphics, int dx, int dy) {
        int x = this.posX;
        int y = this.posY;
        this.posX -= dx;
        this.posY -= dy;
        draw(graphics);
        this.posX = x;
        this.posY = y;
    }

    /**
     * Transforms 4 to 7 turn the region by 90 degrees, so the clip swaps width and height for
     * them. Afterwards the clip is set to a fixed 128 by 160 rectangle at the origin, not to the
     * caller's earlier clip.
     */
    public static final void drawClipped(Graphics graphics, Image image, Image overlay, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        int[] origin = alignedOrigin(anchor, dx, dy, w, h);
        int x = origin[0];
        int y = origin[1];
        if (transform < 4) {
            graphics.setClip(x, y, w, h);
            graphics.clipRect(x, y, w, h);
        } else {
            graphics.setClip(x, y, h, w);
            graphics.clipRect(x, y, h, w);
        }
        graphics.drawRegion(image, sx, sy, w, h, transform, x, y, 20);
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Uses the MIDP anchor bits: RIGHT (8) subtracts the full width and HCENTER (1) half of it,
     * while BOTTOM (32) subtracts the full height and VCENTER (2) half. A width of 9 centred moves
     * x left by 4, because the division truncates.
     */
    public static final int[] alignedOrigin(int flags, int x, int y, int w, int h) {
        int[] origin = new int[2];
        if ((8 & flags) != 0) {
            x -= w;
        } else if ((1 & flags) != 0) {
            x -= w / 2;
        }
        if ((32 & flags) != 0) {
            y -= h;
        } else if ((2 & flags) != 0) {
            y -= h / 2;
        }
        origin[0] = x;
        origin[1] = y;
        return origin;
    }

    /**
     * Returns Sprite transform constants: TRANS_NONE for no flip, TRANS_MIRROR for horizontal,
     * TRANS_MIRROR_ROT180 for vertical and TRANS_ROT180 for both.
     */
    public static final int flipIndex(boolean horizontal, boolean vertical) {
        if (!horizontal && !vertical) {
            return 0;
        } else if (horizontal && !vertical) {
            return 2;
        } else if (!horizontal && vertical) {
            return 1;
        } else {
            return 3;
        }
    }

    public static final byte[] readBytes(DataInputStream stream, int count) throws Exception {
        byte[] bytes = new byte[count];
        stream.readFully(bytes, 0, count);
        return bytes;
    }

    public static final void readShorts(DataInputStream stream, short[] values, int offset, int count) throws Exception {
        for (int k = 0; k < count; k++) {
            values[k + offset] = stream.readShort();
        }
    }
}

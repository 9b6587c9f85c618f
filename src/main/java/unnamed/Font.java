/*
 * Loads a bitmap font from a stream and draws text with it, with '^' line breaks and a highlight
 * colour. The constructor builds two images per glyph, one in each colour, so highlighting only
 * switches image sets. drawText splits on '^' and shifts by the vertical anchor bits; drawBox and
 * drawWrapped first word-wrap through wrap, which caches its last result. All three end in
 * drawLines, which applies the optional clip box, aligns each line horizontally and carries the
 * highlight state from line to line.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .ssf resource (big-endian, DataInputStream):
 * int textColour (0xRRGGBB), int highlightColour, byte glyphHeight, byte spacing,
 * short glyphCount, per glyph: char code, byte width (1..8), glyphHeight bytes,
 * one per pixel row from the top (bit 7 = leftmost pixel).
 * Codes above 127 are ignored; lowercase letters without a glyph use the uppercase one;
 * other unknown characters are blank, 3 px wide.
 * Text markup: '^' breaks the line, text between '{' and '}' is drawn in the highlight colour.
 */
public final class Font
{
    public int lineHeight;
    public int spacing;
    public boolean dirty;
    private int glyphHeight;
    private final int[] widths = new int[128];
    private final Image[][] glyphs = new Image[2][128];
    private boolean clipOn;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private String wrapText;
    private int wrapWidth;
    private String[] wrapLines;

    public Font(DataInputStream in, Object unused)
    {
        try
        {
            // Alpha is forced opaque because the stored colours are 0xRRGGBB; unlit pixels stay 0,
            // fully transparent.
            int[] colours = {0xFF000000 | in.readInt(), 0xFF000000 | in.readInt()};
            this.glyphHeight = in.readByte();
            this.spacing = in.readByte();
            // One pixel of leading between lines.
            this.lineHeight = this.glyphHeight + 1;
            int count = in.readShort();
            // Buffers reused for every glyph; argb is sized for the widest glyph, 8 px.
            byte[] rows = new byte[this.glyphHeight];
            int[] argb = new int[8 * this.glyphHeight];
            for (int i = 0; i < count; i++)
            {
                char code = in.readChar();
                int w = in.readByte();
                // The rows are read even for skipped codes, so the stream stays aligned on the
                // next glyph.
                in.readFully(rows);
                if (code >= 128)
                {
                    continue;
                }
                this.widths[code] = w;
                for (int c = 0; c < 2; c++)
                {
                    for (int p = 0; p < w * this.glyphHeight; p++)
                    {
                        // Pixel p lies at row p / w, column p % w; shifting that row byte left by
                        // the column brings the pixel's bit to bit 7. E.g. w = 5, p = 7: row 1,
                        // column 2, so bit 5 of rows[1] is tested.
                        argb[p] = ((rows[p / w] << (p % w)) & 0x80) != 0 ? colours[c] : 0;
                    }
                    // Set 0 uses the text colour and set 1 the highlight colour, the index
                    // drawLines picks by hl.
                    this.glyphs[c][code] = Image.createRGBImage(argb, w, this.glyphHeight, true);
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            // A read error keeps the glyphs loaded so far; the rest draw as 3 px blanks.
            e.printStackTrace();
        }
    }

    private final int glyphIndex(char c)
    {
        // Falls back to uppercase only when the lowercase glyph is missing; 'a' - 32 is 'A'.
        if (c >= 'a' && c <= 'z' && this.glyphs[0][c] == null)
        {
            c -= 32;
        }
        // -1 means no glyph: charWidth then counts 3 px and drawLines draws nothing.
        return c < 128 && this.glyphs[0][c] != null ? c : -1;
    }

    private final int charWidth(char c)
    {
        int i = glyphIndex(c);
        return i < 0 ? 3 : this.widths[i];
    }

    /** Width of the widest '^'-separated line of s with letter spacing sp. */
    private final int width(String s, int sp)
    {
        int max = 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // '^' restarts the measure for the next line; max keeps the widest line seen.
            if (c == '^')
            {
                w = 0;
            }
            else if (c != '{' && c != '}')
            {
                // Spacing goes only between characters: "AB" with widths 5 and 4 and spacing 1
                // measures 10.
                w += (w > 0 ? sp : 0) + charWidth(c);
                max = Math.max(max, w);
            }
        }
        return max;
    }

    public final int textWidth(char[] text)
    {
        return width(new String(text), this.spacing);
    }

    public final void setClipBox(boolean on, int x, int y, int w, int h)
    {
        this.clipOn = on;
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
    }

    private static final String[] split(String text)
    {
        int n = 1;
        // n is one more than the number of '^', so "a^^b" gives 3 lines, the middle one empty.
        for (int i = text.indexOf('^'); i >= 0; i = text.indexOf('^', i + 1))
        {
            n++;
        }
        String[] lines = new String[n];
        int start = 0;
        for (int i = 0; i < n; i++)
        {
            // The last piece runs to the end of the text; the others stop at the next '^'.
            int end = i == n - 1 ? text.length() : text.indexOf('^', start);
            lines[i] = text.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    /** Word-wraps text to width; each line is closed and reopened with '{' '}' when a highlight spans lines. */
    public final String[] wrap(String text, int width)
    {
        // Rewraps only when the text, the width or the dirty flag changed; otherwise the same
        // array as last time is returned, shared by every caller.
        if (this.dirty || width != this.wrapWidth || !text.equals(this.wrapText))
        {
            StringBuffer out = new StringBuffer();
            String[] paragraphs = split(text);
            for (int p = 0; p < paragraphs.length; p++)
            {
                String para = paragraphs[p];
                StringBuffer line = new StringBuffer();
                int pos = 0;
                // Using <= takes the last word after the final space, or one empty word for an
                // empty paragraph; "ab cd" yields "ab" then "cd", after which pos is 6 and the
                // loop ends.
                while (pos <= para.length())
                {
                    int end = para.indexOf(' ', pos);
                    end = end < 0 ? para.length() : end;
                    String word = para.substring(pos, end);
                    // A new line starts only if the current one has text, so a word wider than the
                    // box stays whole on a line of its own.
                    if (line.length() > 0 && width(line + " " + word, this.spacing) > width)
                    {
                        out.append(line).append('^');
                        line.setLength(0);
                    }
                    line.append(line.length() > 0 ? " " : "").append(word);
                    pos = end + 1;
                }
                out.append(line).append(p < paragraphs.length - 1 ? "^" : "");
            }
            String[] lines = split(out.toString());
            boolean hl = false;
            for (int i = 0; i < lines.length; i++)
            {
                String s = lines[i];
                String open = hl ? "{" : "";
                int a = s.lastIndexOf('{');
                int b = s.lastIndexOf('}');
                // The highlight stays open after this line if its last '{' comes after its last
                // '}', or if it has neither and was open before; "see {red" thus gains a closing
                // '}' and the next line an opening '{'.
                hl = a > b || (a == b && hl);
                lines[i] = open + s + (hl ? "}" : "");
            }
            this.wrapText = text;
            this.wrapWidth = width;
            this.wrapLines = lines;
            this.dirty = false;
        }
        return this.wrapLines;
    }

    /** Draws lines from top y, each placed at x by the horizontal bits of anchor. */
    private final void drawLines(Graphics g, String[] lines, int x, int y, int step, int sp, int anchor)
    {
        // The Graphics clip is saved here and put back at the end when the font's own clip box
        // replaces it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (this.clipOn)
        {
            g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        }
        int top = g.getClipY();
        int bottom = top + g.getClipHeight();
        boolean hl = false;
        for (int i = 0; i < lines.length; i++, y += step)
        {
            String s = lines[i];
            // Lines outside the clip are still walked so highlight markers are tracked, but their
            // glyphs are not drawn.
            boolean visible = y < bottom && y + this.glyphHeight > top;
            int lx = x;
            // Bit 1 (HCENTER) centres the line on x and bit 8 (RIGHT) right-aligns it; with
            // neither, x is the left edge.
            if ((anchor & 1) != 0)
            {
                lx -= width(s, sp) / 2;
            }
            else if ((anchor & 8) != 0)
            {
                lx -= width(s, sp);
            }
            for (int k = 0; k < s.length(); k++)
            {
                char c = s.charAt(k);
                if (c == '{' || c == '}')
                {
                    // hl is declared outside the line loop, so a highlight carries on to the next
                    // line.
                    hl = c == '{';
                    continue;
                }
                int gi = glyphIndex(c);
                if (visible && gi >= 0)
                {
                    // 20 is TOP | LEFT, since lx and y are already aligned.
                    g.drawImage(this.glyphs[hl ? 1 : 0][gi], lx, y, 20);
                }
                lx += charWidth(c) + sp;
            }
        }
        if (this.clipOn)
        {
            g.setClip(cx, cy, cw, ch);
        }
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        drawText(g, text, x, y, 0, this.spacing, anchor);
    }

    public final void drawText(Graphics g, String text, int x, int y, int unused, int spacing, int anchor)
    {
        String[] lines = split(text);
        // Block height: 3 lines with lineHeight 8 and glyphHeight 7 give 2 * 8 + 7 = 23.
        int h = (lines.length - 1) * this.lineHeight + this.glyphHeight;
        // TOP wins over VCENTER when both are given
        if ((anchor & 18) == 2)
        {
            // Only VCENTER (2) without TOP (16) centres the block on y.
            y -= h / 2;
        }
        else if ((anchor & 96) != 0)
        {
            // BOTTOM (32) or BASELINE (64) both put the block's bottom edge at y.
            y -= h;
        }
        drawLines(g, lines, x, y, this.lineHeight, spacing, anchor);
    }

    public final void drawBox(Graphics g, String text, int x, int y, int w, int h, int anchor)
    {
        String[] lines = wrap(text, w);
        // Boxed and wrapped text sets lines one pixel further apart than drawText.
        int step = this.lineHeight + 1;
        int total = (lines.length - 1) * step + this.glyphHeight;
        if ((anchor & 2) != 0)
        {
            // Centres the block in the box: h = 40 and total = 23 move y down by 8.
            y += (h - total) / 2;
        }
        else if ((anchor & 32) != 0)
        {
            y += h - total;
        }
        if ((anchor & 1) != 0)
        {
            // x goes to the box's centre or right edge, and drawLines then aligns each line about
            // it by the same anchor bits.
            x += w / 2;
        }
        else if ((anchor & 8) != 0)
        {
            x += w;
        }
        drawLines(g, lines, x, y, step, this.spacing, anchor);
    }

    public final void drawWrapped(Graphics g, String text, int x, int y, int width)
    {
        // Always drawn from the top left, one pixel further apart than drawText.
        drawLines(g, wrap(text, width), x, y, this.lineHeight + 1, this.spacing, 20);
    }
}

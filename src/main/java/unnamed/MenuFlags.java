package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling text box of the HELP and KEYS screens: the text is word-wrapped to the box
 * width and scrolled one line per UP/DOWN press; scroll is the first visible line.
 */
public final class MenuFlags
{
    public boolean atTop = true;
    public boolean atEnd;
    public int scroll;
    public int bottomY = 160;
    private final String text;
    private final Font font;
    private int x;
    private int y;
    private int w;
    private int h;
    private String[] lines = new String[0];

    public MenuFlags(String text, Font font)
    {
        this.text = text;
        this.font = font;
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final void layout()
    {
        this.lines = this.font.wrap(this.text, this.w);
    }

    private final int visibleHeight()
    {
        return Math.min(this.y + this.h, this.bottomY) - this.y;
    }

    /** Number of whole lines that fit (a line is lineHeight + 1 px apart, the last needs lineHeight - 1). */
    private final int visibleLines()
    {
        return Math.max(1, (visibleHeight() + 2) / (this.font.lineHeight + 1));
    }

    public final void paint(Graphics g, int anchor)
    {
        g.setClip(this.x, this.y, this.w, visibleHeight());
        int lx = (anchor & 1) != 0 ? this.x + this.w / 2 : (anchor & 8) != 0 ? this.x + this.w : this.x;
        int n = visibleLines();
        for (int i = 0; i < n && this.scroll + i < this.lines.length; i++)
        {
            this.font.drawText(g, this.lines[this.scroll + i], lx, this.y + i * (this.font.lineHeight + 1), 16 | (anchor & 13));
        }
        g.setClip(0, 0, 128, 160);
    }

    public final void update()
    {
        int last = Math.max(0, this.lines.length - visibleLines());
        if (InputHandler.isDown(1) && this.scroll > 0)
        {
            this.scroll--;
        }
        if (InputHandler.isDown(2) && this.scroll < last)
        {
            this.scroll++;
        }
        this.scroll = Math.min(this.scroll, last);
        this.atTop = this.scroll == 0;
        this.atEnd = this.scroll >= last;
    }
}

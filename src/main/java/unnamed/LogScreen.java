/*
 * Collects log lines in a shared Vector, prints each one to standard output, and shows them in a
 * Form five lines per page, with Back, Prev., Next and Last commands. The constructor registers
 * the new screen as the single instance; until one exists, log only stores and prints lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class LogScreen extends Form implements CommandListener {

	private static LogScreen instance;
	public static Vector logLines = new Vector();
	private MIDlet midlet;
	private Displayable returnScreen;
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command nextCommand = new Command("Next Page", Command.ITEM, 2);
	private Command prevCommand = new Command("Prev. Page", Command.ITEM, 2);
	private Command lastCommand = new Command("Last. Page", Command.ITEM, 2);
	/**
	 * Zero-based page that refreshText shows.
	 */
	private int pageIndex = 0;
	private static int linesPerPage = 5;

	private LogScreen(MIDlet midlet, Displayable returnScreen) {
		super("Log");
		this.midlet = midlet;
		this.returnScreen = returnScreen;
		addCommand(this.backCommand);
		addCommand(this.prevCommand);
		addCommand(this.nextCommand);
		addCommand(this.lastCommand);
		setCommandListener(this);
		instance = this;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.backCommand) {
			Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
		} else if (c == this.prevCommand) {
			if (this.pageIndex > 0) {
				this.pageIndex--;
			}
			refreshText();
		} else if (c == this.nextCommand) {
			if (this.pageIndex < pageCount() - 1) {
				this.pageIndex++;
			}
			refreshText();
		} else if (c == this.lastCommand) {
			// With an empty log pageCount is 0, so this becomes -1 and is clamped back to 0.
			this.pageIndex = pageCount() - 1;
			if (this.pageIndex < 0) {
				this.pageIndex = 0;
			}
			refreshText();
		}
	}

	private final int pageCount() {
		// Ceiling division: 12 lines give (12 + 4) / 5 = 3 pages, and an empty log gives 0.
		return (logLines.size() + linesPerPage - 1) / linesPerPage;
	}

	private final void refreshText() {
		synchronized (logLines) {
			// The first Form item holds the whole page text. It is created on the first refresh,
			// and nothing changes if some other kind of item is first.
			if (size() == 0)
				append(new StringItem("", ""));
			if (!(get(0) instanceof StringItem))
				return;
			StringItem stringItem = (StringItem) get(0);
			StringBuffer sb = new StringBuffer();
			for (int i = this.pageIndex * linesPerPage; (i < (this.pageIndex + 1)
					* linesPerPage)
					&& (i < logLines.size()); i++) {
				sb.append(logLines.elementAt(i).toString());
				sb.append("\n");
			}
			// The header shows the zero-based page over the page count, such as Page (0/3).
			sb.insert(0, "Page (" + this.pageIndex + "/" + pageCount() + "):\n");
			stringItem.setText(sb.toString());
		}
	}

	public static final void log(String text) {
		logLines.addElement(text);
		System.out.println(text);
		if (instance == null){
			return;
		}
		// Refreshes on each new line so an open log screen stays current.
		instance.refreshText();
	}
}

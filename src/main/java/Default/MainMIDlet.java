/*
 * Starts the game. The constructor publishes the static instance, reads the MIDlet-Version
 * property into verison, builds the GameCanvas, shows it and starts its thread, all before the
 * platform calls startApp. startApp loads saved progress once. exit clears the display before
 * destroying the MIDlet.
 */
package Default;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class MainMIDlet extends MIDlet implements CommandListener {

    private boolean firstStart = true;


    public GameCanvas gamecanvas;


    /**
     * 返回本对象实例的静态引用
     */
    public static MainMIDlet instance;
    public static boolean isCanUpLoad = true;//表示当前是否可以提交数据。默认为true
    public static String verison = null;


    public MainMIDlet() {
        instance = this;
        verison = instance.getAppProperty("MIDlet-Version"); // 取版本号
        gamecanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gamecanvas);
        gamecanvas.startThread();

    }


    public final void pauseApp() {
    }


    public final void startApp() {
        // startApp runs again after each resume from pause, so this flag limits loading progress
        // to the first call.
        if (firstStart) {
            firstStart = false;
            GameCanvas.loadProgress();
        }


    }


    public final void exit() {
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
    }


    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }


    public final void commandAction(Command c, Displayable d) {


    }
}

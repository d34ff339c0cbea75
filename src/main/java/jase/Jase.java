/*
 * MIDlet entry point that keeps the running instance, its Display and the current screen in static
 * fields, so any code can switch screens or show alerts. startApp must run first, because
 * getDisplay and exit use the stored instance. setScreen draws BaseScreen objects through
 * ScreenCanvas and sets anything else directly as the current Displayable.
 */
package jase;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AboutScreen;
import unnamed.BaseScreen;
import unnamed.LoadingScreen;
import unnamed.ScreenCanvas;

public class Jase extends MIDlet {
	private static Jase instance;
	
	private static Display display;
	
	private static Object curScreen;
	
	protected void startApp() {
		instance = this;
		setScreen(new AboutScreen());
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// A null screen is not a BaseScreen, so it takes the Display branch and clears the current
		// Displayable before the MIDlet reports itself destroyed.
		setScreen(null);
		notifyDestroyed();
	}
	
	public static void exit() {
		try {
			// Any MIDletStateChangeException is ignored.
			instance.destroyApp(true);
		}
		catch (MIDletStateChangeException e) {
		}
	}
	
	public static Display getDisplay() {
		// Fetched once on first use; instance must already be set by startApp.
		if (display == null) display = Display.getDisplay(instance);
		return display;
	}
	
	public static void setScreen(Object scr) {
		// custom screens are drawn on the shared canvas, anything else is shown directly
		if (scr instanceof BaseScreen) {
			curScreen = scr;
			ScreenCanvas.show((BaseScreen)scr);
		} else {
			curScreen = scr;
			getDisplay().setCurrent((Displayable) scr);
		}
	}
	
	public static void alert(String str) {
		if (curScreen instanceof LoadingScreen) setScreen(new AboutScreen());
		Alert alert = new Alert(null, str, null, null);
		// The alert stays until the user dismisses it; afterwards the display returns to the shared
		// canvas.
		alert.setTimeout(Alert.FOREVER);
		getDisplay().setCurrent(alert, ScreenCanvas.getInstance());
	}
	
	public static Object getCurScreen() {
		return curScreen;
	}
}

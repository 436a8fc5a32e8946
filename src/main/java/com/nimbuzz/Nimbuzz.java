/*
 * MIDlet entry point: the constructor records the single instance in a static field, startApp
 * creates and starts the controller on its first call and only repaints on later resumes, and the
 * static helpers quit, sign out and read application properties through that instance.
 */
package com.nimbuzz;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.MediaPlayer;

/**
 * The MIDlet: starts the controller and holds the static entries the screens call.
 */
public class Nimbuzz extends MIDlet {

	private static Nimbuzz instance;
	private AppController controller;

	public Nimbuzz() {
		instance = this;
	}

	public static Nimbuzz getInstance() {
		return instance;
	}

	protected void startApp() {
		if (controller == null) {
			controller = new AppController(this);
			controller.start();
		} else {
			controller.refresh();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (controller != null) {
			controller.getConnection().closeSession();
		}
	}

	/** Leaves the application. */
	public static void quit() {
		if (instance != null) {
			// destroyApp is called here because notifyDestroyed does not call it, so the session
			// is closed before the application exits.
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
	}

	/** Signs out of the server. */
	public static void signOut() {
		MediaPlayer.getContext().getConnection().closeSession();
	}

	public static long getTimestamp() {
		return System.currentTimeMillis();
	}

	public static String getBuildTarget() {
		return instance.getAppProperty("MicroEdition-Profile");
	}

	public static String getBuildVariant() {
		return instance.getAppProperty("MIDlet-Version");
	}
}

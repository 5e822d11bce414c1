/*
 * Holds one marker object that exists once init has run; getInstance returns null until then.
 */
package com.galdemex.qcard.app;

/**
 * The app's start-up marker: created once by QCardApplication.onCreate. MainActivity does not run
 * without it.
 */
public final class QCard {
	private static QCard instance;

	private QCard() {
	}

	/**
	 * Package-private and idempotent: a second call keeps the first object.
	 */
	static synchronized void init() {
		if (instance == null) {
			instance = new QCard();
		}
	}

	public static QCard getInstance() {
		return instance;
	}
}

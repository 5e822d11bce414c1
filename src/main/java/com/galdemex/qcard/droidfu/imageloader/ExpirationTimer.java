package com.galdemex.qcard.droidfu.imageloader;

import java.util.Timer;

/**
 * Because of the daemon flag, pending tasks on the shared timer don't keep the process from
 * exiting.
 */
class ExpirationTimer {

	  /**
	   * Shared timer running on a daemon thread.
	   */
	  static Timer instance = new Timer(true);
}

/*
 * Holds a Callable that returns null and a callback that does nothing; neither the constructor nor
 * run() does any work.
 */
package com.galdemex.qcard.async;

import com.galdemex.qcard.domain.User;

public class DiceRuleTask {

	private Callable<User> mCallable = new Callable<User>() {

		@Override
		public User call() throws Exception {

			return null;
		}
	};

	private Callback<User> mCallback = new Callback<User>() {
		@Override
		public void onCallback(User result) {

		}
	};

	public DiceRuleTask() {

	}

	public void run() {

	}

}

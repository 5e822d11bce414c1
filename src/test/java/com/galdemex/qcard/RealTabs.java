/*
 * Shadows that make tab screens work under Robolectric. Four empty shadows hand control to the
 * real framework classes. EmbeddedActivities takes the place of LocalActivityManager: it keeps one
 * ActivityController per tab id and a lifecycle state per child. The parent's dispatch calls drive
 * these states. Only the current child follows the group into RESUMED, pause drops it back to
 * STARTED, and stop and destroy take every child down to CREATED.
 */
package com.galdemex.qcard;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's tab machinery under Robolectric. Robolectric fakes TabActivity, ActivityGroup and
 * TabHost (a detached TabHost that shows no screen), and its ActivityThread cannot launch embedded
 * activities. The first shadows below declare nothing, so the real TabActivity, ActivityGroup and
 * TabHost run; LocalActivityManager starts each tab's activity through Robolectric, embedded in
 * its parent (getParent()), and moves it through the parent's lifecycle as Android does.
 * Named in src/test/resources/robolectric.properties.
 */
public final class RealTabs {
	private RealTabs() {
	}

	/**
	 * Extending ShadowActivity keeps Robolectric's activity bookkeeping, which EmbeddedActivities
	 * uses through setParent.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		/**
		 * The states are ordered ints so that moveTo can compare them with < and >; destroyed is
		 * not a tracked state.
		 */
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3;
		private Activity parent;
		/**
		 * LinkedHashMap keeps the order in which tabs were first opened, so stop and destroy walk
		 * the children in that order.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private final Map<String, Integer> states = new LinkedHashMap<>();
		/**
		 * Records the last dispatch received from the parent and decides how far a newly shown tab
		 * goes.
		 */
		private int groupState = CREATED;
		private String currentId;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws Exception {
			// Switching away from the current tab while the group is resumed pauses the old tab
			// before the new one is shown. Otherwise the current tab is already at STARTED or
			// below.
			if (currentId != null && !currentId.equals(id) && groupState == RESUMED) {
				moveTo(currentId, STARTED);
			}
			// A child is built once per id; later calls with the same id reuse it and ignore the
			// new intent.
			if (!children.containsKey(id)) {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
				// mParent is set reflectively so that the child's getParent() returns the group
				// activity, and the shadow is told the same parent.
				Field f = Activity.class.getDeclaredField("mParent");
				f.setAccessible(true);
				f.set(c.get(), parent);
				((ShadowActivity) Shadow.extract(c.get())).setParent(parent);
				// The child reaches STARTED before it is recorded as STARTED.
				c.start().postCreate(null);
				children.put(id, c);
				states.put(id, STARTED);
			}
			currentId = id;
			// A child is resumed only if the group is resumed. A tab opened during the parent's
			// onCreate (group CREATED) stays STARTED until dispatchResume resumes it.
			moveTo(id, groupState == RESUMED ? RESUMED : STARTED);
			return children.get(id).get().getWindow();
		}

		/**
		 * Steps one child toward target. Going up, restart first brings a stopped child back, and
		 * resume is added for RESUMED. Going down, pause leaves RESUMED and stop is added for
		 * CREATED. An equal target makes no calls.
		 */
		private void moveTo(String id, int target) {
			ActivityController<? extends Activity> c = children.get(id);
			int state = states.get(id);
			if (target > state) {
				if (state == CREATED) {
					c.restart();
				}
				if (target == RESUMED) {
					c.resume();
				}
			} else if (target < state) {
				if (state == RESUMED) {
					c.pause();
				}
				if (target == CREATED) {
					c.stop();
				}
			}
			states.put(id, target);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Returns null before any tab has started and after destroy.
			return currentId == null ? null : children.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
			// Only the group state is recorded; the saved Bundle is not used.
			groupState = CREATED;
		}

		@Implementation
		protected Bundle saveInstanceState() {
			// No child state is saved, so a recreated parent starts its tabs fresh.
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			groupState = RESUMED;
			if (currentId != null) {
				moveTo(currentId, RESUMED);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			// Only the current child can be resumed, so it is the only one pause needs to move.
			groupState = STARTED;
			if (currentId != null) {
				moveTo(currentId, STARTED);
			}
		}

		@Implementation
		protected void dispatchStop() {
			groupState = CREATED;
			// Every child goes to CREATED, including the STARTED ones that are not current.
			for (String id : children.keySet()) {
				moveTo(id, CREATED);
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Each child is stopped before it is destroyed so the controller sees a legal order.
			// The maps are cleared after the loop, not inside it, because removing keys while
			// iterating keySet would throw.
			for (String id : children.keySet()) {
				moveTo(id, CREATED);
				children.get(id).destroy();
			}
			children.clear();
			states.clear();
			currentId = null;
		}
	}
}

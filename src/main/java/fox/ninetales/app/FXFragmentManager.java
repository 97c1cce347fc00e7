package fox.ninetales.app;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;

import fox.ninetales.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * The fragment manager for fox.ninetales.
 * 
 */
public class FXFragmentManager {

	private ReadWriteLock lock = new ReentrantReadWriteLock();

	private List<FXFragment> fragmentList = new ArrayList<FXFragment>();

	private WeakReference<Activity> weakActivity;

	/**
	 * Container view id that every added fragment is placed into.
	 */
	private int id;

	private int index = -1;

	private int seed = 0;

	public FXFragmentManager(Activity activity, int id) {
		this.weakActivity = new WeakReference<Activity>(activity);
		this.id = id;
	}

	/**
	 * Produces names "1", "2", ...; on int overflow it wraps to 0 rather than going negative. A
	 * generated name can collide with a caller-chosen numeric name.
	 */
	private String generateName() {
		seed++;
		if (seed < 0) {
			seed = 0;
		}
		return String.valueOf(seed);
	}

	public Activity getActivity() {
		return weakActivity.get();
	}

	private void adjustOrientation(FXFragment fragment) {
		String orientation = fragment.getOrientation();
		// A null orientation leaves the activity's orientation unchanged; any value other than
		// "landscape" forces portrait.
		if (orientation != null) {
			if ("landscape".equalsIgnoreCase(orientation)) {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Adds a fragment and shows it, hiding the others.
	 * 
	 * @param fragment
	 * @param animate
	 *            The push left effect will be taken if set it to true.
	 * @return The fragment's name. When the name already exists, the
	 *         existing fragment is changed to instead.
	 */
	public String add(FXFragment fragment, boolean animate) {
		Activity activity = getActivity();
		FragmentTransaction transaction = activity.getFragmentManager()
				.beginTransaction();

		if (animate) {
			transaction.setCustomAnimations(
					R.animator.fox_ninetales_slide_right_enter,
					R.animator.fox_ninetales_hold,
					R.animator.fox_ninetales_slide_right_enter,
					R.animator.fox_ninetales_hold);
		}

		String name = fragment.getName();
		// An unnamed fragment gets a generated name, which also becomes its fragment tag; a known
		// name switches to the existing entry and the passed fragment is not added.
		if (name == null) {
			name = generateName();
			fragment.setName(name);
		} else {
			if (has(name)) {
				return change(name, animate);
			}
		}

		FXFragment f;
		fragment.setFXFragmentManager(this);
		lock.writeLock().lock();
		try {
			int size = fragmentList.size();
			for (int i = 0; i < size; i++) {
				f = fragmentList.get(i);
				// hide others.
				transaction.hide(f);
			}

			transaction.add(id, fragment, name);

			fragmentList.add(fragment);
			// The new fragment is always appended, so it becomes both the top of the stack and the
			// shown one.
			index = fragmentList.size() - 1;
		} finally {
			lock.writeLock().unlock();
		}
		adjustOrientation(fragment);
		// commit is asynchronous; the list is updated at once while the framework applies the
		// transaction later.
		transaction.commit();
		return name;
	}

	public int size() {
		lock.readLock().lock();
		try {
			return fragmentList.size();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Tells to whether exist specific fragment(According to name/tag).
	 * 
	 * @param name
	 * @return Return true when exist else return false.
	 */
	public boolean has(String name) {
		FXFragment fragment = get(name);
		if (fragment == null) {
			return false;
		}
		return true;
	}

	/**
	 * Gets specific fragment(According to name/tag).
	 * 
	 * @param name
	 * @return Return fragment when exist else return null.
	 */
	public FXFragment get(String name) {
		if (name == null) {
			return null;
		}

		lock.readLock().lock();
		try {
			int index = indexOf(name);
			if (index == -1) {
				return null;
			}
			return fragmentList.get(index);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Must be called with the lock held; linear search by name, first match wins.
	 */
	private int indexOf(String name) {
		if (name == null) {
			return -1;
		}

		int size = fragmentList.size();
		FXFragment f;
		for (int i = 0; i < size; i++) {
			f = fragmentList.get(i);
			if (name.equals(f.getName())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Changes fragment. A null or empty name selects the first fragment.
	 * 
	 * @param name
	 * @param animate
	 *            The push right effect will be taken if set it to true.
	 * @return Return null when not exists specific fragment(According to
	 *         name/tag), otherwise return the name.
	 */
	public String change(String name, boolean animate) {

		Activity activity = getActivity();
		FragmentTransaction transaction = activity.getFragmentManager()
				.beginTransaction();

		FXFragment f;
		lock.writeLock().lock();
		try {
			int curIndex;
			// A null or empty name means position 0; on an empty list this later fails in
			// get(index).
			if (name != null && name.length() != 0) {
				curIndex = indexOf(name);
				if (curIndex == -1) {
					return null;
				}
			} else {
				// First.
				curIndex = 0;
			}

			// Already shown: nothing is committed and the opened transaction is dropped.
			if (curIndex == index) {
				return name;
			} else {
				// Moving back toward the bottom uses the exit animation, moving up uses the enter
				// animation; the hide/show work is the same either way.
				if (curIndex < index) {
					if (animate) {
						transaction.setCustomAnimations(
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_exit,
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_exit);
					}
					int size = fragmentList.size();
					for (int i = 0; i < size; i++) {
						f = fragmentList.get(i);
						if (i != curIndex) {
							transaction.hide(f);
						} else {
							transaction.show(f);
						}
					}
				} else {
					if (animate) {
						transaction.setCustomAnimations(
								R.animator.fox_ninetales_slide_right_enter,
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_enter,
								R.animator.fox_ninetales_hold);
					}
					int size = fragmentList.size();
					for (int i = 0; i < size; i++) {
						f = fragmentList.get(i);
						if (i != curIndex) {
							transaction.hide(f);
						} else {
							transaction.show(f);
						}
					}
				}
				index = curIndex;
			}
		} finally {
			lock.writeLock().unlock();
		}
		// Read outside the lock, so a concurrent change between unlock and here could pick another
		// fragment.
		FXFragment fragment = fragmentList.get(index);
		adjustOrientation(fragment);
		transaction.commit();
		return name;
	}

	/**
	 * Top of the stack, not necessarily the shown fragment after change(); throws on an empty
	 * list.
	 */
	public FXFragment peek() {
		lock.readLock().lock();
		try {
			int size = fragmentList.size();
			return fragmentList.get(size - 1);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Removes the last fragment in the stack and shows the one before it.
	 * 
	 * @param animate
	 *            The push right effect will be taken if set it to true.
	 * @return Always returns true.
	 */
	public boolean poll(boolean animate) {
		Activity activity = getActivity();
		FragmentTransaction transaction = activity.getFragmentManager()
				.beginTransaction();
		if (animate) {
			transaction.setCustomAnimations(
					R.animator.fox_ninetales_hold,
					R.animator.fox_ninetales_slide_right_exit,
					R.animator.fox_ninetales_hold,
					R.animator.fox_ninetales_slide_right_exit);
		}

		lock.writeLock().lock();
		try {
			int size = fragmentList.size();
			// Requires at least two fragments: with one, index becomes -1 and get(-1) throws, and
			// with none remove(-1) throws.
			FXFragment lastFragment = fragmentList.remove(size - 1);
			transaction.remove(lastFragment);
			index = size - 2;
			FXFragment fragment = fragmentList.get(index);
			adjustOrientation(fragment);
			transaction.show(fragment);
		} finally {
			lock.writeLock().unlock();
		}
		transaction.commit();
		return true;
	}

	/**
	 * Removes a fragment in the stack(According to name).
	 * 
	 * @param name
	 * @param animate
	 *            The push right effect will be taken if set it to true.
	 * @return Return null when not exists specific fragment, otherwise return
	 *         the name.
	 */
	public String remove(String name, boolean animate) {
		Activity activity = getActivity();
		FragmentTransaction transaction = activity.getFragmentManager()
				.beginTransaction();

		lock.writeLock().lock();
		try {
			int curIndex = indexOf(name);
			if (curIndex == -1) {
				return null;
			}

			// Removing the shown fragment shows its successor if one exists, else its predecessor;
			// removing any other entry only shifts index when it was below the shown one.
			if (curIndex == index) {
				if (index < fragmentList.size() - 1) {
					if (animate) {
						transaction.setCustomAnimations(
								R.animator.fox_ninetales_slide_right_enter,
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_enter,
								R.animator.fox_ninetales_hold);
					}
					FXFragment f = fragmentList.get(curIndex);
					transaction.remove(f);
					// After removal the next fragment slides into the same position, so index
					// stays unchanged.
					fragmentList.remove(index);
					FXFragment nextFragment = fragmentList.get(index);
					transaction.show(nextFragment);
				} else {
					if (animate) {
						transaction.setCustomAnimations(
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_exit,
								R.animator.fox_ninetales_hold,
								R.animator.fox_ninetales_slide_right_exit);
					}
					FXFragment f = fragmentList.get(curIndex);
					transaction.remove(f);
					fragmentList.remove(index);
					index--;
					// The last remaining fragment has no predecessor to show.
					if (index >= 0) {
						FXFragment nextFragment = fragmentList.get(index);
						transaction.show(nextFragment);
					}
				}
			} else if (curIndex < index) {
				FXFragment f = fragmentList.get(curIndex);
				transaction.remove(f);
				fragmentList.remove(curIndex);
				index--;
			} else {
				FXFragment f = fragmentList.get(curIndex);
				transaction.remove(f);
				fragmentList.remove(curIndex);
			}
		} finally {
			lock.writeLock().unlock();
		}
		// index is -1 when the last remaining fragment was removed, so no orientation is applied.
		if (index >= 0) {
			FXFragment fragment = fragmentList.get(index);
			adjustOrientation(fragment);
		}
		transaction.commit();
		return name;
	}
}

/*
 * Callback pair for reacting when an activity starts and stops.
 */
package fox.device.camera;

public interface IActivityLifeCycle {
	
	public void onStart();

	public void onStop();
	
}

/*
 * Holds one on/off flag, starting off, set by on and off.
 */
package fox.core.util;

public class Switcher {

	private boolean flag = false;
	
	public void on(){
		flag = true;
	}
	
	public void off(){
		flag = false;
	}
	
	public boolean isOn(){
		return flag;
	}

}

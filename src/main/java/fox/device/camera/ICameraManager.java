package fox.device.camera;

/**
 * Empty interface; implementing it adds no methods to provide.
 */
public interface ICameraManager{
	
}

/*
 * Two camera directions; next cycles between them and wraps around.
 */
package fox.device.camera;

public enum CameraDirection {
    CAMERA_BACK, CAMERA_FRONT;
    public CameraDirection next(){
        int index = this.ordinal();
        int len = CameraDirection.values().length;
        // With two values, (0+1)%2 gives FRONT from BACK and (1+1)%2 gives BACK from FRONT.
        return CameraDirection.values()[(index + 1) % len];
    }
    
    /**
     * Looks up by ordinal; an index outside 0..1 throws ArrayIndexOutOfBoundsException.
     */
    public static CameraDirection valueOf(int index){
        return CameraDirection.values()[index];
    }
}

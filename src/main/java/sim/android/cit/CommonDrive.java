/*
 * Declares two calibration calls implemented in the native library, which is loaded when the class
 * is first used.
 */
package sim.android.cit;

public class CommonDrive {
    //Drive Calibration part
    public native int proximityCalibration(int sub);
    public native int motionsensorCalibration();

    static {
        System.loadLibrary("CommonDrive");
    }
}

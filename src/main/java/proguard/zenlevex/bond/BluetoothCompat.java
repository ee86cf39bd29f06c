/*
 * Flags at class load whether the system runs below Android 9 (API 28).
 */
package proguard.zenlevex.bond;

public class BluetoothCompat {
    public static final boolean isPreApi28 = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P;

}

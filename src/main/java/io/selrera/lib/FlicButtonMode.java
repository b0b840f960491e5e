/*
 * Mode constants for FlicButton.setMode, which rejects values outside 0 through 3.
 */
package io.selrera.lib;

public class FlicButtonMode {
    public static final int UltraPowerSave = 0;
    public static final int PowerSave = 1;
    public static final int Active = 2;
    public static final int SuperActive = 3;
}

/*
 * Public mutable settings with defaults: volume 1.0f, five fade-in minutes, no auto-end delay, and
 * overrides off.
 */
package net.dalmetia.mr2.datastore;

public class StepExpansion {

	public boolean autoRunEndTask = false;
	public boolean autoStopAlarm = false;

	public String ringtoneOverride = "";
	public boolean vibrationOnOff = false;
	public float volume = 1.0f;
	public int fadeInMinutes = 5;
	public int secondsBeforeAutoEnd = 0;
	public boolean overrideEnabled = false;
}

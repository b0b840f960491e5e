/*
 * No-op implementation of FlicButtonListener: every callback has an empty body, so a subclass
 * overrides only the button events it needs and gets silent defaults for the rest.
 */
package io.selrera.lib;

public class FlicButtonAdapter implements FlicButtonListener {
    @Override
    public void onReady(FlicButton button) {
    }

    @Override
    public void onConnect(FlicButton button) {
    }

    @Override
    public void onDisconnect(FlicButton button, int disconnectReason) {
    }

    /**
     * Parameter names here (queued, age) differ from the interface (wasQueued, timeDiff); Java
     * matches overrides by position and type, so they carry the same values.
     */
    @Override
    public void onButtonUpOrDown(FlicButton button, boolean queued, int age, boolean isUp, boolean isDown) {

    }

    @Override
    public void onButtonClickOrHold(FlicButton button, boolean queued, int age, boolean isClick, boolean isHold) {
    }

    @Override
    public void onButtonSingleOrDoubleClick(FlicButton button, boolean queued, int age, boolean isSingleClick, boolean isDoubleClick) {
    }

    @Override
    public void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean queued, int age, boolean wasSingleClick, boolean isDoubleClick, boolean hold) {
    }

    @Override
    public void onConnectionFailed(FlicButton button, int reason) {

    }

    @Override
    public void onReadRemoteRssi(FlicButton button, int rssi, int status) {
    }

    @Override
    public void onBatteryStatus(FlicButton button, int batteryLevel) {
    }
}

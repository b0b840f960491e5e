package io.selrera.lib;

/**
 * Callbacks for a single button, attached with FlicButton.setEventListener.
 */
public interface FlicButtonListener {
    /**
     * The button is connected and ready.
     *
     * @param button the button
     */
    void onReady(FlicButton button);

    /**
     * The button is connected but possibly not ready.
     *
     * @param button the button
     */
    void onConnect(FlicButton button);

    /**
     * The button has been disconnected.
     *
     * @param button the button
     * @param reason The reason for disconnection.
     */
    void onDisconnect(FlicButton button, int reason);

    /**
     * FlicButtonAdapter names these parameters queued and age, then one flag per event kind, for
     * example isUp and isDown.
     */
    void onButtonUpOrDown(FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown);

    void onButtonClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isClick, boolean isHold);

    void onButtonSingleOrDoubleClick(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick);

    void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold);

    /**
     * This is called when a connection attempt fails.
     *
     * @param button the button.
     * @param reason a reason code.
     */
    void onConnectionFailed(FlicButton button, int reason);

    /**
     * Result of an asynchronous read of the remote RSSI value of the button.
     *
     * @param button the button
     * @param rssi   the rssi value
     * @param status A status code of the response.
     */
    void onReadRemoteRssi(FlicButton button, int rssi, int status);

    /**
     * Reports the battery status of the button.
     *
     * @param button           the button
     * @param batteryHeartbeat the battery status value
     */
    void onBatteryStatus(FlicButton button, int batteryHeartbeat);
}

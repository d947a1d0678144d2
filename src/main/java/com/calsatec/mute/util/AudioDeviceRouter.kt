package com.calsatec.mute.util

import android.content.Context
import android.media.AudioManager
import android.os.Build

/**
 * Routes audio output between the speaker and the wired headset.
 *
 * Uses reflection to reach the hidden `AudioSystem` device constants and
 * `AudioManager.setWiredDeviceConnectionState`.
 */
class AudioDeviceRouter(context: Context) {

    private lateinit var audioSystemClass: Class<*>
    private lateinit var audioManager: AudioManager

    init {
        try {
            audioSystemClass = Class.forName("android.media.AudioSystem")
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        } catch (e: ClassNotFoundException) {
            // audioManager is left unset as well; later calls then fail inside their try blocks
            // and return -999.
            LogUtil.logError(e.toString())
        }
    }

    /**
     * Turns a wired-device connection state on or off via reflection.
     * Returns 0 on success and -999 on failure.
     */
    private fun setWiredDeviceState(device: Int, state: Int, deviceName: String): Int {
        return try {
            val setDeviceConnectionState = audioManager.javaClass.getMethod(
                "setWiredDeviceConnectionState",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java
            )
            // Arguments are device, state and name, followed by an empty address.
            setDeviceConnectionState.invoke(audioManager, device, state, deviceName, "")
            0
        } catch (e: Exception) {
            LogUtil.logError(e.toString())
            -999
        }
    }

    /** Reads the named device constant from `AudioSystem`, or -999 on failure. */
    private fun getDeviceConstant(deviceFieldName: String): Int {
        return try {
            // Static field, so the receiver argument to get is ignored.
            audioSystemClass.getDeclaredField(deviceFieldName).get(Int::class.javaPrimitiveType) as Int
        } catch (e: Exception) {
            LogUtil.logError(e.toString())
            -999
        }
    }

    private fun setDeviceState(deviceFieldName: String, connected: Boolean): Int {
        // A failed lookup yields -999, which is still passed on as the device value.
        val deviceValue = getDeviceConstant(deviceFieldName)
        // 1 marks the device connected, 0 disconnected.
        val stateValue = if (connected) 1 else 0
        return setWiredDeviceState(deviceValue, stateValue, "")
    }

    private fun setupAudioDeviceForHeadset() {
        setDeviceState("DEVICE_OUT_WIRED_HEADPHONE", true)
        setDeviceState("DEVICE_OUT_SPEAKER", false)
    }

    private fun setupAudioDeviceForSpeaker() {
        setDeviceState("DEVICE_OUT_SPEAKER", true)
        setDeviceState("DEVICE_OUT_EARPIECE", true)
        setDeviceState("DEVICE_OUT_WIRED_HEADPHONE", false)
        // The speaker is marked connected again after the headphone disconnect, so it is the last
        // change applied.
        setDeviceState("DEVICE_OUT_SPEAKER", true)
    }

    /** Routes audio to the headset when [switchToHeadset] is true, otherwise to the speaker. */
    fun applyAudioRouting(context: Context, switchToHeadset: Boolean) {
        // Below Android 10 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (switchToHeadset) {
                setupAudioDeviceForHeadset()
            } else {
                setupAudioDeviceForSpeaker()
            }
        }
    }
}

package com.alderix.device;

/**
 * Light state of one device: colour, level, colour temperature, whether the bulb answered
 * (comm) and its remember mode. A new instance is white at 2700 K and level 100.
 */
public class LightState extends DeviceState {

    private byte mRed = (byte) 255;
    private byte mGreen = (byte) 255;
    private byte mBlue = (byte) 255;
    private byte mLevel = 100;
    private int mKelvin = 2700;
    private boolean mCommState = true;
    private boolean mRememberState = false;

    public LightState() {
    }

    public LightState(LightState other) {
        super(other);
        mRed = other.mRed;
        mGreen = other.mGreen;
        mBlue = other.mBlue;
        mLevel = other.mLevel;
        mKelvin = other.mKelvin;
        mCommState = other.mCommState;
        mRememberState = other.mRememberState;
    }

    @Override
    public DeviceState deepCopy() {
        return new LightState(this);
    }

    @Override
    public StateType getType() {
        return DeviceState.StateType.LIGHT;
    }

    public byte getRed() {
        return mRed;
    }

    public void setRed(byte red) {
        mRed = red;
    }

    public byte getGreen() {
        return mGreen;
    }

    public void setGreen(byte green) {
        mGreen = green;
    }

    public byte getBlue() {
        return mBlue;
    }

    public void setBlue(byte blue) {
        mBlue = blue;
    }

    public byte getLevel() {
        return mLevel;
    }

    public void setLevel(byte level) {
        mLevel = level;
    }

    public int getKelvin() {
        return mKelvin;
    }

    public void setKelvin(int kelvin) {
        mKelvin = kelvin;
    }

    /**
     * False when the bulb did not answer the last state query.
     */
    public boolean getCommState() {
        return mCommState;
    }

    public void setCommState(boolean commState) {
        mCommState = commState;
    }

    public boolean getRememberState() {
        return mRememberState;
    }

    public void setRememberState(boolean rememberState) {
        mRememberState = rememberState;
    }

}

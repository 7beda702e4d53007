package com.alderix.sceneProvider;

/**
 * Gives the colour a preset scene starts with on one device.
 */
public interface IScenesProvider {

    /**
     * Returns {R, G, B} for the device; the device id picks the colour, so the bulbs of one
     * scene get different colours.
     *
     * @param logicalDeviceId the device the scene is made for.
     */
    byte[] deviceColour(int logicalDeviceId);
}

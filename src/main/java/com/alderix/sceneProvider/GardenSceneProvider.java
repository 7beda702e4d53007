package com.alderix.sceneProvider;

/**
 * Colours of the Garden scene: leaf greens with a few blossom tones.
 */
public class GardenSceneProvider implements IScenesProvider {

    private static final int[][] PALETTE = {
            {0x33, 0xCC, 0x33},  // leaf green
            {0x99, 0xFF, 0x33},  // spring green
            {0x00, 0x99, 0x44},  // forest green
            {0xFF, 0xCC, 0x33},  // marigold
            {0xCC, 0x66, 0xCC},  // lavender
    };

    @Override
    public byte[] deviceColour(int logicalDeviceId) {
        // Consecutive ids (0x8001, 0x8002, ...) get consecutive colours.
        int[] colour = PALETTE[(logicalDeviceId & 0x7FFFFFFF) % PALETTE.length];
        return new byte[] {(byte) colour[0], (byte) colour[1], (byte) colour[2]};
    }
}

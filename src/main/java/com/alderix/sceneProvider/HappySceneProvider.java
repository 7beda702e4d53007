package com.alderix.sceneProvider;

/**
 * Colours of the Happy scene: warm yellows, oranges and reds.
 */
public class HappySceneProvider implements IScenesProvider {

    private static final int[][] PALETTE = {
            {0xFF, 0xCC, 0x00},  // sunflower
            {0xFF, 0x80, 0x00},  // orange
            {0xFF, 0x40, 0x40},  // coral red
            {0xFF, 0xE0, 0x40},  // lemon
            {0xFF, 0x60, 0x20},  // tangerine
    };

    @Override
    public byte[] deviceColour(int logicalDeviceId) {
        // Consecutive ids (0x8001, 0x8002, ...) get consecutive colours.
        int[] colour = PALETTE[(logicalDeviceId & 0x7FFFFFFF) % PALETTE.length];
        return new byte[] {(byte) colour[0], (byte) colour[1], (byte) colour[2]};
    }
}

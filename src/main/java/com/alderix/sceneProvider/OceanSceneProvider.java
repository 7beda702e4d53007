package com.alderix.sceneProvider;

/**
 * Colours of the Ocean scene: blues, cyans and teals.
 */
public class OceanSceneProvider implements IScenesProvider {

    private static final int[][] PALETTE = {
            {0x00, 0x66, 0xFF},  // deep blue
            {0x00, 0xCC, 0xFF},  // sky cyan
            {0x00, 0x99, 0x99},  // teal
            {0x33, 0x33, 0xCC},  // navy
            {0x00, 0xFF, 0xCC},  // aquamarine
    };

    @Override
    public byte[] deviceColour(int logicalDeviceId) {
        // Consecutive ids (0x8001, 0x8002, ...) get consecutive colours.
        int[] colour = PALETTE[(logicalDeviceId & 0x7FFFFFFF) % PALETTE.length];
        return new byte[] {(byte) colour[0], (byte) colour[1], (byte) colour[2]};
    }
}

package com.alderix.sceneProvider;

/**
 * Colours of the Fantasy scene: violets, magentas and pinks.
 */
public class FantasySceneProvider implements IScenesProvider {

    private static final int[][] PALETTE = {
            {0x99, 0x33, 0xFF},  // violet
            {0xFF, 0x33, 0xCC},  // magenta
            {0x66, 0x33, 0xFF},  // indigo
            {0xFF, 0x66, 0x99},  // pink
            {0xCC, 0x66, 0xFF},  // lilac
    };

    @Override
    public byte[] deviceColour(int logicalDeviceId) {
        // Consecutive ids (0x8001, 0x8002, ...) get consecutive colours.
        int[] colour = PALETTE[(logicalDeviceId & 0x7FFFFFFF) % PALETTE.length];
        return new byte[] {(byte) colour[0], (byte) colour[1], (byte) colour[2]};
    }
}

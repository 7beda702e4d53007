package com.calterex.mesh;

/**
 * Thrown when a packet cannot be pre- or post-processed.
 */
public class PacketProcessingException extends Exception {
}

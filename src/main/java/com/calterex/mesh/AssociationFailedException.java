package com.calterex.mesh;

/**
 * Thrown when an association cannot be started, e.g. while another one is running.
 */
public class AssociationFailedException extends RuntimeException {

    public AssociationFailedException(String message) {
        super(message);
    }
}

package com.calterex.mesh;

/**
 * Thrown when a mesh packet cannot be encrypted or decrypted.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }
}

/*
 * Holds process-wide key material and the crypto helpers built on it: named 16-byte keys derived
 * from a group id and password, an HMAC-SHA256 with truncated and byte-reversed output for MACs
 * and masking, and one ECDH key pair on prime192v1 through the Spongy Castle provider.
 * generateKeyPair must run before getPublicX, getPublicY or deriveSecret, since it fills the
 * coordinate buffers and initializes the shared KeyAgreement. Coordinates, stored keys, HMAC
 * outputs and the shared secret are byte-reversed relative to the big-endian forms the JCE works
 * with.
 */
package com.calterex.mesh;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;

final class MeshSecurity {
    
    /**
     * Keys by id; addKey replaces an existing entry, and computeMac and getKey throw for an id
     * never added.
     */
    private static HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
    private static KeyPair keyPair;
    private static byte[] publicX;
    private static byte[] publicY;
    private static KeyAgreement keyAgreement;
    
    static {
        // Position 1 lets the "SC" name used below resolve to this provider and gives it first
        // pick for the unnamed lookups of SHA-256 and HmacSHA256.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // 24 bytes is one prime192v1 coordinate of 192 bits.
        publicX = new byte[24];
        publicY = new byte[24];
    }

    /**
     * MACs data under a stored key with an 8-byte prefix: the MASP header for "MASPKEY", the
     * network header for "NETKEY", the array's default bytes for other ids. Example: 5 data bytes
     * give a 13-byte input with the data at 8..12, and the result is 8 bytes; a rejected key
     * yields null.
     */
    static byte[] computeMac(String id, byte[] data) {
        if (!keys.containsKey(id)) throw new IndexOutOfBoundsException("Key with id " + id + "not found.");
        byte[] mac = null;
        
        byte[] data2MAC = new byte[8 + data.length];
        System.arraycopy(data, 0, data2MAC, 8, data.length);
        if (id.compareTo("MASPKEY") == 0) {
            System.arraycopy(MaspKeys.header, 0, data2MAC, 0, 8);
        }
        else if (id.compareTo("NETKEY") == 0) {
            System.arraycopy(PacketController.networkHeader, 0, data2MAC, 0, 8);
        }

        byte[] key = keys.get(id);

        try {
            mac = hmac(data2MAC, key, 8);
        } catch (InvalidKeyException ike) {}
        
        return mac;
    }
    
    /**
     * The key is the last 16 bytes of SHA-256 over groupId followed by password, reversed before
     * storing; String.valueOf and append turn a null argument into the text "null".
     */
    static void addKey(String id, String groupId, String password) {
        byte[] key = hashKeyId(groupId, password);
        
        if (keys.containsKey(id)) {
            keys.remove(id);
        }
        
        
        ByteUtils.reverseBytes(key);
        keys.put(id, key);
        
    }
    
    static byte[] getKey(String id) {
        if (!keys.containsKey(id)) throw new IndexOutOfBoundsException("Key with id " + id + "not found.");
        return keys.get(id);
    }
    
    /**
     * Reads the last 4 bytes of SHA-256(data) as an int in the requested byte order after clearing
     * bit 7 of the first of them, index 28; gives 0 when SHA-256 is unavailable.
     */
    static int digestToInt(byte[] data, boolean lsbfirst) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            
        } catch (NoSuchAlgorithmException e) {
            return 0;
        }
        digest.reset();
        byte[] out = digest.digest(data);
        int lsb = out.length - 4;
        out[lsb] = (byte) (0x7F & out[lsb]); 
        return ByteUtils.readInt(out, lsb, 4, lsbfirst);
    }
    
    /**
     * Replaces the static key pair and re-initializes keyAgreement with its private key, so peers
     * must be given the new coordinates.
     */
    static void generateKeyPair() {
        ECGenParameterSpec ecGenSpec = new ECGenParameterSpec("prime192v1");
        KeyPairGenerator g = null;
        try {
            g = KeyPairGenerator.getInstance("ECDH", "SC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        
        try {
            g.initialize(ecGenSpec, new SecureRandom());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        keyPair = g.generateKeyPair();
        
        try {
            keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MeshSecurity", "No such algorithm: ECDH");
        } catch (NoSuchProviderException e) {
            Log.e("MeshSecurity", "No such provider: Spongy Castle");
        }
        
        try {
            keyAgreement.init(keyPair.getPrivate());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] publicKey = keyPair.getPublic().getEncoded();
        // The encoded public key ends with the uncompressed point, X then Y at 24 bytes each, so X
        // starts 48 bytes from the end and Y 24.
        int xOffset = publicKey.length - 48;
        int yOffset = publicKey.length - 24;
        System.arraycopy(publicKey, xOffset, publicX, 0, publicX.length);
        System.arraycopy(publicKey, yOffset, publicY, 0, publicY.length);
    }
    
    /**
     * Returns a reversed copy, so callers cannot alter the stored coordinate.
     */
    static byte[] getPublicX() {
        byte[] copy = new byte[publicX.length];
        System.arraycopy(publicX, 0, copy, 0, copy.length);
        ByteUtils.reverseBytes(copy);
        return copy;
    }

    static byte[] getPublicY() {
        byte[] copy = new byte[publicY.length];
        System.arraycopy(publicY, 0, copy, 0, copy.length);
        ByteUtils.reverseBytes(copy);
        return copy;
    }
    
    /**
     * XORs data with an HMAC of the message text cut to data's length, so applying it again with
     * the same key and message restores the input; data may be at most 32 bytes.
     */
    static byte[] maskWithHmac(byte[] data, byte[] key, String message) throws InvalidKeyException {
        byte[] result = new byte[data.length];
        byte[] hmc = hmac(message.getBytes(), key, data.length);
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (data[i] ^ hmc[i]);
        }
        return result;
    }
    
    /**
     * Takes the peer's little-endian coordinates, rebuilds the point from X plus the parity of Y
     * and runs ECDH against the local private key; any failure gives null. generateSecret resets
     * the agreement to its initialized state, so later calls reuse the same private key.
     */
    static byte[] deriveSecret(byte[] publicX, byte[] publicY) {
        byte[] pX = new byte[publicX.length];
        byte[] pY = new byte[publicY.length];
        System.arraycopy(publicX, 0, pX, 0, pX.length);
        System.arraycopy(publicY, 0, pY, 0, pY.length);
        ByteUtils.reverseBytes(pX);
        ByteUtils.reverseBytes(pY);
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("prime192v1");
        ECPoint point = null;
        try {
            // decodePoint throws for an X that yields no curve point, reported as null.
            point = spec.getCurve().decodePoint(compressPoint(pX, pY));
        } catch (RuntimeException e) {
            return null;
        }
        ECPublicKeySpec keySpec = new ECPublicKeySpec(point, spec);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("ECDH","SC");
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (NoSuchProviderException e) {
            return null;
        }
        PublicKey publicKey = null;
        try {
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            return null;
        }
        
        try {
            keyAgreement.doPhase(publicKey, true);
        } catch (InvalidKeyException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        }
        byte[] sharedSecret = keyAgreement.generateSecret();
        ByteUtils.reverseBytes(sharedSecret);
        return sharedSecret;
    }
    
    /**
     * Keeps the last outputSize bytes of the 32-byte HMAC-SHA256 and reverses them; for outputSize
     * 8 that is bytes 24..31 in reverse order. Sizes above 32 make the copy throw, and a missing
     * algorithm gives null.
     */
    static byte[] hmac(byte[] data, byte[] key, int outputSize) throws InvalidKeyException {
        byte[] result = new byte[outputSize];
        SecretKeySpec keySpec = null;
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MeshSecurity", "No such algorithm: HMAC SHA256");
            return null;
        }
        keySpec = new SecretKeySpec(key, "HmacSHA256");
        
        mac.init(keySpec);
        
        byte[] out = mac.doFinal(data);
        System.arraycopy(out, out.length - result.length, result, 0, result.length);
        
        ByteUtils.reverseBytes(result);
        return result;
    }
    
    private static byte[] hashKeyId(String groupId, String password) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MeshSecurity", "No such algorithm: SHA 256");
            return null;
        }
        String data = new StringBuilder(String.valueOf(groupId)).append(password).toString();
        digest.reset();
        byte[] out = digest.digest(data.getBytes());
        byte[] outL = new byte[16];
        System.arraycopy(out, out.length - 16, outL, 0, 16);
        
        return outL;
    }
    
    private static byte[] compressPoint(byte[] x, byte[] y) {
        byte[] compressed = new byte[x.length + 1];
        // After reversal the last byte of the Y array is its least significant one; its low bit
        // selects prefix 0x02 for even or 0x03 for odd ahead of X, the SEC1 compressed form.
        byte lastByte = y[y.length -1];
        lastByte &= 0x01;
        compressed[0] = lastByte;
        compressed[0] += 2;
        System.arraycopy(x, 0, compressed, 1, x.length);
        return compressed;
    }
}

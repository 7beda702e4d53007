/*
 * Encrypts or decrypts a mesh packet in place of a copy: bytes 0-4 stay plain, and the rest is
 * XORed with an AES-ECB keystream block. That block is built from those header bytes and
 * PacketController.ivTemplate. Applying the same XOR twice restores the input, so encrypt and
 * decrypt share transform.
 */
package com.calterex.mesh;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class MeshCrypto {
    
    static byte[] encrypt(byte[] packetData, byte[] key) throws CryptoException {
        return transform(packetData, key, true);
    }
    
    static byte[] decrypt(byte[] packetData, byte[] key) throws CryptoException {
        return transform(packetData, key, false);
    }
    
    private static byte[] transform(byte[] packetData, byte[] key, boolean transformEncrypt) throws CryptoException {
        // The block takes packet bytes 0-2 at 0-2, leaves byte 3 zero, puts packet bytes 3-4 at
        // 4-5, and appends the template from 6.
        byte[] ivBlock = new byte[6 + 2 + PacketController.ivTemplate.length];
        System.arraycopy(packetData, 0, ivBlock, 0, 3);
        System.arraycopy(packetData, 3, ivBlock, 4, 2);
        System.arraycopy(PacketController.ivTemplate, 0, ivBlock, 6, PacketController.ivTemplate.length);
        
        // packetData must hold at least 5 bytes; the payload after them must be no longer than the
        // keystream block.
        byte[] data = new byte[packetData.length - 5];
        System.arraycopy(packetData, 5, data, 0, data.length);
        
        byte[] encryptedData = new byte[packetData.length];
        System.arraycopy(packetData, 0, encryptedData, 0, encryptedData.length);
        
        byte[] iv;
        // Both branches encrypt, because the XOR keystream must be identical in each direction.
        if (transformEncrypt) {
            iv = aesEcbEncrypt(data, key, ivBlock);
        }
        else {
            iv = aesEcbEncrypt(data, key, ivBlock);
        }
       
        if (iv == null) {
            throw new CryptoException("AES ECB encryption step failed.");
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ iv[i]);
        }
        // For a 13-byte packet, the 8 XORed bytes land at 5-12 after the 5 copied header bytes.
        System.arraycopy(data, 0, encryptedData, 5, encryptedData.length - 5);
        return encryptedData;
    }
    
    // Encrypts the given block with AES in ECB mode; returns null on failure.
    private static byte[] aesEcbEncrypt(byte[] payload, byte[] key, byte[] block) {
        Cipher c;
        try {
            // NoPadding needs a block length that is a multiple of 16 bytes; otherwise doFinal
            // throws, and null is returned.
            c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return c.doFinal(block);
        } catch (Exception ignored) {
            return null;
        }
    }
}

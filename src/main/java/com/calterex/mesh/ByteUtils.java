package com.calterex.mesh;

/**
 *   Utility methods which read and write primitives to and from byte arrays.
 */
final class ByteUtils
{
    /**
     *   Reads an int from the specified byte array, at 
     * the specified offset and length.
     * @param source  byte array source.
     * @param startOffset offset into the byte array at which to read the value.
     * @param length number of bytes used to create the value
     * @param reverse if set, read the value in reverse byte order
     * @return the value
     */
    static int readInt (byte source[], int startOffset, 
            int length, boolean reverse)
    {
        // A length of 0 is accepted and returns 0 without reading the array. The non-short-circuit
        // | only evaluates both bounds, which has no side effect.
        if ((length < 0) | (length > 4))
        {   
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");
        }
        
        int value = 0;
        // By default the first byte is the most significant. For example, {0x12, 0x34} with length
        // 2 gives 0x1234, or 0x3412 when reversed. A length of 4 can yield a negative int.
        int shift = (length-1) * 8;
        
        if (reverse)
        {
            for (int offset = startOffset + length - 1; 
                    offset >= startOffset; offset--)
            {
                // Masking with 0xFF keeps a negative byte from sign-extending over the higher
                // bytes already collected.
                value = value | ((source[offset]&0xFF) << shift);
                shift -= 8;
            }
        }
        else
        {
            for (int offset = startOffset; 
                    offset < startOffset + length; offset++)
            {
                value = value | ((source[offset]&0xFF) << shift);
                shift -= 8;
            }
        }
        
        return value;
    }


    /**
     *   Reads a long from the specified byte array, at 
     * the specified offset and length.
     * @param source  byte array source.
     * @param startOffset offset into the byte array at which to read the value.
     * @param length number of bytes used to create the value
     * @param reverse if set, read the value in reverse byte order
     * @return the value
     */
    static long readLong (byte source[], int startOffset, 
            int length, boolean reverse)
    {
        if ((length < 0) | (length > 8))
        {
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");
        }
        
        long value = 0;
        int shift = (length-1) * 8;
        
        if (reverse)
        {
            for (int offset = startOffset + length - 1; 
                    offset >= startOffset; offset--)
            {
                // The cast to long comes before the shift so that shifts of 32 to 56 bits are not
                // reduced modulo 32 as they would be for an int.
                value = value | (((long)source[offset]&0xFFL) << shift);
                shift -= 8;
            }
        }
        else
        {
            for (int offset = startOffset; 
                    offset < startOffset + length; offset++)
            {
                value = value | (((long)source[offset]&0xFFL) << shift);
                shift -= 8;
            }
        }
        
        return value;
    }

    
    /**
     *   Writes a long value to the specified byte array, at 
     * the specified offset and length.
     * @param value the long value to write.
     * @param destination byte array to write to.
     * @param startOffset offset into the byte array at which to write the value.
     * @param length number of bytes used to write the value
     * @param reverse if set, write the value in reverse byte order
     */
    static void writeLong(long value, byte destination[], 
            int startOffset, int length, boolean reverse)
    {
        
        if ((length < 0) | (length > 8))
        {
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");
        }
     
        int dstOffset = 0;
        int shift = 0;
        
        // Reverse writes the least significant byte first. For example, 0x1234 with length 2
        // writes {0x34, 0x12}, or {0x12, 0x34} when not reversed. Bytes above the given length are
        // not written.
        if (reverse)
        {
            for (int offset = length - 1; offset >= 0; offset--)
            {
                destination[dstOffset + startOffset] =
                    (byte)((value & (0xFFL << shift)) >> shift);
                shift += 8;
                dstOffset++;
            }
        }
        else
        {
            shift = (length-1) * 8;
            for (int offset = 0; offset < length; offset++)
            {
                destination[offset + startOffset] =
                        (byte)((value & (0xFFL << shift)) >> shift);
                shift -= 8;
            }
        }
    }
    
    /**
     *   Writes an int value to the specified byte array, at 
     * the specified offset and length.
     * @param value the int value to write.
     * @param destination byte array to write to.
     * @param startOffset offset into the byte array at which to write the value.
     * @param length number of bytes used to write the value
     * @param reverse if set, write the value in reverse byte order
     */
    static void writeInt(int value, byte destination[], 
            int startOffset, int length, boolean reverse)
    {
        
        if ((length < 0) | (length > 4))
        {
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");
        }
     
        int dstOffset = 0;
        int shift = 0;
        
        if (reverse)
        {
            for (int offset = length - 1; offset >= 0; offset--)
            {
                destination[dstOffset + startOffset] =
                    (byte)((value & (0xFF << shift)) >> shift);
                shift += 8;
                dstOffset++;
            }
        }
        else
        {
            shift = (length-1) * 8;
            for (int offset = 0; offset < length; offset++)
            {
                destination[offset + startOffset] =
                        (byte)((value & (0xFF << shift)) >> shift);
                shift -= 8;
            }
        }
    }

    /**
     *   Copies a number of bytes from one array to another, 
     * optionally copying in reverse.
     * @param source byte array to read from.
     * @param sourceOffset offset into the array at which to begin reading bytes.
     * @param destination byte array to write to.
     * @param destOffset offset into the array at which to begin writing bytes.
     * @param length number of bytes to copy.
     * @param reverse if set, copy the values in reverse byte order.
     */
    static void copyBytes(byte source[], int sourceOffset, 
            byte destination[], int destOffset, 
            int length, boolean reverse)
    {
        if (reverse)
        {
            // The source is read from its last byte backwards. For example, {1, 2, 3} with length
            // 3 becomes {3, 2, 1}.
            int srcOffset = sourceOffset + length - 1;
            for (int offset = destOffset; 
                        offset < destOffset + length; offset++)
            {
                destination[offset] = source[srcOffset];
                srcOffset--;
            }
        }
        else
        {
            // System.arraycopy copies correctly even when source and destination are the same
            // array with overlapping ranges.
            System.arraycopy(source, sourceOffset, destination, destOffset, length);
        }
    }
    
     /**
      * Simply reverses a byte array.
      */
     static void reverseBytes(byte data[])
     {
    	 // A null array is ignored. Length 0 or 1 is left unchanged, and the middle byte of an
    	 // odd-length array stays in place.
    	 if (data != null)
    	 {
    		 int start = 0;
    		 int end = data.length -1;
    		 byte temp;
    		 while(end > start)
    		 {
    			 temp = data[end];
    			 data[end] = data[start];
    			 data[start] = temp;
    			 end--;
    			 start++;
    		 }
    	 }
     }
}

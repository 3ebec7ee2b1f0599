/*
 * Decodes and encodes Base64 for the Unity bridge: incoming Unity strings are decoded into bytes
 * for characteristic writes, and notified bytes are encoded for Unity. Decoding is done per
 * instance through a lookup table built in the constructor. Encoding is static, works on 3-byte
 * groups, pads with '=' and adds a CRLF after every 72 characters.
 */
package com.cyriro.ble_hg;

import java.io.ByteArrayOutputStream;

public class Base64
{
    /**
     * Maps a character code to its 6-bit value, or to a sentinel for characters outside the
     * alphabet.
     */
    byte[] fromBase64 = new byte[256];
    byte[] fromBase16 = new byte[256];
    
    /**
     * Index 64 is the pad character and index 65 the end marker, so the decode table maps them to
     * base64pad and base64end.
     */
    static final String toBase64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=<";
    static final String toBase16 = "0123456789ABCDEF";
    
    /**
     * Sentinel codes sit just past the valid digit values: 16 for hex, and 64 to 66 for Base64.
     */
    static final int base16unused = 16;
    static final int base16max = 	17;
    static final int base64pad = 	64;
    static final int base64end = 	65;
    static final int base64unused = 66;
    static final int base64max = 	67;
    static final char char64pad = 		'=';
    static final char char64end = 		'<';
    
       
    public Base64()
    {
        // Every code starts as unused, so CR, LF, spaces and other characters are skipped during
        // decoding.
        for (int i=0; i<256; ++i)
        {
           fromBase64[i] = base64unused;
           fromBase16[i] = base16unused;
        }

        for (int i=0; i<toBase64.length(); ++i)
           fromBase64[toBase64.charAt(i)]=(byte) i;

        for (int i=0; i<toBase16.length(); ++i)
        	fromBase16[toBase16.charAt(i)]=(byte) i;
    }
    
//  * Characters outside the alphabet are skipped; '=' or '<' ends decoding.
//  * Empty string returns an empty array
    byte[] Decode(String Value)
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int pos = 0;
        int data = 0;
        for (int i = 0; i < Value.length(); i++) {
            final char c = Value.charAt(i);
            // Characters beyond the 256-entry table are treated as unused.
            final byte b = c < 256 ? fromBase64[c] : base64unused;
            if (b != base64unused) {
                if (b == base64pad || b == base64end)
                    break; // eof
                // Each group of four 6-bit digits makes three bytes; for "TWFu" (19, 22, 5, 46)
                // the writes are 76|1=77, 96|1=97 and 64|46=110, which is "Man".
                switch (pos) {
                    case 0:
                        data = b << 2;
                        pos += 1;
                        break;
                    case 1:
                        result.write((data | ((b & 0x30) >> 4)) & 0xff);
                        data = (b & 0xf) << 4;
                        pos += 1;
                        break;
                    case 2:
                        result.write((data | ((b & 0x3c) >> 2)) & 0xff);
                        data = (b & 3) << 6;
                        pos += 1;
                        break;
                    case 3:
                        result.write((data | b) & 0xff);
                        data = 0;
                        pos = 0;
                        break;
                }
            }
        }
        // A trailing partial group keeps only its whole bytes: "TQ" yields the single byte 77, and
        // the leftover bits are dropped.
        return result.toByteArray();
    }

// * Encodes with a CRLF after every 72 output characters and '=' padding
    static String Encode(byte[] Value)
    {
        // An empty array produces an empty string.
        int nIn=Value.length;

        final int nCharsPerLine=72; //54 Chars in, 72 Chars out
        StringBuilder result= new StringBuilder();

        int nLineChars = 0;
        int index = 0;
        // The condition index <= nIn-3 also covers nIn below 3, where the loop does not run; index
        // is left at the start of the 1 or 2 leftover bytes.
        for ( index =0 ; index<= nIn-3; index+=3)
        {
            // each 3 input bytes become 4 characters of 6 bits each
            result.append (toBase64.charAt( (Value[index] & 0xfc)>>2 ));
            result.append (toBase64.charAt((Value[index] & 3)<<4 | (Value[index+1] & 0xf0)>>4 ));
            result.append (toBase64.charAt((Value[index+1] & 0xf)<<2 | (Value[index+2] & 0xc0)>>6 ) );
            result.append (toBase64.charAt( (Value[index+2] & 0x3f)) );
            nLineChars+=4;
            // Eighteen groups (54 input bytes) fill a 72-character line; an input that is an exact
            // multiple of 54 bytes therefore ends with CRLF.
            if(nLineChars >= nCharsPerLine)
            {
                result.append('\r');
                result.append('\n');
                nLineChars=0;
            }
        }

        // remaining 1 or 2 bytes
        switch(nIn % 3)
        {
            // For example, 4 input bytes give one full group plus "TQ=="-style padding, 8
            // characters in total.
            case 1:
                result.append ( toBase64.charAt( (Value[index] & 0xfc)>>2));
                result.append (toBase64.charAt((Value[index] & 3)<<4));
                // add padding
                result.append(char64pad);
                result.append(char64pad);
                break;
            case 2:
                result.append (toBase64.charAt( (Value[index] & 0xfc)>>2));
                result.append (toBase64.charAt((Value[index] & 3)<<4 | (Value[index+1] & 0xf0)>>4 ));
                result.append ( toBase64.charAt((Value[index+1] & 0xf)<<2));
                //pad one time
                result.append(char64pad);
                break;

            default:
                break;
        }
        return result.toString();
    }
}

/*
 * Pins the plugin's Base64 codec. Encoding pads one or two leftover bytes and puts CRLF after each
 * 72 output characters. Decoding stops at the first pad and skips characters outside the alphabet.
 */
package com.cyriro.ble_hg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {

    @Test
    public void encodePadsLeftoverBytesAndBreaksLinesAfter72Characters() {
        assertEquals("TWFu", Base64.Encode("Man".getBytes()));
        assertEquals("TWE=", Base64.Encode("Ma".getBytes()));
        assertEquals("TQ==", Base64.Encode("M".getBytes()));
        String encoded = Base64.Encode(new byte[57]);
        // 57 zero bytes give 76 characters: 72, then CR LF, then the last four.
        assertEquals(72 + 2 + 4, encoded.length());
        assertEquals("\r\nAAAA", encoded.substring(72));
    }

    @Test
    public void decodeReversesEncodeStopsAtPadOrEndAndSkipsOtherCharacters() {
        byte[] data = new byte[60];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37);
        }
        assertArrayEquals(data, new Base64().Decode(Base64.Encode(data)));
        // Decoding stops at the first '=', so the trailing TWFu is ignored.
        assertArrayEquals("M".getBytes(), new Base64().Decode("TQ==TWFu"));
        assertArrayEquals("Man".getBytes(), new Base64().Decode("TWFu<TWFu"));
        assertArrayEquals("Man".getBytes(), new Base64().Decode("T W*F\nu"));
    }
}

package com.belrarex.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

/** How the loading animation's decoder reads whole, short-read and broken files. */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    /** A 1x1 GIF: a two-colour global table, a transparent first colour, one frame. */
    private static final byte[] GIF = {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
        0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0,
        0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0,
        2, 2, 0x44, 1, 0, 0x3b,
    };

    @Test
    public void aStreamGivingOneByteAtATimeDecodes() {
        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.read(new FilterInputStream(new ByteArrayInputStream(GIF)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertEquals(1, decoder.getFrameCount());
    }

    @Test
    public void brokenFilesAreFormatErrors() {
        // cut inside the global colour table
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(Arrays.copyOf(GIF, 16))));
        // a transparent frame with no colour table at all
        byte[] noTable = new byte[GIF.length - 6];
        System.arraycopy(GIF, 0, noTable, 0, 13);
        System.arraycopy(GIF, 19, noTable, 13, GIF.length - 19);
        noTable[10] = 0;
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(noTable)));
    }
}

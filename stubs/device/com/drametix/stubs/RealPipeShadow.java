/*
 * Stand-in for the device's pipes. Robolectric's createPipe gives the two ends of a temporary
 * file: writes never wait and reads end at what is written so far. This one gives a real pipe (a
 * named FIFO on this machine), as on a device: it holds little, a writer waits for its reader, and
 * the reader sees its end of stream only when the writer closes. Named in robolectric.properties, so every test and the example use it.
 */
package com.drametix.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

@Implements(ParcelFileDescriptor.class)
public class RealPipeShadow extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(System.getProperty("java.io.tmpdir"), "pipe-" + UUID.randomUUID());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Opened read-write first, the write end does not wait for a reader, nor the read end then.
        ParcelFileDescriptor writeSide = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor readSide = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        // Kept while the test runs: dup() opens the file again.
        fifo.deleteOnExit();
        // Like Android's createPipe, this returns the read end first and the write end second, but
        // the write end here was opened read-write, whereas Android's is write-only.
        return new ParcelFileDescriptor[]{readSide, writeSide};
    }
}

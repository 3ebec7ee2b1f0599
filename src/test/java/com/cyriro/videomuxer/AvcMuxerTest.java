/*
 * Checks AvcMuxer against the Robolectric file system. Samples submitted between prepareMuxer and
 * releaseMuxer must end up in the output file. The path must reach the media scanner only when
 * prepareMuxer's last argument is true. setUp creates the movie directory first because
 * prepareMuxer fails when the parent directory is missing.
 */
package com.cyriro.videomuxer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AvcMuxerTest {
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, 0x3c};
    File directory;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        directory = new File(AvcMuxer.getPublicMovieDirectory());
        directory.mkdirs();
    }

    @Test
    public void samplesReachTheFileThatGoesToTheMediaScanner() throws Exception {
        assertEquals(Environment.DIRECTORY_DCIM, directory.getName());
        String path = new File(directory, "movie.mp4").getPath();
        AvcMuxer muxer = new AvcMuxer();
        assertTrue(muxer.prepareMuxer(path, 320, 240, SPS, PPS, true));
        assertTrue(muxer.submitElementaryStreamData(new byte[] {0, 0, 0, 1, 0x65, 1}, 0, true));
        assertTrue(muxer.submitElementaryStreamData(new byte[] {0, 0, 0, 1, 0x41, 2}, 33333, false));
        muxer.signalEnd();
        muxer.releaseMuxer();
        // The expected content is just the two samples back to back; the SPS and PPS bytes do not
        // appear in the file under this runner.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 1, 0, 0, 0, 1, 0x41, 2}, Files.readAllBytes(new File(path).toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }

    @Test
    public void unwritablePathFailsAndUnscannedFileStaysOutOfTheScanner() {
        AvcMuxer muxer = new AvcMuxer();
        // "missing" is never created, so preparing there returns false. The same object is then
        // prepared again and succeeds.
        assertFalse(muxer.prepareMuxer(new File(directory, "missing/movie.mp4").getPath(), 320, 240, SPS, PPS, true));
        String path = new File(directory, "quiet.mp4").getPath();
        assertTrue(muxer.prepareMuxer(path, 320, 240, SPS, PPS, false));
        muxer.releaseMuxer();
        // With false as the last argument, releaseMuxer leaves the path out of the scanner.
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }
}

/*
 * Writes an H.264 elementary stream as the single video track of an MPEG-4 file through
 * MediaMuxer. prepareMuxer builds the track format from the width, height and SPS/PPS bytes, then
 * opens the file and starts the muxer. Next, submitElementaryStreamData writes each encoded frame
 * with its time and key-frame flag. signalEnd appends a zero-size end-of-stream sample, and
 * releaseMuxer stops and frees the muxer and can ask the media scanner to index the file. State
 * passes between these calls through the fields, so they must run in that order; before a
 * successful prepare, mMuxer and mBufferInfo are still null.
 */
package com.cyriro.videomuxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AvcMuxer {
	private static final String MIME_TYPE = "video/avc";	// only a video track is muxed
	private static final String TAG = "AvcMuxer"; // log tag
	private static final boolean VERBOSE = true; 			// verbose logging

	private MediaFormat mFormat;
	private ByteBuffer mSpsBuffer;
	private ByteBuffer mPpsBuffer;
	private int mTrackIndex;
	private MediaMuxer mMuxer;
	private String mOutputPath;
	private boolean mDoesScanForNewMedia;

	private MediaCodec.BufferInfo mBufferInfo; 				// allocated once and reused for every sample

	/**
	 * Resolved once when the class loads, and despite the name it points at the DCIM directory.
	 */
	private static final File PUBLIC_MOVIE_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	public AvcMuxer() {
		if (VERBOSE) Log.d(TAG, "AvcMuxer AvcMuxer");
	}

	/**
	 * Any failure is logged and returns false, including the IOException that is rethrown below
	 * and caught by the outer catch; fields assigned before the failure keep their new values.
	 */
	public boolean prepareMuxer(String outputPath, int width, int height, byte[] sps, byte[] pps, boolean doesScanForNewMedia) {
		boolean isSuccessful = false;
		if (VERBOSE) Log.d(TAG, "AvcMuxer prepareMuxer");

		try {
			mBufferInfo = new MediaCodec.BufferInfo();
			if (VERBOSE) Log.d(TAG, "mBufferInfo");

			mFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
			// SPS and PPS are passed to the muxer as codec-specific data
			mSpsBuffer = ByteBuffer.wrap(sps);
			// csd-0 and csd-1 are the MediaFormat keys for H.264 codec-specific data, and the
			// muxer must see them at addTrack because the format is fixed once start runs.
			mFormat.setByteBuffer ("csd-0", mSpsBuffer);
			mPpsBuffer = ByteBuffer.wrap(pps);
			mFormat.setByteBuffer ("csd-1", mPpsBuffer);
			if (VERBOSE) Log.d(TAG, "format(0): " + mFormat);

			mOutputPath = outputPath;
			if (VERBOSE) Log.d(TAG, "output file is " + mOutputPath);

			mDoesScanForNewMedia = doesScanForNewMedia;

			try {
				mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				// addTrack must come before start, and the returned index is reused by every later
				// writeSampleData call.
				mTrackIndex = mMuxer.addTrack(mFormat);

				mMuxer.start();
				isSuccessful = true;
			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage());
				throw new RuntimeException("MediaMuxer creation failed", ioe);
			}
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage());
			t.printStackTrace();
		}
		return isSuccessful;
	}

	public void releaseMuxer() {
		if (VERBOSE) Log.d(TAG, "releasing muxer objects");
		if (mMuxer != null) {
			// Stop finishes the file before release. Clearing the field makes a repeated call skip
			// this block. Release also runs when stop throws, for example when no sample was
			// written, and the exception still reaches the caller.
			try {
				mMuxer.stop();
			} finally {
				mMuxer.release();
				mMuxer = null;
			}
		}
		// Only prepareMuxer sets mOutputPath and this block clears it, so each prepared file is
		// scanned at most once even if releaseMuxer runs twice.
		if (mOutputPath != null) {
			if (mDoesScanForNewMedia) {
				scanForNewMedia(mOutputPath);
			}
			mOutputPath = null;
		}
	}

	public boolean submitElementaryStreamData(byte[] input, long presentationTimeUsec, boolean isKeyFrame) {
		boolean isSuccessful = false;
		if (VERBOSE) Log.d(TAG, "submitElementaryStreamData");

		int flags = 0;
		if (isKeyFrame) {flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;}

		try {
			// The sample covers the whole array from offset 0, with its time in microseconds; at
			// 30 fps consecutive frames are about 33333 apart.
			mBufferInfo.set(0, input.length, presentationTimeUsec, flags);
			ByteBuffer inputBuffer = ByteBuffer.wrap(input);
			if (VERBOSE) Log.d(TAG, "writeSampleData(0)");
			// If the muxer is null or not started, the exception is caught here and the method
			// returns false.
			mMuxer.writeSampleData(mTrackIndex, inputBuffer, mBufferInfo);
			if (VERBOSE) Log.d(TAG, "writeSampleData(1)");
			isSuccessful = true;
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage());
			t.printStackTrace();
		}
		return isSuccessful;
	}

	public void signalEnd() {
		// signal end of stream, keeping the offset and presentation time of the last sample
		mBufferInfo.size = 0;
		mBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
		ByteBuffer buffer =  ByteBuffer.allocate(0);
		// Exceptions are not caught here, so calling this before prepareMuxer throws a
		// NullPointerException at the caller.
		mMuxer.writeSampleData(mTrackIndex, buffer, mBufferInfo);
	}
  
	public static String getPublicMovieDirectory() {
		String path = PUBLIC_MOVIE_DIR.toString();
		if (VERBOSE) Log.d(TAG, "GetMovieDirectory " + path);
		return path;
	}

	/**
	 * Uses the current Unity activity as the Context and passes no MIME type or callback, so only
	 * a failure to start the scan is seen, and it is just logged.
	 */
	static void scanForNewMedia(String path) {
		if (VERBOSE) Log.d(TAG, "ScanForNewMedia " + path);
		try {
			MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String [] {path}, null, null);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage());
			t.printStackTrace();
		}
	}
}

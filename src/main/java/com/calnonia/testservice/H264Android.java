/*
 * Declares native decoder entry points through JNI, loading both shared libraries when the class
 * is first initialized.
 */
package com.calnonia.testservice;

public class H264Android {
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("H264Android");
	}

	public native int releaseDecoder();
	public native int initDecoder(int width, int height);
	public native int dalDecoder(byte [] in, int insize, byte[] out);
	
	
	
}

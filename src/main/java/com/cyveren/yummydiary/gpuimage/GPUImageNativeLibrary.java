/*
 * Loads the native library at class initialization and exposes two YUV-to-int-pixel conversions.
 */
package com.cyveren.yummydiary.gpuimage;

public class GPUImageNativeLibrary
{
    static
    {
        System.loadLibrary("gpuimage-library");
    }

    public native static void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);
    public native static void YUVtoARBG(byte[] yuv, int width, int height, int[] out);

}

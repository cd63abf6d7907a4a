/*
 * Four rotation states in quarter turns, from NORMAL to 270 degrees.
 */
package com.cyveren.yummydiary.gpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;
}

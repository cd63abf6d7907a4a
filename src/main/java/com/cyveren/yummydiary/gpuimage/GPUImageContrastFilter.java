package com.cyveren.yummydiary.gpuimage;

/**
 * Moves each channel away from (contrast above 1) or towards (below 1) the middle grey:
 * c' = (c - 0.5) * contrast + 0.5 on 0..1 values.
 */
public class GPUImageContrastFilter extends GPUImageFilter {
	private float contrast;

	public GPUImageContrastFilter(float contrast) {
		this.contrast = contrast;
	}

	@Override
	protected void filterPixels(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = clamp((((p >> 16) & 0xff) - 127.5f) * contrast + 127.5f);
			int g = clamp((((p >> 8) & 0xff) - 127.5f) * contrast + 127.5f);
			int b = clamp(((p & 0xff) - 127.5f) * contrast + 127.5f);
			pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
		}
	}
}

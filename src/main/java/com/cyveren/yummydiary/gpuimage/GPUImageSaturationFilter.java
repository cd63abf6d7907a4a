package com.cyveren.yummydiary.gpuimage;

/**
 * Mixes each pixel with its grey (luminance 0.2125 R + 0.7154 G + 0.0721 B): 0 gives grey, 1
 * the original, above 1 stronger colours.
 */
public class GPUImageSaturationFilter extends GPUImageFilter {
	private float saturation;

	public GPUImageSaturationFilter(float saturation) {
		this.saturation = saturation;
	}

	@Override
	protected void filterPixels(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xff;
			int g = (p >> 8) & 0xff;
			int b = p & 0xff;
			float grey = 0.2125f * r + 0.7154f * g + 0.0721f * b;
			pixels[i] = (p & 0xff000000) | (clamp(grey + (r - grey) * saturation) << 16)
					| (clamp(grey + (g - grey) * saturation) << 8) | clamp(grey + (b - grey) * saturation);
		}
	}
}

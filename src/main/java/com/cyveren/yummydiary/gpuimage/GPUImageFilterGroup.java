/*
 * Chains filters on one shared pixel array, so apply reads and writes the bitmap once for the
 * whole chain.
 */
package com.cyveren.yummydiary.gpuimage;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another, in list order.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
	private List<GPUImageFilter> filters;

	public GPUImageFilterGroup(List<GPUImageFilter> filters) {
		// Copied, so later edits to the caller's list leave the chain as built.
		this.filters = new ArrayList<GPUImageFilter>(filters);
	}

	@Override
	protected void filterPixels(int[] pixels) {
		for (GPUImageFilter filter : filters) {
			filter.filterPixels(pixels);
		}
	}
}

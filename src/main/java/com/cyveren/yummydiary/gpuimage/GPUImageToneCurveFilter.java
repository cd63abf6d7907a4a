package com.cyveren.yummydiary.gpuimage;

import android.graphics.PointF;

import com.cyveren.lib.util.Logger;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Tone curves: each of red, green and blue goes through its own curve and then through the RGB
 * composite curve. A curve is a smooth (natural cubic spline) line through control points with x
 * and y from 0 to 1; before the first and after the last point it stays level. Curves read from a
 * Photoshop .acv file are applied after the ones given to the constructor.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
	/**
	 * Output of each input value 0..255, per channel: red, green, blue.
	 */
	private int[][] table = new int[3][256];

	public GPUImageToneCurveFilter(PointF[] red, PointF[] green, PointF[] blue, PointF[] rgbComposite) {
		int[] composite = curve(rgbComposite);
		PointF[][] channels = new PointF[][] { red, green, blue };
		for (int c = 0; c < 3; c++) {
			int[] channel = curve(channels[c]);
			for (int i = 0; i < 256; i++) {
				table[c][i] = composite[channel[i]];
			}
		}
	}

	/**
	 * Reads an .acv file: big-endian shorts giving the version, the number of curves, then for
	 * each curve its point count and (output, input) pairs from 0 to 255. The first four curves
	 * are the RGB composite, red, green and blue. A file that cannot be read changes nothing.
	 */
	public void setFromCurveFileInputStream(InputStream input) {
		try {
			DataInputStream in = new DataInputStream(input);
			in.readShort();
			int count = in.readShort();
			ArrayList<PointF[]> curves = new ArrayList<PointF[]>();
			for (int i = 0; i < count; i++) {
				int points = in.readShort();
				PointF[] curve = new PointF[points];
				for (int j = 0; j < points; j++) {
					float y = in.readShort() / 255f;
					float x = in.readShort() / 255f;
					curve[j] = new PointF(x, y);
				}
				curves.add(curve);
			}
			in.close();
			if (curves.size() < 4) {
				return;
			}
			int[] composite = curve(curves.get(0));
			for (int c = 0; c < 3; c++) {
				int[] channel = curve(curves.get(c + 1));
				for (int i = 0; i < 256; i++) {
					table[c][i] = composite[channel[table[c][i]]];
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	@Override
	protected void filterPixels(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = (p & 0xff000000) | (table[0][(p >> 16) & 0xff] << 16) | (table[1][(p >> 8) & 0xff] << 8)
					| table[2][p & 0xff];
		}
	}

	/**
	 * The curve through the points as a table of 256 outputs; no points gives the identity.
	 */
	private static int[] curve(PointF[] controlPoints) {
		int[] result = new int[256];
		if (controlPoints == null || controlPoints.length == 0) {
			for (int i = 0; i < 256; i++) {
				result[i] = i;
			}
			return result;
		}
		PointF[] points = controlPoints.clone();
		Arrays.sort(points, new Comparator<PointF>() {
			@Override
			public int compare(PointF a, PointF b) {
				return Float.compare(a.x, b.x);
			}
		});
		// Points that share an x keep the last one.
		ArrayList<PointF> list = new ArrayList<PointF>();
		for (PointF p : points) {
			if (!list.isEmpty() && list.get(list.size() - 1).x == p.x) {
				list.remove(list.size() - 1);
			}
			list.add(p);
		}
		int n = list.size();
		double[] x = new double[n];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = list.get(i).x;
			y[i] = list.get(i).y;
		}
		double[] second = secondDerivatives(x, y);
		for (int i = 0; i < 256; i++) {
			double t = i / 255.0;
			double value;
			if (n == 1 || t <= x[0]) {
				value = y[0];
			} else if (t >= x[n - 1]) {
				value = y[n - 1];
			} else {
				int k = 0;
				while (t > x[k + 1]) {
					k++;
				}
				double h = x[k + 1] - x[k];
				double a = (x[k + 1] - t) / h;
				double b = (t - x[k]) / h;
				value = a * y[k] + b * y[k + 1] + ((a * a * a - a) * second[k] + (b * b * b - b) * second[k + 1]) * h * h / 6;
			}
			result[i] = clamp((float) (value * 255));
		}
		return result;
	}

	/**
	 * Second derivatives of the natural cubic spline (zero at both ends), by the tridiagonal
	 * sweep.
	 */
	private static double[] secondDerivatives(double[] x, double[] y) {
		int n = x.length;
		double[] second = new double[n];
		if (n < 3) {
			return second;
		}
		double[] u = new double[n];
		for (int i = 1; i < n - 1; i++) {
			double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
			double p = sig * second[i - 1] + 2;
			second[i] = (sig - 1) / p;
			u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
			u[i] = (6 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
		}
		second[n - 1] = 0;
		for (int k = n - 2; k >= 0; k--) {
			second[k] = second[k] * second[k + 1] + u[k];
		}
		return second;
	}
}

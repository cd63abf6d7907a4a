/*
 * Builds a fixed catalogue of seven colour filter presets, held in mFilterParameters, each time an
 * instance is constructed. Each preset is a FilterModel carrying a display name, an example
 * drawable, contrast and saturation factors, and four arrays of four control points for the red,
 * green, blue and combined RGB channels. Presets are appended in id order, so each id equals its
 * list index (0 to 6) and a caller can look a preset up by id. Nothing here applies a filter;
 * callers only read the public fields.
 */
package com.cyveren.yummydiary.gpuimage;

import android.graphics.PointF;

import com.cyveren.yummydiary.R;

import java.util.ArrayList;
import java.util.List;

public class FilterParameter {

	/**
	 * The constructor fills this completely, but it stays public and mutable, so any change a
	 * caller makes alters the presets this instance hands out.
	 */
	public List<FilterModel> mFilterParameters;

	public FilterParameter() {
		// Each block below builds one preset and appends it; ids and insertion order must stay in
		// step, because id equals index only while they match.
		mFilterParameters = new ArrayList<FilterParameter.FilterModel>();
		FilterModel filterModel1 = new FilterModel();
		// Baseline preset: every control point has equal x and y, and contrast and saturation are
		// both 1.
		filterModel1.id = 0;
		filterModel1.mName = "原图";
		filterModel1.contrast = 1f;
		filterModel1.saturation = 1f;
		filterModel1.mExampleId = R.drawable.filter_normal;
		// Each array holds four points with x and y inside 0 to 1, read as (input, output) pairs
		// of the channel's curve.
		filterModel1.mRedControlPoints = new PointF[] { new PointF(0, 0),
				new PointF(0.5f, 0.5f), new PointF(0.9f, 0.9f),
				new PointF(1, 1) };
		filterModel1.mGreenControlPoints = new PointF[] { new PointF(0, 0),
				new PointF(0.5f, 0.5f), new PointF(0.9f, 0.9f),
				new PointF(1, 1) };
		filterModel1.mBlueControlPoints = new PointF[] { new PointF(0, 0),
				new PointF(0.5f, 0.5f), new PointF(0.9f, 0.9f),
				new PointF(1, 1) };
		filterModel1.mRgbCompositeControlPoints = new PointF[] { new PointF(0, 0),
		new PointF(0.5f, 0.5f), new PointF(0.9f, 0.9f),
		new PointF(1, 1) };
		mFilterParameters.add(filterModel1);

		FilterModel filterModel2 = new FilterModel();
		filterModel2.id = 1;
		filterModel2.mName = "青梅鲜";
		// The factors sit 0.11 below and 0.09 above the baseline value of 1.
		filterModel2.contrast = 0.89f;
		filterModel2.saturation = 1.09f;
		filterModel2.mExampleId = R.drawable.filter_plum;
		// The last red point puts input 0.92 at output 1, lifting the highest red values.
		filterModel2.mRedControlPoints = new PointF[] { new PointF(0.06f, 0.05f),
		new PointF(0.31f, 0.24f), new PointF(0.49f, 0.45f),
		new PointF(0.92f, 1f) };
		filterModel2.mGreenControlPoints = new PointF[] { new PointF(0.06f, 0f),
		new PointF(0.31f, 0.24f), new PointF(0.51f, 0.53f),
		new PointF(1, 0.99f) };
		filterModel2.mBlueControlPoints = new PointF[] { new PointF(0.04f, 0),
		new PointF(0.22f, 0.26f), new PointF(0.47f, 0.5f),
		new PointF(1, 1) };
		filterModel2.mRgbCompositeControlPoints = new PointF[] { new PointF(0.03f, 0.05f),
		new PointF(0.21f, 0.22f), new PointF(0.43f, 0.44f),
		new PointF(0.93f, 1f) };
		mFilterParameters.add(filterModel2);

		FilterModel filterModel3 = new FilterModel();
		filterModel3.id = 2;
		filterModel3.mName = "红樱酸";
		filterModel3.contrast = 1f;
		filterModel3.saturation = 1.01f;
		filterModel3.mExampleId = R.drawable.filter_cherry;
		filterModel3.mRedControlPoints = new PointF[] { new PointF(0f, 0.08f),
		new PointF(0.29f, 0.22f), new PointF(0.45f, 0.5f),
		new PointF(0.89f, 1f) };
		filterModel3.mGreenControlPoints = new PointF[] { new PointF(0.06f, 0f),
		new PointF(0.27f, 0.21f), new PointF(0f, 0f),
		new PointF(1f, 1f) };
		filterModel3.mBlueControlPoints = new PointF[] { new PointF(0.01f, 0.09f),
		new PointF(0.14f, 0.25f), new PointF(0.4f, 0.49f),
		new PointF(1f, 1f) };
		filterModel3.mRgbCompositeControlPoints = new PointF[] { new PointF(0.0f, 0f),
		new PointF(0.23f, 0.19f), new PointF(0.49f, 0.55f),
		new PointF(1f, 1f) };
		mFilterParameters.add(filterModel3);

		FilterModel filterModel4 = new FilterModel();
		filterModel4.id = 3;
		filterModel4.mName = "海盐咸";
		filterModel4.contrast = 1.1f;
		filterModel4.saturation = 1.06f;
		filterModel4.mExampleId = R.drawable.filter_baysalt;
		// Red points lie on the diagonal, so this preset's change comes from the other curves and
		// the two factors.
		filterModel4.mRedControlPoints = new PointF[] { new PointF(0f, 0f),
		new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f),
		new PointF(1f, 1f) };
		filterModel4.mGreenControlPoints = new PointF[] { new PointF(0.09f, 0f),
		new PointF(0.25f, 0.3f), new PointF(0.51f, 0.54f),
		new PointF(1f, 1f) };
		filterModel4.mBlueControlPoints = new PointF[] { new PointF(0f, 0f),
		new PointF(0.24f, 0.26f), new PointF(0.5f, 0.5f),
		new PointF(1f, 1f) };
		filterModel4.mRgbCompositeControlPoints = new PointF[] { new PointF(0.08f, 0f),
		new PointF(0.27f, 0.31f), new PointF(0.44f, 0.53f),
		new PointF(1f, 1f) };
		mFilterParameters.add(filterModel4);

		FilterModel filterModel5 = new FilterModel();
		filterModel5.id = 4;
		filterModel5.mName = "咖啡醇";
		// Both factors are 0.86, making this the only preset that lowers contrast and saturation
		// together.
		filterModel5.contrast = 0.86f;
		filterModel5.saturation = 0.86f;
		filterModel5.mExampleId = R.drawable.filter_coffee;
		filterModel5.mRedControlPoints = new PointF[] { new PointF(0f, 0.09f),
		new PointF(0.21f, 0.19f), new PointF(0.45f, 0.44f),
		new PointF(1f, 1f) };
		filterModel5.mGreenControlPoints = new PointF[] { new PointF(0.12f, 0.05f),
		new PointF(0.3f, 0.28f), new PointF(0.49f, 0.48f),
		new PointF(0.97f, 1f) };
		// The last blue point maps input 1 to 0.9, so full blue is pulled down.
		filterModel5.mBlueControlPoints = new PointF[] { new PointF(0.06f, 0.1f),
		new PointF(0.23f, 0.34f), new PointF(0.46f, 0.5f),
		new PointF(1f, 0.9f) };
		filterModel5.mRgbCompositeControlPoints = new PointF[] { new PointF(0.01f, 0.04f),
		new PointF(0.27f, 0.26f), new PointF(0.46f, 0.51f),
		new PointF(0.99f, 1f) };
		mFilterParameters.add(filterModel5);

		FilterModel filterModel6 = new FilterModel();
		filterModel6.id = 5;
		filterModel6.mName = "清酒冽";
		filterModel6.contrast = 1f;
		filterModel6.saturation = 0.98f;
		filterModel6.mExampleId = R.drawable.filter_sake;
		filterModel6.mRedControlPoints = new PointF[] { new PointF(0f, 0.04f),
		new PointF(0.22f, 0.24f), new PointF(0.46f, 0.52f),
		new PointF(0.88f, 0.92f) };
		filterModel6.mGreenControlPoints = new PointF[] { new PointF(0.02f, 0f),
		new PointF(0.21f, 0.23f), new PointF(0.5f, 0.51f),
		new PointF(1f, 0.98f) };
		filterModel6.mBlueControlPoints = new PointF[] { new PointF(0.06f, 0.07f),
		new PointF(0.25f, 0.26f), new PointF(0.5f, 0.53f),
		new PointF(1f, 0.93f) };
		filterModel6.mRgbCompositeControlPoints = new PointF[] { new PointF(0.06f, 0.03f),
		new PointF(0.22f, 0.32f), new PointF(0.4f, 0.55f),
		new PointF(0.84f, 1f) };
		mFilterParameters.add(filterModel6);

		FilterModel filterModel7 = new FilterModel();
		filterModel7.id = 6;
		filterModel7.mName = "柚子蜜";
		filterModel7.contrast = 1.1f;
		// At 1.42 this is the largest saturation of the seven presets; its green and blue points
		// stay on the diagonal, so only the red and composite curves shift.
		filterModel7.saturation = 1.42f;
		filterModel7.mExampleId = R.drawable.filter_grapefruit;
		filterModel7.mRedControlPoints = new PointF[] { new PointF(0f, 0f),
		new PointF(0.3f, 0.26f), new PointF(0.5f, 0.45f),
		new PointF(1f, 1f) };
		filterModel7.mGreenControlPoints = new PointF[] { new PointF(0f, 0f),
		new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f),
		new PointF(1f, 1f) };
		filterModel7.mBlueControlPoints = new PointF[] { new PointF(0f, 0f),
		new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f),
		new PointF(1f, 1f) };
		filterModel7.mRgbCompositeControlPoints = new PointF[] { new PointF(0f, 0f),
		new PointF(0.3f, 0.27f), new PointF(0.49f, 0.48f),
		new PointF(1f, 1f) };
		mFilterParameters.add(filterModel7);
	}
	
	/**
	 * 滤镜对应class
	 */
	public class FilterModel {
		/**
		 * FilterModel is a non-static inner class, so outside this constructor a new one must be
		 * created through a FilterParameter instance.
		 */
		public int id;// 滤镜id
		public String mName;// 滤镜名字
		public int mExampleId;// 滤镜例图
		/**
		 * Every preset here gives four points per channel, with x and y within 0 to 1.
		 */
		public PointF[] mRedControlPoints;
		public PointF[] mGreenControlPoints;
		public PointF[] mBlueControlPoints;
		/**
		 * A curve for all three channels together, separate from the per-channel arrays above.
		 */
		public PointF[] mRgbCompositeControlPoints;
		/**
		 * 1 is the value used by the baseline preset; across the presets contrast ranges from 0.86
		 * to 1.1.
		 */
		public float contrast;
		/**
		 * Saturation ranges from 0.86 to 1.42 across the presets, with 1 in the baseline.
		 */
		public float saturation;

	}
}

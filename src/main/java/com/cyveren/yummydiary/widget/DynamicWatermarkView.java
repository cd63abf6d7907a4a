/*
 * Overlays editable caption text on a square photo preview and captures the result as a bitmap.
 * setWatermark adds the photo as an ImageView, then turns each watermark component into a
 * horizontal TextView or a VerticalTextView and places it in a cell of a 3x3 grid, scaling its
 * coordinates from the bitmap size to the screen width. Where later components go depends on state
 * left behind by earlier ones, so component order matters. A tap on a caption opens the keyboard
 * for the dish name or a place picker for the location. A release outside a caption while the
 * editor is unfocused asks whether to remove the watermark. getBitmap hides empty captions and
 * rebuilds the drawing cache, and showView makes them visible again.
 */
package com.cyveren.yummydiary.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.PhotoFilterActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RecordPlaceActivity;
import com.cyveren.yummydiary.bean.DynamicWatermarks;
import com.cyveren.yummydiary.common.Common;

import java.util.ArrayList;

public class DynamicWatermarkView extends RelativeLayout implements View.OnTouchListener {
	/**
	 * Points to this view itself; layout and drawing-cache calls go through it.
	 */
	private RelativeLayout view;
	/**
	 * Params built in initUI and nulled on deletion; addView and setWatermark use local params of
	 * the same name instead.
	 */
	private RelativeLayout.LayoutParams lp;
	/**
	 * Every child of componentContainer is added with this same object, so a margin set for a
	 * later component is seen by earlier children too.
	 */
	private LinearLayout.LayoutParams lpComponent;

	/**
	 * LinearLayout holding the components of rows 0 and 1 outside the right column; it is created
	 * on first use and reused for later components.
	 */
	private LinearLayout componentContainer;
	private Context context;
	/**
	 * Drawing cache captured by setMeasure; null until a cache has been built, and again after
	 * deletion.
	 */
	private Bitmap watermarkBitmap;
	/**
	 * Pixel size of the source bitmap; component coordinates are divided by these values to scale
	 * them to the screen.
	 */
	private int width;
	private int height;
	private DynamicWatermarks.DynamicWatermark watermark;
	/**
	 * One view per watermark component, at the same index as in watermark.components; setText,
	 * hideView and the touch code rely on that match.
	 */
	private View[] componentView;
	/**
	 * Placeholder texts; setWatermark replaces them with the components' initial texts, and
	 * getText reports a view that still shows one as empty.
	 */
	private String defaultDish = "添加美食名称";
	private String defaultLocation = "选择用餐地点";
	/**
	 * The preview is square, so screenHeight is set equal to screenWidth, and the vertical
	 * clamping in onTouch uses the width as well.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Values of component.nextid, which become the view ids that setText and onClick switch on.
	 */
	public final int DISH_LOCATION = 2;
	public final int DISH = 1;
	/**
	 * Set by initTextView: componentViewWidth is the newest view's measured extent and
	 * componentViewHeight the extent of the view before it, which the gap formulas subtract.
	 */
	private int componentViewWidth;
	private int componentViewHeight;
	private int verticalTextHeight; // 纵向TextView的高度
	public int drawLeft = 0;
	public int drawTop = 0;
	/**
	 * Gap to the anchor component; it is zero for layout_id 0 and never below LIMIT for layout_id
	 * 1.
	 */
	private int relativeDisx = 0;
	private int relativeDisy = 0;
	/**
	 * RelativeLayout holding the components in the right column or in the bottom row, so children
	 * can sit ABOVE, BELOW, LEFT_OF or RIGHT_OF the previous component.
	 */
	private RelativeLayout relativeComponentContainer;
	private RelativeLayout.LayoutParams relativeLpComponent;
	/**
	 * Becomes true once any component sits in the middle row; after that, setText recentres
	 * vertical text whenever it changes.
	 */
	private boolean isMiddle = false;
	/**
	 * Id of the caption last opened for keyboard input.
	 */
	private int selectTextViewId;
	/**
	 * Scaled x and y of the current component, in screen pixels.
	 */
	private float relativeX = 0f;
	private float relativeY = 0f;
	/**
	 * Start offset handed to VerticalTextView.setStart: the scaled y in rows 0 and 2, or the
	 * offset that centres the text in the middle row.
	 */
	private float yVirtual = 0f;
	/**
	 * Smallest gap in pixels allowed between a layout_id 1 component and its anchor.
	 */
	private final int LIMIT = 10;
	Handler handler = new Handler();
	/**
	 * Raw screen coordinates of the last touch event, used to compute drag deltas.
	 */
	private int lastX = 0;
	private int lastY = 0;
	/**
	 * Bounds computed by the last long-press drag, clamped to the screen square.
	 */
	public int lastLeft = 0;
	public int lasttop = 0;
	public int lastRight = 0;
	public int lastBottom = 0;
	/**
	 * Scaled position of the last layout_id 0 component; layout_id 1 components measure their gap
	 * from it.
	 */
	private int last_X;
	private int last_Y;
	String Tag = "onTouch";
	/**
	 * Paging touch slop from ViewConfiguration; movement below it still counts as a tap or a long
	 * press.
	 */
	private int mTouchSlop;
	private boolean isOnLongClick;
	private long longPressTimeout;
	private long touchDownTime;
	/**
	 * Set to -1 after release or cancel, so the next move restarts the long-press timer.
	 */
	private float mInitTouchX;
	private float mInitTouchY;
	private float mTouchX;
	private float mTouchY;
	PhotoFilterActivity mPhotoFilterActivity;

	public void setSelectTextViewId(View v) {
		selectTextViewId = v.getId();
	}

	public int getSelectTextViewId() {
		return selectTextViewId;
	}

	/**
	 * The context is cast to PhotoFilterActivity, so only that activity can create this view; any
	 * other context throws ClassCastException.
	 */
	public DynamicWatermarkView(Context context) {
		super(context);
		view = this;
		mPhotoFilterActivity = ((PhotoFilterActivity) context);
		initUI();
	}

	public DynamicWatermarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = this;
		mPhotoFilterActivity = ((PhotoFilterActivity) context);
		initUI();
	}

	/**
	 * initUI runs again after inflation from XML, which reloads the slop, the timeout and the
	 * screen size and creates a new ImageView.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initUI();
	}

	private ImageView image;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Reads the touch slop, the long-press timeout and the display width, and creates the photo
	 * ImageView that setWatermark adds later.
	 */
	private void initUI() {
		context = getContext();
		mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
		Log.e(Tag, "mTouchSlop>>:" + mTouchSlop);
		longPressTimeout = ViewConfiguration.get(context).getLongPressTimeout();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The width comes in pixels, and the height is taken as the same value, so the preview is
		// a square as wide as the screen.
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = screenWidth;
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		image = new ImageView(context);
		image.setOnTouchListener(this);
	}

	/**
	 * Measures the whole view with no size limits, builds the drawing cache and keeps it; if no
	 * cache is produced, the previous bitmap stays.
	 */
	private void setMeasure() {
		invalidate();
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.buildDrawingCache();
		if (getDrawingCache() != null)
			watermarkBitmap = view.getDrawingCache();
	}

	/**
	 * Containers and anchors from an earlier watermark carry over into this call unless
	 * deleteWatermarkView has reset them.
	 */
	@SuppressLint("ResourceAsColor")
	public void setWatermark(Bitmap bitmap, DynamicWatermarks.DynamicWatermark watermark) {
		this.watermark = watermark;
		// Any exception, such as one from a null bitmap or from a component that needs a view
		// before it, stops the remaining components from being added and is only printed.
		try {
			//设置图片
			image.setImageBitmap(bitmap);
			// The photo and this view both get a screenWidth square, so on a 720-pixel screen a
			// 1080-pixel bitmap scales every coordinate by 720/1080.
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
			view.setLayoutParams(lp);
			image.setLayoutParams(lp);
			view.addView(image);

			ArrayList<DynamicWatermarks.DynamicWatermark.DynamicWatermarkComponent> components = watermark.components;
			componentView = new View[components.size()];
			for (int i = 0; i < components.size(); i++) {
				DynamicWatermarks.DynamicWatermark.DynamicWatermarkComponent component = components.get(i);
				String text = component.text;
				// The component with id 1 supplies the dish placeholder and every other component
				// supplies the location placeholder, so getText can tell untouched captions from
				// edited ones.
				if (component.nextid == 1) {
					defaultDish = text;
				} else {
					defaultLocation = text;
				}
				// Turns x_d and y_d into a grid cell from 0 to 8 before the view is placed.
				int description = getCoordinatesDescription(component);
				//增加文字
				addView(description, component, i);
			}
			// Captures an initial drawing cache once every component is in place.
			setMeasure();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 初始化要增加的TextView
	 */
	private View initTextView(int direction, View v, DynamicWatermarks.DynamicWatermark.DynamicWatermarkComponent component) {
		// Direction 0 builds a single-line horizontal TextView sized by the full font size in dip.
		// Direction 1 builds a VerticalTextView, sized with this pixel value taken from half the
		// font size.
		int sizeDp = Common.dp2Px(context, component.fontsize / 2);
		// Horizontal text is white with the app shadow and ellipsized at its end. Its width is
		// maxwidth, or 560 when that is zero, scaled to the screen: with a 1080 bitmap on a 720
		// screen, 560 * 720 / 1080 = 373 pixels.
		if (direction == 0) {
			v = new TextView(context);
			v.setId(component.nextid);
			if (component.nextid == DISH) {
				((TextView) v).setText(component.text);
			} else if (component.nextid == DISH_LOCATION) {
				((TextView) v).setText(component.text);
			}
			((TextView) v).setSingleLine(true);
			((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, component.fontsize);
			((TextView) v).setTextColor(Color.WHITE);
			((TextView) v).setWidth((component.maxwidth == 0 ? 560 : component.maxwidth) * screenWidth / width);

			((TextView) v).setEllipsize(TextUtils.TruncateAt.END);
			((TextView) v).setShadowLayer(context.getResources().getInteger(R.integer.shadow_radius),
					context.getResources().getInteger(R.integer.shadow_dx), context.getResources().getInteger(R.integer.shadow_dy), context.getResources().getColor(R.color.app_black));
		} else {
			if (direction == 1) {
				v = new VerticalTextView(context); //竖向
				v.setId(component.nextid);
				((VerticalTextView) v).setTextSize(sizeDp);
				((VerticalTextView) v).setTextColor(Color.WHITE);
				if (component.nextid == DISH) {
					((VerticalTextView) v).setText(component.text);
				} else if (component.nextid == DISH_LOCATION) {
					((VerticalTextView) v).setText(component.text);
				}
			}

		}
		// The view has no parent yet, so measureView uses unbounded specs and the sizes are the
		// text's natural ones.
		measureView(v);
		// The old componentViewWidth moves into componentViewHeight before it is overwritten: if
		// the previous view measured 40 and this one 30, componentViewHeight ends up 40 and
		// componentViewWidth 30. Horizontal views report their height here, vertical ones their
		// width, and vertical ones also record their height for centring.
		if(direction == 0){
			componentViewHeight = componentViewWidth;
			componentViewWidth = v.getMeasuredHeight();
		} else {
			componentViewHeight = componentViewWidth;
			componentViewWidth = v.getMeasuredWidth();
			verticalTextHeight = v.getMeasuredHeight();
			Logger.d("ZQ", "!!!componentViewWidth??:" + componentViewWidth);
		}
		return v;
	}

	/**
	 * @param description 位置描述（0-8，纵向位置 * 3 + 横向位置）
	 * @param component
	 */
	private void addView(int description, DynamicWatermarks.DynamicWatermark.DynamicWatermarkComponent component, int i) {

		// Fresh params for the view or container placed by this call; row rules are added first
		// and column rules below.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
		boolean isInCenter = true;
		// horizontal is the row (description / 3, from y_d) and vertical is the column
		// (description % 3, from x_d): cell 5 gives row 1, column 2.
		int horizontal = description / 3;
		int vertical = description % 3;
		int direction = component.direction;
		// Must run before the gap math, which reads the sizes it records.
		componentView[i] = initTextView(direction, componentView[i], component);
		Logger.i("WGW", "componentViewWidth getMeasuredHeight>>:" + componentViewHeight);
		//距离顶部高度
		switch (horizontal) {
			// Top row: y scales straight to screen pixels, e.g. 150 * 720 / 1080 = 100. layout_id
			// 0 makes this component the anchor, and layout_id 1 places it a gap away from the
			// anchor.
			case 0:
				relativeY = (float) (1.0 * component.y * screenHeight / height);
				yVirtual = (int) (1.0 * component.y * screenHeight / height);
				if (component.layout_id == 0) {//重叠
					relativeDisy = 0;
					last_Y = (int) relativeY;
				} else if (component.layout_id == 1) {//水平
					// Gap is the scaled y minus the anchor's y minus the previous view's size:
					// with y 120, anchor 60 and size 40 the gap is 20, and any result of 10 or
					// less becomes LIMIT.
					relativeDisy = (int) (relativeY - last_Y - componentViewHeight);
					Logger.i("ZQ", "start relativeDisY : ");
					if (relativeDisy <= LIMIT) {
						Logger.i("ZQ", "start");
						relativeDisy = LIMIT;
					}
				}
				break;
			case 1:
				// Middle row: the vertical text start is centred, e.g. 720 / 2 - 300 / 2 = 210 for
				// text 300 pixels high, and isMiddle makes setText redo this after edits.
				relativeY = (float) (1.0 * component.y * screenHeight / height);
				yVirtual = (int) (1.0 * (screenHeight / 2 - verticalTextHeight / 2));

				isMiddle = true;

				if (component.layout_id == 0) {//重叠
					relativeDisy = 0;
					last_Y = (int) relativeY;
					// An anchor in the middle row halves the previous size, and the layout_id 1
					// gap below also subtracts half of the current view's size.
					componentViewHeight = componentViewHeight / 2;
				} else if (component.layout_id == 1) {//水平
					relativeDisy = (int) (relativeY - last_Y - componentViewHeight - componentViewWidth / 2);
					if (relativeDisy <= LIMIT) {
						relativeDisy = LIMIT;
					}
				}
				break;
			case 2:
				// Bottom row: y becomes the scaled distance from the bitmap's bottom edge, e.g.
				// (1080 - 1000) * 720 / 1080 = 53, used later as a bottom margin or padding.
				relativeY = (float) (1.0 * (height - component.y) * screenHeight / height);
				yVirtual = (int) (1.0 * (component.y) * screenHeight / height);

				if (component.layout_id == 0) {//重叠
					relativeDisy = 0;
					last_Y = (int) relativeY;
				} else if (component.layout_id == 1) {//水平
					relativeDisy = (int) (relativeY - last_Y - componentViewHeight);
					if (relativeDisy <= LIMIT) {
						relativeDisy = LIMIT;
					}
				}
				break;

			default:
				break;
		}

		//距离左侧距离
		switch (vertical) {
			case 0:
				// The column formulas mirror the row ones on x; the middle column also centres
				// horizontal text inside its view.
				relativeX = (float) (1.0 * component.x * screenWidth / width);
				if (component.layout_id == 0) {//重叠
					relativeDisx = 0;
					last_X = (int) relativeX;
				} else if (component.layout_id == 1) {//水平
					relativeDisx = (int) (relativeX - last_X - componentViewHeight);
					if (relativeDisx <= LIMIT) {
						relativeDisx = LIMIT;
					}
				}
				break;
			case 1:
				relativeX = (float) (1.0 * component.x * screenWidth / width);
				if (component.layout_id == 0) {//重叠
					relativeDisx = 0;
					last_X = (int) relativeX;
					componentViewHeight = componentViewHeight / 2;
				} else if (component.layout_id == 1) {//水平
					relativeDisx = (int) (relativeX - last_X - componentViewHeight - componentViewWidth / 2);
					Logger.i("ZQ", "componentViewHeight " + componentViewHeight + " relativeDisX " + relativeDisx + " componentViewWidth "
							+ componentViewWidth);
					if (relativeDisx <= LIMIT) {
						Logger.i("ZQ", "dfd");
						relativeDisx = LIMIT;
					}
				}
				if (componentView[i] instanceof TextView) {
					((TextView) componentView[i]).setGravity(Gravity.CENTER);
				}
				break;
			case 2:
				// Right column: x becomes the scaled distance from the right edge, used as a right
				// margin.
				relativeX = (float) (1.0 * (width - component.x) * screenWidth / width);
				Logger.i("ZQ", "righty width " + width + " component.x " + component.x + " relativeX " + relativeX + " index " + i);
				if (component.layout_id == 0) {//重叠
					relativeDisx = 0;
					last_X = (int) relativeX;
				} else if (component.layout_id == 1) {//水平
					relativeDisx = (int) (relativeX - last_X - componentViewHeight);
					if (relativeDisx <= LIMIT) {
						relativeDisx = LIMIT;
					}
				}
				break;

			default:
				break;
		}
		Logger.i("ZQ", "relativeY : " + relativeY + " relativeX : " + relativeX);
		Logger.i("ZQ", "relativeX : " + relativeX + " relativeY : " + relativeY + " relativeDisx :　" + relativeDisx + "  relativeDisy : " + relativeDisy
				+ " yVirtual : " + yVirtual);
		// Outside the right column, rows 0 and 1 share componentContainer and row 2 uses
		// relativeComponentContainer.
		if (vertical != 2) {
			switch (horizontal) {
				case 0:
					// Each container is removed and added again with this call's params, so the
					// last component placed in it decides where the whole container sits.
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					if (componentContainer == null) {
						componentContainer = new LinearLayout(context);
						lpComponent = new LinearLayout.LayoutParams(-2, -2);
						componentContainer.setLayoutParams(lpComponent);
					}
					// With layout_id 1 the component is spaced from the previous one, by a top
					// margin for horizontal text or a left margin for vertical text. With
					// layout_id 0 the container's orientation is set instead: vertical for
					// horizontal text, horizontal for vertical text.
					if (component.layout_id == 1) { //有水平布局
						if (component.direction == 0) {//横向TextView
							lpComponent.topMargin = relativeDisy;
						} else if (component.direction == 1) {
							((VerticalTextView) componentView[i]).setALigin(description / 3);
							((VerticalTextView) componentView[i]).setStart((int) (yVirtual));
							lpComponent.leftMargin = relativeDisx;
						}

					} else if (component.layout_id == 0) {
						if (component.direction == 0) {
							componentContainer.setOrientation(LinearLayout.VERTICAL);

						} else if (component.direction == 1) {
							componentContainer.setOrientation(LinearLayout.HORIZONTAL);
							((VerticalTextView) componentView[i]).setALigin(description / 3);
							((VerticalTextView) componentView[i]).setStart((int) (yVirtual));
						}
					}
					// Every component view gets this class as its touch listener, so taps and
					// drags on captions reach onTouch.
					componentView[i].setOnTouchListener(this);
					componentContainer.addView(componentView[i], lpComponent);

					view.removeView(componentContainer);
					view.addView(componentContainer, lp);
					isInCenter = false;
					break;
				case 1:
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					if (componentContainer == null) {
						componentContainer = new LinearLayout(context);
						lpComponent = new LinearLayout.LayoutParams(-2, -2);
						componentContainer.setLayoutParams(lpComponent);
					}
					if (component.layout_id == 1) { //有水平布局
						if (component.direction == 0) {//横向TextView
							lpComponent.topMargin = relativeDisy;

						} else if (component.direction == 1) {
							((VerticalTextView) componentView[i]).setALigin(description / 3);
							((VerticalTextView) componentView[i]).setStart((int) (yVirtual));
							lpComponent.leftMargin = relativeDisx;
						}

					} else if (component.layout_id == 0) {
						if (component.direction == 0) {
							componentContainer.setOrientation(LinearLayout.VERTICAL);

						} else if (component.direction == 1) {
							componentContainer.setOrientation(LinearLayout.HORIZONTAL);
							((VerticalTextView) componentView[i]).setALigin(description / 3);
							((VerticalTextView) componentView[i]).setStart((int) (yVirtual));
						}
					}
					componentView[i].setOnTouchListener(this);
					componentContainer.addView(componentView[i], lpComponent);
					view.removeView(componentContainer);
					view.addView(componentContainer, lp);
					isInCenter = false;
					break;
				case 2:
					// New child params for each component here, so rules added for one child do
					// not carry over to the next.
					relativeLpComponent = new RelativeLayout.LayoutParams(-2, -2);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					if (relativeComponentContainer == null) {
						relativeComponentContainer = new RelativeLayout(context);
						relativeComponentContainer.setLayoutParams(relativeLpComponent);
					}
					// DISH_LOCATION - 1 equals 1, so this is the same test as layout_id == 1.
					if (component.layout_id == DISH_LOCATION - 1) { //有水平布局
						if (component.direction == 0) {//横向TextView
							relativeLpComponent.bottomMargin = relativeDisy;
							// Anchored to componentView[i - 1], so a layout_id 1 component in this
							// cell needs a component before it in the list; at index 0 the access
							// throws, and setWatermark's catch ends the loop.
							relativeLpComponent.addRule(RelativeLayout.ABOVE, componentView[i - 1].getId());
						} else if (component.direction == 1) { //竖向
							((VerticalTextView) componentView[i]).setALigin(description / 3);
							((VerticalTextView) componentView[i]).setStart((int) (yVirtual));
							relativeLpComponent.addRule(RelativeLayout.RIGHT_OF, componentView[i - 1].getId());
							relativeLpComponent.leftMargin = relativeDisx;
						}
					} else if (component.layout_id == 0) {
						if (component.direction == 0) {//横向TextView
							if (vertical == 0) {
								relativeLpComponent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							} else if (vertical == 1) {
								relativeLpComponent.addRule(RelativeLayout.CENTER_HORIZONTAL);
							}
							relativeLpComponent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							// Bottom-row text is lifted by bottom padding equal to its scaled
							// distance from the bottom edge.
							componentView[i].setPadding(0, 0, 0, (int) relativeY);
						} else if (component.direction == 1) { //竖向
							((VerticalTextView) componentView[i]).setALigin(horizontal);
							((VerticalTextView) componentView[i]).setStart((int) (yVirtual));
							// Vertical text gets fresh child params whose bottom margin is the
							// scaled distance from the bottom edge.
							relativeLpComponent = new RelativeLayout.LayoutParams(-2, -2);
							relativeLpComponent.bottomMargin = (int) relativeY;
							relativeComponentContainer.setLayoutParams(relativeLpComponent);
						}
					}
					componentView[i].setOnTouchListener(this);
					relativeComponentContainer.addView(componentView[i], relativeLpComponent);
					view.removeView(relativeComponentContainer);
					view.addView(relativeComponentContainer, lp);
					isInCenter = false;
					break;

				default:
					break;
			}
		}

		// Column rules go onto the same lp object that was handed to addView above, so they still
		// apply to a container that is already attached.
		switch (vertical) {
			case 0:
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if (componentContainer != null) {
					componentContainer.setGravity(Gravity.LEFT);
				}
				if (component.direction == 0) {
					// Horizontal text in the left column is shifted by the scaled x; vertical text
					// with layout_id 1 also adds its gap.
					lp.leftMargin = (int) relativeX;
				} else if (component.direction == 1) {
					if (component.layout_id == 1) {


						lp.leftMargin = (int) (relativeX + (int) relativeDisx);
					} else {

						lp.leftMargin = (int) relativeX;
					}

				}
				break;
			case 1:
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (componentContainer != null) {
					componentContainer.setGravity(Gravity.CENTER);
				}

				if (component.direction == 0) {
					if (component.layout_id == 1) {
					}
				} else if (component.direction == 1) {
					if (component.layout_id == 1) {

						// In the middle column only vertical text with layout_id 1 gets a left
						// margin, equal to its gap.
						lp.leftMargin = (int) relativeDisx;
					}
				}

				break;
			case 2:
				// The right column always goes through relativeComponentContainer, with fresh
				// child params.
				relativeLpComponent = new RelativeLayout.LayoutParams(-2, -2);

				if (relativeComponentContainer == null) {
					relativeComponentContainer = new RelativeLayout(context);
					relativeComponentContainer.setLayoutParams(relativeLpComponent);
				}

				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				if (component.layout_id == 1) {
					if (component.direction == 0) {
						Logger.d("ZQ", "horizontal>>: " + horizontal);
						((TextView) componentView[i]).setGravity(Gravity.RIGHT);
						// Horizontal text with layout_id 1 is stacked below the previous view in
						// rows 0 and 1 and above it in row 2. It is kept flush right, with the
						// scaled x as its right margin and the gap as its top margin.
						if (horizontal == 0) {
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							relativeLpComponent.addRule(RelativeLayout.BELOW, componentView[i - 1].getId());

						} else if (horizontal == 1) {
							lp.addRule(RelativeLayout.CENTER_VERTICAL);
							relativeLpComponent.addRule(RelativeLayout.BELOW, componentView[i - 1].getId());
						} else if (horizontal == 2) {
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							relativeLpComponent.bottomMargin = relativeDisy;
							relativeLpComponent.addRule(RelativeLayout.ABOVE, componentView[i - 1].getId());
							Logger.i("ZQ", "relativeY2 :　" + relativeY);
						}
						relativeComponentContainer.setGravity(Gravity.RIGHT);
						relativeLpComponent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						relativeLpComponent.topMargin = relativeDisy;
						relativeLpComponent.rightMargin = (int) relativeX;
					} else if (component.direction == 1) {
						((VerticalTextView) componentView[i]).setALigin(description / 3);
						((VerticalTextView) componentView[i]).setStart((int) (yVirtual));
						// Vertical text is placed to the left of the previous view, one gap away.
						relativeLpComponent.addRule(RelativeLayout.LEFT_OF, componentView[i - 1].getId());
						relativeLpComponent.rightMargin = relativeDisx;
					}
				} else if (component.layout_id == 0) {

					if (component.direction == 0) {
						((TextView) componentView[i]).setGravity(Gravity.RIGHT);
						if (horizontal == 0) {
							// A top-row anchor is pushed down by a top margin equal to the scaled
							// y; in the bottom row it is lifted by bottom padding instead.
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							relativeLpComponent.topMargin = (int) relativeY;
							relativeComponentContainer.setLayoutParams(relativeLpComponent);
						} else if (horizontal == 1) {
							lp.addRule(RelativeLayout.CENTER_VERTICAL);
						} else if (horizontal == 2) {
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							relativeLpComponent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							componentView[i].setPadding(0, 0, 0, (int) relativeY);
							Logger.i("ZQ", "relativeY1 :　" + relativeY);
						}
						relativeComponentContainer.setGravity(Gravity.RIGHT);
						relativeLpComponent.rightMargin = (int) relativeX;
						relativeLpComponent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					} else if (component.direction == 1) {
						// The params are set on the view and then passed to addView as the same
						// object.
						relativeLpComponent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						relativeLpComponent.rightMargin = (int) relativeX;
						componentView[i].setLayoutParams(relativeLpComponent);
						((VerticalTextView) componentView[i]).setALigin(description / 3);
						((VerticalTextView) componentView[i]).setStart((int) (yVirtual));
					}
				}
				// Re-adding the container with lp lets the rules set on lp in this call decide
				// where the container goes.
				componentView[i].setOnTouchListener(this);
				relativeComponentContainer.addView(componentView[i], relativeLpComponent);
				view.removeView(relativeComponentContainer);
				view.addView(relativeComponentContainer, lp);
				isInCenter = false;
				break;

			default:
				break;
		}


		if (isInCenter) {
			componentView[i].setOnTouchListener(this);
			view.addView(componentView[i], lp);

		}
		// Requests a redraw only; setMeasure rebuilds the cache later.
		invalidate();
		Logger.i("ZQ", "relativeX : " + relativeX + " relativeY : " + relativeY + " relativeDisx :　" + relativeDisx + "helloworld \n=== relativeDisy : "
				+ relativeDisy);
	}

	/**
	 * Measures a view that may have no parent; a view without params is treated as MATCH_PARENT
	 * wide and WRAP_CONTENT high.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(-1, -2);
		}
		// A parent spec of 0 is unbounded, so a fixed non-negative width is kept exactly, while
		// MATCH_PARENT and WRAP_CONTENT yield the natural width.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// Only a positive fixed height is exact; zero, MATCH_PARENT and WRAP_CONTENT are measured
		// unbounded.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Maps x_d and y_d, each from 0 to 2, to y_d * 3 + x_d: x_d 2 with y_d 1 gives 5, and any pair
	 * not checked, such as x_d 3 with y_d 0, gives 8.
	 */
	private int getCoordinatesDescription(DynamicWatermarks.DynamicWatermark.DynamicWatermarkComponent component) {
		int description;
		if (component.x_d == 0 && component.y_d == 0) {
			description = 0;
		} else if (component.x_d == 1 && component.y_d == 0) {
			description = 1;
		} else if (component.x_d == 2 && component.y_d == 0) {
			description = 2;
		} else if (component.x_d == 0 && component.y_d == 1) {
			description = 3;
		} else if (component.x_d == 1 && component.y_d == 1) {
			description = 4;
		} else if (component.x_d == 2 && component.y_d == 1) {
			description = 5;
		} else if (component.x_d == 0 && component.y_d == 2) {
			description = 6;
		} else if (component.x_d == 1 && component.y_d == 2) {
			description = 7;
		} else {
			description = 8;
		}
		return description;
	}

	/**
	 * Hides captions that are empty or still show a placeholder, rebuilds the cache and returns
	 * it, or null if no cache exists; calling showView afterwards brings the hidden captions back.
	 */
	public Bitmap getBitmap() {
		hideView();
		if (watermarkBitmap != null) {
			return watermarkBitmap;
		}
		return null;
	}

	/**
	 * Does nothing before setWatermark or after deletion, while watermark is null.
	 */
	public void hideView() {
		if (watermark != null) {

			ArrayList<DynamicWatermarks.DynamicWatermark.DynamicWatermarkComponent> components = watermark.components;

			for (int j = 0; j < components.size(); j++) {
				//隐藏文字
				DynamicWatermarks.DynamicWatermark.DynamicWatermarkComponent component = components.get(j);
				int direction = component.direction;
				if (direction == 0) {
					if (componentView[j] != null) {
						// Empty means null, "", or a single space, once getText has turned
						// placeholders into ""; hidden views become GONE, so they take no space in
						// the cache.
						if (getText(componentView[j]) == null || getText(componentView[j]).equals(" ") || getText(componentView[j]).equals("") || getText(componentView[j]).length() == 0) {

							((TextView) componentView[j]).setVisibility(View.GONE);

						}
					}
				} else if (componentView[j] != null) {
					if (getText(componentView[j]) == null || getText(componentView[j]).length() == 0 || getText(componentView[j]).equals(" ")	|| getText(componentView[j]).equals("")) {
						((VerticalTextView) componentView[j]).setVisibility(View.GONE);
					}
				}
			}
			setMeasure();
		}
	}

	/**
	 * Makes every component view visible again, undoing hideView.
	 */
	public void showView() {
		if (watermark != null && componentView != null) {
			for (int i = 0; i < componentView.length; i++) {
				componentView[i].setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Changes the first view whose id matches and then recaptures the cache; a component whose
	 * clickable is not 1 keeps its text.
	 */
	public void setText(String text, int id) {
		for (int i = 0; i < componentView.length; i++) {

			if (componentView[i].getId() != id) {
				continue;
			}
			View v;
			if (watermark.components.get(i).direction == 0) {
				v = (TextView) componentView[i];
			} else {
				v = (VerticalTextView) componentView[i];
			}
			switch (id) {
				case DISH:
					Log.i("text", text);
					// An empty dish name keeps the current text, while location text is set
					// exactly as given.
					if (watermark.components.get(i).clickable == 1) {
						if (watermark.components.get(i).direction == 0) {
							((TextView) v).setText(text == null || text.length() == 0 || text.equals("") ? ((TextView) v).getText() : text);
						} else if (watermark.components.get(i).direction == 1) {
							if (text == null || text.length() == 0 || text.equals("")) {
								text = ((VerticalTextView) v).getText();
							}
							((VerticalTextView) v).setText(text);
							// After a change in the middle row, the vertical text is measured
							// again and its start recentred, so it stays in the middle of the
							// square.
							if (isMiddle) {
								measureView(((VerticalTextView) v));
								verticalTextHeight = ((VerticalTextView) v).getMeasuredHeight();
								yVirtual = (int) (1.0 * (screenHeight / 2 - verticalTextHeight / 2));
								((VerticalTextView) v).setText(text, (int) (yVirtual));
							}
						}
					}
					break;
				case DISH_LOCATION:
					if (watermark.components.get(i).clickable == 1) {
						if (watermark.components.get(i).direction == 0) {
							((TextView) v).setText(text);
						} else if (watermark.components.get(i).direction == 1) {
							yVirtual = screenHeight / 2 - verticalTextHeight / 2;
							((VerticalTextView) v).setText(text);
							if (isMiddle) {
								measureView(((VerticalTextView) v));
								verticalTextHeight = ((VerticalTextView) v).getMeasuredHeight();
								yVirtual = (int) (1.0 * (screenHeight / 2 - verticalTextHeight / 2));
								((VerticalTextView) v).setText(text, (int) (yVirtual));
							}

						}
					}
					break;
			}
			// Stops after the first matching view, so at most one component per id is updated.
			break;
		}
		setMeasure();
	}



	/**
	 * Starts RecordPlaceActivity for result with REQUEST_EDIT, passing the caption's id under
	 * "d_watermark_text_id".
	 */
	public void setInentForActivity(View v) {
		Intent intent = new Intent();
		intent.putExtra("d_watermark_text_id", v.getId());
		intent.setClass(context, RecordPlaceActivity.class);
		((PhotoFilterActivity) context).startActivityForResult(intent, PhotoFilterActivity.REQUEST_EDIT);
	}

	/**
	 * Tells taps, long presses and releases outside a caption apart. It returns true for every
	 * event, so the touched view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(Tag, "TouchListener -- onTouch");
		boolean gesture = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				gesture = true;
				this.touchDownTime = System.currentTimeMillis();
				this.isOnLongClick = false;
				// mTouchX and mTouchY are refreshed on down, move and up. During a move, the slop
				// test therefore compares the current point against the down point, and a long
				// press also depends on elapsed time.
				mTouchX = event.getX();
				mTouchY = event.getY();
				mInitTouchX = mTouchX;
				mInitTouchY = mTouchY;

				// Raw screen coordinates are used for drag deltas; the view-local ones are used
				// for the slop test.
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				Log.d(Tag, "down x=" + lastX + ", y=" + lastY);
				return gesture;
			case MotionEvent.ACTION_MOVE:
				Log.e(Tag, "ACTION_MOVE");
				// 初始位置已被重置为-1时，以当前位置重新开始计时
				if (mInitTouchX == -1f || mInitTouchY == -1f) {
					this.touchDownTime = System.currentTimeMillis();
					mInitTouchX = event.getX();
					mInitTouchY = event.getY();
				}
				mTouchX = event.getX();
				mTouchY = event.getY();
				long diffTime = System.currentTimeMillis() - this.touchDownTime;
				Log.e(Tag, "MOVE diffTime>>: " + diffTime);
				Log.e(Tag, "MOVE longPressTimeout>>: " + longPressTimeout);
				// 未超出mTouchSlop且按下时长超过longPressTimeout即视为长按
				if (!(isOnLongClick) && Math.abs(mInitTouchX - mTouchX) < mTouchSlop && Math.abs(mInitTouchY - mTouchY) < mTouchSlop
						&& diffTime > longPressTimeout) {
					// Once set, the long press stays on until the next down or up, even if the
					// finger later moves beyond the slop.
					isOnLongClick = true;
				}
				if (isOnLongClick) {
					// Delta since the last handled move; lastX and lastY advance each time, so no
					// movement is counted twice.
					final int dx = (int) event.getRawX() - lastX;
					final int dy = (int) event.getRawY() - lastY;
					Log.e(Tag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					Log.d(Tag, "lastX=" + lastX + ", lastY=" + lastY + ", move getX=" + event.getRawX() + ",move getY=" + event.getRawY());
					Log.e(Tag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					Log.d(Tag, "move dx=" + dx + ",  dy=" + dy);
					int left = view.getLeft() + dx;
					int top = view.getTop() + dy;
					int right = view.getRight() + dx;
					int bottom = view.getBottom() + dy;
					Log.d(Tag, "view  left=" + left + ", top=" + top + ", right=" + right + ",bottom=" + bottom);

					// Bounds are clamped to the screen square while the view keeps its size: a
					// left of -15 for a view 720 wide becomes left 0 and right 720.
					if (left < 0) {
						left = 0;
						right = left + view.getWidth();
					}
					if (right > screenWidth) {
						right = screenWidth;
						left = right - view.getWidth();
					}
					if (top < 0) {
						top = 0;
						bottom = top + view.getHeight();
					}
					if (bottom > screenHeight) {
						bottom = screenHeight;
						top = bottom - view.getHeight();
					}
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();

					// The clamped bounds are only stored in these public fields; this method does
					// not lay the view out at them.
					lastLeft = left;
					lasttop = top;
					lastRight = right;
					lastBottom = bottom;
				}
				break;
			case MotionEvent.ACTION_UP:
				this.isOnLongClick = false;
				Log.e(Tag, "ACTION_UP");
				diffTime = System.currentTimeMillis() - this.touchDownTime;
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();

				mTouchX = event.getX();
				mTouchY = event.getY();
				Log.e(Tag, "mTouchX: " + lastX + " mTouchY: " + lastY + " mInitTouchX: " + mInitTouchX + " mInitTouchY: " + mInitTouchY + " mTouchSlop: "
						+ mTouchSlop + " diffTime: " + diffTime + " longPressTimeout: " + longPressTimeout);
				// A tap is a release within the slop of the down point and shorter than the
				// long-press timeout; onClick receives view-local coordinates.
				if (Math.abs(mTouchX - mInitTouchX) < mTouchSlop && Math.abs(mTouchY - mInitTouchY) < mTouchSlop && diffTime < longPressTimeout) {
					onClick(v, (int) mTouchX, (int) mTouchY);
				}
				// A release outside the touched caption, while the activity's editor has no focus,
				// asks whether to delete the watermark.
				if (isInsideView(v, event) == false && ((PhotoFilterActivity) context).edtier.hasFoucs == false) {
					deleteWatermarkView();
				}
				// -1 marks the gesture as finished, so a later move restarts the timing.
				mInitTouchX = -1f;
				mInitTouchY = -1f;
				break;
			case MotionEvent.ACTION_CANCEL:
				mInitTouchX = -1f;
				mInitTouchY = -1f;
				break;
			default:
				break;
		}
		invalidate();
		return gesture;
	}

	/**
	 * On confirmation, clears the layout state so a later setWatermark starts with new containers
	 * and zero anchors. It also removes every child, the photo included, clears the activity's
	 * location and sets change_location on its diary. Cancel changes nothing.
	 */
	private void deleteWatermarkView() {
		Common.builder(mPhotoFilterActivity).setTitle(R.string.warm_prompt).setMessage(R.string.delect_watermark_yes_or_no).setNegativeButton(R.string._cancel, null).setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				watermarkBitmap = null;
				watermark = null;
				relativeDisx = 0;
				relativeDisy = 0;
				last_X = last_Y = 0;
				relativeX = relativeY = 0;
				componentViewHeight = 0;
				componentViewWidth = 0;
				verticalTextHeight = 0;
				yVirtual = 0f;
				isMiddle = false;
				componentContainer = null;
				lpComponent = null;
				relativeComponentContainer = null;
				relativeLpComponent = null;
				lp = null;
				view.removeAllViews();
				((PhotoFilterActivity)context).locationBean = null;
				((PhotoFilterActivity)context).mDiary.change_location = true;
				invalidate();
			}
		}).show();
	}

	/**
	 * DISH opens the keyboard and DISH_LOCATION opens the place picker. On a VerticalTextView only
	 * touches between getTemH() and getTemH() plus the text length count: with 200 and 150, y from
	 * 201 to 349.
	 */
	private void onClick(View v, int touchX, int touchY) {
		switch (v.getId()) {
			case DISH:
				if (v instanceof TextView) {
					showKeyboard(v);
				} else {
					if (v instanceof VerticalTextView) {
						if (touchY > ((VerticalTextView) v).getTemH()) {
							int textLengthInPx = ((VerticalTextView) v).getTextLengthInPx();
							if (touchY < ((VerticalTextView) v).getTemH() + textLengthInPx) {
								showKeyboard(v);
							}
						}
					}
				}
				// Returning here keeps the keyboard open; the location and default cases go on to
				// hideKeyboard below.
				return;
			case DISH_LOCATION:
				if (v instanceof TextView) {
					setInentForActivity(v);
				} else {
					if (v instanceof VerticalTextView) {
						if (touchY > ((VerticalTextView) v).getTemH()) {
							int textLengthInPx = ((VerticalTextView) v).getTextLengthInPx();
							if (touchY < ((VerticalTextView) v).getTemH() + textLengthInPx) {
								setInentForActivity(v);
							}
						}
					}
				}
				break;
			default:
				break;
		}
		((PhotoFilterActivity) context).hideKeyboard(context, v);
	}

	/**
	 * Returns the shown text, or "" when it equals either placeholder, so an untouched caption
	 * counts as empty.
	 */
	public String getText(View v) {
		String str = null;
		if (v instanceof VerticalTextView) {
			str = ((VerticalTextView) v).getText();
		} else if (v instanceof TextView) {
			str = ((TextView) v).getText().toString();
		} else if (v instanceof VerticalTextView) {
			str = ((VerticalTextView) v).getText().toString();
		}
		// Applies to both placeholders regardless of the view's id.
		if (str.equals(defaultDish) || str.equals(defaultLocation)) {
			str = "";
		}
		return str;
	}

	private void showKeyboard(View v) {
		((PhotoFilterActivity) context).serFocus();
		((PhotoFilterActivity) context).showKeyboard(v);
		// Records which caption is being edited; getSelectTextViewId exposes it.
		setSelectTextViewId(v);
	}

	/**
	 * Starts a picker for any image, using ACTION_GET_CONTENT below API 19 and adding
	 * CATEGORY_OPENABLE from 19 on; a failure only shows a toast.
	 */
	private void openAlbum() {
		try {
			if (Build.VERSION.SDK_INT < 19) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Toast.makeText(context, "打开相册失败", Toast.LENGTH_SHORT).show();
		}
	}

	public Object getWatermark() {
		return watermark;
	}

	/**
	 * True when the raw touch point lies within the view's window rectangle, edges included; any
	 * view that is not a TextView or VerticalTextView gives false.
	 */
	public boolean isInsideView(View v, MotionEvent event) {
		boolean inside = false;
		if (v instanceof TextView || v instanceof VerticalTextView) {

			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int right = left + v.getWidth();
			int up = location[1];
			int down = up + v.getHeight();

			// 触点是否落在控件范围内

			if (event.getRawY() >= up && event.getRawY() <= down && event.getRawX() >= left && event.getRawX() <= right) {
				inside = true;

			} else {
				inside = false;
			}
		}
		return inside;
	}
}

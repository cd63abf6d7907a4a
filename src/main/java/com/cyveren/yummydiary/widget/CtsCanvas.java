/*
 * Holds one text label pinned to a point on a square picture as wide as the screen: its text, the
 * point, a left or right direction and the box, rectF, whose arrow side sits at the point. The
 * constructors place a label from a tap, from saved data or centered as a new label. Each one
 * measures the text with the caller's paint and shortens it with a suffix until the box fits on
 * its side. draw paints the background, the text and an optional expanding-circle animation, while
 * isTouch, labelReversal and move work on the same rectF and direction.
 */
package com.cyveren.yummydiary.widget;

import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.Diaries;

public class CtsCanvas {

	/**
	 * Shared with the caller; init overwrites its text size and draw changes its color.
	 */
	private Paint paint = null;
	private float circleRadius;// 点击在标签上画的圈的最大半径

	public int id;// 标签ID
	public float x;// 手指点击的X坐标
	public float y;// 手指点击的Y坐标
	public float pictureWidth;// 图片宽度
	private float textHeight;// 标签文本高度
	public float width;// 标签宽度（背景图片）
	public float backgroundHeight;// 标签高度（背景图片）
	public float centerX;// 标签箭头中点和左（右）边框的间距
	public String text;// 标签文本
	public String showText;// 显示的文本
	public String labelTextMore;// 标签文本过长时的后缀
	public String newLabelText;// 新标签文本
	public int direction;// 标签方向
	public static final int DIRECTION_RIGHT = 0;
	public static final int DIRECTION_LEFT = 1;
	private RectF rectF;// 标签边框
	public int screenWidth;// 屏幕宽度

	/**
	 * 构造函数
	 * 
	 * @param x
	 *            手指点击的X坐标
	 * @param y
	 *            手指点击的Y坐标
	 * @param strText
	 *            标签文本
	 * @param paint
	 *            ImageView中的画笔(properties)
	 */
	public CtsCanvas(float x, float y, String strText, Paint paint) {
		// paint must be set before init, which sets its text size.
		this.paint = paint;
		init();// 设置数据
		// x and y are set before setShowText because the box is built around them.
		this.x = x;
		this.y = y;
		text = strText;

		setShowText();// 根据文本内容设置背景图片大小
	}

	/**
	 * 根据diaries中的Cts构造
	 * 
	 * @param cts
	 *            diaries中的Cts
	 * @param paint
	 *            ImageView中的画笔(properties)
	 */
	public CtsCanvas(Diaries.Cts cts, Paint paint) {
		this.paint = paint;
		init();

		id = cts.id;
		// Saved coordinates are in picture units and are scaled to screen pixels. With a picture
		// width of 600 and a screen width of 1200, a saved x of 100 becomes 200.
		x = (float) (cts.x * (screenWidth / pictureWidth));
		y = (float) (cts.y * (screenWidth / pictureWidth));
		text = cts.t;
		direction = cts.d;

		// Keeps the whole box height inside the square picture, whose side is the screen width.
		if (y < backgroundHeight / 2) {
			y = backgroundHeight / 2;
		} else if (y > screenWidth - backgroundHeight / 2) {
			y = screenWidth - backgroundHeight / 2;
		}

		float maxWidth = 0;
		// direction must be 0 or 1 here. For any other value maxWidth stays 0 and
		// calculateRectFSize builds no rectF.
		if (direction == DIRECTION_LEFT) {
			maxWidth = x;
		} else if (direction == DIRECTION_RIGHT) {
			maxWidth = screenWidth - x;
		}

		showText = text;
		Rect bounds = new Rect();
		calculateRectFSize(bounds);// 计算文字及背景边框的大小
		int showTextLength = showText.length();
		// Cuts the original text one character at a time, adding the suffix and remeasuring, until
		// it fits or one character is left. Unlike the loop in setShowText, this one doesn't run
		// when the text already fits.
		while (width > maxWidth && showTextLength > 1) {
			showText = text.substring(0, --showTextLength);// 逐个字符的删减
			showText += labelTextMore;// 文本后添加后缀
			calculateRectFSize(bounds);
		}
	}

	/**
	 * 添加新标签时临时的构造函数
	 * 
	 * @param paint
	 */
	public CtsCanvas(String strText, Paint paint) {
		this.paint = paint;
		init();
		// 设置默认坐标为0:(n/2)
		x = 0;
		// Integer division, so an odd width rounds down.
		y = screenWidth / 2;

		text = strText;

		setShowText();
		// Moves the point and the box together by (screenWidth - width) / 2: a 280-wide box on a
		// 1080 screen moves 400 pixels right.
		float deleteX = (screenWidth - width) / 2;
		x += deleteX;
		rectF.left += deleteX;
		rectF.right += deleteX;
	}

	/**
	 * 数据初始化
	 */
	private void init() {
		centerX = App.app.getResources().getDimension(R.dimen.picture_label_center_x);
		backgroundHeight = App.app.getResources().getDimension(R.dimen.picture_label_height);
		screenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
		labelTextMore = App.app.getResources().getText(R.string.picture_label_more).toString();
		newLabelText = App.app.getResources().getText(R.string.new_label).toString();
		circleRadius = App.app.getResources().getDimension(R.dimen.picture_label_circle_max_radius);
		pictureWidth = App.app.getResources().getDimension(R.dimen.upload_diary_clip_picture_length);
		// Text size is set before any measuring, since width and textHeight come from this paint.
		paint.setTextSize(App.app.getResources().getDimension(R.dimen.picture_label_text_size));
	}

	/**
	 * 设置文本显示框的位置（边框、文本长度及文本框方向）
	 */
	private void setShowText() {
		// For the tap and new-label constructors, direction is still 0 (right) from the field
		// default, so rectF is first built to the right of the point.
		showText = text.trim();
		Rect bounds = new Rect();
		calculateRectFSize(bounds);// 计算文字及背景边框的大小

		if (x + width < screenWidth) {// 文本框可以放置在标签右侧
			direction = DIRECTION_RIGHT;
		} else {
			float maxWidth;// 文本框最大宽度
			// For example, with screen 1080, x 900 and width 300 the box overflows on the right; x
			// is past the middle, so it flips left with up to 900 pixels of room.
			if (x > screenWidth / 2) {// 文本框放置在标签左侧
				maxWidth = x;
				direction = DIRECTION_LEFT;
				// Moving both edges by width - 2 * centerX turns the right-hand box into the
				// left-hand one: left becomes x + centerX - width and right becomes x + centerX.
				rectF.left -= width - centerX * 2;
				rectF.right -= width - centerX * 2;
			} else { // 文本框放置在标签右侧
				maxWidth = screenWidth - x;
				direction = DIRECTION_RIGHT;
			}

			if (width > maxWidth) {// 文本框超过当前显示区域，显示部分文本
				int showTextLength = showText.length();

				/*
				 * 逐个字符的删减
				 */
				do {
					// Entered only when the text is too wide, so it cuts at least once. It stops
					// at one character plus the suffix even if the box is still too wide.
					showText = text.substring(0, --showTextLength);// 逐个字符的删减
					showText += labelTextMore;// 文本后添加后缀
					calculateRectFSize(bounds);
				} while (width > maxWidth && showTextLength > 1);
			}
		}
	}

	/**
	 * 绘制一个标签
	 * 
	 * @param canvas
	 * @param nineLeft
	 *            文本框方向向左的背景图片（9Patch）
	 * @param nineRight
	 *            文本框方向向右的背景图片（9Patch）
	 * @param isAdd
	 *            是否需要绘制动画
	 * @param localAdd
	 *            动画计数
	 */
	public void draw(Canvas canvas, NinePatch nineLeft, NinePatch nineRight, boolean isAdd, float localAdd) {
		try {
			if (isAdd) {// 需要绘制动画
				// DishTagImageView passes values from 0 to 3980. The first circle grows over 0 to
				// 2000, the second lags 400 behind and ends at 2400, and the rest of the cycle has
				// no circles.
				if (localAdd < 2000) {// 点击点上小圆的动画
					drawCircle(canvas, localAdd);
				}

				/*
				 * 绘制2个圈的动画
				 */
				if (localAdd < 2400) {
					// Below 400 this radius is negative, and Canvas draws nothing for a radius of
					// zero or less.
					drawCircle(canvas, localAdd - 400);
				}
			}

			paint.setColor(App.app.getResources().getColor(R.color.white));

			/*
			 * 绘制向左方向的标签背景及文本
			 */
			if (direction == DIRECTION_LEFT) {
				nineLeft.draw(canvas, rectF);
				// The baseline centers the text bounds in the box and then raises them 3 pixels: a
				// 60-high box with 30-high text puts the baseline 42 below the top.
				canvas.drawText(showText, rectF.left
						+ App.app.getResources().getDimension(R.dimen.picture_label_padding_right),
						rectF.top + (rectF.height() + textHeight) / 2 - 3, paint);
			}

			/*
			 * 绘制向右方向的标签背景及文本
			 */
			if (direction == DIRECTION_RIGHT) {
				nineRight.draw(canvas, rectF);
				canvas.drawText(showText, rectF.left
						+ App.app.getResources().getDimension(R.dimen.picture_label_padding_left), rectF.top
						+ (rectF.height() + textHeight) / 2 - 3, paint);
			}

		} catch (Exception e) {
			// Errors are logged here, so a caller looping over labels still draws the rest.
			Logger.w(e);
		}
	}

	/**
	 * 绘制向四周的圆扩散效果
	 * 
	 * @param canvas
	 * @param localAdd
	 */
	private void drawCircle(Canvas canvas, float localAdd) {
		// Alpha falls linearly from 0xa5 to 0 as the radius grows to circleRadius, and the shift
		// puts it in the top byte of a black color. At localAdd 1000 the ratio is 0.5, alpha is 82
		// and the radius is half.
		float ratio = (localAdd / 2000);
		int lastColor = 0xa5;// 初始化颜色透明度
		lastColor = (int) (lastColor * (1 - ratio)) << 24;
		paint.setColor(lastColor);
		canvas.drawCircle(x, y, circleRadius * ratio, paint);
	}

	/**
	 * 检测是否触碰标签
	 * 
	 * @param touchX
	 * @param touchY
	 * @return
	 */
	public boolean isTouch(float touchX, float touchY) {
		// Strict comparisons, so a touch exactly on an edge misses.
		if (touchX > rectF.left && touchX < rectF.right && touchY > rectF.top && touchY < rectF.bottom) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 标签方向反转
	 */
	public boolean labelReversal() {
		// Flips only when the other side has room and returns whether it flipped. The box moves by
		// width - 2 * centerX, as in setShowText.
		if (direction == DIRECTION_LEFT) {// 文字在左侧
			if (x + width < screenWidth) {// 右侧空间足够
				rectF.left += width - centerX * 2;// 边框坐标重新计算
				rectF.right += width - centerX * 2;
				direction = 0;
				return true;
			}
		} else if (direction == DIRECTION_RIGHT) {
			if (x > width) {
				rectF.left -= width - centerX * 2;
				rectF.right -= width - centerX * 2;
				direction = 1;
				return true;
			}
		}
		return false;
	};

	/**
	 * 标签随手指移动时
	 * 
	 * @param offictX
	 *            新的标签点坐标相对旧标签点的偏移量
	 * @param offictY
	 */
	public void move(float offictX, float offictY) {
		x += offictX;
		y += offictY;
		if (direction == DIRECTION_LEFT) {
			// Horizontal edges are rebuilt from the new point rather than shifted, so they match
			// the current direction and width.
			rectF.left = x + centerX - width;
			rectF.right = x + centerX;
		} else if (direction == DIRECTION_RIGHT) {
			rectF.left = x - centerX;
			rectF.right = x - centerX + width;
		}

		// 边界限制处理
		if (rectF.left < 0) {// 左边界
			// Pushing the box back inside moves x by the same amount, keeping the point at its
			// place on the box. A right box with centerX 10 moved to x 5 has left -5, so x becomes
			// 10 and left becomes 0.
			x += 0 - rectF.left;
			rectF.right += 0 - rectF.left;
			rectF.left = 0;
		}
		if (rectF.right > screenWidth) {// 右边界
			x += screenWidth - rectF.right;
			rectF.left += screenWidth - rectF.right;
			rectF.right = screenWidth;
		}
		if (y < backgroundHeight / 2) {// 上边界
			y = backgroundHeight / 2;
		} else if (y > screenWidth - backgroundHeight / 2) {// 下边界
			y = screenWidth - backgroundHeight / 2;
		}
		rectF.top = y - backgroundHeight / 2;
		rectF.bottom = y + backgroundHeight / 2;
	}

	/**
	 * 获取文字及背景边框的大小
	 * 
	 * @param bounds
	 */
	private void calculateRectFSize(Rect bounds) {
		// Sets width to the measured text width plus both paddings.
		paint.getTextBounds(showText, 0, showText.length(), bounds);
		textHeight = bounds.height();
		width = bounds.width()
				+ App.app.getResources().getDimension(R.dimen.picture_label_padding_left)
				+ App.app.getResources().getDimension(R.dimen.picture_label_padding_right);
		// On the first call the box is built around the point for the current direction. Later
		// calls move only the edge away from the arrow, so the arrow side stays fixed while the
		// text shrinks.
		if (rectF == null) {
			if (direction == DIRECTION_LEFT)
				rectF = new RectF(x + centerX - width, y - backgroundHeight / 2, x + centerX, y + backgroundHeight / 2);
			else if (direction == DIRECTION_RIGHT)
				rectF = new RectF(x - centerX, y - backgroundHeight / 2, x - centerX + width, y + backgroundHeight / 2);
		} else {// 更新边框宽度
			if (direction == DIRECTION_LEFT)
				rectF.left = x + centerX - width;
			else if (direction == DIRECTION_RIGHT)
				rectF.right = x - centerX + width;
		}
	}
}

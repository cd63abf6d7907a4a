/*
 * Lays out one row of up to three square photo cells and binds each cell to a cell bean from a
 * ListLineBean. The constructor inflates the row once, sizes each cell to a third of the screen
 * width, and stores a CellViewHolder as the tag of each cell container. request later reads those
 * holders back and rebinds the same views to new data, so one row can be reused for different
 * beans. A cell takes one of four looks depending on its bean's type and flags: a map image, a
 * date and location summary, a create-topic button or a dish thumbnail. Taps on image cells open
 * DiaryDetailActivity only while cellEnable is true.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveren.lib.util.CalendarHelper;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.DiaryDetailActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.ListLineBeans.LineCellBean;
import com.cyveren.yummydiary.bean.ListLineBeans.LineCellMapBean;
import com.cyveren.yummydiary.bean.ListLineBeans.LineCellTopicBean;
import com.cyveren.yummydiary.bean.ListLineBeans.LineCellUserDiaryBean;
import com.cyveren.yummydiary.bean.ListLineBeans.ListLineBean;
import com.cyveren.yummydiary.common.Common;

import java.util.Calendar;

public class ListLinePhotos extends LinearLayout {

	/**
	 * Read at tap time, so setCellEnable also affects listeners that request set earlier.
	 */
	private boolean cellEnable = true;

	/**
	 * -1 means the cell size has not been computed yet. init fills it in pixels.
	 */
	private int width = -1;

	private Context context;

	private LinearLayout root;

	/**
	 * The three cell container ids in display order. Index i of this array is bound to
	 * cells.get(i).
	 */
	public static final int CELL_ID[] = { R.id.cell_1, R.id.cell_2, R.id.cell_3 };

	private ListLineBean bean;

	/**
	 * Caches the views of one cell so request can rebind them without looking them up again. It is
	 * stored as the tag of the cell's container.
	 */
	public class CellViewHolder {
		private LineCellBean cellBean;

		private View root;

		private TextView weekDay;

		private TextView date;

		private TextView location;

		private TextView numbers;

		private ListProgressImageView imgView;

		private RelativeLayout createImgView;

		public void setCellBean(LineCellBean bean) {
			this.cellBean = bean;
		}

	}

	public ListLinePhotos(Context context, int springLineTopAndBottomPadding) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Returns this row itself, for callers that need it as a plain View.
	 */
	public View getView() {
		return this;
	}

	private void init() {

		if(width == -1){
			// Screen width minus two 3dp gaps, split into three. Example: a 1080px screen where
			// 3dp is 9px gives (1080 - 18) / 3 = 354px per cell. Integer division drops any
			// remainder.
			width = (Device.getInstance(App.app).getDisplayMetrics().widthPixels - Common.dp2Px(App.app, 3) * 2) / 3;
		}
		root = (LinearLayout) View.inflate(context, R.layout.v_user_diary_photo_line, null);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(params);

		for (int i = 0; i < CELL_ID.length; i++) {
			LinearLayout l = (LinearLayout) root.findViewById(CELL_ID[i]);
			// Each cell container gets a square width-by-width size.
			l.setLayoutParams(new LayoutParams(this.width, this.width));
			View content = View.inflate(context, R.layout.v_user_diary_photo_image, null);
			LinearLayout.LayoutParams contentparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			contentparams.weight = 1;
			content.setLayoutParams(contentparams);
			l.addView(content);

			CellViewHolder holder = new CellViewHolder();
			holder.root = content;
			holder.weekDay = (TextView) content.findViewById(R.id.week_day);
			holder.date = (TextView) content.findViewById(R.id.date);
			holder.location = (TextView) content.findViewById(R.id.location);
			holder.numbers = (TextView) content.findViewById(R.id.record_numbers);
			holder.imgView = (ListProgressImageView) content.findViewById(R.id.photo_image);
			holder.createImgView = (RelativeLayout) content.findViewById(R.id.create_topic);
			// The holder is retrieved later through the container's tag.
			l.setTag(holder);
		}
		this.addView(root);
	}

	public void setCellEnable(boolean enable) {
		this.cellEnable = enable;

	}

	public void request(final ListLineBean bean, DiaryImageViewHolder imageHolder) {
		this.bean = bean;

		for (int i = 0; i < CELL_ID.length; i++) {
			LinearLayout l = (LinearLayout) root.findViewById(CELL_ID[i]);
			final CellViewHolder holder = (CellViewHolder) l.getTag();
			// Slots beyond the bean's cells use INVISIBLE, which keeps their space so the filled
			// cells keep their size and position. The image drawable is cleared, and the
			// container's listener is replaced with an empty one, so an earlier binding neither
			// shows nor reacts to taps.
			if (i >= this.bean.cells.size()) {
				holder.root.setVisibility(View.INVISIBLE);
				holder.imgView.imageView.setImageDrawable(null);
				holder.imgView.setVisibility(View.GONE);
				holder.weekDay.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
				holder.location.setVisibility(View.GONE);
				holder.numbers.setVisibility(View.GONE);
				holder.createImgView.setVisibility(View.GONE);
				l.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

			} else {
				final LineCellBean cell = this.bean.cells.get(i);
				holder.setCellBean(cell);
				// The checks run in a fixed order: map cell first, then info cell, then first
				// topic cell. Anything else, including user diary cells without infoCell and topic
				// cells without firstCell, falls to the dish thumbnail branch, which reads
				// cell.dish.
				if (cell instanceof LineCellMapBean) {
					final LineCellMapBean ibean = (LineCellMapBean) cell;
					holder.root.setVisibility(View.VISIBLE);
					holder.createImgView.setVisibility(View.GONE);
					holder.imgView.setVisibility(View.VISIBLE);
					holder.weekDay.setVisibility(View.GONE);
					holder.date.setVisibility(View.GONE);
					holder.location.setVisibility(View.GONE);
					holder.numbers.setVisibility(View.GONE);

					if (!Tools.isEmptyString(ibean.image.url)) {
						holder.imgView.requestImage(imageHolder, ibean.image.url);
					}

					l.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (cellEnable) {
								Intent intent = new Intent(context, DiaryDetailActivity.class);
								// Map cells pass the diary id rather than a diary object, together
								// with the index of the image to show first.
								intent.putExtra("diary_detail_id", ibean.image.footprintBean.diary_id);
								intent.putExtra("diary_detail_default_index", ibean.image.indexOfImages);
								context.startActivity(intent);
							}
						}
					});
				} else if ((cell instanceof LineCellUserDiaryBean) && ((LineCellUserDiaryBean) cell).infoCell) {
					final LineCellUserDiaryBean ibean = (LineCellUserDiaryBean) cell;
					holder.root.setVisibility(View.VISIBLE);
					holder.imgView.setVisibility(View.GONE);
					holder.createImgView.setVisibility(View.GONE);
					holder.weekDay.setVisibility(View.VISIBLE);
					holder.date.setVisibility(View.VISIBLE);
					holder.location.setVisibility(View.VISIBLE);
					holder.numbers.setVisibility(View.VISIBLE);
					// The grouped date is parsed as yyyy-MM-dd. Calendar months start at 0, so one
					// is added before display: a parsed month index of 2 shows as 3月.
					Calendar cal = CalendarHelper.getCalendar(ibean.groupedDiaryBean.date, "yyyy-MM-dd");
					holder.weekDay.setText("星期" + CalendarHelper.getDayOfWeek(cal));
					holder.date.setText((cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日");
					holder.location.setText(ibean.groupedDiaryBean.city_names);
					// The count comes from the grouped diary of the row bean passed to request,
					// not from the cell's bean.
					holder.numbers.setText(String.format("%d篇", bean.groupedDiaryBean.images.size()));
					l.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {

						}
					});
				} else if ((cell instanceof LineCellTopicBean) && ((LineCellTopicBean) cell).firstCell) {
					final LineCellTopicBean ibean = (LineCellTopicBean) cell;
					holder.root.setVisibility(View.VISIBLE);
					holder.imgView.setVisibility(View.GONE);
					holder.createImgView.setVisibility(View.VISIBLE);
					holder.weekDay.setVisibility(View.GONE);
					holder.date.setVisibility(View.GONE);
					holder.location.setVisibility(View.GONE);
					holder.numbers.setVisibility(View.GONE);
					// Only the create button gets a listener in this branch. It opens the camera
					// through the hosting BaseActivity, so context must be one, and it adds the
					// topic title only when the title is not null.
					holder.createImgView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent();
							intent.setFlags(541065216);
							if (ibean.topicTitle != null) {
								intent.putExtra("topic_name", ibean.topicTitle);
							}

							((BaseActivity) context).openCamera(intent);
						}
					});

				}

				else {
					holder.root.setVisibility(View.VISIBLE);
					holder.createImgView.setVisibility(View.GONE);
					holder.imgView.setVisibility(View.VISIBLE);
					holder.weekDay.setVisibility(View.GONE);
					holder.date.setVisibility(View.GONE);
					holder.location.setVisibility(View.GONE);
					holder.numbers.setVisibility(View.GONE);

					if (!Tools.isEmptyString(cell.dish.thumb_200_url)) {
						holder.imgView.requestImage(imageHolder, cell.dish.thumb_200_url);
					}

					l.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (cellEnable) {
								Intent intent = new Intent(context, DiaryDetailActivity.class);
								// Dish cells pass the whole parent diary and the dish's index
								// within it. They start the detail screen from
								// BaseActivity.current rather than from this view's context.
								intent.putExtra("diary_detail", cell.dish.parentDiary);
								intent.putExtra("diary_detail_default_index", cell.dish.indexAtParent);
								BaseActivity.current.startActivity(intent);
							}
						}
					});
				}

			}
		}
	}
}

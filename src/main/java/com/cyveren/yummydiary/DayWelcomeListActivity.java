/*
 * Shows a ranked list of diaries of one of two kinds, picked by the "day_type" extra, and opens a
 * diary's detail screen when a row or its picture is tapped. onCreate reads the type, builds the
 * title bar, adapter and list, and then starts the network request. The request callback stores
 * the result in diarysList and posts to the main-thread handler, which shows or hides the list and
 * refreshes the adapter. The adapter reads diarysList each time a row is bound, and free() cancels
 * the request and drops pending posts.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.TitleBar;

public class DayWelcomeListActivity extends BaseActivity {
	/**
	 * Values for the "day_type" extra; WELCOME selects the like-count title and column, and any
	 * other value selects the comment-count variant.
	 */
	public static final int SEARCH_TYPE_WELCOME = 0;
	public static final int SEARCH_TYPE_HOT = 1;
	/**
	 * 0,最热 1，热评
	 */
	private int type;

	private BaseAdapter baseAdapter;

	private Protocol getPopularsProtocol;

	/**
	 * Set only by the request callback; it stays null until the first result, so getCount returns
	 * 0 until then.
	 */
	private Diaries.DiariesBasic diarysList;

	private ListView listView;

	/**
	 * Created during field setup on the UI thread, so runnables posted from network callbacks run
	 * where views may be touched.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_mine_day_list);

		Bundle extras = getIntent().getExtras();
		// Without this extra, type keeps its default 0, which is SEARCH_TYPE_WELCOME.
		if (extras != null && extras.containsKey("day_type")) {
			type = extras.getInt("day_type");
		}

		// initUI must run before the request, because the result callback uses listView and
		// baseAdapter.
		initUI();
		requestWelcomeList();
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView textView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		if (type == SEARCH_TYPE_WELCOME) {
			textView.setText("24h最火日记榜");
		} else {
			textView.setText("24h热评日记榜");
		}
		titleBar.addLeftView(textView);

		baseAdapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View conventView, ViewGroup parent) {
				ViewHolder viewHolder = null;
				// A recycled row carries its ViewHolder in its tag, so the findViewById lookups
				// run only when a row is first inflated.
				if (conventView != null) {
					viewHolder = (ViewHolder) conventView.getTag();
				} else {
					viewHolder = new ViewHolder();
					conventView = View.inflate(getApplicationContext(), R.layout.v_day_list_item, null);
					viewHolder.commentLayout = (LinearLayout) conventView.findViewById(R.id.day_listitem_comment_layout);
					viewHolder.likeLayout = (LinearLayout) conventView.findViewById(R.id.day_listitem_like_layout);
					viewHolder.recipeImage = (ImageView) conventView.findViewById(R.id.day_photo);
					viewHolder.recipeName = (TextView) conventView.findViewById(R.id.day_listitem_recipe_name);
					viewHolder.userName = (TextView) conventView.findViewById(R.id.day_listitem_user_name);
					viewHolder.likeCount = (TextView) conventView.findViewById(R.id.day_listitem_like_texttype);
					viewHolder.commentCount = (TextView) conventView.findViewById(R.id.day_listitem_comment_texttype);
					conventView.setTag(viewHolder);
				}
				// Every bound field below is set for each position, because a recycled row still
				// shows the previous diary's values.
				viewHolder.diaryBasic = diarysList.diaries.get(position);
				// Only the first image supplies the picture and name; a diary with no images gets
				// the default drawable and a blank name.
				if (viewHolder.diaryBasic.images.size() > 0) {

					if (!Tools.isEmptyString(viewHolder.diaryBasic.images.get(0).dish_image_url))
						imageViewHolder.request(viewHolder.recipeImage, R.drawable.image_default_color,
								viewHolder.diaryBasic.images.get(0).dish_image_url);
					else
						viewHolder.recipeImage.setImageResource(R.drawable.image_default_color);

					viewHolder.recipeName.setText(viewHolder.diaryBasic.images.get(0).name);
				} else {
					viewHolder.recipeImage.setImageResource(R.drawable.image_default_color);
					viewHolder.recipeName.setText("");
				}
				// The listener reads diarysList when clicked, using the position captured here.
				final int index = position;
				viewHolder.recipeImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), DiaryDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("diary_detail_id", diarysList.diaries.get(index).diary_id);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				viewHolder.userName.setText("by " + viewHolder.diaryBasic.author.nick);
				// For example, type 0 with likes_count 12 shows "12人喜欢" and hides the comment
				// block.
				if (type == SEARCH_TYPE_WELCOME) {
					viewHolder.likeLayout.setVisibility(View.VISIBLE);
					viewHolder.commentLayout.setVisibility(View.GONE);
					viewHolder.likeCount.setText(viewHolder.diaryBasic.likes_count + "人喜欢");
				} else {
					viewHolder.likeLayout.setVisibility(View.GONE);
					viewHolder.commentLayout.setVisibility(View.VISIBLE);
					viewHolder.commentCount.setText(viewHolder.diaryBasic.comments_count + "评论");
				}
				return conventView;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public int getCount() {
				return diarysList == null ? 0 : diarysList.diaries.size();
			}
		};
		listView = (ListView) findViewById(R.id.mine_day_listview);
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
				Intent intent = new Intent(getApplicationContext(), DiaryDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("diary_detail_id", diarysList.diaries.get(position).diary_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	private void requestWelcomeList() {
		// The progress indicator is dismissed in both the result and the exception paths below.
		Common.showProgress(context, false);
		// Any earlier request is cancelled first, so getPopularsProtocol only refers to the latest
		// one.
		if (getPopularsProtocol != null) {
			getPopularsProtocol.cancel();
			getPopularsProtocol = null;
		}
		getPopularsProtocol = WebAPI.getTopDiaries(getApplicationContext(), type);
		getPopularsProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.DiariesBasic.class) {
			@Override
			public void onResult(Bean dList) {
				// Stored on the callback's thread; all view work is posted to the handler.
				diarysList = (Diaries.DiariesBasic) dList;
				handler.post(new Runnable() {
					public void run() {
						// Skips the UI update once the activity is destroyed.
						if (!isDestory()) {
							try {
								// A null result is replaced by a fresh DiariesBasic so the
								// emptiness check below has an object to read.
								if (diarysList == null)
									diarysList = new Diaries.DiariesBasic();
								// An empty result hides the ListView instead of showing an empty
								// list.
								if (diarysList.diaries.isEmpty()) {
									listView.setVisibility(View.GONE);
								} else {
									listView.setVisibility(View.VISIBLE);
								}
								baseAdapter.notifyDataSetChanged();
								Common.dismissProgress();
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					public void run() {
						if (!isDestory()) {
							try {
								Common.dismissProgress();
								// On failure the user sees a short message and the screen closes;
								// no retry is made.
								Toast.makeText(context, "获取数据失败", 0).show();
								finish();
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * UI视图控件构造
	 */
	private class ViewHolder {
		private Diaries.DiaryBasic diaryBasic;

		private LinearLayout likeLayout;
		private LinearLayout commentLayout;
		private TextView likeCount;
		private TextView commentCount;
		private ImageView recipeImage;
		private TextView recipeName;
		private TextView userName;
	}

	@Override
	public void free() {
		// Cancelling the request and removing every handler callback (null token) keeps late
		// results from touching this activity.
		if (diarysList != null)
			diarysList.diaries.clear();
		if (getPopularsProtocol != null) {
			getPopularsProtocol.cancel();
			getPopularsProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws visible rows on return, since onStop frees imageViewHolder.
		if (baseAdapter != null)
			baseAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}
}

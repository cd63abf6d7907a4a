/*
 * Shows one tab of the user's messages as a paged, pull-to-refresh list, with the tab chosen by
 * the index passed to setArguments before the view is created. requestMessages asks the server for
 * PAGE_SIZE messages of the tab's type, starting at startPosition, and appends them to messageBean
 * on the handler's thread. The adapter draws straight from messageBean, and a footer view acts as
 * progress indicator, load-more button and empty notice. Taps and the long-press menu open the
 * linked user, restaurant or diary, or delete a message, and a delete shifts startPosition back so
 * later pages stay aligned.
 */
package com.cyveren.yummydiary.framgent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.DiaryDetailActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RestaurantDetailActivity;
import com.cyveren.yummydiary.UserInfoActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.MessageBeans;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;

import java.io.IOException;

public class MessagePageFragment extends Fragment {

	public BaseAdapter baseAdapter;
	public PullToRefreshListView listView;
	public NetWorkView footer;
	private Context context;
	private final int PAGE_SIZE = 20;
	private AutoLoadListScrollListener scrollListener;

	private final int TAB_INDEX_COMMENT = 0;
	private final int TAB_INDEX_FAVOR = 1;
	private final int TAB_INDEX_FOLLOW = 2;
	private final int TAB_INDEX_NOTICE = 3;
	
	/**
	 * Maps the tab index to the message type sent to getUserAllMessages, so index must stay within
	 * 0 to 3 or requestMessages throws ArrayIndexOutOfBoundsException.
	 */
	private final int[] types = new int[] { 4, 5, 6, 8 };

	/**
	 * Server offset of the next page: each successful load adds PAGE_SIZE and each delete
	 * subtracts one, so after two pages (40) and one delete the next request starts at 39.
	 */
	public int startPosition = 0;

	private MessageBeans messageBean = null;
	
	/**
	 * Created with the fragment, so posted runnables run on that thread's looper; every network
	 * callback routes its UI and list changes through it.
	 */
	private Handler handler = new Handler();
	private int index;
	private View root;

	public void setArguments(int i) {
		this.index = i;
		this.context = App.app.getApplicationContext();
	}

	private void init() {
		listView = (PullToRefreshListView) root.findViewById(R.id.message_listview);
		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.v_message_list_item, null);
					holder = new ViewHolder();
					holder.contentView = (TextView) convertView.findViewById(R.id.message_listitem_content);
					holder.timeView = (TextView) convertView.findViewById(R.id.message_listitem_time);
					holder.userImg = (ImageView) convertView.findViewById(R.id.message_listitem_avatar);
					holder.userHolder = new DiaryImageViewHolder(context);
					holder.userMarkImageView = (ImageView) convertView.findViewById(R.id.message_listitem_avatar_mark);
					holder.recipeImg = (ImageView) convertView.findViewById(R.id.message_recipe_photo);
					holder.recipeHolder = new DiaryImageViewHolder(context);
					holder.recipeImgLayout = (RelativeLayout) convertView.findViewById(R.id.message_recipe_photo_layout);
					holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow_icon);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Adapter positions exclude list headers, so this index goes straight into
				// messages, unlike the click handlers.
				final MessageBeans.MessageBean message = messageBean.messages.get(position);
				holder.contentView.setText(message.content.trim());
				// Unread messages (read_status 0) get the darker text color, and read ones the
				// lighter gray.
				if (message.read_status == 0) {
					holder.contentView.setTextColor(context.getResources().getColor(R.color.deep_gray));
				} else {
					holder.contentView.setTextColor(context.getResources().getColor(R.color.text_gray));
				}
				holder.timeView.setText(Common.getRelativeTime(message.createdate));
				if (!Tools.isEmptyString(message.avatar_url)) {
					holder.userHolder.request(holder.userImg, R.drawable.default_user_photo, message.avatar_url);
				} else {
					holder.userImg.setImageResource(R.drawable.default_user_photo);
				}
				holder.userImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, UserInfoActivity.class);
						// user_id is a string and must parse as an int, or the tap throws
						// NumberFormatException.
						intent.putExtra("user_id", Integer.parseInt(message.user_id));
						startActivity(intent);
					}
				});

				// Verification 0 hides the badge, 1 shows the personal mark and 2 shows the
				// business mark.
				if (message.author_verified == 0) {
					holder.userMarkImageView.setVisibility(View.GONE);
				} else if (message.author_verified == 1) {
					holder.userMarkImageView.setVisibility(View.VISIBLE);
					holder.userMarkImageView.setImageResource(R.drawable.presonal_mark);
				} else if (message.author_verified == 2) {
					holder.userMarkImageView.setVisibility(View.VISIBLE);
					holder.userMarkImageView.setImageResource(R.drawable.business_mark);
				}

				// Notice rows show neither object photo nor arrow, follow rows show only the
				// arrow, and comment and favor rows show both, with the object image loaded when a
				// URL is present.
				if (index==TAB_INDEX_NOTICE) {
					holder.recipeImg.setVisibility(View.GONE);
					holder.recipeImgLayout.setVisibility(View.GONE);
					holder.arrowIcon.setVisibility(View.GONE);
				} else if(index == TAB_INDEX_FOLLOW) {
					holder.recipeImg.setVisibility(View.GONE);
					holder.recipeImgLayout.setVisibility(View.GONE);
					holder.arrowIcon.setVisibility(View.VISIBLE);
				} else {
					holder.recipeImg.setVisibility(View.VISIBLE);
					holder.recipeImgLayout.setVisibility(View.VISIBLE);
					holder.arrowIcon.setVisibility(View.VISIBLE);
					if (!Tools.isEmptyString(message.object_image_url)) {
						holder.recipeHolder.request(holder.recipeImg, R.drawable.image_default_color, message.object_image_url);
					} else {
						holder.recipeImg.setImageResource(R.drawable.image_default_color);
					}
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// Zero until the first response creates messageBean.
				return messageBean == null ? 0 : messageBean.messages.size();
			}
		};
		// One footer serves for progress, "more" and "no data" states, and tapping it fetches the
		// next page from the current startPosition.
		footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
		footer.showMoreItem();
		listView.addFooterView(footer);
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View view) {
				requestMessages(false, index);
			}
		});
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				viewMessage(position);
			}

		});
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Only the offset is reset here, and the old items are cleared when the response
				// arrives (isReset), so they stay visible while loading.
				startPosition = 0;
				requestMessages(true, index);
			}
		});
		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {
				requestMessages(false, index);
			}
		};
		listView.setAutoLoadListScrollListener(scrollListener);

		String[] menuItem = null;

		// Notice messages cannot be opened, so the tab drops item clicks and offers only delete on
		// long press.
		if (index==TAB_INDEX_NOTICE) {
			listView.setOnItemClickListener(null);
			menuItem = new String[] { "删除" };
		} else {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					viewMessage(position);
				}

			});
			menuItem = new String[] { "查看", "删除" };
		}

		final String[] finalMenuItem = menuItem;
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(getActivity()).setTitle("").setItems(finalMenuItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// A one-entry menu means delete only. The list position includes header
						// rows, so the header count is subtracted to get the data index, while
						// viewMessage takes the raw position and subtracts it itself.
						if (finalMenuItem.length == 1) {
							deleteMessage(position - listView.getHeaderViewsCount());
						} else {
							if (which == 0) {
								viewMessage(position);
							} else if (which == 1) {
								deleteMessage(position - listView.getHeaderViewsCount());
							}
						}

					}
				}).show();
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.context = App.app.getApplicationContext();
		root = View.inflate(context, R.layout.f_message_page, null);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
		listView.refresh();
		// Loads the first page as a reset, starting from startPosition, which is 0 on a fresh
		// fragment.
		requestMessages(true, index);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (messageBean != null)
			messageBean.messages.clear();
	}

	/**
	 * Empties the loaded messages but leaves startPosition alone, so callers set the offset
	 * themselves.
	 */
	public void reset() {
		if (messageBean != null)
			messageBean.messages.clear();
	}

	private void viewMessage(int position) {
		if (messageBean != null) {
			int headerCount = listView.getHeaderViewsCount();
			final MessageBeans.MessageBean message = messageBean.messages.get(position - headerCount);
			// Marks the message read in memory, so the row switches to the read color at the next
			// redraw.
			message.read_status = 1;
			// Type 4 opens a user, 17 a restaurant and 3 a diary, each with object_id parsed as an
			// int. Any other type is only marked read.
			if (message.type_id == 4) {
				// open user page;
				Intent intent = new Intent(context, UserInfoActivity.class);
				intent.putExtra("user_id", Integer.parseInt(message.object_id));
				startActivity(intent);
			} else if (message.type_id == 17) {
				Intent intent = new Intent(context, RestaurantDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("diary_place_id", Integer.parseInt(message.object_id));
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (message.type_id == 3) {
				Intent intent = new Intent(context, DiaryDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("diary_detail_id", Integer.parseInt(message.object_id));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	private void deleteMessage(final int position) {
		// position is already a data index, because callers subtract the header count.
		long id = messageBean.messages.get(position).id;
		WebAPI.deleteMessage(context, "" + id).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						messageBean.messages.remove(position);
						// A removed item shifts later server rows down by one, so the offset
						// shrinks too, or the next page would skip a message.
						startPosition--;
						baseAdapter.notifyDataSetChanged();
						Toast.makeText(context, "成功删除消息", Toast.LENGTH_SHORT).show();
						// With no messages left the footer shows the empty notice; otherwise it is
						// detached from the list.
						if (messageBean.messages.isEmpty()) {
							footer.showNoData(getResources().getString(R.string.nomessage));
						} else {
							listView.removeFooterView(footer);
						}
					}
				});

			}

			@Override
			public void onException(Exception ex) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "删除消息失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	private void requestMessages(final boolean isReset, int index) {
		// The footer may have been detached at the end of data or after a delete, so it is
		// attached again to show progress.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footer);
		}
		footer.showProgress();
		// Pull-to-refresh and auto-load stay off while the request is in flight, so two requests
		// never use the same offset. A successful full page turns them back on.
		listView.setRefreshable(false);
		scrollListener.setFlag(false);
		Protocol p;
		p = WebAPI.getUserAllMessages(context, types[index], startPosition, PAGE_SIZE);
		p.startTrans(new Protocol.OnJsonProtocolResult(MessageBeans.class) {
			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isReset) {
							reset();
						}
						MessageBeans messages = (MessageBeans) bean;
						if (messageBean == null) {
							messageBean = new MessageBeans();
						}
						messageBean.messages.addAll(messages.messages);
						// A short page marks the end. For example, with 7 of 20 returned, the
						// footer is removed (or shows the empty notice if nothing is loaded) and
						// auto-load stays off. With exactly 20 returned, "more" shows and
						// auto-load resumes.
						if (messages.messages.size() != PAGE_SIZE) {
							if (messageBean.messages.isEmpty()) {
								try {
									footer.showNoData(getResources().getString(R.string.nomessage));
								} catch (Exception e) {
									Logger.w(e);
								}
							} else {
								listView.removeFooterView(footer);
							}
						} else {
							footer.showMoreItem();
							scrollListener.setFlag(true);
						}
						// Advances by PAGE_SIZE even when fewer came back, since a short page ends
						// the paging anyway.
						startPosition = startPosition + PAGE_SIZE;
						listView.onRefreshComplete();
						listView.setRefreshable(true);
						baseAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onException(final Exception ex) {
				// Created before posting, so the runnable can read messages without a null check.
				if (messageBean == null) {
					messageBean = new MessageBeans();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A failed refresh keeps the old items, so the next page continues after them.
						if (isReset) {
							startPosition = messageBean.messages.size();
						}
						try {
							// Network (IO) failures always show the connection message; other
							// errors show the empty notice only when nothing is loaded. Auto-load
							// stays disabled, so only a footer tap or a pull retries.
							if (ex instanceof IOException) {
								footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
							} else {
								if (messageBean.messages.isEmpty()) {
									footer.showNoData(getResources().getString(R.string.nomessage));
								}
							}
						} catch (Exception e) {
						}

						listView.onRefreshComplete();
						listView.setRefreshable(true);
					}
				});
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the tab marks every loaded message read in memory, and showing it again redraws
		// the rows in the read color.
		if (hidden){
			if(messageBean != null) 
				for (int i = 0; i < messageBean.messages.size(); i++) {
						messageBean.messages.get(i).read_status = 1;
				}
		} else{
			baseAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Caches one row's child views and its own image loaders, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		private TextView contentView;
		private TextView timeView;
		private ImageView userImg;
		private DiaryImageViewHolder userHolder;
		private ImageView userMarkImageView;
		private ImageView recipeImg;
		private DiaryImageViewHolder recipeHolder;
		private RelativeLayout recipeImgLayout;
		private ImageView arrowIcon;
	}
}

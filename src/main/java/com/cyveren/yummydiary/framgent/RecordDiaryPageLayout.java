/*
 * A page for one image of a diary entry: it shows the photo, a food-name edit box with a length
 * counter, and suggestions fetched from the web API as the user types. setArguments must run
 * before updateView, request or any typing, since those read diary, photoPath and imageViewHolder.
 * Each text change cancels the previous search and starts a new one, and results are posted
 * through the handler before they touch the list. Detaching from the window cancels the pending
 * request and any posted runnables.
 */
package com.cyveren.yummydiary.framgent;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RecordDiaryActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.SearchDiaryNamesBean;

import java.util.ArrayList;

/**
 * 日记记录页面 
 */
public class RecordDiaryPageLayout extends LinearLayout {
	
	private DiaryImageViewHolder imageViewHolder;
	
	private ListView listView;
	
	private Diaries.Diary diary;
	
	/**
	 * Index into diary.images of the image this page edits.
	 */
	private int currIndex;
	
	//用于显示食物名称
	public EditText nameEditText;
	//显示食物名称字数的 x/20
	public TextView nameNumber;
	
	//语音输入按钮
	public TextView speechButton;
	
	private String photoPath;
	
	private ImageView photoImageView;
	
	private RecordDiaryActivity activity;

	private BaseAdapter baseAdapter;
	
	private Protocol searchNameProtocol;
	

	private final int page_size = 10;

	//保存查询到的食物名称
	private ArrayList<String> names = new ArrayList<String>();
	
	/**
	 * Created with the view, so posted runnables run on that thread's looper.
	 */
	private Handler handler = new Handler();

	public RecordDiaryPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setArguments(RecordDiaryActivity activity ,DiaryImageViewHolder imageViewHolder, Diaries.Diary diary, int position) {
		this.currIndex = position;
		this.diary = diary;
		this.imageViewHolder = imageViewHolder;
		// The photo path is read once, when the arguments are set.
		this.photoPath = diary.images.get(position).getLocalImageUrl();
		this.activity = activity;
	}
	
	/**
	 * 更新UI
	 */
	public void updateView(){
		if(diary != null && diary.images.get(currIndex).name != null){
			// setText fires the TextWatcher, so updating the view also starts a name search, or
			// hides the list when the name is empty.
			nameEditText.setText(diary.images.get(currIndex).name);
		}else{
			nameEditText.setText("");
		}
			
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		activity = null;
		if(handler != null){
			// Dropping the queued runnables stops late search results from touching the list after
			// detach.
			handler.removeCallbacksAndMessages(null);
		}
		if(searchNameProtocol != null){
			searchNameProtocol.cancel();
			searchNameProtocol = null;
		}
		
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		photoImageView = (ImageView) findViewById(R.id.record_image);
		nameEditText = (EditText) findViewById(R.id.record_name);
		nameEditText.addTextChangedListener(new TextWatcher() {
			//文字改变时
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			//文字改变之前
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			//文字改变之后
			@Override
			public void afterTextChanged(Editable s) {
				// names is cleared before searchByEditText, so the offset names.size() it passes
				// is 0 for every search started by typing.
				names.clear();
				baseAdapter.notifyDataSetChanged();
				String key = s.toString();
				searchByEditText(key);
				// Shows the current length over 20, for example five characters gives "5/20".
				nameNumber.setText(String.format("%d/20", s.length()));
			}
		});
		nameNumber = (TextView) findViewById(R.id.record_name_number);
		speechButton = (TextView) findViewById(R.id.record_name_speech);
		baseAdapter = new BaseAdapter() {
			//填充列表
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View inflate = View.inflate(getContext(), R.layout.v_record_pager_name_item, null);
				TextView textView = (TextView) inflate.findViewById(R.id.record_item_name);
				textView.setText(names.get(position));
				inflate.setOnClickListener(new OnClickListener() {
					//点击列表的item 
					@Override
					public void onClick(View v) {
						// Copying a suggestion into the box fires the watcher again, which clears
						// the list and searches for that name.
						nameEditText.setText(names.get(position));
					}
				});
				return inflate;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public int getCount() {
				return names.size();
			}
		};
		
		listView = (ListView) findViewById(R.id.record_name_list);
		listView.setAdapter(baseAdapter);
		
	}
	/**
	 * 根据输入框的关键字搜索
	 * @param key
	 */
	private void searchByEditText(String key) {
		// No search runs without a diary location or with an empty key; any pending request is
		// cancelled and the list is hidden.
		if(diary.location == null || Tools.isEmptyString(key) ){
			if(searchNameProtocol != null){
				searchNameProtocol.cancel();
				searchNameProtocol = null;
			}
			listView.setVisibility(View.GONE);
			return;
		}
		
		if(searchNameProtocol != null){
			searchNameProtocol.cancel();
		}
		// Asks for up to page_size (10) names for this location, starting at offset names.size().
		searchNameProtocol = WebAPI.searchDiaryNames(getContext(), diary.location.id, key, names.size(), page_size);
		searchNameProtocol.startTrans(new Protocol.OnJsonProtocolResult(SearchDiaryNamesBean.class) {
			@Override
			public void onResult(Bean bean) {
				final ArrayList<String> result = ((SearchDiaryNamesBean)bean).names;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Replaces the list with the returned names rather than appending to it.
						names = result;
						listView.setVisibility(View.VISIBLE);
						baseAdapter.notifyDataSetChanged();
					}
				});
				
			}
			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// On failure the suggestion list is hidden.
						listView.setVisibility(View.GONE);
					}
				});
			}
		});
	}
	/**
	 * 请求图片
	 */
	public void request(){
		try {
			// Loads the photo with a transparent placeholder; any exception here is logged, not
			// thrown.
			imageViewHolder.request(photoImageView, R.drawable.transparent_bg, photoPath);
			photoImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						Tools.isEmptyString(photoPath);
					} catch (Exception e) {
						Logger.w(e);
					}
					
				}
			});
		} catch (Exception e) {
			Logger.w(e);
		}
		
	}
	/**
	 * 释放资源
	 */
	public void free(){
		if(photoImageView != null){
			// Clears the drawable so the view no longer holds the loaded bitmap; the null check
			// covers calls made before inflation.
			photoImageView.setImageDrawable(null);
		}
	}
}

/*
 * Shows the locally stored diary drafts in a list and lets the user open one, delete one, or
 * delete all of them. refresh() reloads drafts from DiaryDraftShowRepository and is called on
 * creation, on each onStart, after a single deletion, and from the upload start, success and
 * failure callbacks. Each reload replaces the drafts field rather than editing it. The adapter
 * reads rows from drafts by position. The clear-all, open and delete actions first check
 * upload_state and refuse to act while any affected draft is in state 1 (upload in progress).
 * Opening a draft copies it into DiaryDraftRepository before RecordDiaryActivity starts with its
 * local_id.
 */
package com.cyveren.yummydiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.DiaryDraftShowRepository;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class DraftActivity extends BaseActivity {

    /**
     * Backing list for the adapter and the click listeners; refresh() swaps in the list returned
     * by the repository, substituting an empty list for null.
     */
    private ArrayList<Diaries.Diary> drafts = new ArrayList<Diaries.Diary>();
    private BaseAdapter baseAdapter;
    private ListView draftsListView;
    /**
     * Holds a row's child views and is stored on the row with setTag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder{

        public TextView lastModifyTime;
        public ImageView recipeImage;
        public TextView recipeName;
        public TextView ModifyState;
        public ProgressBar uploadProgress;

    }

    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_drafts);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);
        TextView title = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        title.setText("草稿箱");
        titleBar.addLeftView(title);
        // The clear-all button sits on the right side of the title bar.
        ImageView clearAll = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
        clearAll.setImageResource(R.drawable.message_clear_btn);
        titleBar.addRightView(clearAll);

        clearAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	Diaries.Diary d;
            	// Every draft is scanned first: if even one is uploading, a toast is shown and
            	// nothing is deleted, not even the drafts that are idle.
            	for(int i=0;i<drafts.size();i++){
            		d = drafts.get(i);
            		// 1: upload in progress
            		if(d.upload_state == 1){
            			Toast.makeText(getApplicationContext(), "上传中，请稍侯", Toast.LENGTH_SHORT).show();
            			return;
            		}
            	}
                Common.builder(context).setTitle("提示").setMessage("要删除所有草稿吗？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Every stored draft is deleted, then the empty-state view is
                                // shown directly instead of through refresh().
                                DiaryDraftShowRepository.getInstance(getApplicationContext()).deleteAll();

                                findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                                draftsListView.setVisibility(View.GONE);

                            }

                        }).setNegativeButton("否", null).show();

            }

        });

        draftsListView = (ListView) findViewById(R.id.drafts_list);

        baseAdapter = new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup arg2) {
                ViewHolder viewHolder = null;

                // A null convertView means a fresh row, which is inflated and given a new holder;
                // otherwise the holder cached on the recycled row is reused.
                if (convertView == null) {

                    convertView = View.inflate(getApplicationContext(), R.layout.v_draft_list_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.lastModifyTime = (TextView) convertView.findViewById(R.id.modify_date);
                    viewHolder.recipeImage = (ImageView) convertView.findViewById(R.id.diary_image);
                    viewHolder.recipeName = (TextView) convertView.findViewById(R.id.diary_name);
                    viewHolder.ModifyState = (TextView) convertView.findViewById(R.id.modify_state);
                    viewHolder.uploadProgress = (ProgressBar) convertView.findViewById(R.id.upload_progress);
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // The row title is the first image's name, falling back to "无标题" (untitled) when
                // there are no images, the first image is null, or its name is empty.
                Diaries.Diary diary = drafts.get(position);
                String name = "无标题";
                if(diary.images.size()>0){
                    Diaries.DiaryImage firstImage = diary.images.get(0);
                    if(firstImage != null && !Tools.isEmptyString(firstImage.name)){
                        name = firstImage.name;
                    }
                }
                viewHolder.recipeName.setText(name);


                // The thumbnail is decoded from the first image's local path at 80x80. An empty
                // path or a null bitmap both show the default image, so a recycled row never keeps
                // the previous draft's picture.
                String image = null;
        		if(diary.images.size()>0){
        			image = diary.images.get(0).getLocalImageUrl();
        		}
        		if (!Tools.isEmptyString(image)) {

        			Bitmap mBitmap = Common.transImage(getApplicationContext(), image, 80, 80);
        			if(mBitmap != null)
        				viewHolder.recipeImage.setImageBitmap(mBitmap);
        			else
        				viewHolder.recipeImage.setImageResource(R.drawable.image_default_color);
        				
        		} else {
        			viewHolder.recipeImage.setImageResource(R.drawable.image_default_color);
        		}

                // 1: upload in progress, 3: upload failed
                if(diary.upload_state == 1){
                	viewHolder.uploadProgress.setVisibility(View.VISIBLE);
                	viewHolder.ModifyState.setText("上传中");
                }else{
                	viewHolder.uploadProgress.setVisibility(View.GONE);
                	
                	// Any state other than 1 and 3 shows "未完成！". State 3 shows upload_ex_msg, or
                	// "上传失败，请重试！" when that message is empty. For example, state 3 with an empty
                	// message shows the retry text.
                	String msg;
                		msg = Tools.isEmptyString(diary.upload_ex_msg)?"上传失败，请重试！":diary.upload_ex_msg;
                	viewHolder.ModifyState.setText(diary.upload_state != 3?"未完成！":msg);
                }

                // An empty modify_time clears the text, so a recycled row does not show another
                // draft's time.
                if (!Tools.isEmptyString(diary.modify_time)) {
                    viewHolder.lastModifyTime.setText(Common.getRelativeTime(diary.modify_time));
                } else {
                    viewHolder.lastModifyTime.setText("");
                }

                return convertView;
            }

            @Override
            public long getItemId(int arg0) {
                // Item ids and items are never read; the listeners take rows straight from drafts
                // by position.
                return 0;
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public int getCount() {
                // The row count follows drafts, so notifyDataSetChanged must follow every swap of
                // that list.
                return drafts == null ? 0 : drafts.size();
            }
        };

        draftsListView.setAdapter(baseAdapter);
        draftsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				final Diaries.Diary diarys = drafts.get(arg2);
				if(diarys.upload_state == 1){
					Toast.makeText(getApplicationContext(), "上传中，请稍侯", Toast.LENGTH_SHORT).show();
					return;
				}
                // The chosen draft is saved into DiaryDraftRepository first. RecordDiaryActivity
                // then receives only its local_id and a source flag of 0.
                DiaryDraftRepository.getInstance(getApplicationContext()).saveDraft(diarys);
                                
                Intent intent = new Intent(context, RecordDiaryActivity.class);
                intent.putExtra("diary_record_id", diarys.local_id);
                intent.putExtra("open_record_diary_page_from", 0);
                startActivity(intent);
			}
        	
        });
        draftsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// The draft is captured when the dialog opens, and that same draft is removed
				// from drafts when "是" is tapped.
				final Diaries.Diary diarys = drafts.get(position);
				// An uploading draft cannot be deleted; a toast explains why and no dialog opens.
				if(diarys.upload_state == 1){
					Toast.makeText(getApplicationContext(), "上传中，请稍侯", Toast.LENGTH_SHORT).show();
					return false;
				}
				Common.builder(context).setTitle("提示")
                        .setMessage("是否删除此草稿？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The draft is deleted from the repository by local_id, then the
                                // list is reloaded, as drafts may have been replaced meanwhile.
                                DiaryDraftShowRepository.getInstance(getApplicationContext()).deleteDraft(diarys.local_id);
                                refresh();
                            }

                        }).setNegativeButton("否", null).show();

				// Returning true consumes the long press once the dialog has been shown.
				return true;
			}
        	
        });
        
        refresh();
    }

    /**
     * Each upload event reloads the list, so row text and progress bars follow the new
     * upload_state, but only while the activity is not destroyed.
     */
    @Override
	protected void onUploadSuccess(long l) {
		if(!isDestory()){
			refresh();
		}
	}

	@Override
	protected void onUploadFailed(long l) {
		if(!isDestory()){
			refresh();
		}
	}

	/**
	 * The percentage p is not displayed; a row's progress bar is only toggled by upload_state on
	 * the next refresh.
	 */
	protected void onUploadProgress(long l, int p) {
		
	}

	@Override
	protected void onUploadStart(long l) {
		if(!isDestory()){
			refresh();
		}
	}
	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start picks up changes made in RecordDiaryActivity after the user
        // returns.
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        imageViewHolder.free();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void free() {
        // Empties the current list in place; the next refresh replaces it anyway.
        drafts.clear();
    }

    private void refresh() {
        // Any exception during the reload is caught and ignored, leaving the views as they were.
        try {
            drafts = DiaryDraftShowRepository.getInstance(getApplicationContext()).getDrafts();
            if(drafts == null)drafts = new ArrayList<Diaries.Diary>();
            // The adapter is notified before the visibility switch. An empty list hides the
            // ListView and shows the no_data view instead.
            baseAdapter.notifyDataSetChanged();
            if (drafts.isEmpty()) {
                findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                draftsListView.setVisibility(View.GONE);
            } else {
                draftsListView.setVisibility(View.VISIBLE);
                findViewById(R.id.no_data).setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }

    }

}

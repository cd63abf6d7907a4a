/*
 * Lays out diary images as grid rows of three cells for a list view. Each add method walks its
 * input and puts one cell per image into the last ListLineBean, starting a new one when a row is
 * full. The diary and topic methods share the total counter, so successive calls keep filling a
 * row left partly full by an earlier call. free clears the rows and resets total.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.maps.Images;

import java.util.ArrayList;

public class ListLineBeans {

	/**
	 * Number of cells placed by the diary and topic methods across calls; a new row starts
	 * whenever it is a multiple of three. add(UserDiaries) and addMap neither read nor update it.
	 */
	public int total;
	public ArrayList<ListLineBean> listLineBeans=new ArrayList<ListLineBeans.ListLineBean>();

	/**
	 * Every user diary starts its own row, and its first cell is an info cell followed by one cell
	 * per image; a diary with 4 images gives 5 cells, split into rows of 3 and 2.
	 */
	public void add(UserDiaries d){
		ListLineBean dl=null;
		int lineIndex=-1;
		final int lineNumbers=3;
		LineCellUserDiaryBean bean;
		int dsize=d.userdiries.size();
		for(int j=0;j < dsize;j++){
			UserDiaries.UserDiary ddd = d.userdiries.get(j);
			// 第一格是信息格，其后是图片
			int l=ddd.images.size() + 1;
			for(int i=0;i < l;i++){
				if(i == 0 || i % lineNumbers == 0){
					dl=new ListLineBean();
					dl.groupedDiaryBean=ddd;
					lineIndex++;
					dl.indexAtListView=lineIndex;
					listLineBeans.add(dl);
				}
				bean=new LineCellUserDiaryBean();

				// Cell i shows image i - 1, since index 0 is the info cell.
				if(i != 0){
					bean.infoCell=false;
					bean.dish=ddd.images.get(i - 1);
				}else{
					bean.infoCell=true;
				}
				bean.groupedDiaryBean=ddd;
				dl.cells.add(bean);
			}
		}
	}

	public void add(ArrayList<? extends Diaries.DiaryBasic> d){
		ListLineBean dl = null;
		int lineIndex=-1;
		final int lineNumbers=3;
		// Keeps the last row as the current one if it still has room; the total % 3 check below
		// then decides whether cells go on in it.
		if(!listLineBeans.isEmpty()){
			dl=listLineBeans.get(listLineBeans.size() - 1);
			if(dl.cells.size() >= lineNumbers)
				dl=null;
		}
		LineCellBusinessDiaryBean bean;
		for(int i=0,dsize=d.size();i < dsize;i++){
			Diaries.DiaryBasic ddd = d.get(i);
			for(int j=0,l=ddd.images.size();j < l;j++){
				// With total at 4 from earlier calls, the next two images join the current row at
				// 5 and 6 cells in all, and the next one starts a new row at total 6.
				if(total % lineNumbers == 0){
					dl=new ListLineBean();
					lineIndex++;
					dl.indexAtListView=lineIndex;
					listLineBeans.add(dl);
				}
				bean=new LineCellBusinessDiaryBean();
				bean.dish=ddd.images.get(j);
				bean.diary=ddd;
				dl.cells.add(bean);
				total++;
			}
		}
	}
	
	/**
	 * Places a title cell first when the list is empty, then the images of each diary, each cell
	 * carrying the title; the title takes a slot, so the first row holds the title and two images.
	 */
	public void addTopic(ArrayList<Diaries.DiaryBasic> d,String title){
		Logger.e("==============================addTopic :   total:  "+total);
		ListLineBean dl = null;
		int lineIndex=-1;
		final int lineNumbers=3;
		if(!listLineBeans.isEmpty()){
			dl=listLineBeans.get(listLineBeans.size() - 1);
			if(dl.cells.size() >= lineNumbers)
				dl=null;
		}
		int dsize=d.size();
		//没有topic的item
		if(dsize ==0 && listLineBeans.isEmpty()){
			ListLineBean dl1 = new ListLineBean();
			LineCellTopicBean cell1 = new LineCellTopicBean();
			cell1.firstCell=true;
			cell1.topicTitle=title;
			dl1.cells.add(cell1);
			lineIndex++;
			dl1.indexAtListView=lineIndex;
			listLineBeans.add(dl1);
			total++;
		}else {
            for (int i = 0; i < dsize; i++) {

                if (i == 0 && listLineBeans.isEmpty()) {
                    dl = new ListLineBean();
                    LineCellTopicBean cell = new LineCellTopicBean();
                    cell.firstCell = true;
                    cell.topicTitle = title;
                    dl.cells.add(cell);
                    lineIndex++;
                    dl.indexAtListView = lineIndex;
                    listLineBeans.add(dl);
                    total++;
                    // Decrementing i makes the loop revisit diary 0; since the list is no longer
                    // empty, that pass places its images.
                    --i;
                } else {
                    LineCellTopicBean bean;

                    Diaries.DiaryBasic ddd = d.get(i);
                    for (int j = 0, l = ddd.images.size(); j < l; j++) {
                        if (total % lineNumbers == 0) {
                            dl = new ListLineBean();
                            lineIndex++;
                            dl.indexAtListView = lineIndex;
                            listLineBeans.add(dl);
                        }
                        bean = new LineCellTopicBean();
                        bean.dish = ddd.images.get(j);
                        bean.diary = ddd;
                        bean.topicTitle = title;
                        dl.cells.add(bean);
                        total++;
                    }
                }

            }
        }
	}

    /**
     * Puts one cell per map image, starting a row whenever the index within d is a multiple of
     * three, so 7 images give rows of 3, 3 and 1.
     */
    public void addMap(ArrayList<Images> d){

        ListLineBean dl = null;
        int lineIndex=-1;
        final int lineNumbers=3;
        if(!listLineBeans.isEmpty()){
            dl=listLineBeans.get(listLineBeans.size() - 1);
            if(dl.cells.size() >= lineNumbers)
                dl=null;
        }

        LineCellMapBean bean;
        for(int i=0,dsize=d.size();i < dsize;i++){
            Images ddd = d.get(i);
            // Uses the position in d and not total, so each call starts a fresh row at its first
            // image.
            if( i % lineNumbers == 0){
                dl = new ListLineBean();
                lineIndex++;
                dl.indexAtListView = lineIndex;
                listLineBeans.add(dl);
            }
            bean = new LineCellMapBean();
            bean.image=ddd;
            dl.cells.add(bean);
        }
    }
	
	
	
	/**
	 * Must be called before rebuilding, since the add methods append to the existing rows and keep
	 * counting total.
	 */
	public void free(){
		listLineBeans.clear();
		total=0;
	}

	/**
	 * Base cell holding the image to draw; subclasses add what each kind of row needs.
	 */
	public static class LineCellBean{

		public Diaries.DiaryImage dish;
	}

	public static class LineCellUserDiaryBean extends LineCellBean{

		public UserDiaries.UserDiary groupedDiaryBean;
		/**
		 * True only for the first cell of each user diary in add(UserDiaries), which carries no
		 * image.
		 */
		public boolean infoCell=false;
	}

	public static class LineCellBusinessDiaryBean extends LineCellBean{

		public Diaries.DiaryBasic diary;


	}

	public static class LineCellTopicBean extends LineCellBean{

		public Diaries.DiaryBasic diary;
		public TopicBean content;
        /**
         * Marks the title cell that addTopic places at the start of an empty list.
         */
        public boolean firstCell=false;
        public String topicTitle;

	}

    public static class LineCellMapBean extends LineCellBean{

        public Images image;


    }

	/**
	 * One grid row; groupedDiaryBean is set only by add(UserDiaries).
	 */
	public static class ListLineBean{

		public UserDiaries.UserDiary groupedDiaryBean;
		/** 每项 */
		public ArrayList<LineCellBean> cells=new ArrayList<LineCellBean>();
		//在ListView里的索引位置...
		public int indexAtListView;
	}

}

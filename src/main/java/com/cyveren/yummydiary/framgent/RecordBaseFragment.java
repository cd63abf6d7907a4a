/*
 * Contract for record-diary fragments: refresh their view, save the diary and release resources.
 */
package com.cyveren.yummydiary.framgent;

public abstract class RecordBaseFragment extends BaseFragment{

	/**
	 * 更新UI
	 */
	public abstract void refreshView();
	/**
	 * 保存日记
	 */
	public abstract void saveDiary();
	
	/**
	 * 释放资源
	 */
	public abstract void free();

}

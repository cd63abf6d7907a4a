/*
 * Declares callbacks for an item's upload progress, upload outcome and deletion.
 */
package com.cyveren.yummydiary.common;

public interface ModifyObserver {
	void onUploading();

	void onUploadFailed();

	void onUploadSuccess();

	void onDeleted();
}

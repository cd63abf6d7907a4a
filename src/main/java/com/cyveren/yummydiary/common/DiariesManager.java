/*
 * Broadcasts diary upload and delete events to a static list of ModifyObserver objects. Each event
 * method calls the matching callback on every registered observer in registration order.
 */
package com.cyveren.yummydiary.common;

import java.util.ArrayList;

public class DiariesManager {

	private static ArrayList<ModifyObserver> observers = new ArrayList<ModifyObserver>();

	public static void uploadSuccess() {
		for (int i = 0; i < observers.size(); i++)
			observers.get(i).onUploadSuccess();
	}

	public static void delete() {
		for (int i = 0; i < observers.size(); i++)
			observers.get(i).onDeleted();
	}


	public static void uploading() {
		for (int i = 0; i < observers.size(); i++)
			observers.get(i).onUploading();
	}

	public static void uploadFailed() {
		for (int i = 0; i < observers.size(); i++)
			observers.get(i).onUploadFailed();
	}

	public static void addObserver(ModifyObserver observer) {
		// Duplicates are not filtered, so an observer added twice is notified twice.
		observers.add(observer);
	}

	public static void deleteObserver(ModifyObserver observer) {
		observers.remove(observer);
	}
}

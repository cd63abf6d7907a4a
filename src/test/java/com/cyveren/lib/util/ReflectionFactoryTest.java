/*
 * Fills a Diary from JSON with ReflectionFactory.create, covering the Diary's own and inherited
 * fields, then fills an existing Location with fillProperty. Values are converted to each field's
 * type, and fields that the JSON leaves out keep their defaults.
 */
package com.cyveren.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;

import org.json.JSONObject;
import org.junit.Test;

public class ReflectionFactoryTest {

	@Test
	public void fillsOwnAndInheritedFieldsAndKeepsDefaults() throws Exception {
		// local_id 12345678901 is above the int maximum 2147483647, so it must be read as a long
		// to survive intact; images holds a bare number where objects are expected.
		JSONObject json = new JSONObject("{\"diary_id\":42,\"description\":\"noodles\",\"local_id\":12345678901,"
				+ "\"change_location\":false,\"isFromLocation\":true,\"images\":[1]}");
		Diaries.Diary diary = (Diaries.Diary) ReflectionFactory.create(json, Diaries.Diary.class);
		assertEquals(42, diary.diary_id);
		assertEquals("noodles", diary.description);
		assertEquals(12345678901L, diary.local_id);
		assertFalse(diary.change_location);
		assertTrue(diary.isFromLocation);
		// The array [1] holds no usable element, so images comes back as an empty list.
		assertTrue(diary.images.isEmpty());
		assertNull(diary.cost);
		assertEquals(0, diary.upload_state);

		Businesses.Location location = new Businesses.Location();
		ReflectionFactory.fillProperty(new JSONObject("{\"lat\":39.9,\"city_id\":7}"), location);
		assertEquals(39.9, location.lat, 1e-9);
		// city_id arrives as the number 7 but the field is a String, so it reads as "7"; lon is
		// absent and stays 0.0.
		assertEquals("7", location.city_id);
		assertEquals(0.0, location.lon, 0);
	}
}

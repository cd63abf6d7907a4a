/*
 * Lets the user pick one tag for a diary dish. It first lists up to six earlier-chosen tags from
 * preferences; while the user types, it shows the typed text followed by server suggestions. Each
 * search goes through searchByEditText, whose callback is posted to the main thread and ignored
 * unless its request is still the current one. Picking a row raises that tag's use count, reorders
 * the history by count, writes every entry back to preferences and returns the name as the
 * activity result.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.DiaryTagSuggestsBean;

import java.util.ArrayList;
import java.util.List;

public class RecordDiaryDishTagActivity extends BaseActivity {

	private Protocol suggestProtocol;
	private ListView listView;
	private BaseAdapter adapter;
	private View progressLayout;
	private EditText editText;
	private List<Tag> historyTagTexts;
	/**
	 * Preference key prefix; entries are stored under prefix plus index 0, 1, 2 and so on as
	 * "text,count", and loading stops at the first empty key, so the indexes must stay contiguous.
	 */
	private String HISTORY_TAG_TEXT = "history_tag_text_";
	/**
	 * Rows of the list; while the field is not blank, element 0 is the typed text itself.
	 */
	private ArrayList<String> tags = new ArrayList<String>();
	private Handler handler = new Handler();

	/**
	 * Trimmed input longer than this many characters is cut down to it.
	 */
	private final int MAX_WORD_COUNT = 24;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_record_diary_dish_tag);
		progressLayout = findViewById(R.id.progress);
		// Clearing the field also fires afterTextChanged, which repeats the cancel and history
		// restore for blank text.
		findViewById(R.id.delect_picture_label).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelSuggestProtocol();
				showHistoryTags();
				editText.setText("");
				editText.setSelection(0);
			}
		});
		// 编辑的文本信息
		editText = (EditText) findViewById(R.id.edit_text);
		// Returning true consumes every editor action, so the keyboard action key does nothing
		// here.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return true;
			}
		});

		listView = (ListView) findViewById(R.id.suggest_list);

		adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = View.inflate(App.app, R.layout.v_add_record_dish_name_item, null);
					viewHolder = new ViewHolder();
					viewHolder.text = (TextView) convertView.findViewById(R.id.suggest_name);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// Row 0 gets the red create-new-tag label only while the field has text, relying
				// on afterTextChanged and filterSuggest putting the typed text first.
				if (!TextUtils.isEmpty(editText.getText().toString().trim()) && position == 0) {
					viewHolder.text.setTextColor(getResources().getColor(R.color.red));
					viewHolder.text.setText("创建新标签: " + tags.get(position));
				} else {
					viewHolder.text.setTextColor(getResources().getColor(R.color.text_black));
					viewHolder.text.setText(tags.get(position));
				}

				return convertView;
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
				return tags == null ? 0 : tags.size();
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = tags.get(position);
				editText.setText(name);
				editText.setSelection(name.length());

				// Example with history counts [5,3,2]: picking the count-2 entry removes it at
				// index 2 and raises it to 3. Scanning from index 1, 3 is not greater, but 5 at
				// index 0 is, so it is inserted at 1, giving [5,3,3]; a tag ties with equal counts
				// and goes ahead of them.
				int length = historyTagTexts.size();
				Tag tag = null;
				int index;
				for (index = 0; index < length; index++) {
					if (historyTagTexts.get(index).text.equals(name)) {
						tag = historyTagTexts.remove(index);
						break;
					}
				}
				if (tag == null) {
					tag = new Tag(name, 0);
				}
				tag.count++;

				// After removal, index-1 is the entry just before the removed one; if no match was
				// found, index equals the old size, so the scan starts from the last entry.
				for (index--; index >= 0; index--) {
					// index-- 开始索引位置为已经被移除元素
					if (historyTagTexts.get(index).count > tag.count) {
						index++;
						break;
					}
				}
				// No entry had a higher count, so the tag moves to the front.
				if (index < 0) {
					index = 0;
				}

				historyTagTexts.add(index, tag);
				length = historyTagTexts.size();
				SharePersistent sharePersistent = SharePersistent.getInstance();
				// Every index is rewritten; a new tag adds one key at the end, and existing keys
				// are never deleted.
				for (int i = 0; i < length; i++) {
					sharePersistent.savePerference(getApplicationContext(), HISTORY_TAG_TEXT + i, historyTagTexts.get(i).text + "," + historyTagTexts.get(i).count);
				}

				setLabelName(name);
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The list stays hidden until history or a server response shows it again.
				listView.setVisibility(View.GONE);
				findViewById(R.id.background_layout).setBackgroundResource(R.color.white);

				String tmp = s.toString().trim();
				// Setting the cut text fires this watcher again, and that pass takes the other
				// branch.
				if (tmp.length() > MAX_WORD_COUNT) {
					editText.setText(tmp.substring(0, MAX_WORD_COUNT));
					editText.setSelection(MAX_WORD_COUNT);
				} else {
					if (Tools.isEmptyString(tmp)) {
						cancelSuggestProtocol();
						//还原首次的 history
						showHistoryTags();
					} else {
						// Until suggestions arrive, the typed text is the only row.
						tags.clear();
						tags.add(tmp);
						// 请求标签建议
						searchByEditText(tmp);
					}
				}
			}
		});

		initTitle();

		initHistoryTags();

		showHistoryTags();

		// 延时打开软键盘
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
			}
		}, 500);

	}

	private void initTitle() {
		//改背景
		findViewById(R.id.title).setBackgroundColor(0xFFF2F4F3);

		findViewById(R.id.left_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordDiaryDishTagActivity.this.finish();
			}
		});
		((TextView) findViewById(R.id.left_text)).setText(R.string.input_label);
		findViewById(R.id.right_area).setVisibility(View.GONE);
	}

	private void initHistoryTags() {
		try {
			historyTagTexts = new ArrayList<RecordDiaryDishTagActivity.Tag>();
			// Reads keys until one is empty; an entry whose count is not a number throws, which
			// ends loading with the entries read so far.
			for (int i = 0; ; i++) {
				String tagText = SharePersistent.getInstance().getPerference(getApplicationContext(), HISTORY_TAG_TEXT + i);
				if (!TextUtils.isEmpty(tagText)) {
					Tag tag = new Tag(tagText);
					historyTagTexts.add(tag);
				} else {
					break;
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	private void showHistoryTags() {
		try {
			if (historyTagTexts == null) {
				initHistoryTags();
			}

			// A new list replaces the field; the adapter reads the field on each call, so it sees
			// the change.
			tags = new ArrayList<String>();

			int length = historyTagTexts.size();
			for (int i = 0; i < length; i++) {
				tags.add(historyTagTexts.get(i).text);

				if (i >= 5) {
					break;
				}
			}

			// With no history, the list is neither shown nor refreshed.
			if (!tags.isEmpty()) {
				listView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			Logger.w(e);
		}
	}

	private void stopProgressLoading() {
		progressLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hands the chosen name back under "record_dish_tag_name" and closes this screen.
	 */
	private void setLabelName(String name) {

		Intent intent = new Intent();
		intent.putExtra("record_dish_tag_name", name);
		setResult(RESULT_OK, intent);

		this.finish();
	}

	private void filterSuggest() {
		String editString = editText.getEditableText().toString();
		// Puts the typed text ahead of the server suggestions, so row 0 is the create-new entry.
		tags.add(0, editString);
	}

	private void cancelSuggestProtocol() {
		progressLayout.setVisibility(View.GONE);
		if (suggestProtocol != null) {
			suggestProtocol.cancel();
			suggestProtocol = null;
		}
	}

	/**
	 * Any earlier request is cancelled first, so only one search is pending at a time.
	 */
	private void searchByEditText(String name) {
		cancelSuggestProtocol();

		final Protocol current = WebAPI.getDiaryCtsuggests(getApplicationContext(), name);
		suggestProtocol = current;
		suggestProtocol.startTrans(new Protocol.OnJsonProtocolResult(DiaryTagSuggestsBean.class) {

			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A later search or a cancel replaces or clears suggestProtocol, so
						// responses to older requests are dropped.
						if (suggestProtocol != current) {
							return;
						}
						if (!isDestory()) {
							tags = ((DiaryTagSuggestsBean) bean).tags;
							filterSuggest();
						}

						if (!isDestory()) {
							stopProgressLoading();
							adapter.notifyDataSetChanged();
						}
					}
				});
			}

			@Override
			public void onException(Exception exception) {
				// On failure the progress view is hidden and the list shows whatever tags it
				// holds.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isDestory()) {
							return;
						} else {
							stopProgressLoading();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private class ViewHolder {
		private TextView text;
	}

	private class Tag {
		String text;
		int count;

		Tag(String text, int count) {
			this.text = text;
			this.count = count;
		}

		/**
		 * Splits at the last comma, so tag text may contain commas; without a comma after the
		 * first character, both fields keep their defaults.
		 */
		Tag(String data) {
			int index = data.lastIndexOf(",");
			if (index > 0) {
				text = data.substring(0, index);
				count = Integer.valueOf(data.substring(index + 1));
			}
		}
	}

}

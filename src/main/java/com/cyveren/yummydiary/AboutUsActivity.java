/*
 * Shows a fixed list of related apps, each with an icon, a name, a one-line introduction and a
 * download address. onCreate first marks which entries are present on the device by matching
 * package names, then initUI builds the list. Tapping a row asks for confirmation in a dialog and,
 * on yes, opens the entry's download address with ACTION_VIEW. Installed and missing entries
 * differ only in the button background and the dialog wording.
 */
package com.cyveren.yummydiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.yummydiary.common.Common;

import java.util.List;

public class AboutUsActivity extends BaseActivity {

	private ListView listView;

	private BaseAdapter baseAdapter;

	/** 图标 */
	private int[] icon = { R.drawable.icon_recipe, R.drawable.icon_fitness,
			R.drawable.icon_ingredint, R.drawable.icon_baking,
			R.drawable.icon_abiteofchina, R.drawable.icon_breakfast,
			R.drawable.icon_summerice };

	/** 对应的图标里面的名字，介绍，下载地址 */
	private String[][] drawables = {
			{ "豆果美食", "发现美食分享生活", "http://www.foodapps.example/down.php" },
			{ "越吃越美", "美丽女性饮食宝典",
					"http://www.foodapps.example/downfitness.php" },
			{ "吃的明白", "营养功效搭配禁忌选购方法",
					"http://www.foodapps.example/downiw.php" },
			{ "我爱烘焙", "最温馨的私人烘焙老师",
					"http://www.foodapps.example/downbaking.php" },
			{ "舌尖上的中国", "品尝中华文化的味道",
					"http://www.foodapps.example/downabiteofchina.php" },
			{ "健康早餐", "全面营养健康的早餐食谱",
					"http://www.foodapps.example/downbreakfast.php" },
			{ "夏日冰品", "随时随地冰爽一夏",
					"http://www.foodapps.example/downfrozentreats.php" } };

	/** 每个icon的pacakage list */
	private String[] packages = { "com.cyveren.recipe", "com.cyveren.fitness",
			"com.cyveren.ingredientspedia", "com.cyveren.baking",
			"com.cyveren.abiteofchina", "com.cyveren.breakfast",
			"com.cyveren.summerice" };

	/** 安装状态 0未安装 1已安装 */
	private int[] installState = { 0, 0, 0, 0, 0, 0, 0 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_about_us);
		// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data, so
		// those entries are marked as installed too.
		List<PackageInfo> pakageinfos = getPackageManager()
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo packageInfo : pakageinfos) {
			// Compares every installed package with every entry, so a match at index i sets
			// installState[i] to 1; entries never matched keep 0.
			for (int i = 0; i < packages.length; i++) {
				if (packageInfo.packageName.equals(packages[i])) {
					installState[i] = 1;
				}

			}
		}
		listView = (ListView) findViewById(R.id.about_us_listview);
		initUI();
	}

	private void initUI() {
		View blankView = View.inflate(this, R.layout.v_about_us_header, null);
		// The header is passed with isSelectable false, so it cannot be clicked and does not shift
		// the adapter positions used below.
		listView.addHeaderView(blankView, null, false);
		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				ViewHolder viewHolder = null;
				// A new row is inflated only when no recycled view is given; the holder in the tag
				// saves repeating the findViewById lookups.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					viewHolder.view = View.inflate(AboutUsActivity.this,
							R.layout.v_about_us_item, null);
					viewHolder.iconView = (ImageView) viewHolder.view
							.findViewById(R.id.about_us_image);
					viewHolder.nameTextView = (TextView) viewHolder.view
							.findViewById(R.id.about_us_name);
					viewHolder.introducTextView = (TextView) viewHolder.view
							.findViewById(R.id.about_us_introduction);
					viewHolder.downloadButton = (Button) viewHolder.view
							.findViewById(R.id.about_us_btndownload);
					convertView = viewHolder.view;
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.iconView.setImageResource(icon[position]);

				viewHolder.nameTextView.setText(drawables[position][0]);
				viewHolder.introducTextView.setText(drawables[position][1]);

				/** 如果已经安装,状态管理 */
				if (installState[position] == 1) {
					// The position is copied into a final local so the anonymous dialog listener
					// can capture it.
					final int index = position;
					viewHolder.downloadButton
							.setBackgroundResource(R.drawable.download_press);
					viewHolder.downloadButton.setEnabled(true);
					// The click is handled on the whole row, not on the download button.
					viewHolder.view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// For example, position 2 opens drawables[2][2], the third
									// entry's address, in whatever app handles the URI.
									Uri uri = Uri.parse(drawables[index][2]);
									Intent it = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(it);
								}
							};
							Common.builder(AboutUsActivity.this)
									.setTitle("提示")
									.setMessage(
											"确认下载" + drawables[position][0] + "？")
									.setNegativeButton("取消", null)
									.setPositiveButton("确定", onClickListener)
									.show();
						}
					});
				} else {

					final int index = position;
					viewHolder.downloadButton
							.setBackgroundResource(R.drawable.btn_about_download);
					viewHolder.downloadButton.setEnabled(true);
					viewHolder.view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Common.builder(AboutUsActivity.this)
									.setTitle("提示")
									.setMessage(
											"是否下载"
													+ drawables[position][0])
									.setPositiveButton("是",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Uri uri = Uri
															.parse(drawables[index][2]);
													Intent it = new Intent(
															Intent.ACTION_VIEW,
															uri);
													startActivity(it);
												}
											})
									.setNegativeButton(
											"否",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Declining just closes the dialog without starting
													// anything.
													dialog.cancel();
												}
											}).show();

						}
					});
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				// No item objects are kept, so getItemAtPosition on this list returns null.
				return null;
			}

			@Override
			public int getCount() {
				return icon.length;
			}
		};

		listView.setAdapter(baseAdapter);
		baseAdapter.notifyDataSetChanged();
	}

	class ViewHolder {
		private View view;
		private ImageView iconView;
		private TextView nameTextView;
		private TextView introducTextView;
		private Button downloadButton;
	}

	@Override
	public void free() {

	}
}

/*
 * Builds one pager page of six category tiles, in a top row and a bottom row of three each. Each
 * tile's image and label come from imageIds and textStrings at the page index given through
 * setArguments. Tapping a tile's press area sends its label to SearchFragment.search, with '/'
 * replaced by '|'. setArguments must be called before onCreateView, and onAttach must already have
 * set mActivity.
 */
package com.cyveren.yummydiary.framgent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.MainActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.common.Common;

import java.util.ArrayList;

public class SearchPageFragment extends Fragment {

  private MainActivity mActivity;

  private View view;

  private Context context;

  private SearchFragment searchFragment;


  /**
   * Indexed [page][row][column]: page is lineIndex (0 to 2), row 0 is top and 1 is bottom, column
   * 0 to 2. Each entry pairs with the label at the same indices in textStrings.
   */
  private int[][][] imageIds = new int[][][]{
    {{R.drawable.image1, R.drawable.image2, R.drawable.image3}, {R.drawable.image4, R.drawable.image5, R.drawable.image6}},
    {{R.drawable.image7, R.drawable.image8, R.drawable.image9}, {R.drawable.image10, R.drawable.image11, R.drawable.image12}},
    {{R.drawable.image13, R.drawable.image14, R.drawable.image15}, {R.drawable.image16, R.drawable.image17, R.drawable.image18}}};

  /**
   * Labels with the same shape as imageIds; they are both shown on the tiles and used as search
   * keywords.
   */
  private String[][][] textStrings = new String[][][]{
    {{"川菜", "茶餐厅", "东北菜"}, {"湘菜", "西北菜", "江浙菜"}},
    {{"云南菜", "东南亚菜", "日韩料理"}, {"西餐", "快餐", "咖啡/茶馆"}},
    {{"火锅", "烧烤", "甜品"}, {"海鲜", "自助", "素食"}}};

  private ArrayList<View> itemViews = new ArrayList<View>();

  private int lineIndex;

  @Override
  public void onAttach(Activity activity) {
    mActivity = (MainActivity) activity;
    super.onAttach(activity);
  }

  /**
   * An overload, not Fragment.setArguments(Bundle). The values live only in fields and are not put
   * in an argument Bundle.
   */
  public void setArguments(SearchFragment searchFragment, int line) {
    this.lineIndex = line;
    this.searchFragment = searchFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    context = mActivity.getApplicationContext();
    view = View.inflate(context, R.layout.v_search_page, null);

    LinearLayout layoutTop = (LinearLayout) view.findViewById(R.id.search_page_layout_top);
    for (int i = 0; i < imageIds[lineIndex][0].length; i++) {
      View itemView = View.inflate(context, R.layout.v_search_page_top_item, null);
      // Weight 1 with wrap width lets the three tiles share the row's free space equally.
      itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

      ImageView image = (ImageView) itemView.findViewById(R.id.search_page_top_item_image);
      image.setImageResource(imageIds[lineIndex][0][i]);
      TextView text = (TextView) itemView.findViewById(R.id.search_page_top_item_text);
      text.setText(textStrings[lineIndex][0][i]);

      layoutTop.addView(itemView);

      // Final copy of the loop index for the click listener.
      final int index = i;
      itemView.findViewById(R.id.search_page_top_item_press).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          try {
            // For example, "咖啡/茶馆" is searched as "咖啡|茶馆". Any exception is logged and the tap is
            // ignored.
            String keyword = textStrings[lineIndex][0][index].replace("/", "|");
            searchFragment.search(keyword);
          } catch (Exception e) {
            Logger.w(e);
          }
        }
      });
      itemViews.add(itemView);

      // Spacers go only between tiles: with three tiles, i=0 and i=1 each add a 1.5dp spacer,
      // giving two.
      if (i < imageIds[lineIndex][0].length - 1) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(Common.dp2Px(mActivity, 1.5f), LinearLayout.LayoutParams.MATCH_PARENT));
        layoutTop.addView(tv);
      }

    }

    LinearLayout layoutBottom = (LinearLayout) view.findViewById(R.id.search_page_layout_bottom);
    for (int i = 0; i < imageIds[lineIndex][1].length; i++) {
      View itemView = View.inflate(context, R.layout.v_search_page_bottom_item, null);
      itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

      ImageView image = (ImageView) itemView.findViewById(R.id.search_page_bottom_item_image);
      image.setImageResource(imageIds[lineIndex][1][i]);
      TextView text = (TextView) itemView.findViewById(R.id.search_page_bottom_item_text);
      text.setText(textStrings[lineIndex][1][i]);

      layoutBottom.addView(itemView);

      final int index = i;
      itemView.findViewById(R.id.search_page_bottom_item_press).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          try {
            // Same keyword conversion as the top row, using row 1 of the label table.
            String keyword = textStrings[lineIndex][1][index].replace("/", "|");
            searchFragment.search(keyword);
          } catch (Exception e) {
            Logger.w(e);
          }
        }
      });
      itemViews.add(itemView);

      if (i < imageIds[lineIndex][0].length - 1) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(Common.dp2Px(mActivity, 1.5f), LinearLayout.LayoutParams.MATCH_PARENT));
        layoutBottom.addView(tv);
      }
    }

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops references to the tile views built in onCreateView.
    itemViews.clear();
  }
}

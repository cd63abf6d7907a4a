/*
 * Lists the dishes of a business passed in under "restaurant_dishes", and closes if it is absent.
 * The list has one header row with the dish count, then one row per dish with its name and price.
 * Every row uses the same item layout and shows either its header part or its dish part.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.widget.TitleBar;

public class RestaurantMenuActivity extends BaseActivity {

    private Businesses.Business business;

    private ListView listView;
    private BaseAdapter baseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_restaurant_menu);
        Intent intent = getIntent();
        // A missing key finishes at once; a missing intent or bundle leaves business null, which
        // the check below catches.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("restaurant_dishes")) {
                    business = (Businesses.Business) bundle.getSerializable("restaurant_dishes");
                } else {
                    finish();
                }
            }
        }

        // Catches every path that left business unset; the return keeps initUI, which reads
        // business, from running.
        if (business == null) {
            finish();
            return;
        }
        initUI();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);
        View v = View.inflate(context, R.layout.v_title_text_more, null);

        TextView title = (TextView) v.findViewById(R.id.title_mine_name);
        title.setText("餐厅菜单");

        titleBar.addLeftView(v);
        // Tapping the title closes the screen, like the back view.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        baseAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder = null;
                // Each row view gets one holder, stored as its tag and reused when the view is
                // recycled.
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.v_restaurant_menu_list_item, null);
                    viewHolder.totalView = (TextView) convertView.findViewById(R.id.restaurant_menu_total);
                    viewHolder.itemLayout = ((LinearLayout) convertView.findViewById(R.id.restaurant_menu_layout));
                    viewHolder.dishesName = ((TextView) convertView.findViewById(R.id.restaurant_menu_text));
                    viewHolder.dishesCost = ((TextView) convertView.findViewById(R.id.restaurant_menu_price));
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Recycled views may have been either kind of row, so both branches set the
                // visibility of both parts.
                if (position == 0) {
                    viewHolder.itemLayout.setVisibility(View.GONE);
                    viewHolder.totalView.setVisibility(View.VISIBLE);
                    viewHolder.totalView.setText("全部" + business.location.dishes.size() + "道菜品");
                } else {
                    // Offset by the header: position 1 shows dishes.get(0).
                    Businesses.BusinessDish dishes = business.location.dishes.get(position - 1);
                    viewHolder.itemLayout.setVisibility(View.VISIBLE);
                    viewHolder.totalView.setVisibility(View.GONE);
                    viewHolder.dishesName.setText(dishes.name);
                    viewHolder.dishesCost.setText("￥" + dishes.cost);
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Rows are built straight from position, so getItem and getItemId are not relied
                // on.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // One extra row for the header; an empty dish list gives a single header row with
                // a count of 0.
                return business.location.dishes.size() + 1;
            }
        };
        listView = (ListView) findViewById(R.id.restaurant_menu_list);
        listView.setAdapter(baseAdapter);
    }

    private class ViewHolder {
        private TextView totalView;
        private LinearLayout itemLayout;
        private TextView dishesName;
        private TextView dishesCost;
    }

    @Override
    public void free() {

    }
}

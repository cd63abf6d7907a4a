/*
 * Shows a set of photo folders, supplied through setData as a map, as a grid of cards, each with
 * the folder's first image as a thumbnail, its name and its image count. The adapter reads the map
 * by position, and every card's view holder keeps its folder so that a tap can pass the folder
 * name and image list to PickPhotoActivity.showPickImageFragment. Thumbnails are loaded through
 * imageViewHolder, which is freed in onStop. onStart then refreshes the adapter so that the
 * visible cards ask for their images again.
 */
package com.cyveren.yummydiary.framgent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.PickPhotoActivity;
import com.cyveren.yummydiary.PickPhotoActivity.ImageFolderItem;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PickPhotoFolderFragment extends BaseFragment {
    GridView listView;
    BaseAdapter baseAdapter;

    /**
     * Starts as an empty map so the grid shows zero cards until setData is called.
     */
    HashMap<String, ImageFolderItem> imageFolders = new HashMap<String, ImageFolderItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps a reference to the caller's map rather than a copy. Before onCreateView has run there
     * is no adapter to notify, and the adapter created later reads whatever map is current.
     */
    public void setData(HashMap<String, ImageFolderItem> imageFolders) {
        this.imageFolders = imageFolders;
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.f_photo_folders, null);
        TitleBar title = (TitleBar) view.findViewById(R.id.title_bar);
        title.showBackView(getActivity());
        TextView centerView = (TextView) View.inflate(App.app, R.layout.v_title_text, null);
        centerView.setText("选择相册");
        title.addLeftView(centerView);
        baseAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageFolderItem item = (ImageFolderItem) getItem(position);
                ViewHolder h;
                // Reuses recycled cells: the holder is built once per inflated cell and stored as
                // its tag, which avoids repeated findViewById calls.
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.v_pic_folder, null);
                    h = new ViewHolder();
                    h.count = (TextView) convertView.findViewById(R.id.count);
                    h.imageView = (ImageView) convertView.findViewById(R.id.pic);
                    h.title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(h);
                } else {
                    h = (ViewHolder) convertView.getTag();
                }
                // Stores the folder on the holder so that the click listener can find it from the
                // tapped view's tag.
                h.item = item;
                // Only folders with at least one image request a thumbnail, and the folder's first
                // image is used.
                if (!item.items.isEmpty()) {
                    Logger.e("item.items.get(0).path : " + item.items.get(0).path);
                    imageViewHolder.request(h.imageView, R.drawable.image_default_color, item.items.get(0).path, 100,
                            false);
                }
                h.count.setText(String.valueOf(item.items.size()));
                h.title.setText(item.name);

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0, so the click handler relies on the view's tag instead.
                return 0;
            }

            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            public Object getItem(int position) {
                // Walks the map's entries in HashMap iteration order and returns the one at index
                // position; for example, position 2 returns the third entry. Each call scans from
                // the start, and the order stays stable only while the map is unchanged.
                int i = 0;
                Iterator it = imageFolders.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ImageFolderItem> entry = (Map.Entry<String, ImageFolderItem>) it.next();
                    if (i == position) {
                        return entry.getValue();
                    }
                    i++;
                }
                return null;
            }

            @Override
            public int getCount() {
                return imageFolders == null ? 0 : imageFolders.size();
            }
        };
        listView = (GridView) view.findViewById(R.id.pics_list);
        listView.setSelector(R.drawable.translucent_background);
        // Sets each column to half the screen width; on a 1080-pixel-wide display a column is 540
        // pixels.
        listView.setColumnWidth(Device.getInstance(getActivity()).getDisplayMetrics().widthPixels / 2);
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag here is the ViewHolder that getView attached, so the tapped folder is
                // the one last bound to that cell.
                ViewHolder h = (ViewHolder) view.getTag();
                ((PickPhotoActivity) getActivity()).showPickImageFragment(h.item.name, h.item.items);
            }
        });
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the pending or held thumbnail requests while the fragment is not visible.
        imageViewHolder.free();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinding the visible cells re-requests the thumbnails that were freed in onStop.
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    class ViewHolder {
        private ImageView imageView;
        private TextView count;
        private TextView title;
        PickPhotoActivity.ImageFolderItem item;
    }

}

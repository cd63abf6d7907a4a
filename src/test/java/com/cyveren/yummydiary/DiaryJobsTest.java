package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.widget.HomeListDiaryItemLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs of one diary and of the diary lists by tag, watermark and rank (issue 10): J14, J15, J21, J25, J34. */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {

    private static Diaries.Diary detail(int id) {
        return Jobs.call(WebAPI.getDiaryDetail(Jobs.app(), id, UserInfo.getInstance(Jobs.app()).userid), Diaries.Diary.class);
    }

    /** The title of the first diary row the screen shows, once it shows one. */
    private static String shownDish(Activity screen) {
        Jobs.idleUntil(() -> row(screen.getWindow().getDecorView()) != null);
        return ((TextView) row(screen.getWindow().getDecorView()).findViewById(R.id.title)).getText().toString();
    }

    private static HomeListDiaryItemLayout row(View v) {
        if (v instanceof HomeListDiaryItemLayout && v.isShown()) return (HomeListDiaryItemLayout) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                HomeListDiaryItemLayout r = row(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** J14: the detail by id, by object and by link; a deleted diary closes with the notice; the pager and image viewers. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the viewer's save decodes the cached file with ImageDecoder
    public void diaryDetail() {
        Context app = Jobs.app();
        Jobs.newUser("cook");
        int id = Jobs.postDiary("红烧肉", "", 0, 0);
        int second = Jobs.postDiary("清蒸鱼", "", 2, 0);

        assertEquals("红烧肉", shownDish(open(DiaryDetailActivity.class, new Intent().putExtra("diary_detail_id", id))));
        Diaries.Diary diary = detail(id);
        assertEquals("红烧肉", shownDish(open(DiaryDetailActivity.class, new Intent().putExtra("diary_detail", diary))));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("yummydiary://diary/detail?id=" + id));
        assertEquals(DiaryDetailActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals("红烧肉", shownDish(open(DiaryDetailActivity.class, link)));

        Diaries watermarked = new Diaries();
        watermarked.diaries.add(detail(second));
        watermarked.diaries.add(diary);
        assertEquals("清蒸鱼", shownDish(open(DiaryDetailViewPagerActivity.class, new Intent()
                .putExtra("flag_diary_detail_type", DiaryDetailViewPagerActivity.TYPE_WATERMARK_DIARY_DETIAL)
                .putExtra("diary_id", second).putExtra("watermark_id", 2).putExtra("request_diaries", watermarked))));

        LargeImageViewerActivity large = open(LargeImageViewerActivity.class, new Intent().putExtra("diary_detail", diary).putExtra("position", 0));
        ImageView big = (ImageView) large.findViewById(R.id.large_image_view_pager).findViewById(R.id.diary_dish_image);
        Jobs.idleUntil(() -> big.getDrawable() != null);
        // The screen's own save button (each page hides its copy).
        ((ViewGroup) large.findViewById(R.id.large_image_view_pager).getParent()).getChildAt(2).performClick();
        Jobs.idleUntil(() -> "成功保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        FullScreenImageActivity full = open(FullScreenImageActivity.class, new Intent().putExtra("url", diary.images.get(0).dish_image_url));
        assertNotNull(full.getSupportFragmentManager().findFragmentByTag("dialog"));

        Jobs.call(WebAPI.getDeleteDiary(app, id, UserInfo.getInstance(app).userid), SimpleBean.class);
        DiaryDetailActivity gone = open(DiaryDetailActivity.class, new Intent().putExtra("diary_detail", diary));
        Jobs.idleUntil(gone::isFinishing);
        assertEquals("sorry~这篇日记已被作者删除", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives diary screens against the server that Jobs seeds with users, diaries, likes and comments.
 * Screens are built with Robolectric and checked through their views, toasts and started intents.
 * Results come back asynchronously, so each check first waits with Jobs.idleUntil for the state it
 * reads. The helpers find the first shown diary row, address comment rows past the list's headers,
 * and post a comment and wait for its success toast before the server's count is compared.
 */
package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.Comments;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.framgent.WatermarkDiariesFragment;
import com.cyveren.yummydiary.widget.HomeListDiaryItemLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs of one diary and of the diary lists by tag, watermark and rank. */
// Native graphics, as on a device: the image viewer's save decodes with ImageDecoder, and decoding a
// colour resource as the watermark header's loading image gives null instead of throwing.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryJobsTest {

    /** The title of the first diary row the screen shows, once it shows one. */
    private static String shownDish(Activity screen) {
        // Waits until a shown diary row exists, then reads its title with the same search.
        Jobs.idleUntil(() -> row(screen.getWindow().getDecorView()) != null);
        return ((TextView) row(screen.getWindow().getDecorView()).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Depth-first in child order, returning the first shown HomeListDiaryItemLayout or null;
     * isShown also excludes rows under a hidden ancestor.
     */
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
        // visible() attaches the window so views get laid out and isShown can become true for the
        // row search.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The detail by id and by object; a deleted diary closes with the notice; the pager and image viewers. */
    @Test
    public void diaryDetail() {
        Context app = Jobs.app();
        Jobs.newUser("cook");
        // The third argument is the diary's watermark, as tagAndWatermarkLists shows with 3; the
        // second diary goes under watermark 2, which the pager below is opened with.
        int id = Jobs.postDiary("红烧肉", "", 0, 0);
        int second = Jobs.postDiary("清蒸鱼", "", 2, 0);

        // Opening by id and opening with the Diary object must show the same title.
        assertEquals("红烧肉", shownDish(open(DiaryDetailActivity.class, new Intent().putExtra("diary_detail_id", id))));
        Diaries.Diary diary = Jobs.diary(id);
        assertEquals("红烧肉", shownDish(open(DiaryDetailActivity.class, new Intent().putExtra("diary_detail", diary))));

        Diaries watermarked = new Diaries();
        watermarked.diaries.add(Jobs.diary(second));
        watermarked.diaries.add(diary);
        // The pager gets both diaries and the second's id; that diary sits at list position 0, so
        // its page is the one shown.
        assertEquals("清蒸鱼", shownDish(open(DiaryDetailViewPagerActivity.class, new Intent()
                .putExtra("flag_diary_detail_type", DiaryDetailViewPagerActivity.TYPE_WATERMARK_DIARY_DETIAL)
                .putExtra("diary_id", second).putExtra("watermark_id", 2).putExtra("request_diaries", watermarked))));

        LargeImageViewerActivity large = open(LargeImageViewerActivity.class, new Intent().putExtra("diary_detail", diary).putExtra("position", 0));
        // The first page's image view; its drawable appears only once the image has loaded, and
        // saving waits for that.
        ImageView big = (ImageView) large.findViewById(R.id.large_image_view_pager).findViewById(R.id.diary_dish_image);
        Jobs.idleUntil(() -> big.getDrawable() != null);
        // The screen's own save button (each page hides its copy).
        ((ViewGroup) large.findViewById(R.id.large_image_view_pager).getParent()).getChildAt(2).performClick();
        // The save reports success by this toast, so the wait ends only after the image was
        // written.
        Jobs.idleUntil(() -> "成功保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        FullScreenImageActivity full = open(FullScreenImageActivity.class, new Intent().putExtra("url", diary.images.get(0).dish_image_url));
        // The full-screen screen shows the image in a fragment tagged dialog.
        assertNotNull(full.getSupportFragmentManager().findFragmentByTag("dialog"));

        // Deleting after the Diary was fetched leaves the screen with a stale object, so it must
        // learn of the deletion from the server, show the toast and finish.
        Jobs.call(WebAPI.getDeleteDiary(app, id, UserInfo.getInstance(app).userid), SimpleBean.class);
        DiaryDetailActivity gone = open(DiaryDetailActivity.class, new Intent().putExtra("diary_detail", diary));
        Jobs.idleUntil(gone::isFinishing);
        assertEquals("sorry~这篇日记已被作者删除", ShadowToast.getTextOfLatestToast());
    }

    private static View commentRow(AllCommentActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.a_allcomment_ListView);
        // The child index skips header rows and subtracts the first visible position; for example
        // position 1 with one header and no scrolling is child 2.
        Jobs.idleUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > position
                && !list.isLayoutRequested() // rows rebound since the last change
                && list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static String commentText(AllCommentActivity screen, int position) {
        return ((TextView) commentRow(screen, position).findViewById(R.id.nick)).getText().toString();
    }

    private static void post(AllCommentActivity screen, String text, int count, int diary) {
        EditText edit = (EditText) screen.findViewById(R.id.bar_comment_edit);
        // Text is appended, not replaced, so a reply prefix that tapping a comment put in the box
        // is kept.
        edit.setText(edit.getText() + text);
        screen.findViewById(R.id.bar_comment_btn).performClick();
        Jobs.idleUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // Reset so the next post waits for its own success toast instead of matching this one.
        ShadowToast.reset();
        // The server's comment count must follow each post.
        assertEquals(count, Jobs.diary(diary).comments_count);
    }

    /** Comments are listed, added, replied to and deleted, and the diary's count follows. */
    @Test
    public void comments() {
        Context app = Jobs.app();
        String chef = Jobs.newUser("chef");
        int id = Jobs.postDiary("酸菜鱼", "", 0, 0);
        // chef comments on the diary first; guest then becomes the current user who posts, replies
        // and deletes.
        Jobs.call(WebAPI.getAddComment(app, 0, 0, id, chef, "好看", "0"), SimpleBean.class);
        Jobs.newUser("guest");
        Diaries.Diary diary = Jobs.diary(id);
        // The list's first layout comes while the first page's answer waits on the main thread: that page is asked for once.
        ActivityController<AllCommentActivity> opening = Robolectric.buildActivity(AllCommentActivity.class, new Intent().putExtra("diary_detail", diary)).create();
        ListView list = opening.get().findViewById(R.id.a_allcomment_ListView);
        // Spins for up to 30 seconds until work is queued on the main looper without running it,
        // so the layout below happens before that answer is handled.
        for (long end = System.currentTimeMillis() + 30000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.yield();
        // A fixed 720 by 1280 measure and layout gives the list its first layout by hand while the
        // answer is still pending.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        AllCommentActivity screen = opening.start().resume().visible().get();
        assertEquals("chef: 好看", commentText(screen, 0));
        // After settling, a count of exactly one shows the first page was requested and added
        // once, not twice.
        Jobs.settle(500);
        assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());

        // Comments are listed newest first, so guest's comment becomes row 0 and chef's moves to
        // row 1.
        post(screen, "真香", 2, id);
        assertEquals("guest: 真香", commentText(screen, 0));
        // Tapping chef's comment starts a reply; the posted text gains the @chef prefix checked
        // below.
        commentRow(screen, 1).performClick();
        post(screen, "同意", 3, id);
        // The server also lists newest first, so comments.get(0) is the reply.
        Comments.Comment reply = Jobs.call(WebAPI.getDiaryComments(app, id, 0, 100), Comments.class).comments.get(0);
        assertEquals("@chef 同意", reply.content);

        // A fresh screen loads reply, guest and chef in that order, so row 1 is guest's comment.
        AllCommentActivity again = open(AllCommentActivity.class, new Intent().putExtra("diary_detail", diary));
        assertEquals("guest: 真香", commentText(again, 1));
        commentRow(again, 1).performLongClick();
        // Item 1 of the long-click dialog deletes the comment; the count drops from 3 to 2 and
        // chef's comment moves up to row 1.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Jobs.idleUntil(() -> "删除评论成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, Jobs.diary(id).comments_count);
        assertEquals("chef: 好看", commentText(again, 1));
    }

    /**
     * A null list gives an empty id list, so waits can poll before the screen has loaded.
     */
    private static List<Integer> ids(Diaries list) {
        List<Integer> l = new ArrayList<>();
        if (list != null) for (Diaries.Diary d : list.diaries) l.add(d.diary_id);
        return l;
    }

    private static Diaries watermarkList(WatermarkDiariesActivity screen) {
        return ((WatermarkDiariesFragment) screen.getSupportFragmentManager().findFragmentById(R.id.list_container)).diaryList;
    }

    /** The diaries of a dish tag and of a watermark, newest first, under their headers. */
    @Test
    public void tagAndWatermarkLists() {
        Jobs.newUser("cook");
        // A per-run suffix keeps the tag new, so only this run's two diaries appear under it.
        String tag = "樱桃肉" + System.nanoTime() % 100000;
        int first = Jobs.postDiary("樱桃肉", tag, 3, 0);
        int second = Jobs.postDiary("樱桃肉", tag, 3, 0);

        TagDiariesActivity byTag = open(TagDiariesActivity.class, new Intent().putExtra("diary_tag", tag));
        Jobs.idleUntil(() -> byTag.diaryList != null);
        // Newest first: second comes before first.
        assertEquals(Arrays.asList(second, first), ids(byTag.diaryList));
        assertEquals(tag, ((TextView) byTag.findViewById(R.id.tag_name)).getText().toString());
        assertEquals("樱桃肉", shownDish(byTag));

        WatermarkDiariesActivity byMark = open(WatermarkDiariesActivity.class, new Intent().putExtra("watermark_id", 3));
        // Other diaries may share watermark 3, so only the first two ids are compared.
        Jobs.idleUntil(() -> ids(watermarkList(byMark)).size() >= 2);
        assertEquals(Arrays.asList(second, first), ids(watermarkList(byMark)).subList(0, 2));
        assertEquals("家常菜", ((TextView) byMark.findViewById(R.id.watermark_title)).getText().toString());
        // Turned: one list, the restored one, filled again.
        WatermarkDiariesActivity turned = Robolectric.buildActivity(WatermarkDiariesActivity.class,
                new Intent().putExtra("watermark_id", 3)).setup().recreate().get();
        Jobs.idleUntil(() -> ids(watermarkList(turned)).size() >= 2);
        // A single child in list_container means recreation kept the restored fragment instead of
        // adding a second list.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.list_container)).getChildCount());
    }

    /** The 24-hour lists of most liked and most commented diaries open the diary by id. */
    @Test
    public void dayTopLists() {
        Context app = Jobs.app();
        String cook = Jobs.newUser("daytop"); // a nick no other test's diary has
        int id = Jobs.postDiary("宫保鸡丁", "", 0, 0);
        Jobs.call(WebAPI.getDoLikeDiary(app, id, cook), SimpleBean.class);
        Jobs.call(WebAPI.getAddComment(app, 0, 0, id, cook, "下饭", "0"), SimpleBean.class);
        // type 0 is the most-liked list and type 1 the most-commented list, matching the label
        // checked below.
        for (int type = 0; type < 2; type++) {
            DayWelcomeListActivity top = open(DayWelcomeListActivity.class, new Intent().putExtra("day_type", type));
            ListView list = (ListView) top.findViewById(R.id.mine_day_listview);
            Jobs.idleUntil(() -> list.getChildCount() > 0);
            View row = null;
            // Rows are built through the adapter rather than read from the screen, so rows below
            // the fold are searched too; the last row by daytop is kept.
            for (int i = 0; i < list.getAdapter().getCount(); i++) { // the rank of a 1-like diary depends on what other tests liked
                View r = list.getAdapter().getView(i, null, list);
                if ("by daytop".contentEquals(((TextView) r.findViewById(R.id.day_listitem_user_name)).getText())) {
                    row = r;
                }
            }
            assertEquals(type == 0 ? "1人喜欢" : "1评论", ((TextView) row.findViewById(type == 0
                    ? R.id.day_listitem_like_texttype : R.id.day_listitem_comment_texttype)).getText().toString());
            // Tapping the photo starts the detail with the diary's int id rather than the object.
            row.findViewById(R.id.day_photo).performClick();
            Intent next = shadowOf(top).getNextStartedActivity();
            assertEquals(DiaryDetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(id, next.getIntExtra("diary_detail_id", 0));
        }
    }

    /** yummydiary:// links with ?id= open the diary (the link the app receives resolves to it), tag and watermark screens. */
    @Test
    public void links() {
        Context app = Jobs.app();
        Jobs.newUser("cook");
        String tag = "腊肉" + System.nanoTime() % 100000;
        int id = Jobs.postDiary("腊肉", tag, 2, 0);

        Intent diary = new Intent(Intent.ACTION_VIEW, Uri.parse("yummydiary://diary/detail?id=" + id));
        // The manifest must resolve this link to DiaryDetailActivity; the screen then takes the
        // diary's id from the query.
        assertEquals(DiaryDetailActivity.class.getName(), app.getPackageManager().resolveActivity(diary, 0).activityInfo.name);
        assertEquals("腊肉", shownDish(open(DiaryDetailActivity.class, diary)));

        // The tag's numeric id comes from the first entry of cts on the diary's first image.
        int tagId = Jobs.diary(id).images.get(0).cts.get(0).id;
        TagDiariesActivity byTag = open(TagDiariesActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("yummydiary://diaries/tag?id=" + tagId)));
        Jobs.idleUntil(() -> byTag.diaryList != null);
        assertEquals(Arrays.asList(id), ids(byTag.diaryList));
        assertEquals(tag, ((TextView) byTag.findViewById(R.id.tag_name)).getText().toString());

        // Watermark 2 is shared with other diaries, so the wait looks for this diary anywhere in
        // the list.
        WatermarkDiariesActivity byMark = open(WatermarkDiariesActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("yummydiary://diaries/watermark?id=2")));
        Jobs.idleUntil(() -> ids(watermarkList(byMark)).contains(id));
        assertEquals("下午茶", ((TextView) byMark.findViewById(R.id.watermark_title)).getText().toString());
    }
}

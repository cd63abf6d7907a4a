/*
 * Robolectric tests that drive MainActivity and the home feed against a live server through the
 * Jobs helpers. Each test signs in a new account with Jobs.newUser before building any screen. It
 * then posts diaries and clicks real views, and Jobs.idleUntil spins the main looper until the
 * asynchronous answers show up in adapters, started intents, dialogs or toasts. The small helpers
 * find views by id and read the adapters' data, so the checks compare diary ids and extras rather
 * than drawing. The tests share the main looper, the UserInfo singleton, WatermarkLab.watermarks
 * and ShadowDialog's record of dialogs.
 */
package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.UserLoginBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.common.WatermarkLab;
import com.cyveren.yummydiary.framgent.HomeFragment;
import com.cyveren.yummydiary.framgent.MineGridFragment;
import com.cyveren.yummydiary.framgent.SearchFragment;
import com.cyveren.yummydiary.framgent.WaterfallPageFragment;
import com.cyveren.yummydiary.widget.HomeListDiaryItemLayout;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.ProgressImageView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;
import com.cyveren.yummydiary.widget.ShareWidget;
import com.cyveren.yummydiary.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs of the main screen and the home feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * The lookup only finds a tab if MainActivity tags each fragment with its class's simple name.
     * A fragment that is still added but was hidden by a tab switch counts as not shown.
     */
    private static boolean shown(MainActivity main, Class<? extends Fragment> type) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return f != null && f.isAdded() && !f.isHidden();
    }

    /** Tabs switch fragments, the mine grid opens its screens, the camera starts, the delayed checks run. */
    @Test
    public void mainScreen() {
        // The signed-in user must exist before the activity is built, so MainActivity starts in
        // the signed-in state; user is kept to check hasLogin after the logout.
        Jobs.newUser("main");
        UserInfo user = UserInfo.getInstance(Jobs.app());
        // setup runs create, start and resume; visible attaches the window so that clicks and
        // layout reach the views.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Fragment transactions and posted work only run when the looper is idled, so the first
        // check waits for this.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, HomeFragment.class));

        // A tab click commits its fragment change asynchronously, so every tab switch is followed
        // by an idle before shown is asked.
        main.findViewById(R.id.bottom_search_cointer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, SearchFragment.class));
        assertFalse(shown(main, HomeFragment.class));

        main.findViewById(R.id.bottom_mine_cointer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, MineGridFragment.class));
        main.findViewById(R.id.mine_info_layout).performClick();
        Jobs.started(main, MineInfoActivity.class);
        main.findViewById(R.id.mine_add_friend_layout).performClick();
        Jobs.started(main, AddFriendActivity.class);
        // A GridView makes no child views until it is measured and laid out, so it is given an
        // exact 720 by 2000 size. That is large enough for getChildAt to reach the cells clicked
        // below.
        GridView grid = (GridView) main.findViewById(R.id.mine_gridview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 2000);
        // The child indexes are adapter positions in the grid, so this needs at least eight cells
        // laid out.
        grid.getChildAt(3).performClick();
        Jobs.started(main, WeekDaRenActivity.class);
        grid.getChildAt(5).performClick();
        assertEquals(1, Jobs.started(main, DayWelcomeListActivity.class).getIntExtra("day_type", -1));
        grid.getChildAt(7).performClick();
        Jobs.started(main, DraftActivity.class);

        main.findViewById(R.id.bottom_dynamic_cointer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, HomeFragment.class));

        ((ViewGroup) main.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
        // The camera intent is implicit and has no component, so it is read straight from the
        // shadow; Jobs.started would fail on its assertNotNull of the component.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());

        // Another sign-in elsewhere gives the account a new sign, so the delayed session check logs this one out.
        Jobs.call(CyverenWebAPI.getLogin(main, user.email, "secret1", user.userid, "", "", "", ""), UserLoginBean.class);
        // Clearing the static list means the later wait for a non-null value passes only once a
        // new request has filled it.
        WatermarkLab.watermarks = null;
        // 21 s of looper time runs the checks that MainActivity delays by 20 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Jobs.idleUntil(() -> main.isFinishing());
        Jobs.started(main, LoginActivity.class);
        assertFalse(user.hasLogin());
        Jobs.idleUntil(() -> WatermarkLab.watermarks != null); // its own request, answered in any order
        assertTrue(WatermarkLab.watermarks.size() >= 3);
        // The notice dialog comes from another response, so the test waits for it rather than
        // expecting it at once.
        Jobs.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The notice opens an implicit VIEW intent, so the test checks which activity the package
        // manager resolves it to instead of reading a component.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(DiaryDetailActivity.class.getName(),
                main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    /** The page's list (0 recommended, 1 all, 2 follows) of the home tab. */
    private static PullToRefreshListView page(MainActivity main, int index) {
        // Pages are found by child index, so the pager must hold each page's view as its child at
        // that index.
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.diaries_view_pager);
        return (PullToRefreshListView) pager.getChildAt(index).findViewById(R.id.muti_listview);
    }

    private static List<Diaries.Diary> rows(ListView list) {
        List<Diaries.Diary> l = new ArrayList<>();
        // The list adds a header and footer, so its adapter is a HeaderViewListAdapter; the
        // wrapped adapter yields only diary rows. The cast fails if the list has no header or
        // footer.
        ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++) l.add((Diaries.Diary) a.getItem(i));
        return l;
    }

    private static View footer(ListView list) {
        // The last position of the full adapter is the footer, and HeaderViewListAdapter returns
        // the footer view itself there, so its visibility is the live one.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /**
     * The three pages list the server's diaries; refresh and load-more fetch pages; empty follows offers friends.
     * Rule: a full page leaves the "more" footer and the list loads on at its end; a short page hides it.
     */
    @Test
    public void homeFeed() {
        // A new account follows nobody, so its follows page is empty and shows the offer to find
        // friends.
        Jobs.newUser("loner");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup().visible();
        first.get().findViewById(R.id.diary_friends).performClick();
        View empty = first.get().findViewById(R.id.diaries_view_pager);
        Jobs.idleUntil(() -> ((ViewGroup) empty).getChildAt(2).findViewById(R.id.waterfall_unfollow_layout).getVisibility() == View.VISIBLE);
        ((ViewGroup) empty).getChildAt(2).findViewById(R.id.follow_friend_btn).performClick();
        Jobs.started(first.get(), AddFriendActivity.class);
        // Destroying the screen before the 20 s delay runs out covers the case where the delayed
        // checks find no live screen.
        first.pause().stop().destroy();
        // A main screen closed within 20 s asks for no notice and shows none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // settle lets any request already started finish and post its result, so a late dialog
        // would be caught by the null check.
        Jobs.settle(1500);
        assertNull(ShadowDialog.getLatestDialog());

        // newUser returns the saved user id as a string; it is parsed because the follow call
        // takes an int.
        int cook = Integer.parseInt(Jobs.newUser("cook"));
        List<Integer> posted = new ArrayList<>();
        // 21 diaries make one full page of 20 plus one. The first load shows posted[20]..posted[1]
        // and keeps the footer; the load at the end brings posted[0] alone, and that short page
        // hides the footer.
        for (int i = 0; i < 21; i++) posted.add(Jobs.postDiary("dish" + i, "", 0, 0));
        Jobs.newUser("fan");
        // The fan follows the cook, so the cook's diaries fill the fan's follows page.
        Jobs.call(WebAPI.getDoFollow(Jobs.app(), UserInfo.getInstance(Jobs.app()).userid, cook), SimpleBean.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        Jobs.idleUntil(() -> rows(page(main, 0)).size() > 0);
        assertEquals(1, rows(page(main, 0)).get(0).diary_id);
        main.findViewById(R.id.diary_all).performClick();
        // Exactly 20 rows proves the page size: the 21st diary does not come until the list loads
        // on.
        Jobs.idleUntil(() -> rows(page(main, 1)).size() == 20);
        assertEquals((int) posted.get(20), rows(page(main, 1)).get(0).diary_id);

        main.findViewById(R.id.diary_friends).performClick();
        PullToRefreshListView follows = page(main, 2);
        Jobs.idleUntil(() -> rows(follows).size() == 20);
        assertEquals((int) posted.get(20), rows(follows).get(0).diary_id);
        assertTrue(footer(follows) instanceof NetWorkView);
        assertEquals(View.VISIBLE, footer(follows).getVisibility());
        // Selecting the last position, which is the footer, scrolls the list to its end and
        // triggers the next page.
        follows.setSelection(follows.getCount() - 1);
        Jobs.idleUntil(() -> rows(follows).size() == 21);
        assertEquals((int) posted.get(0), rows(follows).get(20).diary_id);
        assertEquals(View.INVISIBLE, footer(follows).getVisibility());
        // Signing out empties the follows page; signing in again reloads it.
        LoginManager.logOutManager();
        assertEquals(0, rows(follows).size());
        LoginManager.logInManager();
        // After the login the page reloads from the first page, so it holds 20 rows again rather
        // than 21.
        Jobs.idleUntil(() -> rows(follows).size() == 20);

        // The new diary is posted after the all page has loaded, so it only appears if the page
        // asks the server again.
        int fresh = Jobs.postDiary("fresh", "", 0, 0);
        main.findViewById(R.id.diary_all).performClick();
        // The tab is clicked twice: the first click switches back from the follows page, and the
        // wait below passes only after a reload puts the new diary first.
        main.findViewById(R.id.diary_all).performClick();
        Jobs.idleUntil(() -> rows(page(main, 1)).get(0).diary_id == fresh);
    }

    /** The waterfall page (WaterfallPageFragment, which nothing opens yet) builds on its multi-column list and loads its feed. */
    @Test
    public void waterfallPage() {
        Jobs.newUser("loner");
        // A plain FragmentActivity hosts the page, so the fragment's loading is exercised without
        // MainActivity.
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        WaterfallPageFragment page = new WaterfallPageFragment();
        page.setArguments(null, 1);
        // The fragment is added without a container, so its view is created but never placed in
        // the host's layout.
        host.getSupportFragmentManager().beginTransaction().add(page, "waterfall").commit();
        // executePendingTransactions runs the commit at once, so getView is set before
        // onPageSelected asks for the feed.
        host.getSupportFragmentManager().executePendingTransactions();
        page.onPageSelected();
        // The loner follows nobody, so the feed comes back empty and the unfollow layout turns
        // visible.
        Jobs.idleUntil(() -> page.getView().findViewById(R.id.waterfall_unfollow_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * The type check skips the list's header and footer views. It returns null until a diary row
     * is laid out, which is why the waits test for null first.
     */
    private static HomeListDiaryItemLayout firstRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof HomeListDiaryItemLayout) return (HomeListDiaryItemLayout) list.getChildAt(i);
        }
        return null;
    }

    /** A like changes the server's count and the row (unlike: likeToggling); the row's controls open their screens. */
    @Test
    public void diaryActions() {
        Context app = Jobs.app();
        int cook = Integer.parseInt(Jobs.newUser("cook"));
        // Tag, watermark 1 and place 1 are set so that the row shows a dish tag, a watermark tag
        // and a location, which are clicked later.
        int id = Jobs.postDiary("招牌菜", "招牌", 1, 1);
        for (int i = 0; i < 4; i++) {
            Jobs.call(WebAPI.getAddComment(app, 0, 0, id, "" + cook, "第" + i + "条", "0"), SimpleBean.class);
        }
        // Eight other accounts like the diary, so the viewer's like must bring the server's count
        // from 8 to 9.
        for (int i = 0; i < 8; i++) {
            Jobs.newUser("liker" + i);
            Jobs.call(WebAPI.getDoLikeDiary(app, id, UserInfo.getInstance(app).userid), SimpleBean.class);
        }
        // The fan is signed in last, so it is the viewer whose like and avatar are checked.
        int fan = Integer.parseInt(Jobs.newUser("fan"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.diary_all).performClick();
        ListView all = page(main, 1);
        Jobs.idleUntil(() -> firstRow(all) != null && rows(all).get(0).diary_id == id);
        HomeListDiaryItemLayout row = firstRow(all);
        assertEquals("招牌菜", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.like_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The like label changes before any server wait, so the row updates itself first; the
        // count on the server is checked afterwards.
        assertEquals("已赞", ((TextView) firstRow(all).findViewById(R.id.like_text)).getText().toString());
        Jobs.idleUntil(() -> Jobs.diary(id).likes_count == 9);
        ViewGroup likers = (ViewGroup) firstRow(all).findViewById(R.id.photo_container);
        // The viewer's avatar comes first among the likers, so child 0 opens the fan's own
        // profile.
        likers.getChildAt(0).performClick();
        assertEquals(fan, Jobs.started(main, UserInfoActivity.class).getIntExtra("user_id", 0));
        // The last child's count view opens the full list of likers for this diary.
        likers.getChildAt(likers.getChildCount() - 1).findViewById(R.id.num).performClick();
        assertEquals(id, ((Diaries.Diary) Jobs.started(main, LikeUsersActivity.class).getSerializableExtra("like_users_object")).diary_id);

        row = firstRow(all);
        row.findViewById(R.id.tag).performClick();
        // The extras carry watermark 1 and place 1, the values given to postDiary above.
        assertEquals(1, Jobs.started(main, WatermarkDiariesActivity.class).getIntExtra("watermark_id", 0));
        row.findViewById(R.id.location_container).performClick();
        assertEquals(1, Jobs.started(main, RestaurantDetailActivity.class).getIntExtra("diary_place_id", 0));
        row.findViewById(R.id.nick).performClick();
        assertEquals(cook, ((Users.UserBasic) Jobs.started(main, UserInfoActivity.class).getSerializableExtra("diary_user")).user_id);
        row.findViewById(R.id.comment_layout).performClick();
        assertEquals(id, ((Diaries.Diary) Jobs.started(main, AllCommentActivity.class).getSerializableExtra("diary_detail")).diary_id);
        row.findViewById(R.id.comment_count_text).performClick();
        // The count label opens the comments with can_show_keyboard false, unlike comment_layout
        // above.
        assertFalse(Jobs.started(main, AllCommentActivity.class).getBooleanExtra("can_show_keyboard", true));
        ((ViewGroup) row.findViewById(R.id.comment_linear_layout)).getChildAt(0).performClick();
        assertNotNull(Jobs.started(main, AllCommentActivity.class).getSerializableExtra("reply_comment"));

        // The dish tag drawn on the photo: 200/640 of the photo's width on a 320 px screen.
        ProgressImageView photo = (ProgressImageView) ((ViewGroup) row.findViewById(R.id.view_pager)).getChildAt(0);
        // ctsCanvasArr is null until the photo has loaded and placed its tags, and a tap before
        // that could not hit one.
        Jobs.idleUntil(() -> photo.imageView.ctsCanvasArr != null);
        // The tag sits at x 200 of a 640-wide photo: 200 × 320 / 640 = 100 px on screen, so x 102
        // falls on it. A down and an up at one point 10 ms apart make a tap.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 102, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 102, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("招牌", Jobs.started(main, TagDiariesActivity.class).getStringExtra("diary_tag"));
    }

    /** The row of the diary at position, scrolled into view. */
    private static HomeListDiaryItemLayout row(ListView list, int position) {
        // ListView positions count the header views, so the diary's position is shifted by them.
        list.setSelection(position + list.getHeaderViewsCount());
        Jobs.idleUntil(() -> list.getFirstVisiblePosition() == position + list.getHeaderViewsCount());
        // Once the diary is the first visible position, child 0 is its row.
        return (HomeListDiaryItemLayout) list.getChildAt(0);
    }

    /** Opens the share sheet of the row at position and returns its icon labels, in order. */
    private static List<String> share(MainActivity main, ListView list, int position) {
        ShareWidget sheet = (ShareWidget) main.findViewById(R.id.share_widget);
        // Waiting for GONE first keeps a sheet still open from the last tap from being read as the
        // new one.
        Jobs.idleUntil(() -> sheet.getVisibility() == View.GONE);
        row(list, position).findViewById(R.id.share_layout).performClick();
        Jobs.idleUntil(() -> sheet.getVisibility() == View.VISIBLE);
        List<String> labels = new ArrayList<>();
        ViewGroup icons = (ViewGroup) sheet.findViewById(R.id.icon_container);
        for (int r = 0; r < icons.getChildCount(); r++) {
            ViewGroup line = (ViewGroup) icons.getChildAt(r);
            for (int c = 0; c < line.getChildCount(); c++) {
                // Only visible icons are collected, so the hidden one of delete and report is left
                // out and the list shows which the sheet offers.
                if (line.getChildAt(c).getVisibility() == View.VISIBLE) {
                    labels.add(((TextView) line.getChildAt(c).findViewById(R.id.text)).getText().toString());
                }
            }
        }
        return labels;
    }

    /**
     * Icons are matched by label whether visible or not, and the click goes to the inner icon
     * view. A missing label fails the test.
     */
    private static void tap(MainActivity main, String label) {
        ViewGroup icons = (ViewGroup) main.findViewById(R.id.icon_container);
        for (int r = 0; r < icons.getChildCount(); r++) {
            ViewGroup line = (ViewGroup) icons.getChildAt(r);
            for (int c = 0; c < line.getChildCount(); c++) {
                View icon = line.getChildAt(c);
                if (label.equals(((TextView) icon.findViewById(R.id.text)).getText().toString())) {
                    // The idle runs what the click posted, so callers can check a toast right
                    // after tap returns.
                    icon.findViewById(R.id.icon).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no icon " + label);
    }

    /**
     * The share sheet shares through WeChat and the Weibo screen, saves, reports and deletes.
     * Rule: it offers delete on the viewer's own diary and report on anyone else's.
     */
    @Test
    public void shareSheet() {
        Context app = Jobs.app();
        Jobs.newUser("chef");
        // The other user's diary is posted first, so the viewer's own, newer diary is row 0 and
        // the other is row 1.
        int other = Jobs.postDiary("邻家菜", "", 0, 0);
        Jobs.newUser("cook");
        int own = Jobs.postDiary("自家菜", "", 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.diary_all).performClick();
        ListView all = page(main, 1);
        Jobs.idleUntil(() -> rows(all).size() > 1 && rows(all).get(0).diary_id == own);
        // The photo that row 0 shows now: a rebind may give the row a new one.
        Jobs.idleUntil(() -> ((ProgressImageView) ((ViewGroup) row(all, 0).findViewById(R.id.view_pager)).getChildAt(0)).imageView.ctsCanvasArr != null);

        assertEquals(Arrays.asList("微信", "朋友圈", "新浪微博", "腾讯微博", "保存图片", "删除"), share(main, all, 0));
        tap(main, "微信");
        Jobs.started(main, WXEntryActivity.class);
        share(main, all, 0);
        tap(main, "朋友圈");
        Jobs.started(main, WXEntryActivity.class);
        share(main, all, 0);
        tap(main, "新浪微博");
        // The two Weibo icons open the same screen and differ by share_type: 0 here, 1 for the
        // second one.
        Intent sina = Jobs.started(main, ShareToSNSActivity.class);
        assertEquals(0, sina.getIntExtra("share_type", -1));
        assertEquals(own, ((Diaries.Diary) sina.getSerializableExtra("diary_detail")).diary_id);
        // The first button of the share screen's title bar sends the post.
        ShareToSNSActivity weibo = Jobs.open(ShareToSNSActivity.class, sina);
        ((ViewGroup) weibo.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
        Jobs.idleUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        share(main, all, 0);
        tap(main, "腾讯微博");
        ShareToSNSActivity tencent = Jobs.open(ShareToSNSActivity.class, Jobs.started(main, ShareToSNSActivity.class));
        assertEquals(1, tencent.getIntent().getIntExtra("share_type", -1));
        ((ViewGroup) tencent.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
        // The second share first needs an OAuth sign-in. Jobs.oauthSignIn finishes it and hands
        // the result back, which completes the share.
        Jobs.oauthSignIn(tencent);
        Jobs.idleUntil(() -> "分享到腾讯微博成功".equals(ShadowToast.getTextOfLatestToast()));
        share(main, all, 0);
        tap(main, "保存图片");
        assertEquals("成功保存到相册", ShadowToast.getTextOfLatestToast());
        // Saving the picture inserts it into the external images table of MediaStore, which the
        // shadow resolver records.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(main.getContentResolver()).getInsertStatements().get(0).getUri());

        assertEquals(Arrays.asList("微信", "朋友圈", "新浪微博", "腾讯微博", "保存图片", "举报"), share(main, all, 1));
        tap(main, "举报");
        Jobs.idleUntil(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));

        share(main, all, 0);
        tap(main, "删除");
        // Dialogs shown earlier in the test stay in the list, so the positive button is pressed
        // only on those still showing.
        for (Dialog confirm : ShadowDialog.getShownDialogs()) {
            if (confirm.isShowing()) {
                ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        Jobs.idleUntil(() -> rows(all).get(0).diary_id != own);
        // diary fails through Jobs.call, which wraps the server's error, so the cause's message
        // shows the diary is gone.
        AssertionError deleted = assertThrows(AssertionError.class, () -> Jobs.diary(own));
        assertTrue(deleted.getCause().getMessage().contains("No DATA"));
    }

    /** Rule: like and unlike toggle the row, the viewer's place at the head of the likers, and the server's state. */
    @Test
    public void likeToggling() {
        int me = Integer.parseInt(Jobs.newUser("cook"));
        int id = Jobs.postDiary("回锅肉", "", 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.diary_all).performClick();
        ListView all = page(main, 1);
        Jobs.idleUntil(() -> firstRow(all) != null && rows(all).get(0).diary_id == id);
        // Two rounds check that like and unlike keep working after a full cycle, not only from the
        // first state.
        for (int round = 0; round < 2; round++) {
            firstRow(all).findViewById(R.id.like_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The viewer's entry is at the head of like_users right after the click, before the
            // server has answered.
            assertEquals(me, rows(all).get(0).like_users.get(0).user_id);
            assertEquals(View.VISIBLE, firstRow(all).findViewById(R.id.like_users).getVisibility());
            // The server is polled until it has recorded the like, since the request runs in the
            // background.
            Jobs.idleUntil(() -> Jobs.diary(id).like_state == 1);
            assertEquals(1, Jobs.diary(id).likes_count);

            firstRow(all).findViewById(R.id.like_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(rows(all).get(0).like_users.isEmpty());
            // With no likers left, the likers strip is GONE rather than left as an empty row.
            assertEquals(View.GONE, firstRow(all).findViewById(R.id.like_users).getVisibility());
            assertEquals("赞", ((TextView) firstRow(all).findViewById(R.id.like_text)).getText().toString());
            Jobs.idleUntil(() -> Jobs.diary(id).likes_count == 0);
            assertEquals(0, Jobs.diary(id).like_state);
        }
    }
}

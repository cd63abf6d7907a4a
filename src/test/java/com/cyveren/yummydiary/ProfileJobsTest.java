/*
 * Drives the app's profile-related screens end to end under Robolectric: the mine tab, own and
 * other users' profiles, follow and fan lists, adding friends, the weekly ranking, messages,
 * settings, feedback, recommended apps, sharing and note entry, the web page bridge and the
 * friendship widgets. Each test first creates accounts and data through WebAPI requests made with
 * the Jobs helpers. It then opens activities, clicks their views and polls with Jobs.idleUntil
 * until the screen or the server shows the change. The static helpers (mineTab, mineCell, rows,
 * rowWith, messageList, changeImage and others) hold the navigation the tests share. Steps must
 * run in order, because each getNextStartedActivity call takes the intent that the previous click
 * started.
 */
package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.widget.UserInfoWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs: profiles, follows, friends, ranking, messages, settings, feedback, apps, entries. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** MainActivity with its mine tab shown. */
    static MainActivity mineTab() {
        // setup() creates, starts and resumes the activity before the mine tab is selected.
        return mineTab(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Takes the controller so a caller can keep it and later pause and resume the same
     * MainActivity, as the messages test does.
     */
    static MainActivity mineTab(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        // Clicking the bottom bar's mine container switches tabs; the settle call that follows
        // lets the tab's posted work run before the grid is read.
        main.findViewById(R.id.bottom_mine_cointer).performClick();
        Jobs.settle(300);
        return main;
    }

    /** Clicks the mine grid cell at pos (built by the grid's adapter) and returns the screen it starts. */
    static Intent mineCell(MainActivity main, int pos) {
        // The adapter builds a fresh cell for pos, so the click depends on a listener set on the
        // cell itself, not on the grid. The tests use 3 for the ranking, 8 for feedback and 9 for
        // recommended apps.
        GridView grid = (GridView) main.findViewById(R.id.mine_gridview);
        grid.getAdapter().getView(pos, null, grid).performClick();
        // Returns and removes the oldest intent the activity has started, or null if it started
        // none.
        return shadowOf(main).getNextStartedActivity();
    }

    static UserInfoBean info(int id) {
        // Fetches a profile from the server with an empty third argument. Tests read server-side
        // facts from it, such as relationship and the stored cover and photo.
        return Jobs.call(WebAPI.getUserInfo(Jobs.app(), id, ""), UserInfoBean.class);
    }

    /** The number shown on the profile header button with this tag (0 follows ... 4 liked places). */
    static String count(UserInfoWidget widget, int tag) {
        // findViewWithTag matches with equals, so the int tag is boxed and matches only a header
        // button whose tag was set as an Integer.
        return ((TextView) widget.headerView.findViewWithTag(tag).findViewById(R.id.first_text)).getText().toString();
    }

    static UserInfoWidget widget(Activity a) {
        // Reads the activity's private userInfoWidget field by reflection; the return type is
        // inferred from the caller.
        return ReflectionHelpers.getField(a, "userInfoWidget");
    }

    /** The signed-in user singleton outlives a test; each test starts from this test's (empty) prefs. */
    @org.junit.Before
    public void freshUser() {
        // Clearing the static instance makes the next UserInfo.getInstance build the user again
        // from the current prefs.
        UserInfo.instance = null;
    }

    /** QZone keeps the first screen that asked for it (Settings, the web page) for good: later tests get their own. */
    @org.junit.After
    public void dropQZone() {
        // Runs after each test, so the QZone state a test set up is not reused by the next one.
        Jobs.dropQZone();
    }

    @Test
    public void profilesFollowCoverAndLikedLists() throws Exception {
        Context app = Jobs.app();
        // Keeps the new user's id as a string; the integer form is parsed where the server is
        // asked.
        String me = Jobs.newUser("profile");
        // One liked diary and one liked location, so header counters 3 and 4 should each read "1".
        Jobs.call(WebAPI.getDoLikeDiary(app, 1, me), SimpleBean.class);
        Jobs.call(WebAPI.getLocationLike(app, me, 1), SimpleBean.class);

        // Own profile from the mine tab header: counts from the server.
        MainActivity main = mineTab();
        main.findViewById(R.id.mine_info_layout).performClick();
        MineInfoActivity mine = Jobs.open(MineInfoActivity.class, shadowOf(main).getNextStartedActivity());
        UserInfoWidget w = widget(mine);
        // Both counters are polled because they arrive from the server after the screen opens.
        Jobs.idleUntil(() -> "1".equals(count(w, 3)) && "1".equals(count(w, 4)));

        // Change the cover, then the avatar: picker -> album -> ClipPhotoActivity -> upload -> new URL.
        UserInfo user = UserInfo.getInstance(app);
        // The cover is checked only for becoming non-empty. For the avatar, the old value is
        // captured first so the wait can detect a change.
        changeImage(mine, w.headerView.findViewById(R.id.mine_cover_image));
        Jobs.idleUntil(() -> !android.text.TextUtils.isEmpty(user.userCover));
        String photo = user.userPhoto;
        changeImage(mine, w.headerView.findViewById(R.id.mine_auther_image));
        Jobs.idleUntil(() -> !android.text.TextUtils.equals(photo, user.userPhoto));
        // The URLs kept in UserInfo must match what the server now stores for this user.
        assertEquals(info(Integer.parseInt(me)).userBean.user_cover, user.userCover);
        assertEquals(info(Integer.parseInt(me)).userBean.user_photo, user.userPhoto);

        // Liked diaries and liked restaurants.
        w.headerView.findViewWithTag(3).performClick();
        UserLikedDishesActivity liked = Jobs.open(UserLikedDishesActivity.class, shadowOf(mine).getNextStartedActivity());
        ListView likedList = liked.findViewById(R.id.dishes_gridview);
        // The list count includes a footer view, so the footer count is taken off before comparing
        // with the one liked diary.
        Jobs.idleUntil(() -> likedList.getAdapter().getCount() - likedList.getFooterViewsCount() == 1);
        w.headerView.findViewWithTag(4).performClick();
        UserLikedRestaurantActivity places = Jobs.open(UserLikedRestaurantActivity.class, shadowOf(mine).getNextStartedActivity());
        ListView placeList = places.findViewById(R.id.diary_like_restaurant_list);
        Jobs.idleUntil(() -> placeList.getAdapter().getCount() - placeList.getFooterViewsCount() == 1);
        // A null view is passed because the item click only needs the position.
        placeList.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(places).getNextStartedActivity().getSerializableExtra("diary_place"));

        // Others' profile by id: diary grid and follow.
        UserInfoActivity other = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("user_id", 2)).setup().get();
        UserInfoWidget ow = widget(other);
        // Waits for the header to be built and the bean to be loaded for user 2, since both come
        // from a request.
        Jobs.idleUntil(() -> ow.headerView != null && ow.userBean.user_id == 2);
        ListView grid = other.findViewById(R.id.user_customlistview);
        // Waits until the list holds at least one row beyond its header and footer views.
        Jobs.idleUntil(() -> grid.getAdapter().getCount() > grid.getHeaderViewsCount() + grid.getFooterViewsCount());
        // First row: the day cell, then the shop's diary; tapping the photo opens the diary.
        View row = grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid);
        // CELL_ID[1] is the row's second cell; the first is the day cell.
        row.findViewById(com.cyveren.yummydiary.widget.ListLinePhotos.CELL_ID[1]).performClick();
        // BaseActivity.current is read here because the row was clicked outside any activity
        // reference the test holds.
        Intent detail = shadowOf(BaseActivity.current).getNextStartedActivity();
        assertEquals(DiaryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, ((com.cyveren.yummydiary.bean.Diaries.DiaryBasic) detail.getSerializableExtra("diary_detail")).author.user_id);
        View followLayout = ow.headerView.findViewById(R.id.mine_follow_layout);
        // The follow layout starts visible for user 2.
        assertEquals(View.VISIBLE, followLayout.getVisibility());
        // Going by the result, this button makes the viewer follow user 2: afterwards the layout
        // hides and the server reports relationship 1 (viewer follows).
        ow.headerView.findViewById(R.id.mine_author_unfollow_btn).performClick();
        Jobs.idleUntil(() -> followLayout.getVisibility() == View.GONE);
        assertEquals(1, info(2).relationship);

        // By object and by a link's ?id=.
        com.cyveren.yummydiary.bean.Users.User demo = info(1).userBean;
        // Passing the user bean as an extra lets the header show the nick at once, so no wait is
        // needed.
        UserInfoActivity byObject = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("diary_user", demo)).setup().get();
        assertEquals(demo.nick, ((TextView) widget(byObject).headerView.findViewById(R.id.mine_auther_name)).getText().toString());
        // An ACTION_VIEW intent whose data URI carries id=1 in its query; the profile is loaded
        // from that id.
        UserInfoActivity byLink = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("yummydiary://user?id=1"), app, UserInfoActivity.class)).setup().get();
        Jobs.idleUntil(() -> widget(byLink).headerView != null);
        assertEquals(1, widget(byLink).userBean.user_id);
    }

    /** The list's rows, without header and footer views. */
    static int rows(ListView list) {
        // Gives 0 while no adapter is set, so idleUntil lambdas can poll before the list is
        // filled. For example, 5 adapter items with 1 header and 1 footer make 3 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void followsFansSearchAndLikers() {
        Context app = Jobs.app();
        // Saves the first user's e-mail so the test can sign back in as that user after the second
        // account is made.
        int me = Integer.parseInt(Jobs.newUser("lister"));
        String meEmail = UserInfo.getInstance(app).email;
        String fanNick = "fan" + System.nanoTime();
        int fan = Integer.parseInt(Jobs.newUser(fanNick));
        // The fan follows me. After signing back in, me follows only user 2, so each list below
        // should hold exactly one row.
        Jobs.call(WebAPI.getDoFollow(app, "", me), SimpleBean.class);
        Jobs.login(meEmail, "secret1");
        Jobs.call(WebAPI.getDoFollow(app, "", 2), SimpleBean.class);
        Jobs.call(WebAPI.getDoLikeDiary(app, 1, ""), SimpleBean.class);

        // Own follows list from the profile's first counter; unfollow from its row.
        MineInfoActivity mine = Robolectric.buildActivity(MineInfoActivity.class).setup().get();
        widget(mine).headerView.findViewWithTag(0).performClick();
        UserListActivity lists = Jobs.open(UserListActivity.class, shadowOf(mine).getNextStartedActivity());
        ViewGroup pager = lists.findViewById(R.id.step_list_pager);
        // The follows list is taken as the pager's last child.
        ListView follows = (ListView) pager.getChildAt(pager.getChildCount() - 1);
        Jobs.idleUntil(() -> rows(follows) == 1);
        // The row is built by the adapter, and the settle lets its friendship widget finish before
        // the button is clicked.
        View row = follows.getAdapter().getView(0, null, follows);
        Jobs.settle(100);
        row.findViewById(R.id.friendship_view_followed).performClick();
        // Unfollowing user 2 must leave me's server-side follows empty.
        Jobs.idleUntil(() -> Jobs.follows(me).isEmpty());

        // Fans tab: follow the fan back.
        ((ViewGroup) lists.findViewById(R.id.follow_fans_segment_control)).getChildAt(1).performClick();
        ListView fans = null;
        // The fans list is whichever pager child is not the follows list. It is copied into
        // fansList because lambdas need an effectively final variable.
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i) != follows) fans = (ListView) pager.getChildAt(i);
        ListView fansList = fans;
        Jobs.idleUntil(() -> rows(fansList) == 1);
        View fanRow = fansList.getAdapter().getView(0, null, fansList);
        Jobs.settle(100);
        fanRow.findViewById(R.id.friendship_view_addfollow).performClick();
        // After the follow back, the server reports 3 (mutual) between me and the fan.
        Jobs.idleUntil(() -> info(fan).relationship == 3);

        // User search from the own list screen.
        ((TextView) lists.findViewById(R.id.search_edittext)).setText(fanNick);
        lists.findViewById(R.id.search_btn).performClick();
        SearchUsersActivity search = Jobs.open(SearchUsersActivity.class, shadowOf(lists).getNextStartedActivity());
        ListView found = search.findViewById(R.id.search_user_follow_list);
        Jobs.idleUntil(() -> rows(found) == 1);
        found.performItemClick(null, 0, 0);
        // Tapping the found user opens that user's profile by id.
        assertEquals(fan, shadowOf(search).getNextStartedActivity().getIntExtra("user_id", 0));

        // Likers of a diary.
        com.cyveren.yummydiary.bean.Diaries.Diary diary = Jobs.diary(1);
        LikeUsersActivity likers = Robolectric.buildActivity(LikeUsersActivity.class,
                new Intent(app, LikeUsersActivity.class).putExtra("like_users_object", diary)).setup().get();
        ListView likes = likers.findViewById(R.id.diary_like_listview);
        Jobs.idleUntil(() -> rows(likes) > 0);
        boolean listed = false;
        // Every liker row is clicked, and each started intent is taken in turn. listed becomes
        // true once any row opens me's profile.
        for (int i = 0; i < rows(likes); i++) {
            likes.performItemClick(null, i, 0);
            listed |= shadowOf(likers).getNextStartedActivity().getIntExtra("user_id", 0) == me;
        }
        assertTrue(listed);
    }

    /** The phone's address book: one registered user's number (demo, 13800000001) and one stranger. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are the caller's projection, so it must have four columns in this order.
            // MatrixCursor rejects a row whose length differs from the column count.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            // This number is written with spaces, unlike the second one, so the match the test
            // expects depends on how the app reads it.
            c.addRow(new Object[] {"老王", "138 0000 0001", "laowang", 7});
            c.addRow(new Object[] {"小李", "13912345678", "xiaoli", 8});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing and report no type, no inserted URI and zero
            // rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addFriendsFromContactsAndVerifiedUsers() {
        Context app = Jobs.app();
        // Every query the app makes to the contacts authority now reaches the Contacts provider
        // above.
        Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        Jobs.newUser("finder");
        MainActivity main = mineTab();
        main.findViewById(R.id.mine_add_friend_layout).performClick();
        AddFriendActivity add = Jobs.open(AddFriendActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = add.findViewById(R.id.add_friend_list);
        // Row 0: the contact found on the server; then the verified users (the shop).
        Jobs.idleUntil(() -> rows(list) >= 2);
        View contactRow = list.getAdapter().getView(1, null, list);
        assertEquals("美食家", ((TextView) contactRow.findViewById(R.id.user_listitem_simple_friendsname)).getText().toString());
        assertEquals("你的手机通讯录好友", ((TextView) contactRow.findViewById(R.id.user_listitem_simple_friends_from)).getText().toString());
        Jobs.settle(100);
        // The follow button inside the third-party friendship widget follows user 1; the server
        // then reports relationship 1.
        contactRow.findViewById(R.id.thirdfriendship_view).findViewById(R.id.friendship_view_addfollow).performClick();
        Jobs.idleUntil(() -> info(1).relationship == 1);
        int shopRow = -1;
        // The remaining data rows are scanned at position i + 1 for the shop's name. shopRow stays
        // -1 if no row carries it.
        for (int i = 1; i < rows(list); i++) {
            View r = list.getAdapter().getView(i + 1, null, list);
            if ("蜀香川菜馆".contentEquals(((TextView) r.findViewById(R.id.user_listitem_simple_name)).getText())) shopRow = i + 1;
        }
        View shop = list.getAdapter().getView(shopRow, null, list);
        Jobs.settle(100);
        shop.findViewById(R.id.friendship_view).findViewById(R.id.friendship_view_addfollow).performClick();
        Jobs.idleUntil(() -> info(2).relationship == 1);
        shop.performClick();
        // Tapping the row itself opens the profile, passing the user bean, whose id must be 2.
        assertEquals(2, ((com.cyveren.yummydiary.bean.Users.UserBasic) shadowOf(add).getNextStartedActivity()
                .getSerializableExtra("diary_user")).user_id);

        // Header icons: contacts screen (common mode) lists the found friend and the other contact.
        add.findViewById(R.id.contact_icon).performClick();
        ContactUserActivity contacts = Jobs.open(ContactUserActivity.class, shadowOf(add).getNextStartedActivity());
        ListView users = contacts.findViewById(R.id.user_list);
        // Both contacts are listed, and the first row's container shows.
        Jobs.idleUntil(() -> rows(users) == 2 && users.getAdapter().getView(0, null, users)
                .findViewById(R.id.contact_all_container).getVisibility() == View.VISIBLE);
        // The other two header icons only start their friend screens; the test checks the class
        // names.
        add.findViewById(R.id.sina_icon).performClick();
        assertEquals(SinaFriendsActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        add.findViewById(R.id.renren_icon).performClick();
        assertEquals(RenrenFriendsActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weekRanking() {
        Context app = Jobs.app();
        Jobs.newUser("ranker");
        MainActivity main = mineTab();
        // Grid cell 3 opens the weekly ranking.
        WeekDaRenActivity rank = Jobs.open(WeekDaRenActivity.class, mineCell(main, 3));
        ListView list = rank.findViewById(R.id.gastronome_list);
        Jobs.idleUntil(() -> rows(list) >= 2);
        // The same first page is fetched from the server, so the first row's nick and diary count
        // can be compared with it.
        com.cyveren.yummydiary.bean.WeekRecordRankUsers server = Jobs.call(WebAPI.getWeekRank(app, 1),
                com.cyveren.yummydiary.bean.WeekRecordRankUsers.class);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(server.users.get(0).nick, ((TextView) first.findViewById(R.id.user_listitem_name)).getText().toString());
        // The address line ends with the user's diary count embedded in the fixed text.
        assertTrue(((TextView) first.findViewById(R.id.user_listitem_address)).getText().toString()
                .endsWith("记录了" + server.users.get(0).count + "条日记"));
        list.performItemClick(first, 0, 0);
        assertEquals(server.users.get(0).user_id, shadowOf(rank).getNextStartedActivity().getIntExtra("user_id", 0));
    }

    static ListView messageList(MessageActivity messages, int tab) {
        // Tab index 0 is comments, 1 likes, 2 follows and 3 notices. The click shows that tab's
        // page in the container.
        messages.findViewById(new int[] {R.id.message_comment_text, R.id.message_like_text, R.id.message_follow_text,
                R.id.message_inform_text}[tab]).performClick();
        Jobs.settle(100);
        ViewGroup container = messages.findViewById(R.id.message_container);
        // The visible container child is the current tab, and its list is returned. With no
        // visible child the helper fails with an AssertionError.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) return container.getChildAt(i).findViewById(R.id.message_listview);
        }
        throw new AssertionError("no tab shown");
    }

    /** The row (list position) whose text contains the given text, or -1. */
    static int rowWith(ListView list, String text) {
        // Returns the adapter position, header included, so the result can go straight to
        // performItemClick. For example, with one header a match on the first data row returns 1.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.message_listitem_content)).getText().toString().contains(text)) return i;
        }
        return -1;
    }

    @Test
    public void messagesFromOthersDeleteAndBadge() throws Exception {
        Context app = Jobs.app();
        int me = Integer.parseInt(Jobs.newUser("reader"));
        String meEmail = UserInfo.getInstance(app).email;
        // me posts a diary, so the other user has something to comment on and like.
        int diary = Jobs.postDiary("面", "", 0, 1);
        String otherNick = "other" + System.nanoTime();
        int other = Integer.parseInt(Jobs.newUser(otherNick));
        // The other user comments, likes and follows me. The diary posted with me as its last
        // argument gives the notice tab its row, for four unread messages in all.
        Jobs.call(WebAPI.getAddComment(app, 0, 0, diary, "", "好吃", ""), SimpleBean.class);
        Jobs.call(WebAPI.getDoLikeDiary(app, diary, ""), SimpleBean.class);
        Jobs.call(WebAPI.getDoFollow(app, "", me), SimpleBean.class);
        Jobs.postDiary("面", "", 0, 1, me);
        // Signs back in as me, so the polling service reads me's messages.
        Jobs.login(meEmail, "secret1");

        // The polling service finds the unread messages; the mine tab shows the badge.
        Robolectric.buildService(BackgroundService.class).create();
        Jobs.idleUntil(() -> com.cyveren.yummydiary.repository.MessageRepository.getInstance(app).getUnreadMessageBean() != null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mineTab(controller);
        GridView grid = main.findViewById(R.id.mine_gridview);
        // getChildAt gives the laid-out cell that the grid updates; position 6 is the messages
        // cell.
        TextView badge = (TextView) grid.getChildAt(6).findViewById(R.id.mine_message_num);
        // The badge must show the four unread messages.
        Jobs.idleUntil(() -> badge.getVisibility() == View.VISIBLE && "4".contentEquals(badge.getText()));
        grid.getChildAt(6).performClick();
        MessageActivity messages = Jobs.open(MessageActivity.class, shadowOf(main).getNextStartedActivity());

        ListView comments = messageList(messages, 0);
        Jobs.idleUntil(() -> rowWith(comments, "好吃") >= 0);
        comments.performItemClick(null, rowWith(comments, "好吃"), 0);
        // Clicking a comment message opens its diary by id.
        assertEquals(diary, shadowOf(messages).getNextStartedActivity().getIntExtra("diary_detail_id", 0));
        ListView likes = messageList(messages, 1);
        Jobs.idleUntil(() -> rowWith(likes, otherNick) >= 0);
        ListView notices = messageList(messages, 3);
        Jobs.idleUntil(() -> rowWith(notices, otherNick) >= 0);
        ListView follows = messageList(messages, 2);
        Jobs.idleUntil(() -> rowWith(follows, otherNick) >= 0);
        follows.performItemClick(null, rowWith(follows, otherNick), 0);
        assertEquals(other, shadowOf(messages).getNextStartedActivity().getIntExtra("user_id", 0));

        // Delete the follow message from its long-press menu.
        int row = rowWith(follows, otherNick);
        // The long-click listener is called directly, with the position from rowWith.
        follows.getOnItemLongClickListener().onItemLongClick(follows, null, row, 0);
        // Item 1 of the long-press menu deletes the message.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Jobs.idleUntil(() -> rowWith(follows, otherNick) < 0);
        // The server's message list queried with type 6 must be empty after the delete.
        assertTrue(Jobs.call(WebAPI.getUserAllMessages(app, 6, 0, 20), com.cyveren.yummydiary.bean.MessageBeans.class).messages.isEmpty());

        // Back on the mine tab the badge stays cleared.
        controller.pause().resume();
        Jobs.settle(300);
        assertTrue(badge.getVisibility() != View.VISIBLE);
        assertEquals(null, com.cyveren.yummydiary.repository.MessageRepository.getInstance(app).getUnreadMessageBean());
    }

    /** Signs in a new Sina Weibo account (no login e-mail) the way the login entrance saves it. */
    static String snsUser(Context app) {
        // nanoTime makes the third-party id unique for each run. substring(10) drops the
        // four-letter prefix and the first six digits, so for example "sina123456789012345" gives
        // the nick suffix "789012345".
        String auid = "sina" + System.nanoTime();
        com.cyveren.yummydiary.bean.UserLoginBean bean = Jobs.call(WebAPI.getThirdPartLogin(app, auid, "微博" + auid.substring(10), "北京", "1", "2"),
                com.cyveren.yummydiary.bean.UserLoginBean.class);
        // Saved through LoginModel, so UserInfo and prefs hold the account as a normal sign-in
        // would.
        new com.cyveren.user.LoginModel(app).save(bean);
        return bean.user_id;
    }

    /** Waits until the screen's progress dialog is gone (its first request answered). */
    static void loaded() {
        // True when no dialog has been shown or the latest one is hidden.
        Jobs.idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    static void confirm() {
        // Assumes the latest dialog is an AlertDialog with a positive button. The settle after the
        // click lets its handler's posted work run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(100);
    }

    @Test
    public void settingsAccountSnsSwitchesAndLogout() {
        Context app = Jobs.app();
        com.cyveren.lib.util.SharePersistent prefs = com.cyveren.lib.util.SharePersistent.getInstance();
        // A third-party account has no login e-mail. That is why the Sina default row shows and
        // the account row leads to e-mail binding.
        int me = Integer.parseInt(snsUser(app));
        MainActivity main = mineTab();
        main.findViewById(R.id.mine_setting_layout).performClick();
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Jobs.open(SettingActivity.class, settingsIntent);
        loaded();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sina_bind_default).getVisibility());

        // Auto camera and the sync switches are kept in prefs.
        settings.findViewById(R.id.auto_open_camera).performClick();
        // Turning on auto camera stores "1" under the key record_dish_tag_name.
        assertEquals("1", prefs.getPerference(app, "record_dish_tag_name"));
        // The like-sync switch is read before and after the click, so the test holds whatever the
        // starting value is.
        boolean like = com.cyveren.yummydiary.common.SystemSetting.getInstance(app).isBindLike();
        settings.findViewById(R.id.bind_like).performClick();
        assertEquals(!like, com.cyveren.yummydiary.common.SystemSetting.getInstance(app).isBindLike());

        // Account: no login e-mail yet, so the row leads to SettingLoginEmailActivity.
        settings.findViewById(R.id.setting_user_photo_layout).performClick();
        UpdatePersonalActivity account = Jobs.open(UpdatePersonalActivity.class, shadowOf(settings).getNextStartedActivity());
        // The screen shows the server's answer (no login e-mail): the flag alone is set before the row is.
        Jobs.idleUntil(() -> UserInfo.getInstance(app).hasRequestedEmail() && account.findViewById(R.id.userid_title).getVisibility() == View.GONE);
        assertTrue(account.findViewById(R.id.userid_layout).isShown());
        account.findViewById(R.id.userid_layout).performClick();
        Intent emailIntent = shadowOf(account).getNextStartedActivity();
        SettingLoginEmailActivity email = Jobs.open(SettingLoginEmailActivity.class, emailIntent);
        String address = "bind" + System.nanoTime() + "@yummy.test";
        ((TextView) email.findViewById(R.id.setting_login_edittext_email)).setText(address);
        ((TextView) email.findViewById(R.id.setting_login_edittext_password)).setText("secret2");
        email.findViewById(R.id.setting_confirm).performClick();
        Jobs.idleUntil(email::isFinishing);
        // The e-mail screen was opened separately, so its result is handed to the account screen
        // by hand. The account screen then shows the new address.
        shadowOf(account).receiveResult(emailIntent, Activity.RESULT_OK, new Intent());
        assertEquals(address, ((TextView) account.findViewById(R.id.userid_text)).getText().toString());
        // The server's checkEmail must return the newly bound address.
        assertEquals(address, Jobs.call(WebAPI.checkEmail(app), com.cyveren.yummydiary.bean.CheckEmailBean.class).email);

        // Nick and area saved to the server; the gender shown (female) is kept.
        ((TextView) account.findViewById(R.id.setting_nickname_edit)).setText("新昵称" + me);
        account.findViewById(R.id.setting_home_edit).performClick();
        // The area picker's PopupWindow is a private field of a private field, read by reflection.
        // Its content view holds the province list and the city list.
        ViewGroup picker = (ViewGroup) ((android.widget.PopupWindow) ReflectionHelpers.getField(ReflectionHelpers.getField(account, "areaPicker"), "popupWindow")).getContentView();
        ((ListView) picker.getChildAt(0)).performItemClick(null, 2, 0);
        ((ListView) picker.getChildAt(1)).performItemClick(null, 0, 0);
        account.findViewById(R.id.save).performClick();
        // Waits for the saved nick to reach UserInfo, which happens after the server answers.
        Jobs.idleUntil(() -> ("新昵称" + me).equals(UserInfo.getInstance(app).nick));
        com.cyveren.yummydiary.bean.Users.User server = info(me).userBean;
        assertEquals("新昵称" + me, server.nick);
        assertEquals("河北 石家庄", server.location);
        assertEquals("2", UserInfo.getInstance(app).gender);

        // QZone: bind through the sign-in screen, then unbind.
        settings.findViewById(R.id.share_setting_layout_qq).performClick();
        Jobs.open(com.tencent.tauth.TAuthView.class, shadowOf(settings).getNextStartedActivity());
        // The bind starts only after QZone meets its conditions. The static open id is then read,
        // and the server is polled for channel 2.
        Jobs.idleUntil(() -> com.cyveren.social.QZone.getInstance(settings).satisfyConditions());
        String openId = com.cyveren.social.QZone.mOpenId;
        Jobs.idleUntil(() -> bound(app, openId, "2"));
        settings.findViewById(R.id.share_setting_layout_qq).performClick();
        // Clicking the bound row again asks for confirmation before it unbinds.
        confirm();
        Jobs.idleUntil(() -> !bound(app, openId, "2"));

        // Tencent Weibo: the same, through its OAuth page.
        settings.findViewById(R.id.share_setting_layout_tencent).performClick();
        // Jobs.oauthSignIn completes the Tencent Weibo sign-in page from the settings screen.
        Jobs.oauthSignIn(settings);
        String tencentId = new com.cyveren.social.TencentWeibo(settings).getOpenId();
        // Bound at once, then again with the account's name, which the profile then shows.
        Jobs.idleUntil(() -> !"".equals(info(me).userBean.qq_weibo_nick));
        assertTrue(bound(app, tencentId, "5"));
        settings.findViewById(R.id.share_setting_layout_tencent).performClick();
        confirm();
        Jobs.idleUntil(() -> !bound(app, tencentId, "5"));

        // YNote: authorised, its switch shows on.
        settings.findViewById(R.id.share_setting_layout_youdao).performClick();
        // The success toast is the only sign of YNote authorisation. The switch's drawable must
        // then come from btn_on.
        Jobs.idleUntil(() -> "授权成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.btn_on, shadowOf(((android.widget.ImageView) settings.findViewById(R.id.youdao_bind)).getDrawable()).getCreatedFromResId());

        // Logout: back to the start with the account, tokens and drafts cleared.
        prefs.savePerference(app, "feedback_content", "draft");
        settings.findViewById(R.id.exit).performClick();
        confirm();
        assertTrue(!UserInfo.getInstance(app).hasLogin());
        // After logout, the stored user id and the draft are empty strings.
        assertEquals("", prefs.getPerference(app, "user_id"));
        assertEquals("", prefs.getPerference(app, "feedback_content"));
        Intent start = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // StartActivity is opened with a zero logo time and CLEAR_TOP, so the task returns to the
        // start screen.
        assertEquals(0, start.getIntExtra("logo_show_time", -1));
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        // Settings finishes with result code 546, and MainActivity finishes too.
        assertEquals(546, shadowOf(settings).getResultCode());
        assertTrue(main.isFinishing());
        // The server kept the gender the profile save sent (read by signing in, so only now).
        assertEquals(2, Jobs.call(com.cyveren.webapi.CyverenWebAPI.getLogin(app, address, "secret2", "0", "", "", "", ""),
                com.cyveren.yummydiary.bean.UserLoginBean.class).gender);
    }

    /** Whether the server has this account of the channel (2 QZone, 5 Tencent Weibo) bound to a user. */
    static boolean bound(Context app, String openId, String channel) {
        // Jobs.call signals a failed request with an AssertionError. Only that case counts as not
        // bound; any other exception still fails the test.
        try {
            Jobs.call(WebAPI.checkHasBinding(app, openId, channel), com.cyveren.yummydiary.bean.UserLoginBean.class);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    @Test
    public void feedbackAndCrashLog() throws Exception {
        Context app = Jobs.app();
        Jobs.newUser("critic");
        MainActivity main = mineTab();
        // Grid cell 8 opens feedback.
        FeedbackActivity feedback = Jobs.open(FeedbackActivity.class, mineCell(main, 8));
        // Submitting with no content shows a prompt instead of sending.
        feedback.findViewById(R.id.submit).performClick();
        assertEquals("请填写意见", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((TextView) feedback.findViewById(R.id.feedback_content_text)).setText("希望支持视频");
        ((TextView) feedback.findViewById(R.id.feedback_email_text)).setText("critic@yummy.test");
        feedback.findViewById(R.id.submit).performClick();
        // The screen finishes when the send succeeds, and a success toast is shown.
        Jobs.idleUntil(feedback::isFinishing);
        assertEquals("发送成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A crash on the main thread restarts MainActivity and leaves its trace in <cache>/error/log.
        Thread mainThread = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getId() == 1).findFirst().get();
        // The default handler is called directly, so the test keeps running and can check the
        // restart and the log.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(mainThread, new IllegalStateException("kaputt"));
        assertEquals(MainActivity.class.getName(), shadowOf((android.app.Application) app).getNextStartedActivity().getComponent().getClassName());
        // The crash log is read from error/log under the cache dir, in the platform charset.
        String log = new String(java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), "error/log").toPath()));
        assertTrue(log, log.contains("kaputt"));
    }

    @Test
    public void recommendedApps() {
        Jobs.newUser("appfan");
        MainActivity main = mineTab();
        // Grid cell 9 opens the recommended apps.
        RecommendAppsActivity apps = Jobs.open(RecommendAppsActivity.class, mineCell(main, 9));
        ListView list = apps.findViewById(R.id.app_list);
        Jobs.idleUntil(() -> rows(list) >= 1);
        // The first data row is built at the position right after the header views.
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("菜谱大全", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        // The app is not installed, so its download link opens (in a market app the phone has).
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyveren.recipe"));
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "market.app";
        store.activityInfo.name = "market.app.Details";
        // Registers an activity for the market intent, so the package manager can resolve the
        // link.
        shadowOf(apps.getPackageManager()).addResolveInfoForIntent(market, store);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any started
        // intent that nothing resolves.
        shadowOf(apps.getApplication()).checkActivities(true);
        first.findViewById(R.id.app_btndownload).performClick();
        // A confirm dialog may come before the link opens; it is accepted only when one is
        // showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) confirm();
        assertEquals(market.getData(), shadowOf(apps).getNextStartedActivity().getData());
    }

    /** Native graphics: WeChat takes a thumbnail only as real PNG bytes under 32 KB. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void weChatAnswerAndNoteEntry() {
        Context app = Jobs.app();
        Jobs.newUser("sharer");
        // A share to WeChat: the stand-in answers through WXEntryActivity, which hands the result back.
        String image = Jobs.diary(1).images.get(0).dish_image_url;
        java.util.concurrent.atomic.AtomicReference<String> answer = new java.util.concurrent.atomic.AtomicReference<>();
        com.cyveren.social.wx.WXHelper.sendWebImage(app, com.tencent.mm.sdk.openapi.WXAPIFactory.createWXAPI(app, "YOUR_WX_APP_ID"),
                "烤鸭", image, 0, (code, msg) -> answer.set(code + " " + msg));
        // Waits for the callback or a started activity, whichever comes first. The callback must
        // still be empty, because the answer only arrives through WXEntryActivity.
        Jobs.idleUntil(() -> answer.get() != null || shadowOf((android.app.Application) app).peekNextStartedActivity() != null);
        assertEquals(null, answer.get());
        com.cyveren.yummydiary.wxapi.WXEntryActivity wx = Jobs.open(com.cyveren.yummydiary.wxapi.WXEntryActivity.class,
                shadowOf((android.app.Application) app).getNextStartedActivity());
        // Opening WXEntryActivity delivers code 0 to the callback, shows the success string and
        // finishes the screen.
        assertEquals("0 分享成功", answer.get());
        assertEquals(app.getString(R.string.errcode_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isFinishing());

        // Opened from the note app: the app starts in note mode and a diary offers "save to note".
        com.cyveren.yummydiary.ynoteapi.YNoteEntryActivity entry = Robolectric.buildActivity(
                com.cyveren.yummydiary.ynoteapi.YNoteEntryActivity.class).setup().get();
        // The entry screen opens StartActivity, finishes, and leaves the app in note mode.
        assertEquals(StartActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
        assertTrue(com.cyveren.yummydiary.ynoteapi.YNoteEntryActivity.isYNoteEntry(app));
        DiaryDetailActivity detail = Robolectric.buildActivity(DiaryDetailActivity.class,
                new Intent(app, DiaryDetailActivity.class).putExtra("diary_detail_id", 1)).setup().get();
        // In note mode, the diary screen shows the save-to-note layout.
        assertTrue(detail.findViewById(R.id.detail_save_youdao_layout).isShown());
        // The diary bean is loaded from the server, so the test waits for it before the save is
        // tapped.
        Jobs.idleUntil(() -> ReflectionHelpers.getField(detail, "diaryBean") != null);
        detail.findViewById(R.id.detail_save_youdao_btn).performClick();
        // Saving to note sets the note exit flag and finishes the diary screen.
        assertTrue(com.cyveren.yummydiary.ynoteapi.YNoteEntryActivity.isYNoteExit(app));
        assertTrue(detail.isFinishing());
    }

    /** Posts a JS message to the page's bridge and returns what the app loads back into the page. */
    static String js(WebViewActivity web, String func, String params) throws Exception {
        android.webkit.WebView view = web.findViewById(R.id.web_view);
        // The bridge object is registered with the WebView under the name CyverenJSApi. Its class
        // is not known here, so postMessage is called by reflection.
        Object bridge = shadowOf(view).getJavascriptInterface("CyverenJSApi");
        // The message is built by concatenation: func goes in unescaped, and params must already
        // be a JSON literal. The callback id is "cb_" plus func.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge,
                "{\"msg_type\":\"call\",\"func\":\"" + func + "\",\"callback_id\":\"cb_" + func + "\",\"params\":" + params + "}");
        Jobs.settle(100);
        // The app answers by loading a javascript: URL, so the last loaded URL is the answer.
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void webPageWithJsBridge() throws Exception {
        Context app = Jobs.app();
        String me = Jobs.newUser("webber");
        MineInfoActivity mine = Robolectric.buildActivity(MineInfoActivity.class).setup().get();
        // The score layout in the profile header opens the web page with its title.
        widget(mine).headerView.findViewById(R.id.additional_menu_score_num_layout).performClick();
        Intent intent = shadowOf(mine).getNextStartedActivity();
        WebViewActivity web = Jobs.open(WebViewActivity.class, intent);
        assertEquals(intent.getStringExtra("web_view_url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("积分", web.getTitle().toString());

        String answer = js(web, "getUserInfo", "{}");
        assertTrue(answer, answer.startsWith("javascript:CyverenJSBridge._handleMessageFromCyveren({"));
        // The JSON argument is cut out between the first "(" and the last ")" of the javascript
        // call.
        org.json.JSONObject message = new org.json.JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
        assertEquals("cb_getUserInfo", message.getString("callback_id"));
        // The page receives the signed-in user's id as params.id.
        assertEquals(me, message.getJSONObject("params").getString("id"));
        js(web, "toast", "{\"msg\":\"你好\"}");
        assertEquals("你好", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(js(web, "login", "{}").contains("\"callback_id\":\"cb_login\""));

        // Signed out, "login" opens the login screen for its answer.
        UserInfo.getInstance(app).logout();
        js(web, "login", "{}");
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(12345, login.requestCode);
        // The page asks something else before the sign-in ends: the sign-in still answers "login".
        js(web, "toast", "{\"msg\":\"稍等\"}");
        Jobs.newUser("webber");
        // Signing in again and broadcasting USER_LOG_IN makes the page receive its cb_login
        // answer.
        app.sendBroadcast(new Intent("com.cyveren.yummydiary.Intent.USER_LOG_IN"));
        Jobs.settle(100);
        String signedIn = shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(signedIn, signedIn.contains("\"callback_id\":\"cb_login\""));
    }

    @Test
    public void aboutUsListsAppsWithDownloadLinks() {
        // Setting the user id directly gives a signed-in user without any request.
        UserInfo.getInstance(Jobs.app()).userid = "7";
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        ListView list = about.findViewById(R.id.about_us_listview);
        // The list holds seven app rows, excluding header and footer views.
        assertEquals(7, rows(list));
        list.getAdapter().getView(1, null, list).performClick();
        // Row 1's click asks for confirmation before it opens the row's download link.
        confirm();
        assertEquals("http://www.foodapps.example/down.php", shadowOf(about).getNextStartedActivity().getDataString());
    }

    /** Which button a friendship widget shows: 0 add-follow, 1 followed, 2 together, -1 none. */
    static int shown(View widget) {
        // The buttons are checked in this order, and the first visible one wins. If none is
        // visible the result is -1.
        int[] buttons = {R.id.friendship_btn_addfollow, R.id.friendship_btn_followed, R.id.friendship_btn_together};
        for (int i = 0; i < buttons.length; i++) if (widget.findViewById(buttons[i]).getVisibility() == View.VISIBLE) return i;
        return -1;
    }

    /**
     * The relationship code (0 none, 1 viewer follows, 2 follows the viewer, 3 mutual, other self) picks the button
     * in each friendship widget; FriendshipWidget2 shows add-follow to a signed-out viewer (-1).
     */
    @Test
    public void friendshipWidgetsShowTheRelationshipCode() {
        UserInfo.getInstance(Jobs.app()).userid = "7";
        AboutUsActivity host = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(host);
        com.cyveren.yummydiary.widget.FriendshipWidget list = (com.cyveren.yummydiary.widget.FriendshipWidget)
                inflater.inflate(R.layout.v_friendship_widget, null);
        com.cyveren.yummydiary.widget.ThirdFriendshipWidget third = (com.cyveren.yummydiary.widget.ThirdFriendshipWidget)
                inflater.inflate(R.layout.v_third_friendship_widget, null);
        com.cyveren.yummydiary.widget.FriendshipWidget2 feed = (com.cyveren.yummydiary.widget.FriendshipWidget2)
                inflater.inflate(R.layout.v_friendship_widget2, null);
        int[] codes = {0, 1, 2, 3, 4, -1};
        // Expected buttons for each code. For example, code 2 (follows the viewer) still shows
        // add-follow (0), code 3 shows together (2), and 4 and -1 show none.
        int[] expected = {0, 1, 0, 2, -1, -1};
        for (int i = 0; i < codes.length; i++) {
            com.cyveren.yummydiary.bean.Users.UserBasic user = new com.cyveren.yummydiary.bean.Users.UserBasic();
            user.relationship = codes[i];
            com.cyveren.yummydiary.bean.ThirdUsers.ThirdUser thirdUser = new com.cyveren.yummydiary.bean.ThirdUsers.ThirdUser();
            thirdUser.user = user;
            thirdUser.relationship = codes[i];
            list.setUser(host, user);
            third.setUser(host, thirdUser);
            feed.setUser(host, user);
            // Runs the widgets' posted updates before the buttons are read.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertEquals("code " + codes[i], expected[i], shown(list));
            assertEquals("code " + codes[i], expected[i], shown(third));
            // FriendshipWidget2 differs only for -1, where it shows add-follow.
            assertEquals("code " + codes[i], codes[i] == -1 ? 0 : expected[i], shown(feed));
        }
    }

    static int[] serverSwitches(Context app) {
        int[] on = new int[4];
        // Server switch types 4, 5, 6 and 8 map to indices 0 to 3. Other types are ignored, and a
        // type the server doesn't send stays 0.
        int[] types = {4, 5, 6, 8};
        for (com.cyveren.yummydiary.bean.SwitchesBean.SwitchBean b : Jobs.call(WebAPI.getMsgSwitch(app),
                com.cyveren.yummydiary.bean.SwitchesBean.class).switches) {
            for (int i = 0; i < 4; i++) if (types[i] == b.type) on[i] = b.switchset;
        }
        return on;
    }

    /**
     * Message switches are read from the server when Settings opens and sent back when it closes; the copy kept
     * in prefs stands in when the server can't be asked.
     */
    @Test
    public void messageSwitchesRoundTrip() {
        Context app = Jobs.app();
        Jobs.newUser("quiet");
        int[] ids = {R.id.bind_message_comment, R.id.bind_recipe_favor, R.id.bind_has_favor, R.id.bind_official_notification};
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        // Waits for the switch request to be answered before tapping.
        loaded();
        first.get().findViewById(ids[0]).performClick();
        first.get().findViewById(ids[2]).performClick();
        // Destroying Settings sends the switches. Tapping 0 and 2 gives {0, 1, 0, 1}, so the
        // untouched switches 1 and 3 were on.
        first.pause().stop().destroy();
        Jobs.idleUntil(() -> java.util.Arrays.equals(new int[] {0, 1, 0, 1}, serverSwitches(app)));
        // The same values are also kept in prefs through UserInfo.
        assertEquals(java.util.Arrays.toString(new int[] {0, 1, 0, 1}), java.util.Arrays.toString(UserInfo.getInstance(app).getMsgSwitch()));

        // Reopened: the server's values show; a tap turns comments back on, sent on close.
        ActivityController<SettingActivity> second = Robolectric.buildActivity(SettingActivity.class).setup();
        loaded();
        // values is the screen's private array of shown switch states.
        int[] values = (int[]) ReflectionHelpers.getField(second.get(), "values");
        assertEquals("[0, 1, 0, 1]", java.util.Arrays.toString(values));
        second.get().findViewById(ids[0]).performClick();
        second.pause().stop().destroy();
        // Only switch 0 is waited on, since it is the only switch the second visit changes.
        Jobs.idleUntil(() -> serverSwitches(app)[0] == 1);

        // The server can't answer for this account: the prefs copy is shown.
        UserInfo.getInstance(app).setMsgSwitch(new int[] {1, 0, 0, 1});
        // An id the server has no account for makes the switch request fail, so the screen falls
        // back to the prefs copy set just above.
        UserInfo.getInstance(app).userid = "999999";
        SettingActivity offline = Robolectric.buildActivity(SettingActivity.class).setup().get();
        loaded();
        assertEquals("[1, 0, 0, 1]", java.util.Arrays.toString((int[]) ReflectionHelpers.getField(offline, "values")));
    }

    /** Taps the image, picks a photo from the album and confirms the clip screen. */
    static void changeImage(Activity profile, View image) throws Exception {
        // The image's click opens a choice dialog; item 0 picks from the album.
        image.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        // A real 64x48 JPEG is written to the cache, so the clip screen has a decodable image.
        File photo = new File(profile.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picked file's URI is returned as the album result. The profile then starts
        // ClipPhotoActivity.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent clipIntent = shadowOf(profile).getNextStartedActivity();
        ClipPhotoActivity clip = Jobs.open(ClipPhotoActivity.class, clipIntent);
        clickConfirm(clip);
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        // After the clip screen returns OK, an empty OK result is handed to the profile, which
        // starts the upload.
        shadowOf(profile).receiveResult(clipIntent, Activity.RESULT_OK, new Intent());
    }

    static void clickConfirm(Activity clip) {
        com.cyveren.yummydiary.widget.TitleBar bar = clip.findViewById(R.id.title_bar);
        View confirm = null;
        // Walks the title bar breadth-first and keeps the last view that has a click listener. The
        // deepest, last-listed clickable view is taken as the confirm button; with none found,
        // confirm stays null.
        java.util.ArrayDeque<View> q = new java.util.ArrayDeque<>();
        q.add(bar);
        while (!q.isEmpty()) {
            View v = q.poll();
            if (v.hasOnClickListeners()) confirm = v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) q.add(((ViewGroup) v).getChildAt(i));
        }
        confirm.performClick();
    }
}

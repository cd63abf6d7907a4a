/*
 * Robolectric tests that drive the diary-recording screens end to end against the web API. A diary
 * is shot, clipped, filtered, tagged and published, then checked through the API and on the home
 * list. Uploads go through UploadQueue while CyverenWebAPI.HOST points at a dead port or at a
 * local HttpServer that refuses every request, and the tests that change HOST restore it in a
 * finally block. DiaryDraftRepository and DiaryDraftShowRepository are read by local id across
 * screens. A content provider under the MediaStore authority serves the PICTURES list to the album
 * and capture screens.
 */
package com.cyveren.yummydiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.common.WatermarkLab;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.DiaryDraftShowRepository;
import com.cyveren.yummydiary.upload.model.UploadDiaryImageTask;
import com.cyveren.yummydiary.upload.model.UploadDiaryTask;
import com.cyveren.yummydiary.upload.model.UploadQueue;
import com.cyveren.yummydiary.widget.UploadProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordJobsTest {
    /**
     * Flat colour of every generated picture; because it is uniform, a pixel far from it shows an
     * edit by a filter or a watermark.
     */
    private static final int PHOTO = Color.rgb(200, 120, 40);

    /**
     * Camera button → picture → clip → filter and watermark → dish tag, place, friend, dish
     * name → publish; the queue uploads both images and then the diary, which tops the home feed.
     */
    @Test
    public void recordDiary() throws Exception {
        // The new user's id comes back as a string; it is compared with the author id of the
        // published diary at the end.
        int me = Integer.parseInt(Jobs.newUser("recorder"));
        // The follow call with id 1 matches the later check that the diary's first tagged user is
        // user 1.
        Jobs.call(WebAPI.getDoFollow(Jobs.app(), "", 1), SimpleBean.class);
        // The media provider has to be registered before the camera button is pressed, because the
        // capture flow asks it for the output file.
        mediaStore();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Main asks for the watermark catalogue 20 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // The filter strip later expects the two watermark tiles at its head, so the catalogue
        // must be loaded before the filter screen opens.
        Jobs.idleUntil(() -> WatermarkLab.watermarks != null);
        // Baseline for the count check after publishing; the final assertion expects exactly one
        // more.
        int diariesBefore = Integer.parseInt(UserInfo.getInstance(main).getUserDiaryCount());

        ((ViewGroup) main.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
        // Child 0 of the title bar's right container is the camera button; it must start an image
        // capture intent and show no toast.
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNull(ShadowToast.getTextOfLatestToast());
        // EXTRA_OUTPUT names the file the camera would write; writing the flat picture there plays
        // the camera's part before RESULT_OK is delivered.
        writePicture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        ClipRectPhotoActivity clip = Jobs.open(ClipRectPhotoActivity.class, shadowOf(main).getNextStartedActivity());
        // The clip screen's confirm control has no id used here, so it is reached by tree
        // position: second child of the second child of the content root.
        ViewGroup clipBar = (ViewGroup) ((ViewGroup) ((ViewGroup) clip.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        clipBar.getChildAt(1).performClick();

        PhotoFilterActivity filter = Jobs.open(PhotoFilterActivity.class, shadowOf(clip).getNextStartedActivity());
        ViewGroup strip = filter.findViewById(R.id.filter_layout);
        // Tiles are added after the screen opens; the wait lasts until the strip has filled and
        // its first tile can take a click.
        Jobs.idleUntil(() -> strip.getChildCount() > 2 && strip.getChildAt(0).hasOnClickListeners());
        strip.getChildAt(3).performClick(); // the second filter, after the two watermark tiles
        strip.getChildAt(0).performClick(); // the first watermark
        filter.findViewById(R.id.watermark_use_btn).performClick();
        filter.findViewById(R.id.ok).performClick();
        Intent recordIntent = shadowOf(filter).getNextStartedActivity();
        // The draft's local id is read back from DiaryDraftRepository here and watched again after
        // publishing.
        long localId = recordIntent.getLongExtra("diary_record_id", 0);
        Diaries.DiaryImage image = DiaryDraftRepository.getInstance(main).getDiary(localId).images.get(0);
        assertEquals("青梅鲜", image.filter_name);
        assertEquals(1, image.watermark.w_id);
        // With a uniform source, the corner at (5,5) must differ from PHOTO because the filter
        // recoloured it. The centre must differ from the corner by more than 30 summed RGB units
        // because the watermark is drawn there.
        Bitmap out = BitmapFactory.decodeFile(image.local_image_url);
        int corner = out.getPixel(5, 5);
        assertNotEquals(PHOTO, corner);
        assertTrue("watermark drawn in the middle", distance(corner, out.getPixel(out.getWidth() / 2, out.getHeight() / 2)) > 30);

        // The controller is kept so the recorder can be paused and resumed around the child
        // screens it starts.
        ActivityController<RecordDiaryActivity> record = Robolectric.buildActivity(RecordDiaryActivity.class, recordIntent).setup();
        RecordDiaryActivity recorder = record.get();
        // Publishing before a place is chosen must be refused with a toast and no upload.
        recorder.findViewById(R.id.right_area).performClick();
        assertEquals("请选择就餐地点", ShadowToast.getTextOfLatestToast());
        // The picture is driven by a raw down and up touch pair rather than performClick; the
        // touch opens the dish tag screen.
        tap(recorder.findViewById(R.id.show_bitmap));
        Intent tagIntent = shadowOf(recorder).getNextStartedActivity();
        RecordDiaryDishTagActivity tags = Jobs.open(RecordDiaryDishTagActivity.class, tagIntent);
        ((EditText) tags.findViewById(R.id.edit_text)).setText("烤");
        ListView suggestions = tags.findViewById(R.id.suggest_list);
        // Position 0 holds the typed text itself, so a count above one means the server has sent
        // suggestions.
        Jobs.idleUntil(() -> suggestions.getAdapter().getCount() > 1);
        shadowOf(suggestions).performItemClick(1); // the server's first suggestion, after the typed text
        String tag = shadowOf(tags).getResultIntent().getStringExtra("record_dish_tag_name");
        // The chosen suggestion must be longer than the typed character and contain it. Its value
        // is kept to compare with the published tag.
        assertTrue(tag, tag.length() > 1 && tag.contains("烤"));
        // The tag screen's result is handed back by hand, because each screen is a separate
        // activity in the test.
        shadowOf(recorder).receiveResult(tagIntent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());

        recorder.findViewById(R.id.record_place).performClick();
        Intent placeIntent = shadowOf(recorder).getNextStartedActivity();
        // The recorder is paused while the place screen is in front, as on a device. Any work it
        // does on resume then runs before the place text is checked.
        record.pause();
        RecordPlaceActivity place = Jobs.open(RecordPlaceActivity.class, placeIntent);
        ListView places = place.findViewById(R.id.place_list);
        Jobs.idleUntil(() -> places.getAdapter().getCount() > 2);
        // Position 0 is a title row, so the nearest place sits at 1. Its name is read from the row
        // view's tag before the click.
        String nearest = ((Businesses.BusinessBasic) places.getAdapter().getView(1, null, places).getTag()).location.name;
        shadowOf(places).performItemClick(1); // the nearest place, under the "nearby" title
        record.resume();
        assertEquals(nearest, ((TextView) recorder.findViewById(R.id.record_place)).getText().toString());

        recorder.findViewById(R.id.at_text).performClick();
        Intent friendsIntent = shadowOf(recorder).getNextStartedActivity();
        record.pause();
        ChoseFirendsActivity chooser = Jobs.open(ChoseFirendsActivity.class, friendsIntent);
        ListView friends = chooser.findViewById(R.id.cyveren_friends_list);
        Jobs.idleUntil(() -> friends.getAdapter().getCount() > 0);
        // The friend is selected through the row's inner container, not by an item click on the
        // list.
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.contact_friend_container).performClick();
        chooser.findViewById(R.id.right_area).performClick();
        record.resume();

        recorder.findViewById(R.id.right_area).performClick();
        // With the place and the friend set, the next field the recorder asks for is the dish
        // name.
        assertEquals("请填写菜名", ShadowToast.getTextOfLatestToast());
        ((EditText) recorder.findViewById(R.id.food_text)).setText("烤鸭卷");
        recorder.findViewById(R.id.right_area).performClick();
        // A complete diary makes the recorder finish; the upload carries on in UploadQueue.
        assertTrue(recorder.isFinishing());

        // After sending, the draft is either gone from the repository or shows its uploaded image
        // URL; either case proves the image step ran.
        Jobs.idleUntil(() -> DiaryDraftRepository.getInstance(main).getDiary(localId) == null // sent and dropped
                || DiaryDraftRepository.getInstance(main).getDiary(localId).images.get(0).dish_image_url != null);
        Jobs.idleUntil(() -> Integer.parseInt(UserInfo.getInstance(main).getUserDiaryCount()) > diariesBefore);
        Jobs.idleUntil(() -> !UploadQueue.isUploading(localId)); // nothing of this diary left to send
        // Exactly one more diary: a second upload of the same draft would raise the count by two.
        assertEquals(diariesBefore + 1, Integer.parseInt(UserInfo.getInstance(main).getUserDiaryCount()));
        assertEquals(1, Jobs.call(WebAPI.getUserInfo(main, me, ""), UserInfoBean.class).userBean.diaries_count);
        // Newest popular diary, as a page of one. It must belong to this user and carry the place,
        // friend, dish name, tag, watermark and an image URL on the local server.
        Diaries.Diary top = Jobs.call(WebAPI.getPopularDiaries(main, true, 0, 1, 0), Diaries.class).diaries.get(0);
        assertEquals(me, top.author.user_id);
        assertEquals(nearest, top.location.name);
        assertEquals(1, top.to_users.get(0).user_id);
        Diaries.DiaryImage sent = top.images.get(0);
        assertEquals("烤鸭卷", sent.name);
        assertEquals(tag, sent.cts.get(0).t);
        assertEquals("吃货", sent.watermark.n);
        assertFalse(sent.ori_url.isEmpty());
        assertTrue(sent.dish_image_url.startsWith("http://127.0.0.1:"));
        // The home list has to refresh until the new diary is its first.
        Jobs.idleUntil(() -> onTopOfHome(main.getWindow().getDecorView(), top.diary_id));
    }

    /** True when a home list's first diary is the one with this id. */
    private static boolean onTopOfHome(View view, int diaryId) {
        // Depth-first search of the view tree. A ListView is examined as a list, and its children
        // are not searched.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) instanceof Diaries.Diary) {
                    // Only the first Diary item of a list counts; other item types before it are
                    // skipped. A list whose first diary is another one yields false for that
                    // branch.
                    return ((Diaries.Diary) list.getItemAtPosition(i)).diary_id == diaryId;
                }
            }
        } else if (view instanceof ViewGroup) {
            // A true result from any list anywhere in the tree is enough.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (onTopOfHome(((ViewGroup) view).getChildAt(i), diaryId)) {
                    return true;
                }
            }
        }
        // Reached for plain views, and for lists with no diary or with another diary first.
        return false;
    }

    /**
     * With the server stopped two diaries fail after their tries; their home rows offer
     * resend and cancel. Cancel keeps one as a draft; resend, once the server is back, publishes
     * the other. The draft box lists the kept one, reopens it for editing and deletes it.
     */
    @Test
    public void draftsAndFailedUploads() throws Exception {
        int me = Integer.parseInt(Jobs.newUser("drafter"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Businesses.BusinessBasic place = nearestPlace();
        // The all page has to be opened while the server is up, because its upload rows are the
        // ones inspected later.
        main.findViewById(R.id.diary_all).performClick(); // uploads show on the all page, opened while the server is up
        // Waiting for the current newest diary on top shows that the page has loaded before the
        // server is cut off.
        int newest = Jobs.call(WebAPI.getPopularDiaries(main, true, 0, 1, 0), Diaries.class).diaries.get(0).diary_id;
        Jobs.idleUntil(() -> onTopOfHome(main.getWindow().getDecorView(), newest));
        // Saved so the finally block can restore the real server for the tests that follow.
        String host = CyverenWebAPI.HOST;
        try {
            CyverenWebAPI.HOST = "http://127.0.0.1:1"; // nothing listens: the server is stopped
            // Each publish returns the draft's local id, which finds its upload row on the home
            // list.
            long kept = publish(main, place, "留着的");
            long resent = publish(main, place, "重发的");
            // Both uploads must use up their tries and show the failed status before either row is
            // touched.
            Jobs.idleUntil(() -> failedRow(main, kept) != null && failedRow(main, resent) != null);
            UploadProgressBar keptRow = failedRow(main, kept);
            assertEquals(View.VISIBLE, keptRow.findViewById(R.id.v_upload_progressbar_resend).getVisibility());
            // Cancel on a failed row keeps the diary as a draft, with a toast, and its row leaves
            // the home list.
            keptRow.findViewById(R.id.v_upload_progressbar_cancel).performClick();
            assertEquals("已保存到草稿箱", ShadowToast.getTextOfLatestToast());
            Jobs.idleUntil(() -> row(main, kept) == null);
            // The server is restored before resend, so the second attempt goes through.
            CyverenWebAPI.HOST = host;
            failedRow(main, resent).findViewById(R.id.v_upload_progressbar_resend).performClick();
            // The row disappears once the resent diary is published; that diary then tops the
            // feed.
            Jobs.idleUntil(() -> row(main, resent) == null);
            Diaries.Diary top = Jobs.call(WebAPI.getPopularDiaries(main, true, 0, 1, 0), Diaries.class).diaries.get(0);
            assertEquals(me, top.author.user_id);
            assertEquals("重发的", top.images.get(0).name);
            DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
            ListView list = drafts.findViewById(R.id.drafts_list);
            // Only the cancelled diary is in the draft box; the resent one left it when it was
            // published.
            assertEquals(1, list.getAdapter().getCount());
            View item = list.getAdapter().getView(0, null, list);
            assertEquals("留着的", ((TextView) item.findViewById(R.id.diary_name)).getText().toString());
            shadowOf(list).performItemClick(0);
            // Tapping a draft reopens the recorder on that draft's local id, in draft mode, with
            // its dish name filled in.
            Intent reopen = shadowOf(drafts).getNextStartedActivity();
            assertEquals(kept, reopen.getLongExtra("diary_record_id", 0));
            RecordDiaryActivity recorder = Robolectric.buildActivity(RecordDiaryActivity.class, reopen).setup().get();
            assertEquals("留着的", ((EditText) recorder.findViewById(R.id.food_text)).getText().toString());
            assertEquals(RecordDiaryActivity.FORM_DRAFT, recorder.from);

            // The kept diary is read before deletion so it can be saved back under new ids further
            // down.
            DiaryDraftShowRepository box = DiaryDraftShowRepository.getInstance(main);
            Diaries.Diary keptDraft = box.getDiary(kept);
            // Long press asks for confirmation; the positive button removes the draft from the
            // list and from the repository.
            list.getOnItemLongClickListener().onItemLongClick(list, item, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Drained so any work posted by the deletion runs before the counts are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, list.getAdapter().getCount());
            assertTrue(box.getDrafts().isEmpty());

            // The second of two drafts is chosen for deletion; the first leaves the box (published) while the
            // question is open: the chosen one is deleted and the list shows neither.
            for (long id = kept + 1; id <= kept + 2; id++) {
                // Two copies of the kept draft are saved under the two ids after it, so the box
                // holds two entries.
                keptDraft.local_id = id;
                box.saveDraft(keptDraft);
            }
            DraftActivity two = Robolectric.buildActivity(DraftActivity.class).setup().get();
            ListView twoList = two.findViewById(R.id.drafts_list);
            // Long press on the second entry opens the question. Before it is answered, the first
            // entry is removed from the repository and announced as uploaded.
            twoList.getOnItemLongClickListener().onItemLongClick(twoList, twoList.getAdapter().getView(1, null, twoList), 1, 0);
            box.deleteDraft(kept + 1);
            keptDraft.local_id = kept + 1;
            // The broadcast carries the first copy as published.
            main.sendBroadcast(new Intent("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS").putExtra("diary_detail", keptDraft));
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming must delete the chosen copy, not whatever now sits at its old list
            // position, leaving the list and the box empty.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, twoList.getAdapter().getCount());
            assertTrue(box.getDrafts().isEmpty());
        } finally {
            CyverenWebAPI.HOST = host;
        }
    }

    /** OptimizePhoto: the camera's picture goes into a new draft with the topic and place it was given. */
    @Test
    public void optimizePhoto() throws Exception {
        Jobs.newUser("optimizer");
        mediaStore();
        Businesses.BusinessBasic place = nearestPlace();
        // The topic and the place passed in must end up on the new draft.
        Intent start = new Intent(Jobs.app(), OptimizePhoto.class).putExtra("topic_name", "烤鸭").putExtra("upload_diary_position", place);
        OptimizePhoto screen = Robolectric.buildActivity(OptimizePhoto.class, start).setup().get();
        // The screen opens with a choice dialog, and item 1 starts the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 拍照
        Intent capture = shadowOf(screen).getNextStartedActivity();
        File picture = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(picture);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        Intent filter = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoFilterActivity.class.getName(), filter.getComponent().getClassName());
        // The new picture is the draft's first image, so the dish index is 0.
        assertEquals(0, filter.getIntExtra("diary_record_dish_index", -1));
        Diaries.Diary draft = DiaryDraftRepository.getInstance(screen).getDiary(filter.getLongExtra("diary_record_id", 0));
        assertEquals("烤鸭", draft.tagText);
        assertEquals(place.location.name, draft.location.name);
        assertEquals(picture.getPath(), draft.images.get(0).local_src_image_url);
        // The screen finishes once it has handed off to the filter.
        assertTrue(screen.isFinishing());
    }

    /**
     * PickPhotoActivity: the album leaves out the pictures of the draft named by "selected_count";
     * a picked picture is returned on confirm.
     */
    @Test
    public void pickPhoto() throws Exception {
        Jobs.newUser("picker");
        Context app = Jobs.app();
        mediaStore();
        // Two pictures in one album. The provider lists them from the end of PICTURES, so b.jpg
        // comes first.
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            File f = new File(app.getCacheDir(), name);
            writePicture(f);
            PICTURES.add(f);
        }
        // A saved draft already uses a.jpg; passing its local id as selected_count hides that
        // picture.
        Diaries.Diary draft = Diaries.Diary.buildDraft();
        Diaries.DiaryImage used = new Diaries.DiaryImage();
        used.local_src_image_url = PICTURES.get(0).getPath();
        draft.images.add(used);
        DiaryDraftRepository.getInstance(app).saveDraft(draft);
        PickPhotoActivity forDraft = Robolectric.buildActivity(PickPhotoActivity.class,
                new Intent(app, PickPhotoActivity.class).putExtra("selected_count", draft.local_id)).setup().get();
        // albumSize reads the folder's count text, so "1" means a.jpg was left out.
        assertEquals("1", albumSize(forDraft));

        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class).setup().get();
        // Without the extra, both pictures are listed.
        assertEquals("2", albumSize(picker));
        // Opening the only folder switches the grid to its pictures.
        shadowOf((GridView) picker.findViewById(R.id.pics_list)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        GridView pictures = picker.findViewById(R.id.pics_list);
        // Grid position 0 is PICTURES[1] because the provider's query runs from the end of the
        // list. Clicking its pic view selects it.
        pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.pic).performClick();
        picker.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Only the one selected path is returned.
        assertArrayEquals(new String[] {PICTURES.get(1).getPath()}, shadowOf(picker).getResultIntent().getStringArrayExtra("selected_images"));
    }

    private static String albumSize(PickPhotoActivity picker) {
        // The grid first shows folders. Exactly one is expected, because every provider row is in
        // bucket 1.
        GridView folders = picker.findViewById(R.id.pics_list);
        assertEquals(1, folders.getAdapter().getCount());
        // The count label is text, so it is compared as a string.
        return ((TextView) folders.getAdapter().getView(0, null, folders).findViewById(R.id.count)).getText().toString();
    }

    /**
     * TakePictureActivity: the back camera opens when the preview surface appears; the shutter
     * focuses and shoots, and the shot, cut square, becomes the draft picture at
     * "clip_photo_out_path" with the place it was given.
     */
    @Test
    public void takePicture() throws Exception {
        Jobs.newUser("photographer");
        mediaStore();
        // A back-facing camera at index 0 is registered so the screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Businesses.BusinessBasic place = nearestPlace();
        File out = new File(Jobs.app().getCacheDir(), "shot.jpg");
        // The picture is written to clip_photo_out_path, and the test reads it back from there.
        Intent start = new Intent(Jobs.app(), TakePictureActivity.class).putExtra("clip_photo_out_path", out.getPath())
                .putExtra("upload_diary_position", place);
        TakePictureActivity camera = Robolectric.buildActivity(TakePictureActivity.class, start).setup().get();
        SurfaceView preview = camera.findViewById(R.id.camera_preview_surface_view);
        // Called directly because no real surface is created; this is what opens the camera.
        camera.surfaceCreated(preview.getHolder());
        // The camera the screen opened is read from its private field so the test can drive its
        // callbacks.
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        camera.findViewById(R.id.take_picture).performClick();
        // The shutter first asks for focus, and reporting success lets the shot go ahead.
        shadowOf(device).invokeAutoFocusCallback(true, device);
        // The shot is 640 by 480. Cut square on the shorter side, it is saved as 480 by 480.
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(PHOTO);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera.onPictureTaken(jpeg.toByteArray(), device); // what the camera delivers after the shutter

        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertEquals(480, saved.getWidth());
        assertEquals(480, saved.getHeight());
        Intent filter = shadowOf(camera).getNextStartedActivity();
        Diaries.Diary draft = DiaryDraftRepository.getInstance(camera).getDiary(filter.getLongExtra("diary_record_id", 0));
        assertEquals(out.getPath(), draft.images.get(0).local_src_image_url);
        assertEquals(place.location.name, draft.location.name);
        assertTrue(camera.isFinishing());
    }

    /**
     * Each upload step is tried three times: a server that refuses every request sees the image
     * three times and then the diary three times; each time the draft ends failed, the diary with
     * the server's message.
     */
    @Test
    public void uploadTriesThreeTimes() throws Exception {
        Context app = Jobs.app();
        Jobs.newUser("retrier");
        Businesses.BusinessBasic place = nearestPlace();
        // Counts every request the server gets. It is atomic because the server handles requests
        // on its own thread.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free loopback port, and backlog 0 uses the system default.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request body is drained before the reply is written.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"state\":\"fail\",\"code\":500,\"result\":\"服务器忙\"}".getBytes(StandardCharsets.UTF_8);
            // Status 200 with a fail body, so the failure is signalled only by the JSON state, not
            // by the HTTP status.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        String host = CyverenWebAPI.HOST;
        try {
            CyverenWebAPI.HOST = "http://127.0.0.1:" + refusing.getAddress().getPort();
            File picture = new File(app.getCacheDir(), "retry.jpg");
            writePicture(picture);
            Diaries.Diary draft = Diaries.Diary.buildDraft();
            Diaries.DiaryImage image = new Diaries.DiaryImage();
            image.local_image_url = picture.getPath();
            image.local_src_image_url = picture.getPath();
            draft.images.add(image);
            draft.upload_state = UploadQueue.STATE_UPLOADING; // as publishing leaves it
            DiaryDraftRepository.getInstance(app).saveDraft(draft);

            // Only the image step is queued. The wait below treats the draft's appearance in
            // DiaryDraftShowRepository as the end of that step.
            UploadQueue.upload(new UploadDiaryImageTask(app, draft.local_id, picture.getPath()));
            Jobs.idleUntil(() -> DiaryDraftShowRepository.getInstance(app).getDiary(draft.local_id) != null);
            // Exactly three requests: the image is tried three times, and no diary request follows
            // because the image never went up.
            assertEquals(3, requests.get());
            assertEquals(UploadQueue.STATE_FAILED, DiaryDraftRepository.getInstance(app).getDiary(draft.local_id).upload_state);

            image.dish_image_url = "http://127.0.0.1:18766/img/1.jpg"; // the image is up; the diary step is left
            draft.location = place.location;
            DiaryDraftRepository.getInstance(app).saveDraft(draft);
            // The copy from the first round is removed so the next wait sees only the diary step's
            // result.
            DiaryDraftShowRepository.getInstance(app).deleteDraft(draft.local_id);
            requests.set(0);
            UploadQueue.upload(new UploadDiaryTask(app, draft.local_id));
            // The server's result text becomes the draft's upload_ex_msg.
            Jobs.idleUntil(() -> "服务器忙".equals(DiaryDraftShowRepository.getInstance(app).getDiary(draft.local_id).upload_ex_msg));
            assertEquals(3, requests.get());
            assertEquals(UploadQueue.STATE_FAILED, DiaryDraftShowRepository.getInstance(app).getDiary(draft.local_id).upload_state);
        } finally {
            CyverenWebAPI.HOST = host;
            // stop(0) closes the server without waiting for open exchanges.
            refusing.stop(0);
        }
    }

    /**
     * A draft's state survives a restart of its repositories: saved state reads back from new
     * instances, even while another instance is writing it; a screen's stale copy keeps the URL of
     * an image already uploaded; and an upload cut off by the restart shows as failed once the
     * launcher has run.
     */
    @Test
    public void draftStateSurvivesRestart() throws Exception {
        Context app = Jobs.app();
        Jobs.newUser("restarter");
        Diaries.Diary draft = Diaries.Diary.buildDraft();
        Diaries.Diary stale = Diaries.Diary.buildDraft(); // the same draft as a screen loaded it before the upload
        stale.local_id = draft.local_id;
        // The stale copy is marked uploading but has no image URL.
        stale.upload_state = UploadQueue.STATE_UPLOADING;
        for (Diaries.Diary d : new Diaries.Diary[] {draft, stale}) {
            Diaries.DiaryImage image = new Diaries.DiaryImage();
            image.local_image_url = "/sdcard/clip.jpg";
            image.name = "小笼包";
            d.images.add(image);
        }
        // Only the fresh copy carries the uploaded image URL.
        Diaries.DiaryImage image = draft.images.get(0);
        image.dish_image_url = "http://127.0.0.1:18766/img/1.jpg";
        draft.upload_state = UploadQueue.STATE_UPLOADING;
        // Saved to both repositories in the uploading state, as a publish in progress leaves it.
        DiaryDraftRepository.getInstance(app).saveDraft(draft);
        DiaryDraftShowRepository.getInstance(app).saveDraft(draft);

        // The draft is saved 200 times on another thread while this thread reads it back through
        // fresh getInstance calls.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                DiaryDraftRepository.getInstance(app).saveDraft(draft);
            }
        });
        writer.start();
        // Reads run until the writer stops, and every read during a save must still return the
        // dish name.
        while (writer.isAlive()) {
            assertEquals("小笼包", DiaryDraftRepository.getInstance(app).getDiary(draft.local_id).images.get(0).name);
        }

        // Saving the stale copy, which has no URL, must not wipe the URL already uploaded.
        DiaryDraftRepository.getInstance(app).saveDraft(stale);
        assertEquals(image.dish_image_url, DiaryDraftRepository.getInstance(app).getDiary(draft.local_id).images.get(0).dish_image_url);

        // Creating the launcher plays the restart, and uploads still marked uploading must turn
        // failed in both repositories.
        Robolectric.buildActivity(StartActivity.class).create();
        assertEquals(UploadQueue.STATE_FAILED, DiaryDraftRepository.getInstance(app).getDiary(draft.local_id).upload_state);
        assertEquals(UploadQueue.STATE_FAILED, DiaryDraftShowRepository.getInstance(app).getDiary(draft.local_id).upload_state);
    }

    private static Businesses.BusinessBasic nearestPlace() {
        // The first entry the city POI call returns; the tests use it as the place of their
        // drafts.
        return Jobs.call(WebAPI.locationsCityPOI(Jobs.app(), "", "1", 0, 0, 0, 1), Businesses.BusinessesBasic.class).businessesBasic.get(0);
    }

    /** The home list's upload row of the draft, or null. */
    private static UploadProgressBar row(MainActivity main, long localId) {
        // Searches the whole window, so the row is found on whichever page shows it.
        return row(main.getWindow().getDecorView(), localId);
    }

    private static UploadProgressBar failedRow(MainActivity main, long localId) {
        UploadProgressBar row = row(main, localId);
        // A row counts only when its status text equals the failed label. While tries remain, the
        // row exists but this returns null.
        return row != null && "上传失败".equals(((TextView) row.findViewById(R.id.v_upload_progressbar_status)).getText().toString()) ? row : null;
    }

    private static UploadProgressBar row(View view, long localId) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Only attached children are scanned, so a row scrolled out of view is not found.
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child i shows the item at firstVisiblePosition + i; with first visible 3, child
                // 0 shows item 3.
                Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                // Both the view type and the item's local id must match, because other rows hold
                // other items.
                if (list.getChildAt(i) instanceof UploadProgressBar && item instanceof Diaries.Diary && ((Diaries.Diary) item).local_id == localId) {
                    return (UploadProgressBar) list.getChildAt(i);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                UploadProgressBar row = row(((ViewGroup) view).getChildAt(i), localId);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Publishes a one-photo diary at place through the diary screen, as the restaurant's camera button starts it. */
    private static long publish(MainActivity main, Businesses.BusinessBasic place, String dish) throws Exception {
        // Named from the dish's hash so each diary gets its own file in the temp dir.
        File picture = new File(main.getTempDirPath(), dish.hashCode() + ".jpg");
        writePicture(picture);
        Intent start = new Intent();
        start.putExtra("upload_diary_position", place);
        // Enters the flow at the same point as the restaurant's camera button, skipping capture
        // and clip.
        main.goToUploadDiary(start, picture.getPath());
        PhotoFilterActivity filter = Jobs.open(PhotoFilterActivity.class, shadowOf(main).getNextStartedActivity());
        // Accepts the filter screen unchanged.
        filter.findViewById(R.id.ok).performClick();
        Intent record = shadowOf(filter).getNextStartedActivity();
        long localId = record.getLongExtra("diary_record_id", 0);
        RecordDiaryActivity recorder = Robolectric.buildActivity(RecordDiaryActivity.class, record).setup().get();
        ((EditText) recorder.findViewById(R.id.food_text)).setText(dish);
        recorder.findViewById(R.id.right_area).performClick();
        assertTrue(recorder.isFinishing());
        return localId;
    }

    /**
     * The device's media provider: it scans the file of a capture request's file uri before the
     * camera opens (answering with that file's uri) and lists the pictures in PICTURES as one
     * album.
     */
    static void mediaStore() {
        // Clearing here gives each test an empty album until it adds files.
        PICTURES.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registered under MediaStore.AUTHORITY, so the app's media requests reach
        // MediaStoreStandIn.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info);
    }

    /**
     * Read by the provider and filled by tests. It is static, so it outlives a test and is reset
     * only by mediaStore.
     */
    static final List<File> PICTURES = new ArrayList<>();

    /**
     * Content provider that answers queries from PICTURES and ignores every write.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any method name gets back the file uri of arg under EXTRA_STREAM; the method is not
            // checked.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the caller's projection, and a column the row map lacks gets null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Runs from the end of the list so later files come first: with a.jpg then b.jpg,
            // b.jpg is row 0 with _ID 2.
            for (int i = PICTURES.size() - 1; i >= 0; i--) {
                File f = PICTURES.get(i);
                // Every row is in bucket 1 named Camera, which makes the album screen show a
                // single folder.
                Map<String, Object> row = Map.of(MediaStore.Images.Media._ID, i + 1, MediaStore.Images.Media.DISPLAY_NAME, f.getName(),
                        MediaStore.Images.Media.BUCKET_ID, "1", MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera",
                        MediaStore.Images.Media.DATA, f.getPath(), MediaStore.Images.Media.SIZE, f.length(), MediaStore.Images.Media.TITLE, f.getName());
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    builder.add(row.get(column));
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts store nothing and return no uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }
    }

    static void writePicture(File file) throws Exception {
        // A 400 by 300 image filled with PHOTO, saved as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    private static int distance(int a, int b) {
        // Sum of the absolute red, green and blue differences, with alpha ignored. PHOTO
        // (200,120,40) against (170,120,40) gives 30, which does not pass the threshold in
        // recordDiary.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    private static void tap(View view) {
        // Down and up at (100,100), 10 ms apart; both events share the same down time, as a single
        // gesture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}

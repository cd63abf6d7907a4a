/*
 * Shows a diary's comments in a paged list and lets the user post new comments, reply to comments
 * and delete their own. initUI reads the diary and an optional reply target from the intent, wires
 * the list with a progress footer and an auto-load scroll listener, and requests the first page.
 * requsetComment fetches PAGE_SIZE comments from startPosition, appends them and advances the
 * offset, and it stops auto-loading once a short page arrives. Reply state lives in newCommentBean
 * and replyString: replyComment sets it, while postComment and addComment strip and clear it.
 * Every network callback posts its UI work to handler, and onDestroy cancels the three protocols
 * and drops pending handler tasks.
 */
package com.cyveren.yummydiary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.Comments;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;
import com.cyveren.yummydiary.widget.TextClickableSpan;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class AllCommentActivity extends BaseActivity {
    /**
     * A response with fewer than this many comments is treated as the last page.
     */
    private final int PAGE_SIZE = 100;
    private ArrayList<Comments.Comment> comments;
    private AutoLoadListScrollListener scrollListener;
    private PullToRefreshListView listView;
    private CommentAdatper adapter;
    private NetWorkView footer;
    private DiaryImageViewHolder imageViewHolder;
    private Protocol commentsProtocol;
    private Protocol addCommentProtocol;
    private Protocol deleteCommentProtocol;
    /**
     * Offset of the next page to fetch. It grows by PAGE_SIZE after each successful response: 0,
     * 100, 200 and so on.
     */
    private int startPosition = 0;
    /**
     * Comment being replied to; null means the next post is a top-level comment.
     */
    private Comments.Comment newCommentBean;
    private EditText commentText;
    private int diaryId;
    private Handler handler = new Handler();
    private String replyString = "";
    private Diaries.Diary diaryBean;

    /**
     * Gates the delayed keyboard popup. It can be turned off by the "can_show_keyboard" extra, and
     * replyComment always turns it back on.
     */
    private boolean canShowKeyboard = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_allcomment);
        imageViewHolder = new DiaryImageViewHolder(getApplicationContext());

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("can_show_keyboard")) {
            canShowKeyboard = b.getBoolean("can_show_keyboard");
        }

        initUI();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);
        TextView titleTextView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        titleTextView.setText("全部评论");
        titleBar.addLeftView(titleTextView);
        // The keyboard is hidden first and finish runs 500 ms later through handler; onDestroy
        // clears any handler tasks still pending.
        titleBar.showBackView(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Common.hideKeyboard(context, commentText);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 500);
            }
        });

        commentText = (EditText) this.findViewById(R.id.bar_comment_edit);
        commentText.setTextSize(14);
        commentText.setHint("添加评论");

        this.findViewById(R.id.bar_comment_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                postComment();
            }
        });

        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("reply_comment")) {
                // An optional comment to reply to on open; it is applied after the first page
                // loads.
                newCommentBean = (Comments.Comment) b.getSerializable("reply_comment");
            }

            // The diary passed in is copied into diaryBean, and its diary_id becomes diaryId for
            // the fetch and add calls.
            Diaries.DiaryBasic db = (Diaries.DiaryBasic) b.getSerializable("diary_detail");

            if (diaryBean == null)
                diaryBean = new Diaries.Diary();

            db.cloneTo(diaryBean);

            diaryId = diaryBean.diary_id;
        }

        // Fetches the next page when the list scrolls near its end, while enabled via setFlag.
        scrollListener = new AutoLoadListScrollListener() {
            public void request() {
                requsetComment();
            }
        };
        footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
        listView = (PullToRefreshListView) this.findViewById(R.id.a_allcomment_ListView);
        comments = new ArrayList<Comments.Comment>();
        adapter = new CommentAdatper();
        // The footer is added before setAdapter so the list wraps the adapter with footer support.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.setAutoLoadListScrollListener(scrollListener);

        requsetComment();

    }

    /**
     * Reads the activity's comments list directly, so callers must call notifyDataSetChanged after
     * changing it.
     */
    private class CommentAdatper extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewholder;
            // Rows are recycled; the ViewHolder is stored in the row's tag so findViewById runs
            // once per inflated row.
            if (convertView == null) {

                convertView = LayoutInflater.from(current).inflate(R.layout.v_allcomment_list_item, parent, false);

                viewholder = new ViewHolder(convertView);

                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }

            final Comments.Comment bean = comments.get(position);
            // The bean is stored as the tag so that intentActivity can read the user id from the
            // clicked view.
            viewholder.imageView.setTag(bean);
            if (!Tools.isEmptyString(bean.user.user_photo)) {
                imageViewHolder.request(viewholder.imageView, R.drawable.default_user_photo, bean.user.user_photo);
            } else {
                viewholder.imageView.setImageResource(R.drawable.default_user_photo);
            }
            StringBuilder sb = new StringBuilder(bean.user.nick + ": " + bean.content);
            viewholder.nick.setText(sb.toString());
            viewholder.nick.setTag(bean);
            // The span is built over "nick: content". Text matching the name pattern is coloured
            // red and opens that user's profile, while text matching the comment pattern starts a
            // reply to this comment.
            SpannableString spStr = new SpannableString(viewholder.nick.getText().toString());
            TextClickableSpan.setKeywordClickable(viewholder.nick, spStr, TextClickableSpan.getNamePattern(),
                    new TextClickableSpan(new TextClickableSpan.OnTextViewClickListener() {
                        // 设置点击文体部分样式
                        @Override
                        public void setStyle(TextPaint ds) {

                            ds.setColor(getResources().getColor(R.color.text_red));
                        }

                        @Override
                        public void click(View v) {

                            intentActivity(v);
                        }
                    }));
            TextClickableSpan.setKeywordClickable(viewholder.nick, spStr, TextClickableSpan.getCommentPattern(),
                    new TextClickableSpan(new TextClickableSpan.OnTextViewClickListener() {
                        // 设置点击文体部分样式
                        @Override
                        public void setStyle(TextPaint ds) {
                        }

                        @Override
                        public void click(View v) {
                            replyComment(bean);
                        }
                    }));
            viewholder.date.setText(Common.getRelativeTime(bean.time));
            viewholder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    intentActivity(v);
                }
            });
            viewholder.commentContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Prefills "@nick " in the edit box; replyComment then sets the same text
                    // along with the reply state.
                    commentText.setText("@" + bean.user.nick + " ");
                    replyComment(bean);
                }
            });
            // Own comments get "回复" and "删除" (reply and delete). The exception is row 0 when the
            // diary has a non-empty description, which gets only reply. Other users' comments, and
            // every row when logged out, get only reply.
            if (UserInfo.getInstance(App.app.getApplicationContext()).hasLogin()) {
                if (UserInfo.getInstance(App.app.getApplicationContext()).userid.equals("" + bean.user.user_id)) {
                    if (!Tools.isEmptyString(diaryBean.description) && position == 0) {
                        String[] menuItem1 = { "回复" };
                        viewholder.commentContainer.setOnLongClickListener(new OnCommentLongClickListener(bean, menuItem1));
                    } else {
                        String[] menuItem = { "回复", "删除" };
                        viewholder.commentContainer.setOnLongClickListener(new OnCommentLongClickListener(bean, menuItem));
                    }
                } else {
                    String[] menuItem = { "回复" };
                    viewholder.commentContainer.setOnLongClickListener(new OnCommentLongClickListener(bean, menuItem));
                }
            } else {
                String[] menuItem = { "回复" };
                viewholder.commentContainer.setOnLongClickListener(new OnCommentLongClickListener(bean, menuItem));
            }
            return convertView;
        }

        private class ViewHolder {
            View commentContainer;
            TextView nick;
            TextView date;
            ImageView imageView;

            ViewHolder(View convertView) {
                commentContainer = convertView.findViewById(R.id.comment_item_root);
                nick = (TextView) convertView.findViewById(R.id.nick);
                date = (TextView) convertView.findViewById(R.id.comment_listitem_content);
                imageView = (ImageView) convertView.findViewById(R.id.user_photo);
            }
        }

    }

    /**
     * Releases the image loader's resources whenever the activity leaves the screen.
     */
    public void onStop() {
        super.onStop();
        imageViewHolder.free();
    }

    @Override
    protected void onDestroy() {
        // Cancels any request still in flight so that its callbacks do no further work after the
        // activity is gone.
        super.onDestroy();

        if (commentsProtocol != null) {
            commentsProtocol.cancel();
            commentsProtocol = null;
        }

        if (addCommentProtocol != null) {
            addCommentProtocol.cancel();
            addCommentProtocol = null;
        }

        if (deleteCommentProtocol != null) {
            deleteCommentProtocol.cancel();
            deleteCommentProtocol = null;
        }

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts a page request, cancelling any earlier one so that only one fetch runs at a time.
     */
    private void requsetComment() {

        if (commentsProtocol != null) {
            commentsProtocol.cancel();
            commentsProtocol = null;
        }

        footer.showProgress();

        commentsProtocol = WebAPI.getDiaryComments(App.app.getApplicationContext(), diaryId, startPosition, PAGE_SIZE);
        commentsProtocol.startTrans(new Protocol.OnJsonProtocolResult(Comments.class) {

            @Override
            public void onResult(final Bean o) {

                handler.post(new Runnable() {

                    public void run() {
                        try {
                            Comments cmm = (Comments) o;
                            ArrayList<Comments.Comment> newLists = cmm.comments;

                            // The offset is advanced before the rest of the handling, so after the
                            // first page it equals PAGE_SIZE. The reply check below relies on
                            // this.
                            startPosition += PAGE_SIZE;

                            Logger.e("dou_guo", "===>>" + newLists.size());

                            comments.addAll(newLists);
                            // For example, a page of 37 removes the footer and disables auto-load,
                            // while a full page of 100 keeps both.
                            if (newLists.size() != PAGE_SIZE) {
                                listView.removeFooterView(footer);
                                scrollListener.setFlag(false);
                            } else {
                                scrollListener.setFlag(true);
                            }

                            // Runs after every page. A reply target taken from "reply_comment" is
                            // applied after the first page only.
                            if (newCommentBean != null && startPosition == PAGE_SIZE)
                                replyComment(newCommentBean);
                            else
                                showKeyboard();
                        } catch (Exception e) {
                            Logger.w(e);
                        } finally {
                            // The adapter is refreshed even if parsing or the reply handling
                            // throws.
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                if (comments == null) {
                    comments = new ArrayList<Comments.Comment>();
                }
                handler.post(new Runnable() {

                    public void run() {
                        try {
                            listView.removeFooterView(footer);

                            adapter.notifyDataSetChanged();
                            // An IO error only shows a toast and keeps the list. Any other error
                            // with nothing loaded shows a toast and closes the screen.
                            if (e instanceof IOException) {
                                Toast.makeText(App.app.getApplicationContext(), R.string.IOExceptionPoint, Toast.LENGTH_SHORT).show();
                            } else if (comments.size() == 0) {
                                Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e2) {
                            Logger.w(e2);
                        }
                    }
                });
            }
        });
    }

    /**
     * Validates the edit box text and sends it, removing any reply prefix first.
     */
    private void postComment() {

        String content = commentText.getEditableText().toString();
        if (!Tools.isEmptyString(replyString)) {
            // Pattern.quote makes the nick match literally, so "@Ann hello" becomes "hello" even
            // if the nick contains regex symbols.
            content = content.replaceFirst(Pattern.quote(replyString), "");
        }
        // Text that is empty after the prefix is removed and trimmed is rejected with a toast.
        if (Tools.isEmptyString(content.trim())) {
            Toast.makeText(context, "请输入评论内容", Toast.LENGTH_SHORT).show();
        } else {
            // If the user erased the leading "@", the reply state is dropped and the text goes out
            // as a top-level comment.
            if (!commentText.getText().toString().startsWith("@")) {
                newCommentBean = null;
                replyString = "";
            }

            addComment(content);
        }
    }

    private void addComment(final String text) {

        Common.showProgress(context, false);

        // All three ids are 0 when not replying.
        int commentUserid = newCommentBean == null ? 0 : newCommentBean.user.user_id;
        int commentid = newCommentBean == null ? 0 : newCommentBean.id;
        int parentid = newCommentBean == null ? 0 : newCommentBean.parent_id;

        // Replying to a top-level comment uses its own id as the parent. For example, replying to
        // comment 42 sends reply 42 and parent 42, while replying to comment 57 (whose parent_id
        // is 42) sends 57 and 42.
        if (parentid == 0 && commentid != 0) {
            parentid = commentid;
        }

        if (addCommentProtocol != null) {
            addCommentProtocol.cancel();
            addCommentProtocol = null;
        }

        Logger.e("WGW", "addComment text>>:" + text);
        Logger.e("WGW", "addComment replyId>>:" + commentid);
        Logger.e("WGW", "addComment parentId>>:" + parentid);
        Logger.e("WGW", "addComment diaryId>>:" + diaryId);
        Logger.e("WGW", "addComment userid>>:" + UserInfo.getInstance(context).userid);
        Logger.e("WGW", "addComment commentUserId>>:" + commentUserid);

        addCommentProtocol = WebAPI.getAddComment(context, commentid, parentid, diaryId,
                UserInfo.getInstance(context).userid, text, commentUserid + "");
        addCommentProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

            @Override
            public void onResult(Bean o) {
                // On success a local copy is built from the signed-in user's profile instead of
                // being reloaded from the server; parseInt expects a numeric userid.
                final Comments.Comment comment = new Comments.Comment();
                comment.user = new Users.UserBasic();
                comment.user.user_id = Integer.parseInt(UserInfo.getInstance(context).userid);
                comment.user.nick = UserInfo.getInstance(context).nick;
                comment.user.user_photo = UserInfo.getInstance(context).userPhoto;
                comment.user.verified = UserInfo.getInstance(context).verified;

                // The prefix is restored so the new row reads "@nick text". replyString is read
                // here before the posted task clears it.
                comment.content = replyString + text;

                // The time is stamped locally in the same text form that getRelativeTime receives
                // for server comments.
                comment.time = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();

                SocialHelper.syncDiaryComment(context, diaryBean, comment);

                handler.post(new Runnable() {

                    public void run() {
                        try {
                            commentText.setText("");
                            newCommentBean = null;
                            replyString = "";
                            // The new comment goes to the top of the list at index 0.
                            comments.add(0, comment);
                            adapter.notifyDataSetChanged();
                            Common.dismissProgress();
                            Common.hideKeyboard(AllCommentActivity.this, commentText);
                            Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception e) {

                handler.post(new Runnable() {

                    public void run() {
                        if (e instanceof IOException) {

                        }
                        try {
                            Common.dismissProgress();
                            if (e instanceof IOException) {
                                Toast.makeText(App.app.getApplicationContext(), R.string.IOExceptionPoint, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e2) {
                            Logger.w(e2);
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes a comment on the server. On success it removes that same object from the list,
     * unless the activity has been destroyed in the meantime.
     */
    private void deleteComment(final Comments.Comment comment) {
        Common.showProgress(current, false);
        if (deleteCommentProtocol != null) {
            deleteCommentProtocol.cancel();
            deleteCommentProtocol = null;
        }

        deleteCommentProtocol = WebAPI.getDeleteComment(App.app.getApplicationContext(),
                UserInfo.getInstance(App.app.getApplicationContext()).userid, comment.id);
        deleteCommentProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

            @Override
            public void onResult(Bean o) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                comments.remove(comment);
                                adapter.notifyDataSetChanged();
                                Common.dismissProgress();
                                Toast.makeText(App.app.getApplicationContext(), "删除评论成功", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                Common.dismissProgress();
                                Toast.makeText(App.app.getApplicationContext(), "删除评论失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }
        });
    }

    public void replyComment(Comments.Comment comment) {
        newCommentBean = comment;
        replyString = "@" + comment.user.nick + " ";
        commentText.setText(replyString);
        commentText.setSelection(replyString.length());
        canShowKeyboard = true;
        showKeyboard();
    }

    /**
     * The 500 ms delay means canShowKeyboard is checked when the task runs, not when it is
     * scheduled.
     */
    private void showKeyboard() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (canShowKeyboard)
                    Common.showKeyboard(commentText);
            }
        }, 500);
    }

    /**
     * The clicked view's tag must hold a Comments.Comment, as set in getView.
     */
    private void intentActivity(View v) {
        Intent i = new Intent(App.app, UserInfoActivity.class);
        i.putExtra("user_id", ((Comments.Comment) v.getTag()).user.user_id);
        startActivity(i);
    }

    /**
     * Shows the given menu on a long press. Item 0 replies and item 1 deletes, so a one-item menu
     * can only reply.
     */
    private class OnCommentLongClickListener implements View.OnLongClickListener {

        private Comments.Comment comment;
        private String[] menuItem;

        public OnCommentLongClickListener(Comments.Comment comment, String[] menuItem) {
            this.comment = comment;
            this.menuItem = menuItem;
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                new AlertDialog.Builder(current).setTitle("").setItems(menuItem, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (which == 0) {
                                AllCommentActivity.this.replyComment(comment);
                            } else if (which == 1) {
                                AllCommentActivity.this.deleteComment(comment);
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                }).show();
            } catch (Exception e) {
                Logger.w(e);
            }
            // Returning true consumes the long press, so a normal click does not also fire.
            return true;
        }

    }
}

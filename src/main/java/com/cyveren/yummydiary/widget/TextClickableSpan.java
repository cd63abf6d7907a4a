/*
 * Makes parts of a TextView's text tappable. A ClickableSpan hands both its click and its paint
 * styling to a listener, and static helpers run a regex over a SpannableString, attach the span at
 * each match, set the text and install a shared movement method that turns taps into span clicks.
 * The comment variant first estimates, from the text size and screen width, how many characters
 * fit in about two lines, and can end the span short of that point. A full-width to half-width
 * converter and a three-ASCII-letter check are also provided.
 */
package com.cyveren.yummydiary.widget;

import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyveren.lib.util.Device;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.common.Common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance forwards onClick and updateDrawState to the listener given at construction, so the
 * listener decides both the action and the paint, such as colour and underline, of the spanned
 * text.
 */
public class TextClickableSpan extends ClickableSpan {

    private OnTextViewClickListener mListener;

    public TextClickableSpan(OnTextViewClickListener listner) {
        mListener = listner;
    }

    /**
     * .+ is greedy and . stops at line breaks, so on a line with several colons the match runs to
     * the last colon: in "Ann: hi: there" it is "Ann: hi:".
     */
    private final static String stirngNamePattern = ".+:";

    /**
     * Matches from the first space on a line to the end of that line; in "Ann: hi" that is " hi".
     */
    private final static String stirngCommentPattern = " .+";

    public static Pattern getNamePattern() {
        return Pattern.compile(stirngNamePattern);
    }

    public static Pattern getCommentPattern() {
        return Pattern.compile(stirngCommentPattern);
    }

    @Override
    public void onClick(View widget) {
        mListener.click(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        mListener.setStyle(ds);
    }

    public interface OnTextViewClickListener {
        void click(View widget);

        void setStyle(TextPaint ds);
    }

    /**
     * Maps the ideographic space U+3000 to an ASCII space, and each character from U+FF01 to
     * U+FF5E to its ASCII form by subtracting 65248 (0xFEE0). For example, full-width A at U+FF21
     * (65313) becomes 65, 'A'. Other characters pass through unchanged.
     */
    public static String ToDBC(String input) {
        char c[] = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 65248);

            }
        }
        return new String(c);
    }

    /**
     * Exclusive ends keep text typed next to the span out of it. The text is re-set and the shared
     * movement method installed, because without a movement method taps would not reach the span.
     */
    public static void setClickTextView(TextView textView, SpannableString ss, int start, int end,
            ClickableSpan cs) {
        ss.setSpan(cs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        textView.setMovementMethod(MyLinkMovementMethod.getInstance());

    }

    /**
     * Each match is located again with indexOf, which gives its first occurrence, so a matched
     * string that appears twice yields the same range both times. The same cs object is set for
     * every match, and setSpan moves a span already attached, so the last call decides where it
     * ends up; each call also re-sets the TextView text.
     */
    public static void setKeywordClickable(TextView textView, SpannableString support,
            Pattern pattern, ClickableSpan cs) {

        try {
            Matcher matcher = pattern.matcher(support.toString());
            while (matcher.find()) {
                String key = matcher.group();
                // Skips zero-length matches, which a pattern such as a* can produce, since they
                // give no text to click.
                if ("".equals(key))
                    continue;
                int start = support.toString().indexOf(key);
                int end = start + key.length();
                setClickTextView(textView, support, start, end, cs);

            }

        } catch (Exception e) {
        }

    }

    public static int maxCount = 0;

    /**
     * True when the string contains a run of three ASCII letters in a row, as in "abc1" but not
     * "ab1c"; letters outside A–Z and a–z do not count.
     */
    public static boolean isEnChar(String strName) {

        String regEx = "[a-zA-Z]{3}";

        Pattern pat = Pattern.compile(regEx);

        Matcher mat = pat.matcher(strName);

        return mat.find();
    }

    // Estimates how many characters fit into roughly two lines of the screen width.
    public static int[] getCount(TextView v, String content) {
        // count[0] ends as the number of characters whose running width stays within one text size
        // past the first line; count[1] is the number counted up to the stop near the end of the
        // second line.
        int[] count = new int[2];
        count[0] = -1;
        // Widths are estimated from the text size rather than measured glyph by glyph.
        int textsize = (int) v.getPaint().getTextSize();
        int chinesecount = 0;
        int englishcount = 0;
        int len = (int) v.getPaint().measureText(content);
        // Twice the screen width less 10dp of margin on each side, i.e. the width of two lines.
        int DISPLAY_WIDHT = (Device.getInstance(App.app).getDisplayMetrics().widthPixels - Common.dp2Px(App.app, 10.0F) * 2) * 2;
        int templenth = 0;
        char[] c = content.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] >= 0x4E00 && c[i] <= 0X9FA5 || c[i] >= 0xF900 && c[i] <= 0XFA2D) {
                templenth += textsize;
                chinesecount++;
            } else {
                if (c[i] == 'l' || c[i] == 'j' || c[i] == 'i' || c[i] == 'I')
                    templenth += textsize / 3;
                else
                    templenth += textsize / 2;
                englishcount++;
            }

            // Example: with text size 40 and a two-line width of 2040, an all-ideograph text keeps
            // updating count[0] while the width is at most 1020 + 40, so count[0] is 26, and the
            // loop stops at 50 characters (2000 px).
            if (templenth - DISPLAY_WIDHT / 2 <= textsize)
                count[0] = englishcount + chinesecount;
            // Stops once the estimate is within one text size of two full lines, except on the
            // last character, so a text that just fits is counted to its end.
            if (templenth >= DISPLAY_WIDHT - textsize && i < c.length - 1) {
                break;
            }

            // This can only hold on the last character, because an earlier one that pushes the
            // estimate this far has already broken out; the last character is then dropped from
            // count[1].
            if (DISPLAY_WIDHT - templenth < textsize)
                chinesecount--;
        }
        count[1] = englishcount + chinesecount;
        return count;
    }

    /**
     * The width estimate uses displayedContent, while start, end and the cut point index into ss.
     * Example: with ss of 80 characters, count[1] of 50 and start 5, the span covers 5 to 47.
     */
    public static void setClickCommentView(TextView textView, String displayedContent,
            SpannableString ss, int start, int end, ClickableSpan cs) {
        int[] count = getCount(textView, displayedContent);
        // When the text is longer than the two-line estimate, the span stops three characters
        // before count[1], provided that lies after start.
        ss.setSpan(cs, start, ss.length() > count[1] && count[1] - 3 > start ? count[1] - 3 : end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setTextColor(Color.BLACK);
        textView.setText(ss);
        textView.setMovementMethod(MyLinkMovementMethod.getInstance());

    }

    /**
     * Same search as setKeywordClickable, but each match goes through setClickCommentView so its
     * span may be cut near the two-line estimate; getCount runs again for every match.
     */
    public static void setCommentClickable(TextView textView, String displayedContent,
            SpannableString support, Pattern pattern, ClickableSpan cs) {

        try {
            Matcher matcher = pattern.matcher(support.toString());
            while (matcher.find()) {
                String key = matcher.group();
                if ("".equals(key))
                    continue;
                int start = support.toString().indexOf(key);
                int end = start + key.length();
                setClickCommentView(textView, displayedContent, support, start, end, cs);

            }

        } catch (Exception e) {
        }

    }

    /**
     * Created on first use and shared by every TextView these helpers touch; it holds no per-view
     * state.
     */
    public static class MyLinkMovementMethod extends LinkMovementMethod {
        private static MyLinkMovementMethod sInstance;

        public static MyLinkMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new MyLinkMovementMethod();
            }

            return sInstance;
        }

        @Override
        public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
            return super.onKeyDown(widget, buffer, keyCode, event);
        }

        /**
         * Handles only ACTION_DOWN and ACTION_UP; every other action, including moves, returns
         * false without reaching the base class.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point into layout coordinates by removing padding and adding
                // the scroll offset, so the line and character under the finger can be looked up.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Gets the spans covering that one offset; when several do, only the first in the
                // array is clicked.
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

                if (links.length != 0) {
                    // DOWN is consumed as well, so the view keeps getting the gesture, but onClick
                    // fires only on UP.
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    }

                    return true;
                } else {
                    // A touch outside any span clears the selection.
                    Selection.removeSelection(buffer);
                }
            }

            return false;
        }
    }

}

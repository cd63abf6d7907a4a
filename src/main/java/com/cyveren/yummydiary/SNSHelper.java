/*
 * Builds the invitation text: a fixed opening, the app name in a form chosen by the SNS type, a
 * fixed slogan, then the download-URL string resource with url appended.
 */
package com.cyveren.yummydiary;

public class SNSHelper {

    public static final int TYPE_SNS_WEIBO = 0;
    public static final int TYPE_SNS_RENREN = 1;
    public static final int TYPE_SNS_MESSAGE = 2;

    /**
     * An unknown type adds no name; surrounding whitespace is trimmed from the result.
     */
    public static String buildInviteSentence(int type, String url) {
        StringBuilder sb = new StringBuilder();
        sb.append("我在用");
        switch (type) {
            case TYPE_SNS_WEIBO:
                sb.append("@写食派 ");
                break;
            case TYPE_SNS_RENREN:
            case TYPE_SNS_MESSAGE:
                sb.append("“写食派”");
                break;
        }
        sb.append("APP，成为写食派，感受饭有引力！一起来吧～下载地址：")
                .append(App.app.getResources().getString(R.string.download_url))
                .append(url);
        return sb.toString().trim();
    }

}

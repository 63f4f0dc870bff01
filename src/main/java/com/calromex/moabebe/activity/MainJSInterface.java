/*
 * Acts as the JavaScript bridge a WebView calls to open native screens, an external browser, Ultra
 * video and photo viewers or downloads, SNS sharing and toasts. The activity and WebView are
 * handed in at construction, and the activity must be a BaseActivity because every toast goes
 * through that cast. Ultra downloads need free space and storage permission. When permission is
 * missing, the request is kept in the three pending fields, and onRequestPermissionsResult replays
 * it through openUltra after a grant. Each completed download path resets those fields to -1, -1
 * and null, so a later grant does not start it again.
 */
package com.calromex.moabebe.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calromex.moabebe.R;
import com.calromex.moabebe.util.DialogUtil;
import com.calromex.moabebe.util.FileDownloader;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.GAManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PermissionUtil;
import com.calromex.moabebe.util.ShareSNS;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class MainJSInterface {
    private static final String TAG = "MainJSInterface";
    /**
     * Request held back while storage permission is asked for; a type code of -1 is what
     * onRequestPermissionsResult reads as nothing waiting.
     */
    int pendingTypeCode;
    int pendingViewType;
    String pendingUrl;
    private WebView webView;
    private Activity activity;

    public MainJSInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Saves an Ultra video into the gallery folder under the URL's file name. It reuses the
     * app-private copy in getUltraDirPath when one exists, and otherwise downloads the URL
     * straight to the gallery file.
     */
    private void downloadUltraVideo(String url) {
        final String fileName = getFileName(url);

        final File finalFile = new File(FileManager.getInstance().getUltraDirPathForGallery(), fileName);
        final File downFile = new File(FileManager.getInstance().getUltraDirPath(activity), fileName);

        // When the app copy exists the network is skipped: the copy goes to the gallery only if
        // the gallery file is missing, and the completion toast shows in both cases.
        if (downFile.exists()) {
            if (!finalFile.exists()) {
                FileManager.getInstance().copyFile(downFile, finalFile);

                // The media scanner broadcast lets the gallery index the copied file; without it
                // the copy may not show up there.
                Uri uri = Uri.fromFile(finalFile);
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                activity.sendBroadcast(scanFileIntent);
            }
            ((BaseActivity) activity).showToast(R.string.msg_download_complete);
        } else {
            FileDownloader downloader = new FileDownloader(activity);
            // The completion toast appears only when the downloader reports success; a failed
            // download shows nothing.
            downloader.setListener(new FileDownloader.FileDownloadListener() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        ((BaseActivity) activity).showToast(R.string.msg_download_complete);
                    }
                }
            });
            downloader.download(url, finalFile);
        }
        // Clearing the pending request here keeps a later permission grant from starting this
        // download a second time.
        pendingTypeCode = -1;
        pendingViewType = -1;
        pendingUrl = null;
    }

    /**
     * Returns the last segment of the URL's path, with query and fragment dropped. For example, a
     * URL whose path is /a/b/clip.mp4 gives clip.mp4, and /a/b/ gives b because split drops
     * trailing empty strings. A malformed URL returns null.
     */
    public String getFileName(String url) {
        URL extUrl = null;
        try {
            extUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        String path = extUrl.getPath();
        String[] arPath = path.split("/");
        return arPath[arPath.length - 1];
    }

    /**
     * Only the storage request code is handled, and only the first grant result decides; an empty
     * result array counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingTypeCode != -1) {
                        // Replays the saved call, so the space and permission checks run again
                        // before anything downloads.
                        openUltra(pendingTypeCode, pendingViewType, pendingUrl);
                    }
                }
                break;

        }

    }

    /**
     * 이동할 액티비티. 100-편지쓰기,101-설정 잠금,103-음악듣기
     *
     * @param code 화면 코드
     */
    @JavascriptInterface
    public void openActivity(int code) {
        // Codes other than the three listed do nothing.
        switch (code) {
            case 100:
                Intent intent = new Intent(activity, BabyLetterActivity.class);
                activity.startActivity(intent);
                break;
            case 101:
                Intent setIntent = new Intent(activity, SettingsLockActivity.class);
                activity.startActivity(setIntent);
                // Passing 0, 0 turns off the transition animation for the settings lock screen.
                activity.overridePendingTransition(0, 0);
                break;
            case 103:
                // With no break this case runs into default, which only breaks, so the effect is
                // the same.
                activity.startActivity(new Intent(activity, MusicListActivity.class));
            default:
                break;
        }
    }

    /**
     * 브라우저를 연다
     *
     * @param url 열 주소
     */
    @JavascriptInterface
    public void openBrowser(String url) {
        // The system picks the app that handles the parsed URI; if no app can, startActivity
        // throws ActivityNotFoundException.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    /**
     * @param typeCode  0-Video, 1-Photo
     * @param viewType  0-스테이밍, 1-다운로드
     * @param videoUrl  비디오 URL주소
     */
    @JavascriptInterface
    public void openUltra
    (int typeCode, int viewType, final String videoUrl) {
        LogUtil.e("Interface", "openUltra typeCode : " + typeCode + ", viewType : " + viewType + ", url : " + videoUrl);
        // Only type codes 0 and 1 are handled; any other type code does nothing.
        if (typeCode == 0) {
            if (viewType == 0) {
                // Streaming still needs FREE_SPACE_ULTRA of free space before the player starts.
                // The player receives the type code and URL as extras.
                if (!FileManager.getInstance().validationSpace(false, FileManager.FREE_SPACE_ULTRA)) {
                    ((BaseActivity) activity).showToast(R.string.msg_no_space_ultra_play);
                } else {
                    Intent playerIntent = new Intent(activity, UltraPlayerActivity.class);
                    playerIntent.putExtra("EXTRA_TYPE", typeCode);
                    playerIntent.putExtra("EXTRA_VIDEO_URL", videoUrl);
                    activity.startActivity(playerIntent);
                }
            } else {
                // A video download passes three gates in order: free space, then storage
                // permission, then a confirmation dialog whose OK starts downloadUltraVideo.
                if (!FileManager.getInstance().validationSpace(false, FileManager.FREE_SPACE_ULTRA)) {
                    ((BaseActivity) activity).showToast(R.string.msg_no_space_ultra);
                } else if (!PermissionUtil.validateStorage(activity, true)) {
                    // The request is saved before asking, so onRequestPermissionsResult can replay
                    // it once permission is granted; the dialog's OK calls validateStorage again
                    // with false.
                    pendingTypeCode = typeCode;
                    pendingViewType = viewType;
                    pendingUrl = videoUrl;
                    LogUtil.d(TAG, "Permission Denied");
                    DialogUtil.showOkDialog(activity,
                            R.string.msg_require_permission_download,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PermissionUtil.validateStorage(activity, false);
                                }
                            });
                } else {
                    DialogUtil.showOkDialog(activity,
                            R.string.text_ultra_download_title,
                            R.string.msg_download_begin,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadUltraVideo(videoUrl);
                                }
                            });

                }
            }
        } else if (typeCode == 1) {
            // Viewing a photo opens the viewer at once, with no space or permission check, and
            // passes the URL under the ultra_url extra.
            if (viewType == 0) {
                Intent photoIntent = new Intent(activity, UltraPhotoActivity.class);
                photoIntent.putExtra("ultra_url", videoUrl);
                activity.startActivity(photoIntent);
            } else {
                if (!FileManager.getInstance().validationSpace(false, FileManager.FREE_SPACE_ULTRA)) {
                    ((BaseActivity) activity).showToast(R.string.msg_no_space_ultra);
                } else {
                    if (!PermissionUtil.validateStorage(activity, true)) {
                        pendingTypeCode = typeCode;
                        pendingViewType = viewType;
                        pendingUrl = videoUrl;
                        LogUtil.d(TAG, "Permission Denied");
                        DialogUtil.showOkDialog(activity,
                                R.string.msg_require_permission_download,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PermissionUtil.validateStorage(activity, false);
                                    }
                                });
                    } else {
                        // A photo download repeats downloadUltraVideo's steps inline, but without
                        // a confirmation dialog and with the photo completion message.
                        final String fileName = getFileName(videoUrl);

                        final File finalFile = new File(FileManager.getInstance().getUltraDirPathForGallery(), fileName);
                        final File downFile = new File(FileManager.getInstance().getUltraDirPath(activity), fileName);

                        if (downFile.exists()) {
                            if (!finalFile.exists()) {
                                FileManager.getInstance().copyFile(downFile, finalFile);

                                Uri uri = Uri.fromFile(finalFile);
                                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                activity.sendBroadcast(scanFileIntent);
                            }
                            ((BaseActivity) activity).showToast(R.string.msg_download_complete_photo);
                        } else {
                            FileDownloader downloader = new FileDownloader(activity);
                            downloader.setListener(new FileDownloader.FileDownloadListener() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        ((BaseActivity) activity).showToast(R.string.msg_download_complete_photo);
                                    }
                                }
                            });
                            downloader.download(videoUrl, finalFile);
                        }
                        // As in downloadUltraVideo, clearing the pending request stops a later
                        // grant from repeating this download.
                        pendingTypeCode = -1;
                        pendingViewType = -1;
                        pendingUrl = null;
                    }
                }
            }
        }
    }

    /**
     * @param typeCode    타입코드. 1-Ultra,2-Grown,그 외-기본
     * @param networkCode sns코드. 100-카카오톡링크,101-라인,102-페이스북,103-카카오스토리,104-SMS,105-클립보드
     * @param url         Web페이지 Url
     */
    @JavascriptInterface
    public void shareSNS(int typeCode, int networkCode, String url) {
        LogUtil.d(TAG, "shareSNS(int, int, String), pageCode : " + typeCode + ", typeCode : " + networkCode + ", param : " + url);

        // The page type changes only the analytics action. Note and grown pages get their own
        // action, while main and unknown types keep the generic share action.
        int actionType = R.string.ga_action_share;
        switch (typeCode) {
            case ShareSNS.PAGE_CODE_MAIN:
                break;
            case ShareSNS.PAGE_CODE_NOTE:
                actionType = R.string.ga_action_share_ultra;
                break;
            case ShareSNS.PAGE_CODE_GROWN:
                actionType = R.string.ga_action_share_grown;
                break;
            default:
                break;
        }
        // Each network code logs an analytics event and then hands off to ShareSNS with the same
        // type code and URL. Codes outside 100 to 105 neither log nor share.
        switch (networkCode) {
            case 100:
                GAManager.sendEvent(activity.getApplication(),
                        R.string.ga_category_main, actionType, R.string.ga_label_1_share_kakao_talk);
                ShareSNS.sendKakaoLink(activity, typeCode, url);
                break;
            case 101:
                GAManager.sendEvent(activity.getApplication(),
                        R.string.ga_category_main, actionType, R.string.ga_label_1_share_line);
                ShareSNS.sendLine(activity, typeCode, url);
                break;
            case 102:
                GAManager.sendEvent(activity.getApplication(),
                        R.string.ga_category_main, actionType, R.string.ga_label_1_share_facebook);
                ShareSNS.sendFacebook(activity, typeCode, url);
                break;
            case 103:
                GAManager.sendEvent(activity.getApplication(),
                        R.string.ga_category_main, actionType, R.string.ga_label_1_share_kakao_story);
                ShareSNS.sendKakaoStory(activity, typeCode, url);
                break;
            case 104:
                GAManager.sendEvent(activity.getApplication(),
                        R.string.ga_category_main, actionType, R.string.ga_label_1_share_sms);
                ShareSNS.sendSMS(activity, typeCode, url);
                break;
            case 105:
                GAManager.sendEvent(activity.getApplication(),
                        R.string.ga_category_main, actionType, R.string.ga_label_1_share_clipboard);
                ShareSNS.copyClipBoard(activity, typeCode, url);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the text from the page as a toast through BaseActivity.
     */
    @JavascriptInterface
    public void toast(String msg) {
        ((BaseActivity) activity).showToast(msg);
    }

}

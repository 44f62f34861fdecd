/*
 * Robolectric tests of the media screens: the downloaded list, the photo pager and the video
 * player, plus the way the main screen hands images to the pager. file places an empty file at the
 * path CryptoUtils derives from a URL, so a screen finds the media already downloaded. open builds
 * a screen from a JSON "data" extra and a "position" extra. Full-size answers reach a viewer only
 * through main.webBridge.onFullSizeReported, so those tests keep a MainActivity and a
 * ViewPagerActivity alive side by side. Popups and polling threads are checked through the window
 * manager shadow and thread stacks.
 */
package com.activity;

import static com.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.model.BrowserType;
import com.model.MediaItem;
import com.plus.fb.R;
import com.squareup.picasso.Picasso;
import com.util.AppUtils;
import com.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * isVideo picks the video variant of the path, which downloadedVideoPlaysFromItsLocalCopy
     * shows to be md5(url) + ".mp4" under CryptoUtils.getFolder(). The stream is closed at once,
     * so the file is empty, and the tests rely only on it existing at that path.
     */
    static String file(String url, boolean isVideo) throws Exception {
        String path = CryptoUtils.getDownloadedPath(url, isVideo);
        new FileOutputStream(path).close();
        return path;
    }

    /**
     * data may be a single MediaItem or a list of them, serialized with AppUtils.toJson. position
     * picks the starting page, and one second of looper time lets posted layout and loading work
     * run.
     */
    static <T extends Activity> T open(Class<T> screen, Object data, int position) {
        Intent intent = new Intent().putExtra("data", AppUtils.toJson(data)).putExtra("position", position);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Callers pass a null key and only set the path the viewer displays.
     */
    static MediaItem item(String key, String resizedPath) {
        MediaItem item = new MediaItem();
        item.key = key;
        item.resizedPath = resizedPath;
        return item;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadedPhotoAndVideoAreListedAndOpenFromATap() throws Exception {
        // The two files give the downloaded screen one photo and one video to list.
        String photo = file("https://x.fbcdn.net/p.jpg", false);
        String video = file("https://x.fbcdn.net/v.mp4", true);
        DownloadedActivity downloaded = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        GridView photos = (GridView) downloaded.findViewById(R.id.photo_grid);
        assertEquals(1, photos.getAdapter().getCount());
        // getView with a null convertView builds a fresh cell, and clicking it fires the listener
        // the adapter attached, just as a tap on the grid would.
        photos.getAdapter().getView(0, null, photos).performClick();
        Intent viewer = shadowOf(downloaded).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives its photos as a JSON array, decoded back here into a list, and the
        // tapped photo's downloaded path travels as resizedPath.
        assertEquals(photo, ((MediaItem) ((List<?>) AppUtils.fromJson(viewer.getStringExtra("data"), MediaItem[].class)).get(0)).resizedPath);

        // The video tab has to be selected before the video grid becomes visible.
        downloaded.findViewById(R.id.video_tab).performClick();
        GridView videos = (GridView) downloaded.findViewById(R.id.video_grid);
        assertEquals(View.VISIBLE, videos.getVisibility());
        videos.getAdapter().getView(0, null, videos).performClick();
        Intent player = shadowOf(downloaded).getNextStartedActivity();
        // The player receives a single MediaItem rather than an array, with the local file as
        // hdUrl.
        assertEquals(video, ((MediaItem) AppUtils.fromJson(player.getStringExtra("data"), MediaItem.class)).hdUrl);

        ((android.widget.CheckBox) downloaded.findViewById(R.id.external)).setChecked(true);
        // With the external box checked, the same tap starts an ACTION_VIEW intent instead of the
        // built-in player.
        videos.getAdapter().getView(0, null, videos).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(downloaded).getNextStartedActivity().getAction());
    }

    @Test
    public void photoViewerTitleFollowsThePage() throws Exception {
        ArrayList<MediaItem> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            photos.add(item(null, file("https://x.fbcdn.net/" + i + ".jpg", false)));
        }
        ViewPagerActivity viewer = open(ViewPagerActivity.class, photos, 1);
        // Position 1 of three pages shows "2/3" with arrows on both sides.
        assertEquals("\u25C0 2/3 \u25B6", text(viewer, R.id.title));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
        // A smooth scroll only completes once the scroller is stepped: the two computeScroll calls
        // and the looper time let the page-change callback fire and update the title.
        pager.setCurrentItem(2, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // On the last page the right arrow is replaced by spaces, giving "◀ 3/3  ".
        assertEquals("\u25C0 3/3  ", text(viewer, R.id.title));
    }

    @Test
    public void recreatedViewerShowsItsPhotoAgain() throws Exception {
        Intent intent = new Intent().putExtra("data", AppUtils.toJson(Collections.singletonList(item(null, file("https://x.fbcdn.net/r.jpg", false)))));
        // recreate destroys the viewer and rebuilds it from saved state, and the hidden status
        // cover shows that the photo was loaded again.
        ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().recreate().get();
        assertEquals(View.GONE, cover(viewer));
    }

    /**
     * Lets Picasso's threads and the main looper run until the condition holds, for at most 5 s.
     */
    static boolean await(BooleanSupplier condition) throws Exception {
        // Each of the up to 50 rounds sleeps 100 ms of real time so Picasso's background threads
        // can progress, then runs 300 ms of looper time to deliver what they posted. The final
        // check is returned so the caller can assert on it.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        return condition.getAsBoolean();
    }

    @Test
    public void photoFromTheWebIsSavedEvenAfterItLeftTheMemoryCache() throws Exception {
        // A real 8x8 JPEG read through a file URI gives Picasso something it can actually decode.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "web.jpg");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(image));
        String url = Uri.fromFile(image).toString();
        ViewPagerActivity viewer = open(ViewPagerActivity.class, Collections.singletonList(item(null, url)), 0);
        // The download button appears only after the image has loaded.
        assertTrue(await(() -> viewer.downloadButton.getVisibility() == View.VISIBLE));
        // Storage permissions are granted up front so the save is not held up by a permission
        // request.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // invalidate drops the URL from Picasso's memory cache, and System.gc asks for a
        // collection, so the save cannot rely on the bitmap still being in memory. The file must
        // still appear at getCachePath.
        Picasso.with(viewer).invalidate(url);
        viewer.downloadButton.performClick();
        System.gc();
        assertTrue(await(() -> new File(CryptoUtils.getCachePath(url, false)).exists()));
    }

    @Test
    public void fullSizeFoundByTheBridgeIsShownAndAMissingOneOffersRetry() throws Exception {
        MainActivity main = start(null);
        // A photo.php link is expected to open the viewer and to load its mbasic. variant in
        // extraWebView, where the bridge looks for the full size.
        main.showPreview("https://m.facebook.com/photo.php?fbid=99");
        Intent intent = shadowOf(main).getNextStartedActivity();
        ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        assertEquals("https://mbasic.facebook.com/photo.php?fbid=99", main.extraWebView.getUrl());
        // An empty report means no full size was found, so the first page shows its retry cover.
        main.webBridge.onFullSizeReported("");
        shadowOf(Looper.getMainLooper()).idle();
        // Pager pages are tagged with their position, so tag 0 is the first page.
        View page = ((ViewPager) viewer.findViewById(R.id.viewpager)).findViewWithTag(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.cover_retry).getVisibility());

        page.findViewById(R.id.tv_retry).performClick();
        // After the retry, a report naming an existing file hides the status cover.
        main.webBridge.onFullSizeReported(file("https://x.fbcdn.net/full.jpg", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, page.findViewById(R.id.status_cover).getVisibility());
    }

    /**
     * Long-presses an image (inside the link, if one is given) on the main page and views it.
     */
    static ViewPagerActivity viewPressedPhoto(MainActivity main, String link, String image) {
        // The hit test result marks the pressed element as an image inside a link, with image as
        // its source.
        shadowOf(main.mainWebView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image));
        main.webBridge.handleLongPress(main.mainWebView, BrowserType.MOBILE, 0, 0, link);
        // Item 3 of the long-press menu is the entry that opens the image. The viewer is then
        // built from the intent the main screen started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        return Robolectric.buildActivity(ViewPagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * GONE means the page's image is showing, with no loading or retry cover over it.
     */
    static int cover(ViewPagerActivity viewer) {
        return ((ViewPager) viewer.findViewById(R.id.viewpager)).findViewWithTag(0).findViewById(R.id.status_cover).getVisibility();
    }

    @Test
    public void photoPressedInItsPageLinkOffersBothSizes() throws Exception {
        MainActivity main = start(null);
        String thumbnail = file("https://x.fbcdn.net/thumb.jpg", false);
        ViewPagerActivity viewer = viewPressedPhoto(main, "https://m.facebook.com/photo.php?fbid=123", thumbnail);
        // The full size arrives after the viewer opened from the thumbnail.
        main.webBridge.onFullSizeReported(file("https://x.fbcdn.net/full.jpg", false));
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.select_quality).performClick();
        // Popup item 1 switches back to the resized image, which must still be the pressed
        // thumbnail.
        clickPopupItem(viewer, 1);
        assertEquals("Resized Size \u25be", text(viewer, R.id.select_quality));
        assertEquals(thumbnail, viewer.photos.get(0).resizedPath);
        assertEquals(View.GONE, cover(viewer));
    }

    @Test
    public void imageInAPostLinkOrInlineOpensAsItself() throws Exception {
        MainActivity main = start(null);
        String image = file("https://x.fbcdn.net/in-post.jpg", false);
        // A story link is not a photo page and an inline data URI has no link at all, so both
        // images open directly, without a cover.
        assertEquals(View.GONE, cover(viewPressedPhoto(main, "https://m.facebook.com/story.php?story_fbid=8888&id=6", image)));
        assertEquals(View.GONE, cover(viewPressedPhoto(main, null, "data:image/gif;base64,R0lGODlhAQABAAAAACw=")));
    }

    @Test
    public void lateFullSizeAnswerReachesOnlyTheViewerThatAsked() throws Exception {
        MainActivity main = start(null);
        // The viewer that asked for the full size is closed by back before any answer comes.
        viewPressedPhoto(main, "https://m.facebook.com/photo.php?fbid=5", file("https://x.fbcdn.net/5.jpg", false)).onBackPressed();
        ViewPagerActivity other = open(ViewPagerActivity.class, Collections.singletonList(item(null, file("https://x.fbcdn.net/own.jpg", false))), 0);
        // This late report was meant for the closed viewer, so the other viewer must keep showing
        // its own photo.
        main.webBridge.onFullSizeReported(file("https://x.fbcdn.net/late.jpg", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, cover(other));
    }

    /**
     * Clicks an item of the popup menu that is showing.
     */
    static void clickPopupItem(Activity activity, int position) {
        // Each popup is added to the window manager as its own window, and the last one in the
        // list is the newest, which is the popup now showing.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = findList(windows.get(windows.size() - 1));
        // No row view is passed, and the position is used both as position and as id.
        list.performItemClick(null, position, position);
    }

    /**
     * Depth-first search for the first ListView at or below view. It returns null if there is
     * none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check in the loop condition makes the loop skip leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Threads running the player's position polling.
     */
    static int pollingThreads() {
        // A thread counts when any frame of its stack belongs to a nested or anonymous class of
        // VideoActivity, whose names start with "VideoActivity$". The break makes sure each thread
        // is counted once.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(VideoActivity.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void playerStartsOnHdAndSwitchesToSdPollingOnOneThreadUntilItCloses() throws Exception {
        // Threads left over from earlier tests are counted first, so only the change is asserted.
        int before = pollingThreads();
        MediaItem video = new MediaItem();
        video.hdUrl = "https://x.fbcdn.net/hd.mp4";
        video.sdUrl = "https://x.fbcdn.net/sd.mp4";
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("data", AppUtils.toJson(video))).setup();
        VideoActivity player = controller.get();
        assertEquals(video.hdUrl, shadowOf(player.videoView).getVideoPath());
        player.findViewById(R.id.select_quality).performClick();
        // Popup item 1 selects the SD stream, which both reloads the video path and changes the
        // label.
        clickPopupItem(player, 1);
        assertEquals(video.sdUrl, shadowOf(player.videoView).getVideoPath());
        assertEquals("SD Video \u25be", text(player, R.id.select_quality));
        // Half a second of real time lets the polling thread start. Exactly one more thread shows
        // that switching quality did not start a second poller.
        Thread.sleep(500);
        assertEquals(before + 1, pollingThreads());
        controller.destroy();
        // After destroy, the same wait must bring the count back to the starting value.
        Thread.sleep(500);
        assertEquals(before, pollingThreads());
    }

    @Test
    public void videoWithoutHdDownloadsItsSd() {
        MediaItem video = new MediaItem();
        video.sdUrl = "https://x.fbcdn.net/only-sd.mp4";
        VideoActivity player = open(VideoActivity.class, video, 0);
        // Write permission is granted before the tap so the download is queued straight away.
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.findViewById(R.id.download).performClick();
        DownloadManager manager = (DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE);
        // With no hdUrl, the first queued request is for the SD URL.
        assertEquals(Uri.parse(video.sdUrl), shadowOf(shadowOf(manager).getRequest(0)).getUri());
    }

    @Test
    public void downloadedVideoPlaysFromItsLocalCopy() throws Exception {
        MediaItem video = new MediaItem();
        video.hdUrl = "https://x.fbcdn.net/saved.mp4";
        String local = file(video.hdUrl, true);
        // The local copy lives at getFolder()/md5(url).mp4, which is where file placed it.
        assertEquals(new File(CryptoUtils.getFolder(), CryptoUtils.md5(video.hdUrl) + ".mp4").getPath(), local);
        VideoActivity player = open(VideoActivity.class, video, 0);
        assertEquals(local, shadowOf(player.videoView).getVideoPath());
        // Playing from the local copy also hides the download button.
        assertEquals(View.GONE, player.findViewById(R.id.download).getVisibility());
    }
}

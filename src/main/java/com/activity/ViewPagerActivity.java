/*
 * Shows a swipeable full-screen gallery of the photos passed as JSON in the launching intent, with
 * one fragment page per photo, a page counter, a quality switch on each page and a download
 * button. Each page's root view is tagged with its index so the activity can find it with
 * findViewWithTag. The image inside is tagged as loading, loaded or error, and that tag decides
 * whether to rebind the page, offer a download or show retry. When a photo has only a key, the
 * static loader is asked for the full size and answers through onPhotoStateChanged. isLoading and
 * pendingPage hold back requests from other pages while a load runs, and the waiting page is
 * rebound once a load finishes.
 */
package com.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.AppController;
import com.app.PhotoLoader;
import com.permission.PermissionCallback;
import com.permission.PermissionManager;
import com.model.MediaItem;
import com.model.PhotoStateEvent;
import com.util.AppUtils;
import com.util.CryptoUtils;
import com.plus.fb.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ui.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ViewPagerActivity extends BaseActivity {

    PhotoPagerAdapter pagerAdapter;
    ViewPager viewPager;
    ImageButton downloadButton;
    TextView titleView;
    int initialPosition;

    public static PhotoLoader photoLoader;
    /**
     * Picasso holds a target only weakly, so the one saving a photo is kept here.
     */
    Target saveTarget;
    /**
     * State markers stored as the image view's tag. They are far above any page index, so
     * findViewWithTag(pageIndex) cannot match an image view as long as there are fewer pages than
     * this value.
     */
    private int loadingTag = 100000000;
    private int errorTag = loadingTag+1;
    private int loadedTag = loadingTag+2;

    ArrayList<String> paths = new ArrayList<>();
    ArrayList<MediaItem> photos = new ArrayList<>();

    /**
     * True from the start of a network or full-size request until onImageLoaded or
     * onImageLoadError runs.
     */
    private boolean isLoading = false;
    /**
     * Page shown at the last idle scroll state; its zoom is reset once the user settles on another
     * page.
     */
    private int previousPage = -1;
    /**
     * A page that wanted a full-size request while another load was running; onImageLoaded rebinds
     * it. -1 means none.
     */
    int pendingPage = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);

        appController = AppController.getInstance();
        setContentView(R.layout.activity_view_pager);

        titleView = findViewById(R.id.title);
        // Lets the static loader call back into this screen; onBackPressed and onDestroy clear it.
        if(photoLoader!=null)
            photoLoader.pagerActivity = this;
        downloadButton = findViewById(R.id.download);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() == View.INVISIBLE) return;

                String[] requestPermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                PermissionManager.getInstance().requestPermissions(ViewPagerActivity.this, requestPermissions, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The position is captured now, so a swipe during the download still
                        // refreshes the button for the page that was saved.
                        final int position = viewPager.getCurrentItem();
                        final String path = getDisplayPath(photos.get(position));
                        // A null path means the full size is still being fetched, so nothing is
                        // downloaded.
                        if (path != null)
                            Picasso.with(ViewPagerActivity.this)
                                    .load(path)
                                    .into(saveTarget = new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            // The bitmap is written at JPEG quality 100 to the
                                            // cache location for its source path, the same
                                            // location updateDownloadButton checks with isCached.
                                            // A successful save then hides the button on refresh.
                                            File file = new File(CryptoUtils.getCachePath(path, false));
                                            try {
                                                FileOutputStream output = new FileOutputStream(file);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                                output.close();
                                                scanMediaFile(file.getAbsolutePath());
                                                updateDownloadButton(null, position);
                                            } catch (Exception e) {
                                                AppUtils.log("error download file==>>" + e.getMessage());
                                                file.delete();
                                                AppUtils.showToast(ViewPagerActivity.this, "Download failed");
                                            }
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    });
                    }

                    @Override
                    public void onDenied() {
                        // Shows the denial message only when the system would not show a rationale
                        // for the read permission.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                ViewPagerActivity.this, requestPermissions[0])) {
                            showPermissionDenied();
                        }
                    }
                });
            }
        });

        // Each photo is normalised before any page binds. A cached resized copy replaces the
        // resized path, and a missing full path is looked up by key through the loader. A cached
        // copy of the full path then replaces it, so loadPhoto later takes its local-file branch
        // for these.
        photos = (ArrayList) AppUtils.fromJson(getIntent().getStringExtra("data"), MediaItem[].class);
        for (int i = 0; i < photos.size(); i++) {
            String resizedPath = CryptoUtils.getCachePath(photos.get(i).resizedPath, false);
            if (new File(resizedPath).exists())
                photos.get(i).resizedPath = resizedPath;
            if (photos.get(i).fullPath == null) {
                if (photoLoader != null)
                    photos.get(i).fullPath = photoLoader.findFullPath(photos.get(i).key);
            }
            if (photos.get(i).fullPath != null) {
                String fullPath = CryptoUtils.getCachePath(photos.get(i).fullPath, false);
                if (new File(fullPath).exists())
                    photos.get(i).fullPath = fullPath;
            }
        }


        initialPosition = getIntent().getIntExtra("position", 0);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new PhotoPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Only the current page and its neighbours keep views, so findViewWithTag returns null for
        // pages farther away and those are bound when their fragment view is created.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // All page work waits for the scroll to settle, so it runs once per swipe rather
                // than on every frame.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int newPage = viewPager.getCurrentItem();
                    View currentView = viewPager.findViewWithTag(newPage);
                    updateTitle(newPage);
                    if (previousPage != -1) {
                        View previousView = viewPager.findViewWithTag(previousPage);
                        if (previousView != null) {
                            TouchImageView touchImageView = previousView.findViewById(R.id.image);
                            if (touchImageView.getCurrentZoom() != 1) {
                                touchImageView.setZoom(1);
                            }
                        }
                    }
                    previousPage = newPage;

                    if (currentView != null) {
                        Object tag = currentView.findViewById(R.id.image).getTag();
                        // A page whose image tag is null (cleared by resetOtherPages) or error
                        // gets bound again. Loading and loaded pages are left alone.
                        if (tag == null || (int) tag == errorTag)
                            bindPage(currentView, newPage);
                        updateDownloadButton(null, newPage);
                    }
                    AppUtils.log("onPageScrollStateChanged==>>" + newPage);
                }
            }
        });
        viewPager.setCurrentItem(initialPosition);
        updateTitle(initialPosition);

    }

    /**
     * Acts only for the page on screen. The button is hidden when there is no path yet, when the
     * source is already cached, or when it is a local file. Otherwise it shows only after the
     * page's image is tagged loaded. For example, a remote full-size URL still loading keeps it
     * hidden until onImageLoaded calls back here. A null view is looked up by the page tag.
     */
    private void updateDownloadButton(View view, int newPage) {
        if (newPage == viewPager.getCurrentItem()) {
            MediaItem photo = photos.get(newPage);
            String imagePath = getDisplayPath(photo);
            if (imagePath == null || CryptoUtils.isCached(imagePath, false) || new File(imagePath).exists())
                downloadButton.setVisibility(View.INVISIBLE);
            else {
                if (view == null)
                    view = viewPager.findViewWithTag(newPage);
                if (view == null) {
                    downloadButton.setVisibility(View.INVISIBLE);
                } else {
                    Object tag = view.findViewById(R.id.image).getTag();
                    if (tag != null && (int) tag == loadedTag) {
                        downloadButton.setVisibility(View.VISIBLE);
                    } else {
                        downloadButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Chooses the same source as bindPage: the resized path when the user picked it, else the full
     * path. A photo with a key but no full path gives null because its full size is still pending.
     * Only a photo without a key falls back to the resized path.
     */
    private String getDisplayPath(MediaItem photo) {
        String path;
        if (photo.showResized) path = photo.resizedPath;
        else if (photo.fullPath != null) path = photo.fullPath;
        else if (photo.key != null) path = null;
        else path = photo.resizedPath;
        return path;
    }

    /**
     * The arrows mark the directions in which more pages exist, and the spaces keep the text width
     * steady. With 5 photos, page 0 reads "  1/5 ▶", page 2 reads "◀ 3/5 ▶" and page 4 reads "◀
     * 5/5  ".
     */
    private void updateTitle(int newPage) {
        if (photos.size() == 1)
            titleView.setText("1/1");
        else if (newPage == 0) {
            titleView.setText("  " + (newPage + 1) + "/" + photos.size() + " " + '\u25B6');
        } else if (newPage == photos.size() - 1) {
            titleView.setText('\u25C0' + " " + (newPage + 1) + "/" + photos.size() + "  ");
        } else {
            titleView.setText('\u25C0' + " " + (newPage + 1) + "/" + photos.size() + " " + '\u25B6');
        }
    }

    /**
     * One page of the pager. It holds only its index and the owning activity, which does all
     * binding and loading.
     */
    public static class PageFragment extends Fragment {
        public final String pageKey = "page";
        private int pageIndex;
        private ViewPagerActivity pagerActivity;

        AppController appController;

        public PageFragment() {
            // Required empty public constructor
            appController = AppController.getInstance();
        }

        public PageFragment newInstance(ViewPagerActivity activity, int page) {
            setPagerActivity(activity);
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt(pageKey, page);
            fragment.setArguments(args);
            fragment.setPagerActivity(activity);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A page that the system restores was made without newInstance.
            pagerActivity = (ViewPagerActivity) getActivity();
            pageIndex = getArguments().getInt(pageKey);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.list_viewpager, container, false);
            // The view is bound before it gets its page tag, so lookups by tag during this bind do
            // not find it.
            getPagerActivity().bindPage(v, pageIndex);
            // This tag is how the activity, the retry handler and the quality menu find the page
            // again.
            v.setTag(pageIndex);


            TextView selectQualityView = v.findViewById(R.id.select_quality);
            selectQualityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showQualityMenu(v, (TextView) view);
                }
            });

            return v;
        }

        public ViewPagerActivity getPagerActivity() {
            return pagerActivity;
        }

        public void setPagerActivity(ViewPagerActivity pagerActivity) {
            this.pagerActivity = pagerActivity;
        }

        /**
         * The menu is reachable only when bindPage made it visible, which requires a non-null full
         * path that differs from the resized path. The full-size choice therefore always has a
         * path to load. The choice is stored in showResized, so later rebinds and downloads use
         * it.
         */
        private void showQualityMenu(final ViewGroup v, final TextView textView) {
            PopupMenu popup = new PopupMenu(pagerActivity, textView);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.select_photo, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The page index is read from the root view's tag set in onCreateView.
                    int position = (int) v.getTag();
                    if (item.getItemId() == R.id.hd) {
                        pagerActivity.updateQualityLabel(textView, false);
                        pagerActivity.photos.get(position).showResized = false;
                        pagerActivity.loadPhoto(v, pagerActivity.photos.get(position).fullPath, position);
                    } else {
                        pagerActivity.updateQualityLabel(textView, true);
                        pagerActivity.photos.get(position).showResized = true;
                        pagerActivity.loadPhoto(v, pagerActivity.photos.get(position).resizedPath, position);
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    public void showLoadingStatus(View v) {
        v.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        v.findViewById(R.id.cover_loading).setVisibility(View.VISIBLE);
        v.findViewById(R.id.cover_retry).setVisibility(View.GONE);
    }

    public void showNotFoundResult(View v) {
        v.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        v.findViewById(R.id.cover_loading).setVisibility(View.GONE);
        v.findViewById(R.id.cover_retry).setVisibility(View.GONE);
        v.findViewById(R.id.not_found).setVisibility(View.VISIBLE);
    }

    /**
     * The retry button repeats the full-size request. Its outcome arrives through
     * onPhotoStateChanged, which rebinds the page or shows retry again.
     */
    public void showRetryStatus(final View itemView, final int position) {
        itemView.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.cover_loading).setVisibility(View.GONE);
        itemView.findViewById(R.id.cover_retry).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadingStatus(itemView);
                itemView.findViewById(R.id.image).setTag(loadingTag);
                requestFullSize(photos.get(position));
            }
        });
    }

    public void showFinishStatus(View v) {
        v.findViewById(R.id.status_cover).setVisibility(View.GONE);
    }

    /**
     * Asks the shared loader to fetch the full-size image for this item; the result comes back
     * asynchronously through onPhotoStateChanged.
     */
    private void requestFullSize(MediaItem item) {
        AppUtils.log("call load full size");
        photoLoader.loadFullSize(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The item is found in photos with indexOf, which compares by equals. The new full path is
     * copied onto the stored item so that getDisplayPath and bindPage see it. A page without a
     * view is bound later when its view is created.
     */
    public void onPhotoStateChanged(PhotoStateEvent event) {
        int position = photos.indexOf(event.item);
        photos.get(position).fullPath = event.item.fullPath;
        View itemView = viewPager.findViewWithTag(position);
        if (itemView != null) {
            if (event.failed) {
                showRetryStatus(itemView, position);
            } else {
                bindPage(itemView, position);
            }
        }
    }

    /**
     * A src naming an existing file is treated as local. The page is marked loaded at once and its
     * cover hidden, and isLoading is not touched. Any other src is loaded through Picasso behind a
     * loading cover, with isLoading set until the callback runs.
     */
    public void loadPhoto(final View itemView, final String src, final int position) {
        AppUtils.log("loadPhotoWithSrc==>>>" + src);
        final TouchImageView touchImageView = itemView.findViewById(R.id.image);

        if (new File(src).exists()) {
            showFinishStatus(itemView);
            touchImageView.setTag(loadedTag);

            File file = new File(src);
            touchImageView.setZoom(1);
            // After the image is shown, the same file is decoded a second time into a Target only
            // to print its pixel size, for example "1920x1080", in the dimension label.
            Picasso.with(this).load(file).into(touchImageView, new Callback() {
                @Override
                public void onSuccess() {
                    touchImageView.setZoom(1);
                    onImageLoaded(itemView, touchImageView, position);

                    Picasso.with(ViewPagerActivity.this).load(file).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            int imageWidth = bitmap.getWidth();
                            int imageHeight = bitmap.getHeight();
                            TextView tv = itemView.findViewById(R.id.dimension);
                            tv.setText(imageWidth + "x" + imageHeight);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                }

                @Override
                public void onError() {
                    AppUtils.log("onError");
                }
            });
        } else {
            showLoadingStatus(itemView);
            touchImageView.setTag(loadingTag);
            isLoading = true;
            // A failed remote load marks the page as error, so the next idle scroll or pending
            // rebind tries it again.
            Picasso.with(this).load(src).into(touchImageView, new Callback() {
                @Override
                public void onSuccess() {
                    touchImageView.setZoom(1);
                    onImageLoaded(itemView, touchImageView, position);
                    Picasso.with(ViewPagerActivity.this).load(src).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            int imageWidth = bitmap.getWidth();
                            int imageHeight = bitmap.getHeight();
                            TextView tv = itemView.findViewById(R.id.dimension);
                            tv.setText(imageWidth + "x" + imageHeight);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                }

                @Override
                public void onError() {
                    onImageLoadError(itemView, touchImageView, position);
                }
            });

        }
    }

    private void updateQualityLabel(TextView textView, boolean showResized) {
        if (showResized)
            textView.setText("Resized Size " + '\u25BE');
        else textView.setText("Full Size " + '\u25BE');
    }

    /**
     * Picks the source as getDisplayPath does. When the source is known it loads it directly; when
     * it is not, it decides whether this page may start a full-size request now.
     */
    private void bindPage(final View itemView, final int position) {
        MediaItem item = photos.get(position);

        final TextView selectQualityView = itemView.findViewById(R.id.select_quality);
        // The quality switch appears only when two different sources exist.
        if (item.fullPath == null || item.fullPath.equals(item.resizedPath))
            selectQualityView.setVisibility(View.GONE);
        else
            selectQualityView.setVisibility(View.VISIBLE);


        updateQualityLabel(selectQualityView, item.showResized);
        final TouchImageView touchImageView = itemView.findViewById(R.id.image);
        String imageSrc = null;
        if (item.showResized)
            imageSrc = item.resizedPath;
        else if (item.fullPath != null)
            imageSrc = item.fullPath;
        else if (item.key != null) {
            // full size path not known yet, it is requested below
        } else {
            imageSrc = item.resizedPath;
        }

        if (imageSrc != null) {
            loadPhoto(itemView, imageSrc, position);
        } else {
            // The current page always gets its request. In that case, if another load is running,
            // the other pages are reset so that they rebind later. Another page requests only when
            // nothing is loading. Any non-current page then becomes pendingPage, including one
            // that has just started its own request, because isLoading is set just above.
            int curPage = viewPager.getCurrentItem();
            showLoadingStatus(itemView);
            if (curPage == position && isLoading)
                resetOtherPages(position);
            if (curPage == position || !isLoading) {
                isLoading = true;
                showLoadingStatus(itemView);
                touchImageView.setTag(loadingTag);
                requestFullSize(photos.get(position));
            }

            if (curPage != position && isLoading)
                pendingPage = position;
        }
    }

    /**
     * Clears the loading state and then gives the pending page its turn. That page is rebound only
     * if its image is still untagged or in error, so a page that already loaded or is loading is
     * not requested twice.
     */
    public void onImageLoaded(final View itemView, TouchImageView touchImageView, final int position) {
        isLoading = false;
        touchImageView.setTag(loadedTag);
        showFinishStatus(itemView);
        if (pendingPage != -1) {
            View pendingView = viewPager.findViewWithTag(pendingPage);
            if (pendingView != null) {
                Object tag = pendingView.findViewById(R.id.image).getTag();
                if (tag == null || (int) tag == errorTag)
                    bindPage(pendingView, pendingPage);
            }
        }
        updateDownloadButton(itemView, position);
    }

    /**
     * The error tag makes the idle-scroll and pending checks rebind this page later, while the
     * retry cover lets the user retry at once.
     */
    public void onImageLoadError(View itemView, TouchImageView touchImageView, final int position) {
        isLoading = false;
        touchImageView.setTag(errorTag);
        showRetryStatus(itemView, position);
    }

    /**
     * Clears the image tag and hides the cover on every other page that still has a view. Their
     * state becomes null, so each is bound again when the user settles on it.
     */
    private void resetOtherPages(int page) {
        for (int i = 0; i < photos.size(); i++)
            if (i != page) {
                View view = viewPager.findViewWithTag(i);
                if (view != null) {
                    view.findViewById(R.id.image).setTag(null);
                    showFinishStatus(view);
                }
            }
    }

    /**
     * Registers the saved file with the media scanner so that gallery apps can list it; the
     * completion callback does nothing.
     */
    private void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(this,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Detaches from the static loader before leaving, so loader callbacks stop reaching this
        // screen.
        if (photoLoader != null)
            photoLoader.pagerActivity = null;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // However the screen ends, the static loader stops calling into it.
        if (photoLoader != null && photoLoader.pagerActivity == this)
            photoLoader.pagerActivity = null;
        super.onDestroy();
    }

    /**
     * Builds one PageFragment per photo. FragmentPagerAdapter keeps created fragments in its
     * fragment manager, so getItem runs only for pages it has not built yet.
     */
    private class PhotoPagerAdapter extends FragmentPagerAdapter {
        ViewPagerActivity activity;

        public PhotoPagerAdapter(ViewPagerActivity activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            return new PageFragment().newInstance(activity, position);
        }

        @Override
        public int getCount() {
            // The page count follows the size of photos, which is set once in onCreate before the
            // adapter is attached.
            return photos.size();
        }

    }
}

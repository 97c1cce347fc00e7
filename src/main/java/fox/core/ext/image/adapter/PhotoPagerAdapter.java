/*
 * Shows a list of images as swipeable pages, loading each image file's bytes into a zoomable
 * PhotoView with Glide. Each created page is stored in a path-keyed map together with its Image,
 * so reload(path) can find that page's view again. Image.time is shared by both paths:
 * instantiateItem stores the file's last-modified stamp there, and reload redraws only when the
 * stamp has changed. getItemPosition returns POSITION_NONE, so a data-set change rebuilds every
 * page. Taps are forwarded to an optional click listener, and every new page is reported to the
 * instantiate listener.
 */
package fox.core.ext.image.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import fox.core.ext.image.R;
import fox.core.ext.image.base.Image;
import fox.core.resource.FileAccessor;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerAdapter extends PagerAdapter {




    private static Logger logger = LoggerFactory.getLogger(PhotoPagerAdapter.class);

    /**
     * The empty list is replaced by the constructor argument, which is held by reference, so
     * changes made by the caller change what getCount and instantiateItem see.
     */
    private List<Image> images = new ArrayList<Image>();
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private PhotoViewInstantiateListener instantiateListener;
    /**
     * One entry per image path; a later page with the same path overwrites the earlier entry, and
     * destroyItem does not remove entries.
     */
    private Map<String, Item> itemMap = new HashMap<String,Item>();

    public PhotoPagerAdapter(Context context, List<Image> images, PhotoViewInstantiateListener listener) {
        mContext = context;
        this.images = images;
        mLayoutInflater = LayoutInflater.from(context);
        instantiateListener = listener;
    }

    /**
     * Read at tap time rather than at page creation, so a listener set later also applies to pages
     * that already exist; null means taps are ignored.
     */
    public PhotoViewClickListener listener;

    public void setPhotoViewClickListener(PhotoViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container explicitly before it is
        // returned.
        View itemView = mLayoutInflater.inflate(R.layout.item_preview, container, false);
        PhotoView imageView = (PhotoView) itemView.findViewById(R.id.iv_pager);

        Image image = images.get(position);

        // The whole file is read into memory and Glide decodes the bytes; default_error is shown
        // if decoding fails.
        try {
            FileAccessor fileAccessor = FileAccessor.getInstance();
            File file = fileAccessor.getFile(image.path);
            byte[] bytes = FileAccessor.getInstance().getRawContentAsBytes(file);
            Glide.with(mContext).load(bytes).error(R.mipmap.default_error).crossFade().into(imageView);
            // This stamp is the value reload compares against to decide whether the file changed.
            image.time = file.lastModified();

        } catch (Exception e) {
            // On any failure the page is still created with an empty view, and image.time keeps
            // its earlier value.
            logger.error(e.getMessage(), e);
        }

        Item item = new Item();
        item.image = image;
        item.photoView = imageView;
        // Registering the page is what lets reload(path) reach this PhotoView later.
        itemMap.put(image.path,item);



        // The constructor's listener is called without a null check, so it must be supplied.
        instantiateListener.onInstantiate(image, position);
        imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (listener != null) {
                    listener.onPhotoTap(view, x, y);
                }
            }
        });
        container.addView(itemView);
        return itemView;
    }

    /**
     * Does nothing when the path has no page or the file's last-modified time equals the stored
     * one. For example, a stored 1000 and a file still at 1000 returns early. Otherwise the bytes
     * are read on the calling thread, and only the Glide call is posted to the UI thread.
     */
    public void reload(String path) {
        Item item =itemMap.get(path);
        if(item==null){
            return;
        }
        try {
            FileAccessor fileAccessor = FileAccessor.getInstance();
            File file = fileAccessor.getFile(item.image.path);

            if(file.lastModified() == item.image.time){
                return;
            }

            byte[] bytes = FileAccessor.getInstance().getRawContentAsBytes(file);

            FXInterface fxInterface = FXPlatform.getInstance().getInterface();
            fxInterface.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // bytes and item are captured by the posted Runnable, so it draws into the
                    // view that was registered for this path.
                    Glide.with(mContext).load(bytes).error(R.mipmap.default_error).crossFade().into(item.photoView);
                }
            });

            // The stamp is updated right after posting, before the UI thread has drawn anything.
            item.image.time = file.lastModified();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its root view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the itemMap entry for that page remains.
        container.removeView((View) object);
    }

    public interface PhotoViewInstantiateListener {
        void onInstantiate(Image image, int position);
    }

    public interface PhotoViewClickListener {
        void onPhotoTap(View view, float x, float y);
    }

    /**
     * Pairs an image with the view that displays it, so reload can redraw the right page.
     */
    private class Item {
        public Image image;
        public PhotoView photoView;
    }


    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone, so notifyDataSetChanged re-instantiates all pages and
        // reloads their files.
        return POSITION_NONE;
    }

}

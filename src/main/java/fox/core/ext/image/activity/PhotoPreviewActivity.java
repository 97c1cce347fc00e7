/*
 * Pages through photos and returns the remaining list when the user goes back. onCreate parses the
 * extras into Image objects, wires the delete button and the pager, then subscribes to image
 * updates; onDestroy unsubscribes. The json flag fixes both how entries are read and how the
 * result is written, so the caller gets back the form it sent. The title is refreshed by showTitle
 * after every page change or deletion.
 */
package fox.core.ext.image.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fox.core.delegate.ImagePicker;
import fox.core.ext.image.R;
import fox.core.ext.image.adapter.PhotoPagerAdapter;
import fox.core.ext.image.base.Image;
import fox.core.util.JsonHelper;
import fox.ninetales.notification.IObserver;
import fox.ninetales.notification.NotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pages through extra_photos (paths, or {path,name,time} JSON strings when extra_item_type is
 * "json") from extra_current_item on; with extra_can_delete the shown photo can be dropped. Back
 * returns the remaining photos, in the form they came, as preview_result. Each page shown is
 * announced on notification_image_instantiate, and a path posted on notification_image_update is
 * reloaded.
 */
public class PhotoPreviewActivity extends Activity {

    private static Logger logger = LoggerFactory.getLogger(PhotoPreviewActivity.class);

    /**
     * Photos in display order; entries that fail to parse are left out.
     */
    private ArrayList<Image> images = new ArrayList<>();
    private boolean json;
    private ViewPager pager;
    private PhotoPagerAdapter adapter;
    private TextView title;

    /**
     * Reloads the path posted on the update notification; it is registered at the end of onCreate
     * and removed in onDestroy.
     */
    private IObserver updateObserver = new IObserver() {
        @Override
        public void onMessage(String type, Object message) {
            adapter.reload((String) message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        Intent intent = getIntent();
        // Any other value, or none, means the entries are plain paths.
        json = "json".equals(intent.getStringExtra("extra_item_type"));
        ArrayList<String> photos = intent.getStringArrayListExtra("extra_photos");
        if (photos != null) {
            for (String photo : photos) {
                try {
                    if (json) {
                        JSONObject item = JsonHelper.parser(photo);
                        // Missing fields fall back to an empty path, an empty name and time 0.
                        images.add(new Image(JsonHelper.getValue(item, "path", ""),
                                JsonHelper.getValue(item, "name", ""), JsonHelper.getValueAsLong(item, "time", 0L)));
                    } else {
                        images.add(new Image(photo, "", 0));
                    }
                } catch (Exception e) {
                    // A bad entry is logged and skipped, so later photos move up one position and
                    // extra_current_item counts from the parsed list.
                    logger.error(e.getMessage(), e);
                }
            }
        }

        title = (TextView) findViewById(R.id.preview_title);
        Button delete = (Button) findViewById(R.id.preview_delete);
        delete.setVisibility(intent.getBooleanExtra("extra_can_delete", false) ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (images.isEmpty()) {
                    return;
                }
                // Removes the page in view; deleting the last photo returns an empty result
                // through onBackPressed.
                images.remove(pager.getCurrentItem());
                adapter.notifyDataSetChanged();
                if (images.isEmpty()) {
                    onBackPressed();
                } else {
                    showTitle();
                }
            }
        });

        // Every page the adapter builds is announced with its position and path.
        adapter = new PhotoPagerAdapter(this, images, new PhotoPagerAdapter.PhotoViewInstantiateListener() {
            @Override
            public void onInstantiate(Image image, int position) {
                Map<String, Object> message = new HashMap<>();
                message.put("index", position);
                message.put("path", image.path);
                NotificationManager.getSubject().notifyObserver(ImagePicker.NOTIFICATION_IMAGE_INSTANTIATE, message);
            }
        });
        pager = (ViewPager) findViewById(R.id.preview_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        // Jumps without animation; showTitle is also called directly, because staying on page 0
        // fires no page change.
        pager.setCurrentItem(intent.getIntExtra("extra_current_item", 0), false);
        showTitle();
        NotificationManager.getSubject().addObserver(ImagePicker.NOTIFICATION_IMAGE_UPDATE, updateObserver);
    }

    /**
     * Shows position, count and name, for example "2/5 beach" for the second of five photos.
     */
    private void showTitle() {
        if (images.isEmpty()) {
            title.setText("");
            return;
        }
        int index = pager.getCurrentItem();
        title.setText((index + 1) + "/" + images.size() + " " + images.get(index).name);
    }

    /**
     * Always answers RESULT_OK, even when nothing was deleted; an entry that fails to serialise is
     * logged and left out.
     */
    @Override
    public void onBackPressed() {
        ArrayList<String> result = new ArrayList<>();
        for (Image image : images) {
            try {
                result.add(json ? image.toJson().toString() : image.path);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        Intent data = new Intent();
        data.putStringArrayListExtra("preview_result", result);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes so that updates posted after the screen closes no longer reach its adapter.
        NotificationManager.getSubject().removeObserver(ImagePicker.NOTIFICATION_IMAGE_UPDATE, updateObserver);
        super.onDestroy();
    }
}

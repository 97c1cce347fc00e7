/*
 * Shows a picking grid of MediaStore image paths and returns the chosen paths. onCreate reads the
 * intent options, loads the paths and wires the grid and the commit button; every tap updates the
 * selected list and calls showCount to refresh the label and the check marks. A camera capture
 * arrives through onActivityResult, is saved as a JPEG and returned at once. done is the single
 * exit that hands the selection back.
 */
package fox.core.ext.image.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import fox.core.ext.image.R;
import fox.core.ext.image.base.SelectModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A grid of the device's images (MediaStore), newest first, with a camera tile first when
 * show_camera is set. In single mode a tap returns that image; in multi mode taps mark up to
 * max_select_count images and the commit button returns them. The result is select_result.
 */
public class PhotoPickerActivity extends Activity {

    private static Logger logger = LoggerFactory.getLogger(PhotoPickerActivity.class);

    /**
     * Request code for the camera intent, checked in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;

    private boolean showCamera;
    private int maxCount;
    private boolean multi;
    /**
     * Paths of existing image files, newest first, filled once by loadPhotos.
     */
    private ArrayList<String> photos = new ArrayList<>();
    /**
     * Selected paths in tap order; default_result entries start the list and need not be among the
     * grid's photos.
     */
    private ArrayList<String> selected = new ArrayList<>();
    private Button commit;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        Intent intent = getIntent();
        showCamera = intent.getBooleanExtra("show_camera", false);
        maxCount = intent.getIntExtra("max_select_count", 9);
        // The mode is compared with SelectModel's number, so a missing extra means multi mode and
        // any other value, such as 0, means single mode.
        int mode = intent.getIntExtra("select_count_mode", Integer.parseInt(SelectModel.MULTI.toString()));
        multi = mode == Integer.parseInt(SelectModel.MULTI.toString());
        ArrayList<String> defaults = intent.getStringArrayListExtra("default_result");
        if (defaults != null) {
            selected.addAll(defaults);
        }
        loadPhotos();

        commit = (Button) findViewById(R.id.photo_commit);
        // Only multi mode shows the commit button, because single mode returns on the first tap.
        commit.setVisibility(multi ? View.VISIBLE : View.GONE);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        GridView grid = (GridView) findViewById(R.id.photo_grid);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the camera tile shown, position 0 launches the camera and the result comes
                // back through onActivityResult.
                if (showCamera && position == 0) {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                    return;
                }
                String path = (String) adapter.getItem(position);
                // Single mode replaces any defaults with the tapped image and returns immediately.
                if (!multi) {
                    selected.clear();
                    selected.add(path);
                    done();
                } else if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= maxCount) {
                    Toast.makeText(PhotoPickerActivity.this, "最多选择" + maxCount + "张", Toast.LENGTH_SHORT).show();
                } else {
                    selected.add(path);
                }
                showCount();
            }
        });
        showCount();
    }

    private void loadPhotos() {
        String[] projection = {MediaStore.Images.Media.DATA};
        // Reads only the DATA column, sorted by DATE_ADDED descending; the cursor closes
        // automatically, and a null cursor leaves the list empty.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Skips rows whose file no longer exists on disk.
                if (path != null && new File(path).isFile()) {
                    photos.add(path);
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the paths read before it are kept.
            logger.error(e.getMessage(), e);
        }
    }

    private void showCount() {
        // Shows the count against the cap, for example (2/9); notifying the adapter redraws the
        // check marks.
        commit.setText("完成(" + selected.size() + "/" + maxCount + ")");
        // Disabled while nothing is selected.
        commit.setEnabled(selected.size() > 0);
        adapter.notifyDataSetChanged();
    }

    private void done() {
        Intent data = new Intent();
        // The result may include default entries that never appeared in the grid, as well as saved
        // camera files.
        data.putStringArrayListExtra("select_result", selected);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled capture and a missing result intent.
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Without an output Uri the camera returns only a small bitmap in the data extra, and that
        // bitmap is what gets saved.
        Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
        if (bitmap == null) {
            return;
        }
        // Uses the external cache when available and falls back to internal cache storage
        // otherwise.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        // A timestamped name keeps earlier captures from being overwritten.
        File file = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return;
        }
        // Single mode replaces the selection, while multi mode adds the capture to it; either way
        // the picker returns at once.
        if (!multi) {
            selected.clear();
        }
        selected.add(file.getAbsolutePath());
        done();
    }

    /**
     * Maps grid positions to photos; with the camera tile shown every photo moves down one
     * position, so position 3 shows photos[2].
     */
    private class GridAdapter extends BaseAdapter {
        private int offset() {
            return showCamera ? 1 : 0;
        }

        @Override
        public int getCount() {
            return photos.size() + offset();
        }

        @Override
        public Object getItem(int position) {
            // Null marks the camera tile, and both getView and the click handler rely on it.
            return position < offset() ? null : photos.get(position - offset());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_photo_grid, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.photo_image);
            View check = view.findViewById(R.id.photo_check);
            String path = (String) getItem(position);
            if (path == null) {
                // Cancels any load still bound to a recycled cell, so an old photo cannot later
                // replace the camera icon.
                Glide.clear(image);
                image.setImageResource(android.R.drawable.ic_menu_camera);
                check.setVisibility(View.GONE);
            } else {
                Glide.with(PhotoPickerActivity.this).load(new File(path)).centerCrop().into(image);
                // Check marks are shown only in multi mode.
                check.setVisibility(multi && selected.contains(path) ? View.VISIBLE : View.GONE);
            }
            return view;
        }
    }
}

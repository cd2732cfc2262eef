// Stand-in for the CGGallery library's picker screen (com.codelib), which no registry serves.
package com.codelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the images of the folder given by CGGallery.setPath, or else the device's images, in a
 * grid; a tap returns that image. With the camera option a button takes a photo through the
 * system camera and returns it.
 */
public class GalleryActivity extends Activity {

    static final String EXTRA_TITLE = "cg_title", EXTRA_PATH = "cg_path", EXTRA_CAMERA = "cg_camera";
    private static final int TAKE_PHOTO = 1;

    final List<String> images = new ArrayList<>();
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("photo") != null)
            photoFile = new File(savedInstanceState.getString("photo"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        title.setTextSize(20);
        title.setPadding(24, 24, 24, 24);
        root.addView(title);
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            Button camera = new Button(this);
            camera.setText("Camera");
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhoto();
                }
            });
            root.addView(camera);
        }

        String path = getIntent().getStringExtra(EXTRA_PATH);
        if (path != null) {
            File[] files = new File(path).listFiles();
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return Long.compare(b.lastModified(), a.lastModified());
                    }
                });
                for (File f : files)
                    if (f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|webp|bmp|gif)"))
                        images.add(f.getPath());
            }
        } else {
            images.addAll(AlbumLoader.getInstance(this).images());
        }

        if (images.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No images");
            empty.setPadding(24, 24, 24, 24);
            root.addView(empty);
        }
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv = (ImageView) convertView;
                if (iv == null) {
                    iv = new ImageView(GalleryActivity.this);
                    iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                Picasso.with(GalleryActivity.this).load(new File(images.get(position)))
                        .resize(size, size).centerCrop().into(iv);
                return iv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(images.get(position));
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    void pick(String path) {
        setResult(RESULT_OK, new Intent().putExtra("data", new String[]{path})
                .putExtra("idValue", new boolean[]{false}));
        finish();
    }

    private void takePhoto() {
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        photoFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)), TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No camera app", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && photoFile != null
                && photoFile.length() > 0)
            pick(photoFile.getPath());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) outState.putString("photo", photoFile.getPath());
    }
}

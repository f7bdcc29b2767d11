/*
 * Lets the user edit an existing photo selection and returns the edited list to the caller instead
 * of moving forward. onCreate loads every album photo and strips isActionPic entries from the
 * incoming "selectedPhotoList". It then marks album photos whose imagePath matches a remaining
 * entry before binding the grid. Tapping follows the camera-cell and nine-photo rules, and a
 * camera shot is inserted at the front already selected. The right action merges the grid's
 * selection flags into selectPhotoList and hands it back through setResult.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.PhotoListAdapter;
import com.tellenor.crossd.entity.ImageItem;
import com.tellenor.crossd.util.AlbumHelper;
import com.tellenor.crossd.views.common.BaseActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoListForAddActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private GridView gridView;
    private PhotoListAdapter photoListAdapter;
    private String imageFileName;
    /**
     * The caller's list, with isActionPic entries removed. onClick edits it in place and returns
     * it; it is assigned only when the launching intent carries extras.
     */
    List<ImageItem> selectPhotoList;

    private AlbumHelper helper;
    /**
     * Adapter's backing list; isSelected on its items is the selection state that onClick later
     * reads.
     */
    private List<ImageItem> photoList = new ArrayList<ImageItem>();
    private static final int CAMERA_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored first so a camera result arriving after recreation can rebuild the photo
            // path.
            imageFileName = savedInstanceState.getString("imageFileName");
        }
        setContentView(R.layout.activity_list_photo);
        TextView textView = (TextView) findViewById(R.id.header_title);
        textView.setText(getResources().getString(R.string.photo_bucket));
        //确定
        View v = findViewById(R.id.right_action);
        v.setVisibility(View.VISIBLE);
        // Only the right action is wired here; it finishes with a result rather than opening
        // another screen.
        v.setOnClickListener(this);
        TextView rightTV = (TextView) findViewById(R.id.right_action_icon);
        rightTV.setText("完成");

        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());
        photoList.addAll(helper.getAllPhotos());

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                selectPhotoList = (List<ImageItem>) bundle.getSerializable("selectedPhotoList");
                // Iterating backwards keeps indices still to be visited valid after remove(i)
                // shifts later elements down.
                for (int i = selectPhotoList.size() - 1; i >= 0; i--) {
                    if (selectPhotoList.get(i).isActionPic) {
                        selectPhotoList.remove(i);
                    }
                }
                // The caller's items are matched by imagePath string, not by object, since they
                // arrived through the bundle. This costs one comparison per album photo per
                // selected entry.
                for (ImageItem item : photoList) {
                    for (ImageItem item2 : selectPhotoList) {
                        if (item2.imagePath.equals(item.imagePath)) {
                            item.isSelected = true;
                        }
                    }

                }
            }
        }

        initListView();
    }

    private void initListView() {
        gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(this);
        photoListAdapter = new PhotoListAdapter(this, this.photoList);
        gridView.setAdapter(photoListAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int num = 0;
        for (ImageItem item : this.photoList) {
            if (item.isSelected) {
                num++;
            }
        }
        // Same rule as a fresh pick: below nine any cell works; at nine, only deselecting an
        // already selected photo is allowed.
        if (num < 9) {
            // the first cell opens the camera, the photos follow it
            if (position == 0) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {

                    File path = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    // Timestamp name; kept in a field because the result arrives in a later
                    // callback.
                    imageFileName = "image_" + new Date().getTime()+ ".jpg";
                    File f = new File(path, imageFileName);

                    Uri u = Uri.fromFile(f);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                }
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
            } else {
                // Position p maps to photoList index p - 1 because cell 0 is the camera.
                ImageItem imageItem = this.photoList.get(position - 1);
                imageItem.isSelected = !imageItem.isSelected;
                photoListAdapter.notifyDataSetChanged();
            }
        } else {
            if (position > 0 && this.photoList.get(position - 1).isSelected) {
                ImageItem imageItem = this.photoList.get(position - 1);
                imageItem.isSelected = !imageItem.isSelected;
                photoListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(PhotoListForAddActivity.this, "最多只能选择9张图片哦！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.right_action:
                for (ImageItem item : photoList) {
                    // Newly selected items are appended and deselected ones dropped. contains and
                    // remove compare through ImageItem.equals, not by imagePath as in onCreate.
                    if (item.isSelected && !selectPhotoList.contains(item)) {
                        selectPhotoList.add(item);
                    } else if (!item.isSelected && selectPhotoList.contains(item)) {
                        selectPhotoList.remove(item);
                    }
                }

                // This intent has no target; it only carries the "items" result back to whichever
                // activity started this one for a result.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("items", (Serializable) this.selectPhotoList);
                intent.putExtras(bundle);
                // The result must be set before finish for the caller to receive it.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机打开时本界面可能被回收重建，照片文件名要留到结果回来
        outState.putString("imageFileName", imageFileName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel is taken as a completed shot.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    // No file name when storage was missing as the camera opened.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && imageFileName != null) {
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        File f = new File(path, imageFileName);
                        String picPath = Uri.fromFile(f).toString();
                        picPath = picPath.replace("file://", "");
                        ImageItem imageItem = new ImageItem();
                        imageItem.isSelected = true;
                        imageItem.thumbnailPath = picPath;
                        imageItem.imagePath = picPath;
                        // Put at index 0 so it follows the camera cell. It is already selected,
                        // and it is picked up by onClick's merge like any other selected photo.
                        photoList.add(0, imageItem);
                        photoListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), "SD卡未找到", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

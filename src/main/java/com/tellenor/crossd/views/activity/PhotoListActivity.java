/*
 * Shows every photo from AlbumHelper in a grid whose first cell opens the camera, lets the user
 * toggle up to nine photos, and forwards the chosen ones to PublishActivity. onCreate fills
 * photoList once and initListView binds that same list to PhotoListAdapter. onItemClick and
 * onActivityResult change items or insert into the list and then notify the adapter. A camera shot
 * is written to a DCIM file whose name is kept in imageFileName. That name is saved across
 * recreation and, when the result comes back, becomes a new selected item at the front of the
 * list.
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

public class PhotoListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    private GridView gridView;
    private PhotoListAdapter photoListAdapter;

    /**
     * Name of the file the camera was asked to write under DCIM. It is set on each camera tap made
     * while storage is mounted and is restored in onCreate after recreation.
     */
    private String imageFileName;

    private AlbumHelper helper;
    /**
     * Backing list of the adapter. Selection lives only in each item's isSelected flag, so
     * counting and collecting both walk this list.
     */
    private List<ImageItem> photoList = new ArrayList<ImageItem>();

    /**
     * Matched in onActivityResult to recognise the camera's reply.
     */
    private static final int CAMERA_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so that a camera result delivered to a recreated screen
        // can still find its file.
        if (savedInstanceState != null) {
            imageFileName = savedInstanceState.getString("imageFileName");
        }
        setContentView(R.layout.activity_list_photo);
        TextView textView = (TextView) findViewById(R.id.header_title);
        textView.setText(getResources().getString(R.string.photo_bucket));

        //取消
        View v = findViewById(R.id.left_action);
        TextView cancelTV = (TextView) findViewById(R.id.left_action_icon);
        cancelTV.setText("取消");
        v.setVisibility(View.VISIBLE);
        // Both header actions go to onClick, which only has a case for right_action, so anything
        // the left action does comes from super.onClick.
        v.setOnClickListener(this);
        //确定
        v = findViewById(R.id.right_action);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(this);
        TextView okTV = (TextView) findViewById(R.id.right_action_icon);
        okTV.setText("下一步");
        helper = AlbumHelper.getHelper();
        // init must run before getAllPhotos; the application context is passed, not this activity.
        helper.init(getApplicationContext());
        photoList.addAll(helper.getAllPhotos());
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
        // The count is recomputed on every tap instead of kept in a field, so camera items added
        // in onActivityResult are counted too.
        int num = 0;
        for (ImageItem item : this.photoList) {
            if (item.isSelected) {
                num++;
            }
        }
        // Below nine, any cell acts normally and a tap can bring the count to nine. At nine, only
        // deselecting works: for example, tapping a selected photo at position 4 clears
        // photoList.get(3), while the camera cell or an unselected photo shows the limit toast.
        if (num < 9) {
            // the first cell opens the camera, the photos follow it
            if (position == 0) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // When storage is not mounted the camera still starts, but without EXTRA_OUTPUT
                // and without a new imageFileName.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {

                    File path = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    // Millisecond timestamp, so two shots taken in separate taps get distinct
                    // names.
                    imageFileName = "image_" + new Date().getTime()+ ".jpg";
                    File f = new File(path, imageFileName);

                    Uri u = Uri.fromFile(f);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                }
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
            } else {
                // Grid position p maps to list index p - 1 because cell 0 is the camera.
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
                Toast.makeText(PhotoListActivity.this, "最多只能选择9张图片哦！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.right_action:
                // Selected items are collected in grid order; the ArrayList is what makes the
                // Serializable cast hold for the list itself.
                List<ImageItem> selectPhotoList = new ArrayList<>();
                for (ImageItem item : this.photoList) {
                    if (item.isSelected) {
                        selectPhotoList.add(item);
                    }
                }
                Intent intent = new Intent(this, PublishActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("items", (Serializable) selectPhotoList);
                // topicId is forwarded only when the launching intent had extras; Bundle.getInt
                // yields 0 if the key is absent.
                if (getIntent().getExtras() != null) {
                    bundle.putInt("topicId", getIntent().getExtras().getInt("topicId"));
                }
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing removes the grid, so going back from PublishActivity does not return
                // here.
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
        // Any result other than cancel is treated as a finished shot.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    // No file name when storage was missing as the camera opened.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && imageFileName != null) {
                        File path = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        File f = new File(path, imageFileName);
                        String picPath = Uri.fromFile(f).toString();
                        picPath = picPath.replace("file://", "");
                        ImageItem imageItem = new ImageItem();
                        imageItem.isSelected = true;
                        imageItem.thumbnailPath = picPath;
                        imageItem.imagePath = picPath;
                        // Inserted at index 0 so it sits right after the camera cell. It is marked
                        // selected without a limit check, which stays within nine because the
                        // camera only opens while fewer than nine are selected.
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

/*
 * Builds and publishes a post with a text description and up to nine photos, optionally under a
 * topic. The photos arrive in the launching intent and are kept in items, with an extra
 * placeholder "add" tile (isActionPic) appended while fewer than nine are present. The grid shows
 * items, dragging reorders them, tapping the tile opens a picker for more photos, and tapping a
 * photo opens the photo editor, whose output replaces that item's path. Publishing checks the text
 * and photos, drops the placeholder, fetches an upload token and uploads every image from a
 * background task. The post is sent with the comma-joined keys only when every upload reports
 * success.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.PublishPhotoGridAdapter;
import com.tellenor.crossd.component.DragGridView;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.WaitingDialog;
import com.tellenor.crossd.entity.ImageItem;
import com.tellenor.crossd.util.ImageFactory;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.util.ViewUtil;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import us.pinguo.edit.sdk.PGEditActivity;
import us.pinguo.edit.sdk.base.PGEditResult;
import us.pinguo.edit.sdk.base.PGEditSDK;

public class PublishActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "PublishActivity";

    private TextView contentView;

    /**
     * Shared by the adapter, the drag listener, the click handler and the upload task; the
     * placeholder tile, when present, is added at the end.
     */
    private List<ImageItem> items = new ArrayList<ImageItem>();
    private PublishPhotoGridAdapter adapter;
    private DragGridView gridView;

    /**
     * Set by the token reply in uploadImgs and read by every upload in UploadTask.
     */
    private String token;
    private WaitingDialog waitingDialog;

    /**
     * Only positive ids are sent as topic_id; Bundle.getInt yields 0 when the extra is absent.
     */
    private int topicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);

        //title bar
        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.news));
        View backView = findViewById(R.id.left_action);
        TextView leftIconView = (TextView) findViewById(R.id.left_action_icon);
        leftIconView.setText("取消");
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        View nextView = findViewById(R.id.right_action);
        nextView.setVisibility(View.VISIBLE);
        nextView.setOnClickListener(this);
        TextView rightIconView = (TextView) findViewById(R.id.right_action_icon);
        rightIconView.setText("发布");

        contentView = (TextView) findViewById(R.id.publish_content);
        waitingDialog = new WaitingDialog(PublishActivity.this, "正在上传中...", false);

        topicId = getIntent().getExtras().getInt("topicId");

        // Replaces the initial empty list with the one from the intent; for example, 3 photos give
        // 4 entries with the tile, while 9 photos give no tile.
        items = (List<ImageItem>) getIntent().getExtras().getSerializable("items");
        if (items.size() < 9) {
            ImageItem item = new ImageItem();
            item.isActionPic = true;
            items.add(item);
        }

        init();
    }

    public void init() {
        gridView = (DragGridView) findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(this);

        adapter = new PublishPhotoGridAdapter(this, items);
        gridView.setAdapter(adapter);

        gridView.setOnChangeListener(new DragGridView.OnChanageListener() {
            @Override
            public void onChange(int from, int to) {
                // Moves the dragged item from position from to position to and shifts the ones in
                // between by one step; for example, [A,B,C,D] with from 1 and to 3 swaps 1↔2 and
                // then 2↔3, giving [A,C,D,B].
                ImageItem temp = items.get(from);
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(items, i, i + 1); //小的依次和大的交换位置
                    }
                } else if (from > to) {
                    for (int i = from; i > to; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                // After the swaps, temp is already at position to, so this reasserts the final
                // placement.
                items.set(to, temp);

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Every click goes to super first; only the publish action is handled here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.right_action:
                // The keyboard is closed before the waiting dialog covers the screen.
                ViewUtil.closeKeybord(this);
                uploadImgs();
                break;
        }
    }

    /**
     * 上传图片
     */
    private void uploadImgs() {
        if (!StringUtil.isNotEmpty(contentView.getText().toString())) {
            Toast.makeText(this, "总要说点儿什么吧！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Searches from the end for the placeholder tile; -1 means all nine slots hold photos.
        int position = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isActionPic) {
                position = i;
                break;
            }
        }

        // A list holding only the tile has no photos, so nothing is published.
        if (position >= 0 && items.size() == 1) {
            Toast.makeText(this, "说好的玉照呢？", Toast.LENGTH_SHORT).show();
            return;
        }

        if (position > -1) {
            // Removed before uploading so that UploadTask and its completion count only see real
            // photos.
            items.remove(position);
        }

        waitingDialog.show();

        String url = "http://api.photoshare.example/common/qiniu/token";
        BaseRequest request = new BaseRequest(Request.Method.GET);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String resultBody) {
                Gson gson = new Gson();
                if (!ResponseHelper.isSuccess(resultBody)) {
                    waitingDialog.dismiss();
                    return;
                }

                Map<String, String> resultMap = gson.fromJson(resultBody, new TypeToken<Map<String, String>>() {
                }.getType());
                token = resultMap.get("token");

                // Uploads are started off the main thread; the task iterates the items field
                // rather than its parameter.
                new UploadTask().execute(items);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                waitingDialog.dismiss();
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }

    /**
     * 上传图片（异步）
     */
    private class UploadTask extends AsyncTask<List<ImageItem>, Integer, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(List<ImageItem>... params) {
            UploadManager uploadManager = new UploadManager();
            final Map<String, String> map = new HashMap<String, String>();
            map.put("count", "0");
            map.put("imgSet", "");
            if (items.size() > 0) {
                for (ImageItem item : items) {
                    // The key is built by StringUtil from the prefix "share" and the suffix of the
                    // image's path.
                    String key = StringUtil.getTimestampStr("share", StringUtil.getSuffix(item.imagePath));
                    uploadManager.put(ImageFactory.getImage(item.imagePath),
                            key, token, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    int count = Integer.parseInt(map.get("count"));
                                    count++;
                                    map.put("count", count + "");
                                    if (info.isOK()) {
                                        // The first append leaves a leading comma, which addShare
                                        // removes.
                                        map.put("imgSet", map.get("imgSet") + "," + key);
                                    } else {
                                        // Only the last failed key is kept, since only the
                                        // presence of the entry is checked.
                                        map.put("failed", key);
                                    }
                                    if (count == items.size()) {
                                        // 有图片没传上去就不发布
                                        if (map.containsKey("failed")) {
                                            waitingDialog.dismiss();
                                            Toast.makeText(PublishActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                                        } else {
                                            addShare(map);
                                        }
                                    }
                                }
                            }, null);
                }
            }

            // No onPostExecute is defined, so completion is handled entirely inside the upload
            // callbacks.
            return null;
        }
    }

    private void addShare(Map<String, String> paramMap) {
        String url = "http://api.photoshare.example/share/publish";
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("user_id", MyApplication.getCurrentUser().id + "");
        if (topicId > 0) {
            postMap.put("topic_id", topicId + "");
        }
        postMap.put("description", contentView.getText().toString());
        // substring(1) drops the leading comma, so ",a,b" becomes "a,b".
        postMap.put("imgs", paramMap.get("imgSet").substring(1, paramMap.get("imgSet").length()));

        BaseRequest request = new BaseRequest(Request.Method.POST, postMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                if (ResponseHelper.isSuccess(result)) {
                    Toast.makeText(PublishActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                    PublishActivity.this.finish();
                } else {
                    Toast.makeText(PublishActivity.this, "糟糕，系统好像有问题了", Toast.LENGTH_SHORT).show();
                }

                // Runs after both replies; on failure the screen stays open with the text kept.
                waitingDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                waitingDialog.dismiss();
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }

    private int REQUEST_CODE_FOR_ADD = 1;
    private int editingPosition = -1; // the index of ImageItem which will edit

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // The tile opens the picker with the current list, tile included, as selectedPhotoList;
        // its result comes back under REQUEST_CODE_FOR_ADD.
        if (items.get(position).isActionPic) {
            Intent intent = new Intent(this, PhotoListForAddActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedPhotoList", (Serializable) items);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_FOR_ADD);
        } else {
            ImageItem item = items.get(position);
            // The edited copy goes to a new DCIM file named by the current milliseconds, so the
            // original photo is kept.
            String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath() + File.separator;
            String outFilePath = folderPath + System.currentTimeMillis() + ".jpg";
            PGEditSDK.instance().startEdit(this, PGEditActivity.class, item.imagePath, outFilePath);
            // Remembered so the editor result can be applied to the item that was tapped.
            editingPosition = position;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FOR_ADD && resultCode == RESULT_OK) {
            // items is cleared and refilled rather than reassigned, which keeps the list instance
            // that was handed to the adapter and is used by the drag listener; the tile is then
            // added again if there is room.
            List<ImageItem> tempItems = (List<ImageItem>) data.getExtras().getSerializable("items");
            items.clear();
            items.addAll(tempItems);

            if (items.size() < 9) {
                ImageItem item = new ImageItem();
                item.isActionPic = true;
                items.add(item);
            }
            adapter.notifyDataSetChanged();
        } else if (requestCode == 50016 && resultCode == RESULT_OK) {
            PGEditResult editResult = PGEditSDK.instance().handleEditResult(data);
            //已编辑过的图片本地保存路径
            String resultPhotoPath = editResult.getReturnPhotoPath();
            // The edit is applied only when a position was recorded, and the position is reset
            // afterwards so a later result cannot touch the wrong item.
            if (editingPosition > -1) {
                items.get(editingPosition).thumbnailPath = null;  // 清空缩略图地址
                items.get(editingPosition).imagePath = resultPhotoPath;
                adapter.notifyDataSetChanged();
                editingPosition = -1;
            }

        }
    }
}

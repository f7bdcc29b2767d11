/*
 * Shows one shared post in detail. onCreate reads the share id from the launching intent and
 * builds a list whose header holds the author, description, image grid and liker avatars. It then
 * fires three independent GET requests: the detail, up to six likers, and all comments, and each
 * response fills its own part of the screen. The share field starts as a placeholder holding only
 * that id, and the parsed detail response replaces it wholesale; the like, follow, comment and
 * share actions then read its fields. Like and follow taps change the UI at once and then post to
 * the server, while comment screens are started for a result so a new comment can be shown without
 * reloading.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.ShareCommentListAdapter;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.MyClickableSpan;
import com.tellenor.crossd.component.WaitingDialog;
import com.tellenor.crossd.entity.Comment;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.DateUtil;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.LoginActivity;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.preview.ClickNineGridViewAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Request codes let onActivityResult tell a returning comment screen apart from a returning
     * login screen.
     */
    private static final int REQUEST_CODE_COMMENT = 101;
    private static final int REQUEST_CODE_LOGIN = 100;
    /**
     * Passed as the tag of every request this screen adds to the queue.
     */
    private final static String TAG = "ShareActivity";
    private ListView mListView;

    private View headerView;

    /**
     * Until loadShare succeeds this holds only the id from the intent, so every other field is
     * still at its default; afterwards it is the object parsed from the detail response.
     */
    private Share share;

    private ShareCommentListAdapter commentListAdapter;
    /**
     * The adapter is built over this same list instance, so adding to it and then calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private List<Comment> commentList = new ArrayList<Comment>();

    private WaitingDialog waitingDialog;

    private ImageView actionAttention;
    private TextView nicknameView, createTimeView, descriptionView, favoriteCountView;
    private ImageView avatarView;
    private View likeAvatarsContainerView;
    private ViewGroup likeAvatarsView;
    private View mainContainer;

    private View actionFavorite;
    private ImageView actionFavoriteIcon;
    private TextView actionFavoriteText;
    private ImageView footerAvatarView;
    private View actionCommentView;

    private NineGridView picGridView;

    /**
     * Runs after the user picks a platform on the share board opened from right_action; it shares
     * the description as text and links to the first image key, e.g. imgs "a.jpg,b.jpg" gives a
     * target ending in "a.jpg".
     */
    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            new ShareAction(ShareActivity.this).setPlatform(share_media)
                    .setCallback(umShareListener)
                    .withText(share.description)
                    .withTargetUrl("http://image.photoshare.example/" + share.imgs.split(",")[0])
                    .share();
        }
    };

    /**
     * Reports the outcome of a share with a short toast naming the platform, one message each for
     * success, failure and cancel.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(ShareActivity.this, share_media + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(ShareActivity.this, share_media + " 分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(ShareActivity.this, share_media + " 分享取消", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to this screen, so the footer avatar picks up a
        // change of user, such as a login made in another screen.
        super.onResume();

        ImageLoader.getInstance().displayImage("http://image.photoshare.example/" + MyApplication.getCurrentUser().avatar,
                footerAvatarView, MyApplication.imageDisplayOptions);

        // On the first resume the detail request has not returned yet, so userId is still null and
        // the follow button stays visible; loadShare hides it itself once the owner is known.
        if (share.userId != null && MyApplication.getCurrentUser().id == share.userId) {
            actionAttention.setVisibility(View.GONE);
        } else {
            actionAttention.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.share_detail));

        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        // left_action has no case in this class's onClick, so whatever it does comes from the
        // superclass handler.
        backView.setOnClickListener(this);

        View shareBtn = findViewById(R.id.right_action);
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setOnClickListener(this);

        mainContainer = findViewById(R.id.main_container);

        actionFavorite = findViewById(R.id.action_praise);
        actionFavoriteIcon = (ImageView) findViewById(R.id.action_praise_icon);
        actionFavoriteText = (TextView) findViewById(R.id.action_praise_text);
        actionFavorite.setOnClickListener(this);

        footerAvatarView = (ImageView) findViewById(R.id.avatar);

        actionCommentView = findViewById(R.id.action_comment);
        actionCommentView.setOnClickListener(this);

        ImageLoader.getInstance().displayImage("http://image.photoshare.example/" + MyApplication.getCurrentUser().avatar,
                footerAvatarView, MyApplication.imageDisplayOptions);

        // One dialog instance is shared by show and dismiss in loadShare, so it covers only the
        // detail request and not the praise or comment loads.
        waitingDialog = new WaitingDialog(this, "加载中...");

        share = new Share();
        // A missing extra yields id 0, which all three loads then send to the server as is.
        share.id = getIntent().getIntExtra("shareId", 0);

        // initGridView looks its view up inside headerView, so it must run after initListView has
        // inflated the header.
        initListView();
        initGridView();
        // The three loads use only share.id and run concurrently; their responses can arrive in
        // any order because each writes only its own views.
        loadShare();
        loadPraiseList();
        loadCommentList();
    }

    private void initListView() {
        commentListAdapter = new ShareCommentListAdapter(this, commentList);

        // Inflated with no parent because the ListView takes it through addHeaderView, which
        // places it at adapter position 0.
        headerView = LayoutInflater.from(this).inflate(R.layout.header_activity_share, null, false);

        avatarView = (ImageView) headerView.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        nicknameView = (TextView) headerView.findViewById(R.id.nick_name);
        createTimeView = (TextView) headerView.findViewById(R.id.create_time);
        actionAttention = (ImageView) headerView.findViewById(R.id.action_attention);
        descriptionView = (TextView) headerView.findViewById(R.id.share_description);
        favoriteCountView = (TextView) headerView.findViewById(R.id.praise_count);
        likeAvatarsView = (ViewGroup) headerView.findViewById(R.id.praise_avatars);
        likeAvatarsContainerView = headerView.findViewById(R.id.praise_avatars_container);
        // Tapping the strip of liker avatars opens the full liker list through the
        // praise_avatars_container case of onClick.
        likeAvatarsContainerView.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        // Header and footer are added before setAdapter, which older ListView versions require;
        // onItemClick relies on the header occupying position 0.
        mListView.addHeaderView(headerView);
        mListView.addFooterView(LayoutInflater.from(this).inflate(R.layout.cus_list_footer_tran, null));
        mListView.setAdapter(commentListAdapter);

        actionAttention.setOnClickListener(this);
    }

    private void initGridView() {
        picGridView = (NineGridView) headerView.findViewById(R.id.detail_pic_grid);
        // Switches the grid into its detail-page mode.
        picGridView.setIsDetail(true);
    }

    private void loadShare() {
        waitingDialog.show();

        String url = "http://api.photoshare.example/share/detail";
        Map<String, String> paramMap = new HashMap<String, String>();
        // Sends the current user's id along with the share id, and the response carries per-user
        // fields: a non-null attentionId means already followed, and a non-null praiseId means
        // already liked.
        paramMap.put("id", "" + share.id);
        paramMap.put("user_id", MyApplication.getCurrentUser().id + "");

        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);

        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The underscore naming policy maps JSON keys such as create_time and praise_count
                // onto the camel-case fields of Share.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

                if (ResponseHelper.isSuccess(response)) {
                    // Replaces the placeholder object, so references to the old share are no
                    // longer updated after this point.
                    share = gson.fromJson(response, Share.class);

                    if (StringUtil.isNotEmpty(share.avatar)) {
                        ImageLoader.getInstance().displayImage("http://image.photoshare.example/" + share.avatar, avatarView, MyApplication.imageDisplayOptions);
                    } else {
                        avatarView.setImageResource(R.drawable.ig_profile_photo_default);
                    }

                    nicknameView.setText(share.nickname);
                    createTimeView.setText(DateUtil.longToStr(share.createTime, "MM月dd号 HH:mm"));

                    if (share.attentionId != null) {
                        actionAttention.setImageResource(R.drawable.selector_ic_followed);
                    } else {
                        actionAttention.setImageResource(R.drawable.selector_ic_follow);
                    }

                    // Unlike onResume, this also requires a logged-in user before hiding the
                    // follow button on the user's own share.
                    if (MyApplication.isLogin() && MyApplication.getCurrentUser().id == share.userId) {
                        actionAttention.setVisibility(View.GONE);
                    }

                    // The topic title is prepended to the description and links to the topic
                    if (share.topicId != null && share.topicId > 0) {
                        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                        // The clickable span covers exactly the title prefix: with title "#Cats#"
                        // (6 characters) and description "so cute", indices 0 to 5 open
                        // TopicActivity and the rest is plain text. LinkMovementMethod is what
                        // routes taps to the span.
                        SpannableString spanString = new SpannableString(share.topicTitle + share.description);
                        MyClickableSpan span = new MyClickableSpan(ShareActivity.this) {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent();
                                intent.setClass(ShareActivity.this, TopicActivity.class);

                                Bundle bundle = new Bundle();
                                bundle.putInt("topicId", share.topicId);
                                intent.putExtras(bundle);

                                startActivity(intent);
                            }
                        };
                        spanString.setSpan(span, 0, share.topicTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        descriptionView.setText(spanString);
                    } else {
                        descriptionView.setText(share.description);
                    }

                    if (share.praiseId != null) {
                        actionFavoriteText.setText("已赞");
                        actionFavoriteIcon.setImageResource(R.drawable.timeline_icon_like);
                        actionFavoriteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        actionFavoriteText.setText("赞");
                        actionFavoriteIcon.setImageResource(R.drawable.timeline_icon_unlike);
                        actionFavoriteText.setTextColor(getResources().getColor(R.color.text_gray));
                    }

                    ArrayList<ImageInfo> imageInfo = new ArrayList<ImageInfo>();
                    // Each comma-separated image key becomes one grid entry: the thumbnail URL
                    // adds a query suffix to the key, and the large image URL is the bare key
                    // under the image host.
                    for (String url : share.imgs.split(",")) {
                        ImageInfo info = new ImageInfo();
                        info.setThumbnailUrl("http://image.photoshare.example/" + url + "?imageView2/1/w/480/h/480");
                        info.setBigImageUrl("http://image.photoshare.example/" + url);
                        imageInfo.add(info);
                    }
                    picGridView.setAdapter(new ClickNineGridViewAdapter(ShareActivity.this, imageInfo));

                    favoriteCountView.setText(share.praiseCount + "人赞过");

                    // The main container is only made visible here, on a successful response, so a
                    // failed detail load never shows the header with empty fields.
                    mainContainer.setVisibility(View.VISIBLE);
                }

                // Dismissed in both the success and error paths, so the dialog closes even when
                // the response is not a success.
                waitingDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
                waitingDialog.dismiss();
            }
        }), TAG);
    }

    private void loadPraiseList() {
        String url = "http://api.photoshare.example/praise/list";
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("offset", "0");
        // Asks for at most six likers, offset 0, for the avatar strip; the full list is in
        // PraiseActivity.
        paramMap.put("limit", "6");
        paramMap.put("share_id", "" + share.id);

        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);

        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

                if (ResponseHelper.isSuccess(response)) {
                    List<User> resultList = gson.fromJson(response, new TypeToken<List<User>>() {
                    }.getType());
                    // The strip container is shown only when at least one liker comes back;
                    // otherwise its visibility stays as the layout sets it.
                    if (resultList != null && resultList.size() > 0) {
                        likeAvatarsContainerView.setVisibility(View.VISIBLE);

                        for (User user : resultList) {
                            // Each avatar is 30dp square with an 8dp right margin, converted to
                            // pixels for the current screen density. The praise branch of onClick
                            // builds the same layout for the current user.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ImageUtil.dip2px(ShareActivity.this, 30.0F),
                                    ImageUtil.dip2px(ShareActivity.this, 30.0F));
                            lp.setMargins(0, 0, ImageUtil.dip2px(ShareActivity.this, 8.0F), 0);

                            ImageView imageView = (ImageView) LayoutInflater.from(ShareActivity.this).inflate(R.layout.item_cus_share_praise_avatars, null);
                            imageView.setLayoutParams(lp);
                            // The avatar key is stored as the view's tag so that unliking can find
                            // the current user's avatar among these views and remove it.
                            imageView.setTag(user.avatar);
                            // Views are appended without clearing the container, which is safe
                            // because this method is called once, from onCreate.
                            likeAvatarsView.addView(imageView);

                            if (StringUtil.isNotEmpty(user.avatar)) {
                                ImageLoader.getInstance().displayImage("http://image.photoshare.example/" + user.avatar, imageView,
                                        MyApplication.imageDisplayOptions);
                            } else {
                                imageView.setImageResource(R.drawable.ig_profile_photo_default);
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }

    private void loadCommentList() {
        String url = "http://api.photoshare.example/comment/list";
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("offset", "0");
        // Integer.MAX_VALUE as the limit (2147483647) asks for every comment in a single page, so
        // no paging is done here.
        paramMap.put("limit", Integer.MAX_VALUE + "");
        paramMap.put("share_id", "" + share.id);

        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);

        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

                if (ResponseHelper.isSuccess(response)) {
                    List<Comment> resultList = gson.fromJson(response, new TypeToken<List<Comment>>() {
                    }.getType());
                    if (resultList != null && resultList.size() > 0) {
                        // Appends to whatever is already in the list, so a comment that
                        // onActivityResult inserted before this response arrives stays at the
                        // front.
                        commentList.addAll(resultList);
                        commentListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }

    /**
     * flag true follows the share's author, false unfollows. slave_id is the current user and
     * master_id is the author.
     */
    private void doAttention(final boolean flag) {
        String url = "http://api.photoshare.example/friendship/follow";
        if (!flag) {
            url = "http://api.photoshare.example/friendship/unfollow";
        }

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("slave_id", MyApplication.getCurrentUser().id + "");
        paramMap.put("master_id", share.userId + "");

        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);

        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (ResponseHelper.isSuccess(response)) {
                    // Only whether attentionId is null matters to onClick and loadShare, so 1 is
                    // written as a marker for "followed".
                    share.attentionId = flag ? 1 : null;
                } else {
                    Toast.makeText(ShareActivity.this, "糟糕，系统好像有问题了", Toast.LENGTH_SHORT).show();
                    // onClick already switched the icon before this request; on failure it goes
                    // back to the state before the tap. flag true means the user was not
                    // following, so the follow icon returns.
                    actionAttention.setImageResource(flag ? R.drawable.selector_ic_follow : R.drawable.selector_ic_followed);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
                actionAttention.setImageResource(flag ? R.drawable.selector_ic_follow : R.drawable.selector_ic_followed);
            }
        }), TAG);
    }

    /**
     * flag true adds the current user's like to the share, false removes it. The icon, label and
     * avatar strip have already been changed by onClick.
     */
    private void doLike(final boolean flag) {
        String url = "http://api.photoshare.example/share/praise/add";
        if (!flag) {
            url = "http://api.photoshare.example/share/praise/sub";
        }

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", MyApplication.getCurrentUser().id + "");
        paramMap.put("share_id", share.id + "");

        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);

        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (ResponseHelper.isSuccess(response)) {
                    // praiseId and the count change only on a successful response. For example, a
                    // count of 5 becomes 6 after a like and 4 after an unlike, and the header text
                    // is rewritten from the new value.
                    share.praiseId = flag ? 1 : null;
                    share.praiseCount = flag ? share.praiseCount + 1 : share.praiseCount - 1;
                    favoriteCountView.setText(share.praiseCount + "人赞过");
                } else {
                    Toast.makeText(ShareActivity.this, "糟糕，系统好像有问题了", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }

    @Override
    public void onClick(View v) {
        // The superclass handler runs first for every click, so the switch below only adds to it.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.action_comment:
                Intent intent = new Intent();
                intent.setClass(this, ShareCommentActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("shareId", share.id);
                // The comment screen gets the author id as ownerId, read from the share loaded by
                // loadShare.
                bundle.putInt("ownerId", share.userId);

                intent.putExtras(bundle);

                startActivityForResult(intent, REQUEST_CODE_COMMENT);

                break;

            case R.id.action_praise:
                // The direction of the toggle comes from share.praiseId, which only doLike changes
                // after the server confirms, not from the icon already shown.
                if (share.praiseId == null) {
                    actionFavoriteIcon.setImageResource(R.drawable.timeline_icon_like);
                    actionFavoriteText.setText("已赞");
                    actionFavoriteText.setTextColor(getResources().getColor(R.color.colorPrimary));

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ImageUtil.dip2px(this, 30.0F),
                            ImageUtil.dip2px(this, 30.0F));
                    lp.setMargins(0, 0, ImageUtil.dip2px(this, 8.0F), 0);

                    ImageView imageView = (ImageView) LayoutInflater.from(this).inflate(R.layout.item_cus_share_praise_avatars, null);
                    imageView.setLayoutParams(lp);
                    imageView.setTag(MyApplication.getCurrentUser().avatar);

                    // The current user's avatar goes in at index 0 so it leads the strip, ahead of
                    // the likers that loadPraiseList added.
                    likeAvatarsView.addView(imageView, 0);

                    ImageLoader.getInstance().displayImage("http://image.photoshare.example/" + MyApplication.getCurrentUser().avatar,
                            imageView, MyApplication.imageDisplayOptions);

                    likeAvatarsContainerView.setVisibility(View.VISIBLE);

                    doLike(true);
                } else {
                    actionFavoriteIcon.setImageResource(R.drawable.timeline_icon_unlike);
                    actionFavoriteText.setText("赞");
                    actionFavoriteText.setTextColor(getResources().getColor(R.color.text_gray));

                    // Finds the first avatar whose tag equals the current user's avatar key and
                    // removes only that one; if none matches, the strip is left as it is.
                    int needRemoveIndex = -1;
                    for (int i = 0; i < likeAvatarsView.getChildCount(); i++) {
                        ImageView imageView = (ImageView) likeAvatarsView.getChildAt(i);
                        if (MyApplication.getCurrentUser().avatar.equals(imageView.getTag())) {
                            needRemoveIndex = i;
                            break;
                        }
                    }

                    if (needRemoveIndex >= 0) {
                        likeAvatarsView.removeViewAt(needRemoveIndex);
                    }

                    // When the last avatar has gone, the strip is hidden, the same state
                    // loadPraiseList leaves when there are no likers.
                    if (likeAvatarsView.getChildCount() == 0) {
                        likeAvatarsContainerView.setVisibility(View.GONE);
                    }

                    doLike(false);
                }

                break;

            case R.id.action_attention:
                // Without a login there is no current user to follow with, so the login screen
                // opens for a result instead, and no follow request is sent.
                if (MyApplication.isLogin()) {
                    if (share.attentionId != null) {
                        // The icon changes first and doAttention restores it if the request fails
                        // or errors.
                        actionAttention.setImageResource(R.drawable.selector_ic_follow);
                        doAttention(false);
                    } else {
                        actionAttention.setImageResource(R.drawable.selector_ic_followed);
                        doAttention(true);
                    }
                } else {
                    intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                }

                break;

            case R.id.praise_avatars_container:
                intent = new Intent();
                intent.setClass(this, PraiseActivity.class);

                bundle = new Bundle();
                bundle.putInt("shareId", share.id);
                intent.putExtras(bundle);

                startActivity(intent);
                break;

            // Only the header avatar gets this listener in this class, so this case opens the
            // author's profile.
            case R.id.avatar:
                intent = new Intent(this, UserActivity.class);
                intent.putExtra("userId", share.userId);
                startActivity(intent);
                break;

            case R.id.right_action:
                // Offers five target platforms; picking one calls shareBoardlistener, which
                // performs the share.
                SHARE_MEDIA[] displayList = {
                        SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};
                new ShareAction(this).setDisplayList(displayList)
                        .setShareboardclickCallback(shareBoardlistener)
                        .open();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the login screen returns, the footer avatar is reloaded whatever the result code,
        // since the current user may have changed.
        if (requestCode == REQUEST_CODE_LOGIN) {
            ImageLoader.getInstance().displayImage("http://image.photoshare.example/" + MyApplication.getCurrentUser().avatar,
                    footerAvatarView, MyApplication.imageDisplayOptions);
        } else if (requestCode == REQUEST_CODE_COMMENT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String avatar = data.getStringExtra("avatar");
                    String nickname = data.getStringExtra("nickname");
                    // Missing extras fall back to defaults: the creation time becomes the current
                    // time and both user ids become 0.
                    long createTime = data.getLongExtra("createTime", new Date().getTime());
                    String content = data.getStringExtra("content");
                    int userId = data.getIntExtra("userId", 0);
                    String replyNickname = data.getStringExtra("replyNickname");
                    int replyUserId = data.getIntExtra("replyUserId", 0);

                    Comment comment = new Comment();
                    comment.avatar = avatar;
                    comment.nickname = nickname;
                    comment.content = content;
                    comment.createTime = createTime;
                    comment.userId = userId;
                    comment.replyUserId = replyUserId;
                    comment.replyNickname = replyNickname;
                    // Inserted at index 0 so the new comment shows directly under the header
                    // without reloading the list from the server.
                    commentList.add(0, comment);
                    commentListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view; the footer sits after the last comment
        if (position > 0 && position <= commentList.size()) {
            Intent intent = new Intent();
            intent.setClass(this, ShareCommentActivity.class);

            Bundle bundle = new Bundle();
            bundle.putInt("shareId", share.id);
            // List position p maps to commentList index p - 1 because of the header. With 3
            // comments, positions 1 to 3 are comments and position 4 is the footer. The tapped
            // comment's author becomes the reply target.
            bundle.putInt("replyUserId", commentList.get(position - 1).userId);
            bundle.putString("replyNickname", commentList.get(position - 1).nickname);

            intent.putExtras(bundle);

            // Uses the same request code as the comment button, so a reply also comes back through
            // onActivityResult and is inserted at the top.
            startActivityForResult(intent, REQUEST_CODE_COMMENT);
        }
    }

}

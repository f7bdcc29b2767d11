// Stand-in for the Umeng social share SDK's platforms: the ones the share board offers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA { WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE }

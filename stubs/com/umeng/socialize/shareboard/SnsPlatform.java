// Stand-in for the Umeng social share SDK's board entry: passed to ShareBoardlistener, read by nobody.
package com.umeng.socialize.shareboard;

public class SnsPlatform {
}

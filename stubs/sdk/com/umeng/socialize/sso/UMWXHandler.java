// Stand-in for Umeng Social's WeChat handler: it holds the title the app gives; WeChat itself
// can't be reached here.
package com.umeng.socialize.sso;

public class UMWXHandler {

    private String title;

    public UMWXHandler setWXTitle(String title) {
        this.title = title;
        return this;
    }

    public UMWXHandler setCircleTitle(String title) {
        this.title = title;
        return this;
    }
}

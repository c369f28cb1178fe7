package com.tencent.mtt.engine;

import android.graphics.Picture;

public interface IWebView {
    /**
     * Selects which dimension captureScaledPicture keeps in proportion when the target width and
     * height differ from the screen.
     */
    public enum RatioRespect {
        RESPECT_NONE,
        RESPECT_WIDTH,
        RESPECT_HEIGHT,
        RESPECT_BOTH
    }

    String getUrl();

    String getTitle();

    /**
     * Loads with a plain request; postUrl is the variant that sends a request body.
     */
    void loadUrl(String url);

    /**
     * Reloads the current page, as distinct from loadUrl with a new address.
     */
    void reload();

    void stopLoading();

    /**
     * 设置Active状态. <br/>
     */
    void active();

    /**
     * 设置Deactive状态. <br/>
     */
    void deactive();

    /**
     * 销毁IWebView. <br/>
     */
    void destroy();

    /**
     * 是否可后退. <br/>
     */
    boolean canGoBack();

    /**
     * 是否可前进. <br/>
     */
    boolean canGoForward();

    /**
     * 生成指定宽和高的截图. <br/>
     * 
     * @param width 生成图片的宽度
     * @param height 生成图片的高度
     * @param ratio 屏幕和生成图片的放缩比例
     * @param scale 对生成的图片的进一步放缩比例
     * @see Picture
     * @return 生成的Picture
     */
    Picture captureScaledPicture(int width, int height, RatioRespect ratio, int scale);

    /**
     * 使用Post方式URL. <br/>
     * 
     * @param url Post到服务器的URL
     * @param postData URL请求参数
     */
    void postUrl(String url, byte[] postData);

    /**
     * 暂停计时器. <br/>
     */
    void pauseTimers();

    /**
     * 暂停网页. <br/>
     * 
     * @param paused 暂停网页
     */
    void setPaused(boolean paused);

}

/*
 * Maps a channel key to an IH5 implementation: "h5_mall" yields H5Mall, four pay-channel keys
 * yield H5Pay, and any other key returns null.
 */
package com.vallera.oversea.business.h5.url;

import channels.H5Channels;

public class UrlFactory{
    
    public static IH5 create(String url) {
        if ("h5_mall".equals(url)) {
            return new H5Mall();
        }
        if (H5Channels.defaultPayChannel().equals(url) || "os_web".equals(url) || "os_web_browser".equals(url) || H5Channels.alternatePayChannel().equals(url)) {
            return new H5Pay();
        }
        
        return null;
    }
}

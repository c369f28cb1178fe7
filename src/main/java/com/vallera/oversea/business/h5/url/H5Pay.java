package com.vallera.oversea.business.h5.url;

/**
 * The handler of the H5 pay pages (the web pay channels).
 */
public class H5Pay implements IH5 {
}

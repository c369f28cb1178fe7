package com.vallera.oversea.business.h5.url;

/**
 * The handler of the H5 mall page ("h5_mall").
 */
public class H5Mall implements IH5 {
}

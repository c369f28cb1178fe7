package com.vallera.oversea.business.h5.url;

/**
 * The handler of one kind of H5 page, as UrlFactory picks it.
 */
public interface IH5 {
}

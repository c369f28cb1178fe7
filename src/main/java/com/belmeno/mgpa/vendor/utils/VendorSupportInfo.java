/*
 * Plain holder pairing the supported strategies with the supported scene ids.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorStrategy;

import java.util.ArrayList;

public class VendorSupportInfo {
    public ArrayList<VendorStrategy> strategyList;
    public ArrayList<Integer> sceneList;
}

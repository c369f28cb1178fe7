/*
 * Runs VendorAbilityManager on a shadowed device. The manufacturer is set on ShadowBuild, and a
 * VendorGameService holding the set of keys it supports is registered as a binder with
 * ShadowServiceManager. The manager answers with codes from SuperFrameErrorCode, SupportState and
 * SwitchState, and its listener's callbacks are logged as strings in heard. Another test covers
 * types the manager answers with no service registered, and a third checks that VendorDataObserver
 * hands back queued data unchanged.
 */
package com.belmeno.mgpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.superframe.SuperFrameErrorCode;
import com.belmeno.mgpa.superframe.SupportState;
import com.belmeno.mgpa.superframe.SwitchState;
import com.belmeno.mgpa.superframe.VendorAbilityListener;
import com.belmeno.mgpa.superframe.VendorAbilityManager;
import com.belmeno.mgpa.superframe.VendorAbilityType;
import com.belmeno.mgpa.superframe.VendorDataObserver;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mfrc.MfrcLibrary;
import vendorservice.VendorGameService;

/** The game's super-frame calls on a Xiaomi device whose game service supports frame interpolation. */
@RunWith(RobolectricTestRunner.class)
public class VendorAbilityTest {
    /**
     * Each callback as type, kind and state number, such as VendorFrameInterpolation switch
     * followed by ON's state.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppUtil.init(RuntimeEnvironment.getApplication());
        MfrcLibrary.load();
    }

    @Test
    public void abilitiesGoThroughTheMakersBridge() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        // The service supports frame interpolation only, so super resolution below answers
        // SERVICE_UNAVAILABLE.
        VendorGameService service = new VendorGameService(Collections.singleton(VendorKey.FrameInterpolation.getKey()));
        ShadowServiceManager.addBinderService("xiaomi.gamesdk", VendorGameService.class, service);
        VendorAbilityManager manager = new VendorAbilityManager();
        manager.registerCallback(new VendorAbilityListener() {
            @Override
            public void isSupported(VendorAbilityType type, int state, String reason) {
                heard.add(type + " supported " + state);
            }

            @Override
            public void switchStateChange(VendorAbilityType type, int state, String reason) {
                heard.add(type + " switch " + state);
            }
        });

        assertEquals(VendorBridgeType.XIAOMI, VendorBridgeManager.getAvailableVendorBridgeType());
        assertEquals(SuperFrameErrorCode.SUPPORTED.getCode(), manager.isSupported(VendorAbilityType.VendorFrameInterpolation));
        assertEquals(SuperFrameErrorCode.SERVICE_UNAVAILABLE.getCode(), manager.isSupported(VendorAbilityType.VendorSuperResolution));
        // The switch starts OFF, so reading ON after setAbilityState shows the change took effect.
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(VendorAbilityType.VendorFrameInterpolation));

        assertEquals(SuperFrameErrorCode.SUCCESS.getCode(),
                manager.setAbilityState(VendorAbilityType.VendorFrameInterpolation, SwitchState.ON));

        // The switch reached the service itself, not only the manager's own answer.
        assertTrue(service.isSwitchOn(VendorKey.FrameInterpolation.getKey()));
        assertEquals(SwitchState.ON.getState(), manager.getAbilityState(VendorAbilityType.VendorFrameInterpolation));
        // Both callbacks are checked by membership, so their order does not matter.
        assertTrue(heard.toString(), heard.contains("VendorFrameInterpolation switch " + SwitchState.ON.getState()));
        assertTrue(heard.toString(), heard.contains("VendorFrameInterpolation supported " + SupportState.SUPPORTED.getState()));
    }

    @Test
    public void mtkFrcGoesToTheNativeLibraryAndUnknownTypesAreRefused() throws Exception {
        VendorAbilityManager manager = new VendorAbilityManager();

        assertEquals(SupportState.UNSUPPORTED.getState(), manager.isSupported(VendorAbilityType.MTKFRC));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(VendorAbilityType.MTKFRC));
        // The int overload given 99 answers VENDOR_KEY_UNKNOWN rather than throwing.
        assertEquals(SuperFrameErrorCode.VENDOR_KEY_UNKNOWN.getCode(), manager.isSupported(99));
    }

    @Test
    public void vendorDataWithAPercentSignIsTakenAsIs() throws Exception {
        // The value holds a percent sign and must come back exactly as offered when polled for the
        // same key.
        VendorDataObserver.INSTANCE.offer(VendorKey.SuperResolution, "{\"IsSupport\":\"100%\"}");

        assertEquals("{\"IsSupport\":\"100%\"}", VendorDataObserver.INSTANCE.pollFirst(VendorKey.SuperResolution, 10));
    }
}

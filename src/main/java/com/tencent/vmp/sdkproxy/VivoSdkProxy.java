/*
 * One shared socket proxy on the same socket name as the service-based proxy. A temperature read
 * returns at once with the stored value; the reply to its request updates state later, through the
 * reader thread.
 */
package com.tencent.vmp.sdkproxy;

/**
 * vivo's monitor reached directly, without VivoService.
 */
public class VivoSdkProxy extends SdkProxy {
    private static final VivoSdkProxy INSTANCE = new VivoSdkProxy();

    private VivoSdkProxy() {
        super(Vivo2SdkProxy.MONITOR);
    }

    public static VivoSdkProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the monitor again and answers the temperature of its last reply.
     */
    @Override
    public int getTemperature() {
        sendData(VivoService.Command.GETTEMP.getContent());
        return super.getTemperature();
    }
}

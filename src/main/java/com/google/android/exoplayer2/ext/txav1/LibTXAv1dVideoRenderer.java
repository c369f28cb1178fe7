/*
 * Plugs an AV1 decoder into the decoder-driven video renderer base class. supportsFormat decides
 * whether the renderer accepts a format. createDecoder builds a TXAv1dDecoder from the buffer
 * counts and thread count fixed at construction and keeps it in a field. Later surface-rendering
 * and output-mode calls are forwarded to that stored decoder, so they depend on createDecoder
 * having run first.
 */
package com.google.android.exoplayer2.ext.txav1;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.t1_2;
import com.google.android.exoplayer2.video.DecoderVideoRenderer;
import com.google.android.exoplayer2.video.VideoDecoderOutputBuffer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import h7.s0_2;
import h7.z0_2;

import q5.p_2;

public class LibTXAv1dVideoRenderer extends DecoderVideoRenderer {
    /**
     * Computed once at class load from fixed constants, and used only when a format does not
     * supply its own input size.
     */
    private static final int DEFAULT_INPUT_BUFFER_SIZE;
    private static final int DEFAULT_NUM_OF_INPUT_BUFFERS = 4;
    private static final int DEFAULT_NUM_OF_OUTPUT_BUFFERS = 8;
    private static final String TAG = "lib_player:Libav1dVideoRenderer";
    public static final int THREAD_COUNT_AUTODETECT = 0;
    /**
     * Set by createDecoder and read by the rendering and output-mode methods; null until the first
     * decoder is created.
     */
    private TXAv1dDecoder decoder;
    private final int numInputBuffers;
    private final int numOutputBuffers;
    /**
     * Passed unchanged to the decoder; the short constructor passes 0, the value of
     * THREAD_COUNT_AUTODETECT.
     */
    private final int threads;

    static {
        DEFAULT_INPUT_BUFFER_SIZE = (z0_2.l(1280, 64) * z0_2.l(720, 64) * 6144) / 2;
    }

    public LibTXAv1dVideoRenderer(long allowedJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        // The defaults match the class constants: thread count 0, 4 input buffers and 8 output
        // buffers.
        this(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify, 0, 4, 8);
    }

    @Override
    protected DecoderReuseEvaluation canReuseDecoder(String decoderName, Format oldFormat, Format newFormat) {
        // Returns the same fixed evaluation for every format pair, whatever differs between the
        // old and new format.
        return new DecoderReuseEvaluation(decoderName, oldFormat, newFormat, 3, 0);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer videoDecoderOutputBuffer, Surface surface) throws Av1dDecoderException {
        TXAv1dDecoder decoder = this.decoder;
        // Reached only if createDecoder has not run yet.
        if (decoder == null) {
            throw new Av1dDecoderException("Failed to render output buffer to surface: decoder is not initialized.");
        }
        decoder.A(videoDecoderOutputBuffer, surface);
        // Released once the decoder call returns, so the buffer goes back for reuse; if that call
        // throws, this line is not reached.
        videoDecoderOutputBuffer.release();
    }

    @Override
    protected void setDecoderOutputMode(int outputMode) {
        TXAv1dDecoder decoder = this.decoder;
        // Calls made before a decoder exists are ignored, and the mode is not kept to apply to a
        // later decoder.
        if (decoder != null) {
            decoder.B(outputMode);
        }
    }

    @Override
    public void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) throws ExoPlaybackException {
        t1_2.a(this, currentPlaybackSpeed, targetPlaybackSpeed);
    }

    @Override
    public final int supportsFormat(Format format) {
        // Accepts only MIME type video/av01, compared ignoring case, and only while a_2.a()
        // returns true; anything else gets create(0).
        if ("video/av01".equalsIgnoreCase(format.l) && a_2.a()) {
            // A format whose E field is set gets a different support level than one without it.
            if (format.E != null) {
                return RendererCapabilities.create(2);
            }
            return RendererCapabilities.create(4, 16, 0);
        }
        return RendererCapabilities.create(0);
    }

    public LibTXAv1dVideoRenderer(long allowedJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify, int threads, int numInputBuffers, int numOutputBuffers) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
        this.threads = threads;
        this.numInputBuffers = numInputBuffers;
        this.numOutputBuffers = numOutputBuffers;
    }

    @Override
    protected TXAv1dDecoder createDecoder(Format format, p_2 crypto) throws Av1dDecoderException {
        // Paired with s0_2.c() below around decoder construction; if the constructor throws, the
        // closing call is skipped.
        s0_2.a("createAv1dDecoder");
        int inputBufferSize = format.m;
        // -1 means the format gave no size, so an AV1 format whose m is -1 gets
        // DEFAULT_INPUT_BUFFER_SIZE instead.
        if (inputBufferSize == -1) {
            inputBufferSize = DEFAULT_INPUT_BUFFER_SIZE;
        }
        TXAv1dDecoder decoder = new TXAv1dDecoder(this.numInputBuffers, this.numOutputBuffers, inputBufferSize, this.threads, format.r);
        // Stored so that renderOutputBufferToSurface and setDecoderOutputMode reach the newest
        // decoder; each call replaces the previous reference.
        this.decoder = decoder;
        s0_2.c();
        return decoder;
    }
}

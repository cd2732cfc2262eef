package com.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The recording of the live camera: mOutputPath is the MP4 file it writes. An H.264 encoder takes
 * the frames drawn into getInputSurface(); drain moves what it has encoded into the file.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int TIMEOUT_US = 10000;
    /**
     * How many empty polls stopping waits for the end of the stream.
     */
    private static final int EOS_TRIES = 100;

    public static String mOutputPath = new File(Environment.getExternalStorageDirectory(), ".faceswap_record.mp4").getAbsolutePath();

    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    private final Surface inputSurface;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private boolean muxerStarted;

    public MediaMuxerWrapper(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4 * width * height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        new File(mOutputPath).delete();
        muxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Writes every encoded buffer that is ready. With endOfStream the input is closed first and
     * the call waits for the encoder's last buffer.
     */
    public void drain(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        int emptyPolls = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++emptyPolls > EOS_TRIES) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The format change already handed the codec data to the muxer.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && muxerStarted) {
                    ((Buffer) data).position(bufferInfo.offset);
                    ((Buffer) data).limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Ends the stream and closes the file.
     */
    public void stop() {
        try {
            drain(true);
        } catch (RuntimeException e) {
            Log.e(TAG, "drain at stop", e);
        }
        encoder.stop();
        encoder.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (muxerStarted) {
            muxer.stop();
        }
        muxer.release();
    }
}

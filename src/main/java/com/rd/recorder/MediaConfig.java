/*
 * Plain mutable holders for encoder settings. AudioConfig and VideoConfig keep defaults and
 * flatten them into int arrays for native commands. RecorderEngine groups one config of each kind
 * with an encoder flag and a record type. update takes the other engine's config objects by
 * reference, so afterwards both engines share and change the same configs.
 */
package com.rd.recorder;

/**
 * 音视频编码配置
 */
final class MediaConfig {

    private MediaConfig() {
    }

    static class AudioConfig {
        /**
         * Defaults are 44100 Hz, mono, 16 bits. The class has no setters, so these values never
         * change.
         */
        private int sampleRate = 44100;
        private int channels = 1;
        private int bitsPerSample = 16;

        int getSampleRate() {
            return sampleRate;
        }

        int getChannels() {
            return channels;
        }

        int getBitsPerSample() {
            return bitsPerSample;
        }

        /**
         * Parameters of native command 2: sample rate, channels, bits per sample.
         */
        int[] toParams() {
            // Returns a new array on each call. With the defaults it is {44100, 1, 16}.
            return new int[]{sampleRate, channels, bitsPerSample};
        }
    }

    /**
     * The capture size (width/height, also read as videoWidth/videoHeight) is the camera preview
     * size; the output size is what the encoder writes.
     */
    static class VideoConfig {
        /**
         * Capture and output both start at 640x480, with 25 fps and a bitrate of 800000.
         */
        private int width = 640;
        private int height = 480;
        private int outputWidth = 640;
        private int outputHeight = 480;
        private int fps = 25;
        private int bitrate = 800 * 1000;
        private int importantLevel = 1;
        private boolean frontFacing;

        int getWidth() {
            return width;
        }

        int getHeight() {
            return height;
        }

        /**
         * Returns the capture width, the same as getWidth. The output size has no getter and is
         * read only through toParams.
         */
        int getVideoWidth() {
            return width;
        }

        int getVideoHeight() {
            return height;
        }

        void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * With keepOutput false the output size follows the capture size.
         */
        void setSize(int width, int height, boolean keepOutput) {
            // With keepOutput true, a capture size of 1280x720 leaves the output at its old value,
            // for example 640x480.
            setSize(width, height);
            if (!keepOutput) {
                setOutputSize(width, height);
            }
        }

        void setCaptureSize(int width, int height) {
            // Same as the two-argument setSize, so the output size is left as it was.
            setSize(width, height);
        }

        void setOutputSize(int width, int height) {
            outputWidth = width;
            outputHeight = height;
        }

        boolean isFrontFacing() {
            return frontFacing;
        }

        void setFrontFacing(boolean frontFacing) {
            this.frontFacing = frontFacing;
        }

        int getFps() {
            return fps;
        }

        void setFps(int fps) {
            this.fps = fps;
        }

        int getBitrate() {
            return bitrate;
        }

        void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        void setImportantLevel(int importantLevel) {
            this.importantLevel = importantLevel;
        }

        /**
         * Parameters of native command 3: capture width and height, output width and height, fps,
         * bitrate, important level, front facing.
         */
        int[] toParams() {
            // The array order is the contract: 0-1 capture, 2-3 output, 4 fps, 5 bitrate, 6 level,
            // 7 facing as 1 or 0. With the defaults it is {640, 480, 640, 480, 25, 800000, 1, 0}.
            return new int[]{width, height, outputWidth, outputHeight, fps, bitrate, importantLevel,
                    frontFacing ? 1 : 0};
        }
    }

    static class RecorderEngine {
        private VideoConfig videoConfig = new VideoConfig();
        private AudioConfig audioConfig = new AudioConfig();
        /**
         * There is no getter. This flag is written only by its setter and by update.
         */
        private boolean hardEncoderEnabled;
        /**
         * Starts at 0. update does not copy it, so each engine keeps its own record type.
         */
        private int recordType;

        VideoConfig getVideoConfig() {
            return videoConfig;
        }

        void setVideoConfig(VideoConfig videoConfig) {
            this.videoConfig = videoConfig;
        }

        AudioConfig getAudioConfig() {
            return audioConfig;
        }

        void setHardEncoderEnabled(boolean enabled) {
            hardEncoderEnabled = enabled;
        }

        int getRecordType() {
            return recordType;
        }

        void setRecordType(int recordType) {
            this.recordType = recordType;
        }

        /**
         * Takes the other engine's configs where it has them, and its encoder choice.
         */
        void update(RecorderEngine engine) {
            // Only setVideoConfig can leave the other engine's video config null. In that case
            // this engine keeps its own.
            if (engine.videoConfig != null) {
                videoConfig = engine.videoConfig;
            }
            if (engine.audioConfig != null) {
                audioConfig = engine.audioConfig;
            }
            // The encoder flag is copied every time, even when no config was taken.
            hardEncoderEnabled = engine.hardEncoderEnabled;
        }
    }
}

/*
 * Renders the camera preview through OpenGL ES 2. Camera frames land in a SurfaceTexture attached
 * to an external texture, and each new frame triggers a render. onDrawFrame draws the frame with
 * the smoothing shader, overlays the face bitmap, then passes the same texture to customData, the
 * recorder and the screenshot path. The GL thread creates the texture and shares its EGL context
 * with the recorder, then hands the SurfaceTexture to the main thread, which opens the camera.
 * releaseSurface tears down live recording, the camera and the texture in that order, while
 * beautifyEnabled and faceShow are written on the main thread and read on the GL thread each
 * frame.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 美颜相机预览(API 18+)：相机画面进入 SurfaceTexture，在 GLSurfaceView 中用磨皮着色器绘制，
 * 录制时把纹理、时间戳和变换矩阵交给录制器。
 */
@SuppressLint("NewApi")
class BeautifyCameraPreview extends AbstractCameraView {
    /**
     * Inserted at child index 0, so any views the base class adds sit above the GL output.
     */
    private final GLSurfaceView glView;
    /**
     * Package-visible so a test can drive the GL callbacks directly.
     */
    final CameraRenderer renderer = new CameraRenderer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the Runnable posted by onSurfaceCreated runs, and null again after
     * releaseSurface; isSurfaceReady and onDrawFrame both test it.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Seeded from RecorderManager at construction; it is volatile because the main thread writes
     * it and every frame reads it on the GL thread.
     */
    private volatile boolean beautifyEnabled = RecorderManager.isBeautifyEnabled();
    /**
     * True only after enableFaceShow got face detection started; onDrawFrame draws the overlay
     * only while it holds.
     */
    private volatile boolean faceShow;

    BeautifyCameraPreview(Context context) {
        super(context);
        glView = new GLSurfaceView(context);
        // A GLES 2 context is required for the shader programs built in onSurfaceCreated.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        // Draws only on requestRender, which onFrameAvailable issues once per camera frame, so no
        // frames are drawn while the camera is idle.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        addView(glView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    void setBeautifyEnabled(boolean enabled) {
        beautifyEnabled = enabled;
    }

    boolean isBeautifyEnabled() {
        return beautifyEnabled;
    }

    /**
     * Reopens the camera, so that the low-beautify preview size is read again.
     */
    @Override
    void reloadBeautify() {
        // Before a surface exists there is nothing to reopen, because the first camera open
        // happens in the Runnable that onSurfaceCreated posts.
        if (surfaceTexture != null) {
            releaseCamera();
            openCamera();
        }
    }

    /**
     * Shows the face bitmap over the frame; it needs face detection, so that starts here.
     */
    @Override
    boolean enableFaceShow() {
        // The result is stored as well as returned, so a failed start also turns the overlay off.
        faceShow = startFaceDetection();
        return faceShow;
    }

    @Override
    protected void setCustomData(ICustomData data) {
        customData = data;
    }

    @Override
    protected void startPreview() throws IOException {
        // Camera frames go into the GL-backed texture, and onCameraReady runs only after the
        // preview has started.
        camera.setPreviewTexture(surfaceTexture);
        camera.startPreview();
        onCameraReady();
    }

    /**
     * Recording takes textures through the GL context that onSurfaceCreated handed over.
     */
    @Override
    protected void prepareLive() {
        recorder.setColorFormat(-1);
        // Encode mode is the current beautify level while beautify is on, and 0 otherwise; it is
        // read at this call, so later toggles take effect only when prepareLive runs again.
        recorder.setEncodeMode(beautifyEnabled ? RecorderManager.getBeautifyLevel() : 0);
    }

    @Override
    protected boolean isSurfaceReady() {
        return surfaceTexture != null;
    }

    @Override
    protected void releaseSurface() {
        // Live recording stops before the camera is released, and the camera before the texture,
        // so the camera is no longer feeding the texture when it is released.
        stopLive();
        releaseCamera();
        onCameraRelease();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            // Nulling the field makes onDrawFrame skip drawing and isSurfaceReady report false
            // until a new surface is created.
            surfaceTexture = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window tears down recording, camera and texture.
        releaseSurface();
    }

    /**
     * Shared by both programs: uMvp places the quad, and uTexMatrix is the SurfaceTexture
     * transform for the camera or the flip matrix for the overlay.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMvp;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMvp * aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /** Edge-preserving smoothing: neighbours close in colour are averaged in, by uLevel (0 plain). */
    private static final String BEAUTY_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform vec2 uStep;\n"
            + "uniform float uLevel;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  if (uLevel <= 0.0) { gl_FragColor = c; return; }\n"
            + "  vec3 sum = c.rgb;\n"
            + "  float weight = 1.0;\n"
            + "  for (int x = -2; x <= 2; x++) {\n"
            + "    for (int y = -2; y <= 2; y++) {\n"
            + "      vec3 n = texture2D(sTexture, vTexCoord + vec2(float(x), float(y)) * uStep).rgb;\n"
            + "      float w = 1.0 - smoothstep(0.0, 0.12, distance(n, c.rgb));\n"
            + "      sum += n * w;\n"
            + "      weight += w;\n"
            + "    }\n"
            + "  }\n"
            + "  gl_FragColor = vec4(mix(c.rgb, sum / weight, uLevel), 1.0);\n"
            + "}\n";

    /**
     * Plain 2D sampling for the face bitmap; transparency comes from the blend state that
     * onDrawFrame enables around its draw.
     */
    private static final String OVERLAY_SHADER = "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right,
     * so four vertices make two triangles filling the view.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture corners in the same order as QUAD, so (0,0) maps to the bottom-left corner.
     */
    private static final float[] QUAD_TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * The GL thread's work; each method runs on it (no GL exists on the host, so tests call them).
     */
    class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        /**
         * Direct, native-order buffers, as glVertexAttribPointer needs to read them.
         */
        private final FloatBuffer quad = floats(QUAD);
        private final FloatBuffer quadTex = floats(QUAD_TEX);
        /**
         * Refreshed from the SurfaceTexture on every frame; a clone of it goes to the recorder.
         */
        private final float[] texMatrix = new float[16];
        private final float[] mvp = new float[16];
        private final float[] overlayMatrix = new float[16];
        /**
         * Used as the overlay's uMvp, so the face bitmap is neither rotated nor mirrored with the
         * camera image.
         */
        private final float[] identity = new float[16];
        private int cameraTexture;
        private int overlayTexture;
        private int beautyProgram;
        private int overlayProgram;
        /**
         * Zero until onSurfaceChanged runs; callers clamp it to at least 1.
         */
        private int width;
        private int height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Texture 0 receives camera frames as an external texture, and texture 1 holds the
            // uploaded face bitmap.
            int[] textures = new int[2];
            GLES20.glGenTextures(2, textures, 0);
            cameraTexture = textures[0];
            overlayTexture = textures[1];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            beautyProgram = createProgram(VERTEX_SHADER, BEAUTY_SHADER);
            overlayProgram = createProgram(VERTEX_SHADER, OVERLAY_SHADER);
            // Bitmap rows run top down: flip the overlay's texture coordinates.
            Matrix.setIdentityM(identity, 0);
            Matrix.setIdentityM(overlayMatrix, 0);
            // Translate then scale yields y' = 1 - y, so coordinate 0 becomes 1 and 1 becomes 0,
            // while x is unchanged.
            Matrix.translateM(overlayMatrix, 0, 0f, 1f, 0f);
            Matrix.scaleM(overlayMatrix, 0, 1f, -1f, 1f);
            // Created here so the SurfaceTexture is bound to this thread's GL context, where
            // updateTexImage must later run.
            final SurfaceTexture texture = new SurfaceTexture(cameraTexture);
            texture.setOnFrameAvailableListener(this);
            // eglGetCurrentContext returns the calling thread's context, so this must run on the
            // GL thread for the recorder to share cameraTexture.
            recorder.setEglContext(EGL14.eglGetCurrentContext());
            // Camera work moves to the main thread; the field is set before openCamera because
            // startPreview reads it, and any camera already open is released first.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    surfaceTexture = texture;
                    releaseCamera();
                    openCamera();
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Stored for the shader's pixel step and for readFrame's size.
            this.width = width;
            this.height = height;
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            // The camera may deliver this off the GL thread; requestRender only schedules
            // onDrawFrame, which does the GL work.
            glView.requestRender();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Read once, so a concurrent releaseSurface cannot null it between the check and its
            // uses.
            SurfaceTexture texture = surfaceTexture;
            if (texture == null) {
                return;
            }
            // Latches the newest camera frame into cameraTexture; the transform read next belongs
            // to that same frame.
            texture.updateTexImage();
            texture.getTransformMatrix(texMatrix);
            // The mirror is multiplied in after the rotation, so vertices are flipped in x first
            // and then rotated by the preview rotation.
            Matrix.setRotateM(mvp, 0, getPreviewRotation(), 0f, 0f, 1f);
            if (isFrontFacing()) {
                Matrix.scaleM(mvp, 0, -1f, 1f, 1f);
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(beautyProgram);
            // One pixel in texture units, for example 1/720 on a 720-pixel-wide surface; the clamp
            // avoids division by zero before onSurfaceChanged.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(beautyProgram, "uStep"),
                    1f / Math.max(1, width), 1f / Math.max(1, height));
            // Beautify level 3 gives uLevel 0.6 and level 5 gives 1.0, which is full smoothing;
            // with beautify off it is 0, and the shader returns the raw sample.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(beautyProgram, "uLevel"),
                    beautifyEnabled ? RecorderManager.getBeautifyLevel() / 5f : 0f);
            drawQuad(beautyProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture, mvp, texMatrix);
            // Read once so the checks and the upload use the same bitmap.
            Bitmap faces = faceBitmap;
            if (faceShow && faces != null && !faces.isRecycled()) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glUseProgram(overlayProgram);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
                // The whole bitmap is uploaded again on every frame it is shown.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, faces, 0);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                // Identity placement covers the full view, and overlayMatrix flips the bitmap's
                // top-down rows.
                drawQuad(overlayProgram, GLES20.GL_TEXTURE_2D, overlayTexture, identity, overlayMatrix);
                GLES20.glDisable(GLES20.GL_BLEND);
            }
            // The hook receives the camera texture id and the surface size after the preview and
            // overlay are drawn.
            if (customData != null) {
                customData.onDrawFrame(cameraTexture, width, height);
            }
            if (isRecording()) {
                // The timestamp is that of the latched frame; the matrix is cloned because
                // texMatrix is overwritten by the next frame while the recorder may still hold
                // this one.
                recorder.queueFrame(texture.getTimestamp(), texMatrix.clone(), new int[]{cameraTexture});
            }
            // Captures what was just drawn, including the beautify and overlay passes.
            if (isCaptureEnabled() && !isScreenshotDelayed()) {
                saveScreenshot(readFrame(), 0);
            }
        }

        /**
         * Binds to texture unit 0, which the sampler uniform uses by default, and disables the
         * attributes afterwards so later draws start clean.
         */
        private void drawQuad(int program, int target, int textureId, float[] mvpMatrix, float[] textureMatrix) {
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(target, textureId);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, textureMatrix, 0);
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, quadTex);
            // Four strip vertices produce two triangles covering the whole quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(texCoord);
        }

        /** The drawn frame, its rows turned top down. */
        private Bitmap readFrame() {
            // The clamp keeps the buffer and bitmap at least 1x1 before the surface size is known.
            int w = Math.max(1, width);
            int h = Math.max(1, height);
            IntBuffer pixels = IntBuffer.allocate(w * h);
            // GL returns rows bottom-up, starting at the lower-left corner.
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            int[] rgba = pixels.array();
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row h-1-y is read into row y to turn rows top-down; for example, opaque red
                    // read as 0xff0000ff becomes 0xffff0000.
                    int p = rgba[(h - 1 - y) * w + x];
                    // RGBA bytes read as a little-endian int are ABGR: swap red and blue.
                    argb[y * w + x] = (p & 0xff00ff00) | ((p << 16) & 0xff0000) | ((p >> 16) & 0xff);
                }
            }
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Four bytes per float, in native order; position is reset to 0 so GL reads from the first
     * value.
     */
    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Compiles both stages, attaches them and links, returning the program handle.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

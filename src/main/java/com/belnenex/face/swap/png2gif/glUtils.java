/*
 * Creates textures and shader programs for the GL ES 2 context that is current on the calling
 * thread. createProgram compiles both shaders through compileShader and binds the attribute
 * locations before linking. It then fills uniformsOut. It reports a failure by logging the info
 * log and returning 0.
 */
package com.belnenex.face.swap.png2gif;

import android.opengl.GLES20;
import android.util.Log;

/**
 * OpenGL ES 2 program helper.
 */
public class glUtils {

    /**
     * Creates a texture of the given target and leaves it bound, with linear filtering and its
     * edges clamped.
     */
    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The texture stays bound, so callers can upload to it right away.
        GLES20.glBindTexture(target, textures[0]);
        // Linear filtering with no mipmaps, which leaves the texture complete without generating
        // mipmap levels.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping is also what ES 2 requires for textures whose sizes are not powers of two.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Compiles and links a program, binding attribNames[i] to attribLocations[i] and writing the
     * location of uniformNames[i] into uniformsOut[i]. Returns 0 when a shader or the link fails.
     */
    public static int createProgram(String vertexShader, String fragmentShader, String[] attribNames,
                                    int[] attribLocations, String[] uniformNames, int[] uniformsOut) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        for (int i = 0; i < attribNames.length; i++) {
            // Bindings only take effect at link time, so they must come before glLinkProgram.
            GLES20.glBindAttribLocation(program, attribLocations[i], attribNames[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are only flagged here; they stay alive while attached to the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (status[0] == 0) {
            Log.e("glUtils", "link: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        for (int i = 0; i < uniformNames.length; i++) {
            // A name missing from the linked program, or removed because it is unused, gets -1.
            uniformsOut[i] = GLES20.glGetUniformLocation(program, uniformNames[i]);
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is logged and its shader deleted, so createProgram sees 0.
        if (status[0] == 0) {
            Log.e("glUtils", "compile: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}

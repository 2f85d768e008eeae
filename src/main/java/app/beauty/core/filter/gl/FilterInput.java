/*
 * Receiving end of the chain: gets a texture id and its size for each frame.
 */
package app.beauty.core.filter.gl;

/**
 * 接收一帧纹理
 */
public interface FilterInput {
    void onFrame(int texture, int width, int height);
}

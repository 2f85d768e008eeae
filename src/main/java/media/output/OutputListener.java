/*
 * Caller hook: a setup call that carries a size, and an onOutput call for each drawn stage
 * texture.
 */
package media.output;

/**
 * 调用方接收每个阶段画好的帧
 */
public interface OutputListener {
    void setup(boolean flag, int value, int width, int height);

    void onOutput(int texture, int width, int height);
}

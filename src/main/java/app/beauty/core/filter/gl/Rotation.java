/*
 * Each mode holds four (s,t) pairs matching FilterNode's quad corners in order; no rotation maps
 * each corner onto the same texture corner.
 */
package app.beauty.core.filter.gl;

public class Rotation {

    /**
     * 旋转方向及其纹理坐标
     */
    public enum RotationMode {
        kMHGPUImageNoRotation(0, 0, 1, 0, 0, 1, 1, 1),
        kMHGPUImageRotateLeft(1, 0, 1, 1, 0, 0, 0, 1),
        kMHGPUImageRotateRight(0, 1, 0, 0, 1, 1, 1, 0);

        public final float[] coords;

        RotationMode(float... coords) {
            this.coords = coords;
        }
    }
}

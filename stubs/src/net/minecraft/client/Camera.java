// Stand-in for the game's Camera: the field of view of the last frame.
package net.minecraft.client;

public class Camera {
    private float fov;

    public float getFov() {
        return fov;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }
}

// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client;

/** The client's settings. */
public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }
}

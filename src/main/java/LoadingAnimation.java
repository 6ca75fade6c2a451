/**
 * Static state for a loading animation; initialize clears the sprite sheet and centres the
 * position, so the screen size must be set first.
 */
final class LoadingAnimation {
    public static SpriteData sprites;
    public static int startFrame;
    public static int stepCount;
    public static int framesPerStep;
    public static int posX;
    public static int posY;
    public static boolean looping;

    public static void initialize() {
        sprites = null;
        posX = GameBase.screenWidth >> 1;
        posY = GameBase.screenHeight >> 1;
    }
}

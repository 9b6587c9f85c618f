/*
 * Holds the game's images in static fields and loads them in groups chosen by an id, so each
 * screen loads only the images for its group. loadImage builds a resource path of the form
 * /path.png and returns null on any failure, so any of these fields may be null after a load.
 * Group 97 also builds the gun, shot and shot-bomb SpriteSheet arrays on GameCanvas from the
 * images it has just loaded. releaseImages clears the tempImagesA and tempImagesC arrays and then
 * asks for garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageAssets {
    public static Image mapIcon = null;
    public static Image[] tempImagesA = null;
    public static Image[] tempImagesC = null;
    public static Image effectImage = null;
    public static Image smallMap = null;
    public static Image[] gunImages = null;
    public static Image[] shotImages = null;
    public static Image propImage = null;
    public static Image[] shotBombImages = null;
    public static Image transportBack = null;
    public static Image unusedImageJ = null;
    public static Image[] infoIcons = null;
    public static Image transportImage = null;
    public static Image logoImage = null;
    public static Image selectButton = null;
    public static Image[] bodyImages = null;
    public static Image[] headImages = null;
    public static Image unusedImageB = null;
    /**
     * Loaded during class initialisation, so it exists before any group is loaded; group 97 loads
     * it again.
     */
    public static Image loadingImage = loadImage("res/ui/loading");
    public static Image lowQualityImage = null;
    public static Image lockIcon = null;
    public static Image back2Image = null;
    public static Image back3Image = null;
    public static Image back4Image = null;
    public static Image cursorImage = null;
    public static Image cursorUpImage = null;
    public static Image cursorBigImage = null;
    public static Image copyRightImage = null;
    public static Image flashImage = null;
    public static Image arrowLeftImage = null;
    public static Image arrowRightImage = null;
    
    /**
     * Prepends a slash and appends .png, so res/ui/logo becomes /res/ui/logo.png. Any exception,
     * such as a missing file, is printed, and null is returned instead of the exception being
     * thrown.
     */
    public static final Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage("/" + path + ".png");
        } catch (Exception e) {
            System.out.println("loadImg err:" + path + ":" + e);
        }
        return img;
    }
    
    /**
     * Ids not listed below do nothing. Each call replaces the references it assigns, so loading a
     * group again creates new images rather than reusing the old ones.
     */
    public static final void loadGroup(byte groupId) {
        switch (groupId) {
            // Group 100 loads the low-quality image and three UI backgrounds.
            case 100:
                lowQualityImage = loadImage("res/LQ");
                back4Image = loadImage("res/ui/back4");
                back2Image = loadImage("res/ui/back2");
                back3Image = loadImage("res/ui/back3");
                break;
                
            // Group 97 loads the gameplay images and builds their sprite sheets.
            case 97:
                propImage = loadImage("res/prop");
                loadingImage = loadImage("res/ui/loading");
                effectImage = loadImage("res/effect");
                
                gunImages = new Image[4];
                gunImages[0] = loadImage("res/gun0");
                gunImages[1] = loadImage("res/gun1");
                gunImages[2] = loadImage("res/gun2");
                gunImages[3] = loadImage("res/gun3");
                
                shotImages = new Image[4];
                shotImages[0] = loadImage("res/shot0");
                shotImages[1] = loadImage("res/shot1");
                shotImages[2] = loadImage("res/shot2");
                shotImages[3] = loadImage("res/shot3");
                
                // The sheets are built after gunImages is filled because each SpriteSheet.load
                // call receives the matching image; an image that failed to load is passed on as
                // null.
                GameCanvas.gunSheets = new SpriteSheet[4];
                GameCanvas.gunSheets[0] = SpriteSheet.load("gun0", gunImages[0]);
                GameCanvas.gunSheets[1] = SpriteSheet.load("gun1", gunImages[1]);
                GameCanvas.gunSheets[2] = SpriteSheet.load("gun2", gunImages[2]);
                GameCanvas.gunSheets[3] = SpriteSheet.load("gun3", gunImages[3]);
                
                GameCanvas.shotSheets = new SpriteSheet[4];
                GameCanvas.shotSheets[0] = SpriteSheet.load("shot0", shotImages[0]);
                GameCanvas.shotSheets[1] = SpriteSheet.load("shot1", shotImages[1]);
                GameCanvas.shotSheets[2] = SpriteSheet.load("shot2", shotImages[2]);
                GameCanvas.shotSheets[3] = SpriteSheet.load("shot3", shotImages[3]);
                
                shotBombImages = new Image[4];
                shotBombImages[0] = loadImage("res/shotbomb0");
                shotBombImages[1] = loadImage("res/shotbomb1");
                shotBombImages[2] = loadImage("res/shotbomb2");
                shotBombImages[3] = loadImage("res/shotbomb3");
                
                GameCanvas.shotBombSheets = new SpriteSheet[4];
                GameCanvas.shotBombSheets[0] = SpriteSheet.load("shotbomb0", shotBombImages[0]);
                GameCanvas.shotBombSheets[1] = SpriteSheet.load("shotbomb1", shotBombImages[1]);
                GameCanvas.shotBombSheets[2] = SpriteSheet.load("shotbomb2", shotBombImages[2]);
                GameCanvas.shotBombSheets[3] = SpriteSheet.load("shotbomb3", shotBombImages[3]);
                
                // Index 0 holds the info background and index 1 the shot icon.
                infoIcons = new Image[2];
                infoIcons[0] = loadImage("res/infoBack");
                infoIcons[1] = loadImage("res/shotIcon");
                
                transportImage = loadImage("res/transport");
                mapIcon = loadImage("res/mapIcon");
                loadImage("res/bonus");
                
                // Loads one head per character, numbered from 1 in the file names: with
                // characterCount 3 this loads res/head1 to res/head3.
                headImages = new Image[GameConfig.characterCount];
                for (int i = 0; i < headImages.length; i++) {
                    headImages[i] = loadImage("res/head" + (i + 1));
                }
                break;
                
            // Ids 0 and 6 load the same menu and title images.
            case 0:
            case 6:
                copyRightImage = loadImage("res/ui/copyRight");
                logoImage = loadImage("res/ui/logo");
                selectButton = loadImage("res/ui/select_bt");
                arrowLeftImage = loadImage("res/ArrowLeft");
                arrowRightImage = loadImage("res/ArrowRight");
                lockIcon = loadImage("res/ui/lock");
                smallMap = loadImage("res/ui/smallmap");
                
                cursorImage = loadImage("res/cursor");
                cursorUpImage = loadImage("res/cursor_up");
                cursorBigImage = loadImage("res/cursorBig");
                
                // Body images use the same 1-based naming as the heads, but live under res/ui.
                bodyImages = new Image[GameConfig.characterCount];
                for (int i = 0; i < bodyImages.length; i++) {
                    bodyImages[i] = loadImage("res/ui/body" + (i + 1));
                }
                break;
        }
    }
    
    public static final void releaseImages() {
        // Each entry is cleared before the array reference is dropped, so no image stays reachable
        // through any other reference to the same array.
        if (tempImagesA != null) {
            for (int i = 0; i < tempImagesA.length; i++) {
                tempImagesA[i] = null;
            }
        }
        tempImagesA = null;
        
        if (tempImagesC != null) {
            for (int i = 0; i < tempImagesC.length; i++) {
                tempImagesC[i] = null;
            }
        }
        tempImagesC = null;
        
        // Requests collection now that the temporary images are unreferenced here.
        System.gc();
    }
}

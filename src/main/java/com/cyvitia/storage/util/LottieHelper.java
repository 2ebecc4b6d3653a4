/*
 * Starts a Lottie animation from an assets folder holding data.json and an images subfolder. For
 * example, the folder "intro" gives "intro/images/" and "intro/data.json". Any failure, including
 * a null view, is reported to CrashReporter and swallowed.
 */
package com.cyvitia.storage.util;

import com.airbnb.lottie.LottieAnimationView;

public class LottieHelper {

    public static void loadAnimation(LottieAnimationView imageView, String animationFolderName, boolean loop) {

        try {

            imageView.setImageAssetsFolder(animationFolderName + "/images/");
            imageView.setAnimation(animationFolderName + "/data.json");
            imageView.loop(loop);
            imageView.playAnimation();

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}

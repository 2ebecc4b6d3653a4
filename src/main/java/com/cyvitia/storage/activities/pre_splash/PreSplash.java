/*
 * Launch-only activity: it sets no layout, starts SplashActivity and finishes at once, so it does
 * not stay on the back stack.
 */
package com.cyvitia.storage.activities.pre_splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.cyvitia.storage.activities.splash_activity.SplashActivity;

public class PreSplash extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}

package com.belnenex.face.swap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        FaceSwapApplication application = (FaceSwapApplication) getApplication();
        application.setContext(SplashScreen.this);

        // mkdirs also creates the missing parent folders under external storage.
        String app_path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_folder);
        File f_gallery = new File(app_path + "/.gallery/thumb");
        if (!f_gallery.exists())
            f_gallery.mkdirs();


        // The task runs on the Timer's own thread after 800 ms. finish keeps Back from returning
        // to the splash screen. onDestroy cancels the timer, so leaving early starts nothing.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, OptScreenActivity.class));
                SplashScreen.this.finish();
            }
        };
        timer.schedule(task, 800);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

}

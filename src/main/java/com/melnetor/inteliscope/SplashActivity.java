/*
 * Shows a prompt with two buttons. One opens an external web link and stores false under
 * KEY_SHOW_SPLASH; the other only closes the screen. Both buttons, and every pause, clear the
 * application's was-in-background flag.
 */
package com.melnetor.inteliscope;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melnetor.inteliscope.util.Preferences;

public class SplashActivity extends BaseActivity implements View.OnClickListener{
    public static void start(Context context){
        Intent i = new Intent(context, SplashActivity.class);
        // Single-top stops a second copy from being created when this screen is already on top.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }

    private ImageButton mGetOne, mNotNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mGetOne = (ImageButton) findViewById(R.id.get_one);
        mNotNow = (ImageButton) findViewById(R.id.not_now);

        mGetOne.setOnClickListener(this);
        mNotNow.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InteliscopeApplication.getInstance().setWasInBackground(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.get_one:
                Intent i =  new Intent(Intent.ACTION_VIEW, Uri.parse("http://rifle-optics.example"));
                // Checks that some activity can handle the view intent first, since startActivity
                // would otherwise throw ActivityNotFoundException.
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                } else {
                    Toast.makeText(this, "No application can handle the link", Toast.LENGTH_SHORT).show();
                }

                // The preference is written and the screen closes whether or not the link opened.
                Preferences.setValue(Preferences.KEY_SHOW_SPLASH, false);
                InteliscopeApplication.getInstance().setWasInBackground(false);
                finish();
                break;
            case R.id.not_now:
                // Leaves KEY_SHOW_SPLASH as it was.
                InteliscopeApplication.getInstance().setWasInBackground(false);
                finish();
                break;
        }
    }
}

/*
 * Shows one photo full screen from the URL in the photoUrl extra. Picasso loads it into an
 * ImageView that PhotoViewAttacher makes zoomable. Tapping the photo or the close button finishes
 * the activity.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velbevo.motopark.R;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EnlargePhotoActivity extends AppCompatActivity {
    /**
     * While this stays empty, no image is requested and no zoom handling is attached, so only the
     * close button works.
     */
    String photoUrl = "";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_enlarge_photo);

        // The URL is read on every creation, also when the screen is recreated after a rotation.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            photoUrl = extras.getString("photoUrl");
        }

        AppLogger.getInstance().logMessage("EnlargePhotoActivity");
        Button btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (!photoUrl.equals("")) {
            ImageView image = findViewById(R.id.photo);
            // Picasso loads the image asynchronously, so the attacher is set on the view while the
            // image may still be arriving.
            Picasso.with(this).load(photoUrl).into(image);

            PhotoViewAttacher mAttacher;

            mAttacher = new PhotoViewAttacher(image);
            // A single tap on the image closes the screen, just like the close button.
            mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

}

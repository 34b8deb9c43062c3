/*
 * Decodes the file named by the "ImagePath" extra straight into the preview image at full size.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.R;

/**
 * Shows a saved picture, named by the extra "ImagePath".
 */
public class MyPreviewDisplay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_preview);
        ImageView image = findViewById(R.id.preview_image);
        // decodeFile gives null for a missing or unreadable path, which leaves the image empty.
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("ImagePath")));
        // Goes through the back dispatcher, so any registered back callbacks run too.
        findViewById(R.id.backbtn).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
    }
}

/*
 * Shows a single image full screen, loading the intent's URL into the layout's image view with
 * Glide; a tap on the image closes the screen.
 */
package messagingmodule.wlius.com.ui;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import messagingmodule.wlius.com.R;

public class FullscreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        ImageView ivFs = findViewById(R.id.imageFullscreen);

        // The caller must put the image URL under this exact extra key.
        String url = getIntent().getStringExtra("IMAGE_URL");
        Glide.with(this).load(url).into(ivFs);

        ivFs.setOnClickListener(v -> finish()); //exit full screen on click
    }
}

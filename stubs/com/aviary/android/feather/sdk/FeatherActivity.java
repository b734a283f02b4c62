// Stand-in for the photo editor SDK's FeatherActivity: shows the photo; Done re-encodes it to a new file, back cancels. No key is checked.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FeatherActivity extends Activity {

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmap = BitmapFactory.decodeFile(getIntent().getData().getPath());

        // Offers only a Done button over the photo and none of the Aviary editor's tools, so the
        // result is the input image, scaled down only when it exceeds the megapixel limit.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> save());
        layout.addView(done);
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        layout.addView(image);
        setContentView(layout);
    }

    private void save() {
        Intent intent = getIntent();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(intent.getStringExtra("output-format"));
        long maxPixels = intent.getIntExtra("output-hires-megapixels", 0) * 1000000L;
        Bitmap output = bitmap;
        long pixels = (long) bitmap.getWidth() * bitmap.getHeight();
        if (maxPixels > 0 && pixels > maxPixels) {
            double factor = Math.sqrt((double) maxPixels / pixels);
            output = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor), (int) (bitmap.getHeight() * factor), true);
        }
        File file = new File(getCacheDir(), "edited_" + System.currentTimeMillis() + "." + format.name().toLowerCase());
        try (FileOutputStream out = new FileOutputStream(file)) {
            output.compress(format, intent.getIntExtra("output-quality", 100), out);
        } catch (IOException e) {
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}

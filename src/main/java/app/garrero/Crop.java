/*
 * Shows the image at the file path given in the "uri" extra in a crop view locked to a fixed
 * aspect ratio. The crop goes back to the caller through AppController.croppedPicture, not through
 * the result Intent.
 */
package app.garrero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.theartofdev.edmodo.cropper.CropImageView;

public class Crop extends AppCompatActivity {
    CropImageView cropView;
    Button okButton, backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);
        cropView = (CropImageView) findViewById(R.id.cropImageView);
        cropView.setFixedAspectRatio(true);
        Bitmap picture = BitmapFactory.decodeFile(getIntent().getStringExtra("uri"));
        cropView.setImageBitmap(picture);
        okButton = (Button) findViewById(R.id.ok);
        backButton = (Button) findViewById(R.id.back);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cropped bitmap is stored in the shared controller field before finishing, so
                // it is set before the caller receives RESULT_OK.
                AppController.getInstance().croppedPicture = cropView.getCroppedImage();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back stores the current crop as well, so only the result code tells a cancel
                // apart from a confirmed crop.
                AppController.getInstance().croppedPicture = cropView.getCroppedImage();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}

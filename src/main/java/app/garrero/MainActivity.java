/*
 * Minimal screen that only inflates the activity_main layout on creation. It holds no state and
 * handles no input.
 */
package app.garrero;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

/*
 * Base for the screens in this package. Subclasses call showLoading and hideLoading in pairs
 * around background work. These add and remove an overlay inflated into the content view, and call
 * OrientationUtils.adjustOrientation and unlockOrientation as they do so. The toolbar's Up item
 * closes the screen.
 */
package com.belrarex.orange;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrarex.activity.SecureActivity;
import com.belrarex.utils.OrientationUtils;
import com.pandasecurity.clouddrive.R;

public class OrangeBaseActivity extends SecureActivity {
    protected void showLoading() {
        ViewGroup root = findViewById(android.R.id.content);
        View.inflate(this, R.layout.loading_overlay, root);

        OrientationUtils.adjustOrientation(this);
    }

    /**
     * Finds the overlay by its id. If showLoading ran twice, each call here removes only the one
     * view that findViewById returns.
     */
    protected void hideLoading() {
        ViewGroup root = findViewById(android.R.id.content);

        View loading = findViewById(R.id.loading_overlay);

        root.removeView(loading);

        OrientationUtils.unlockOrientation(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Home (the Up arrow) finishes this activity directly. Every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}

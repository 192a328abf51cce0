/*
 * Opens MobileBankingContent as soon as it is created, then closes itself.
 */
package it.ixranor.nowbanking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This activity forwards to {@link MobileBankingContent}.
 */
public class MobileBanking extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moveToMobileBanking();
    }

    private void moveToMobileBanking() {
        Intent intent = new Intent(this, MobileBankingContent.class);
        startActivity(intent);
        // Finishing right after the start keeps this activity off the back stack, so Back does not
        // return here.
        finish();
    }
}

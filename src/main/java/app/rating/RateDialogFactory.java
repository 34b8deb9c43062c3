/*
 * Builds a RateDialog with fixed labels, a white card, button drawables, black text and 45-unit
 * stars, plus a listener whose onRateNow opens the app's store page from its package name while
 * the other two callbacks do nothing.
 */
package app.rating;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.res.ResourcesCompat;

import com.talbetix.bodyretouchperfectfigure.R;

import v1.AdGate;

public class RateDialogFactory {

    /**
     * The Never text is set, but setNeverVisible(false) keeps that button hidden on every show,
     * since showDialog shows it only when the flag is true.
     */
    private static void configureDialog(Context context, RateDialog dialog) {
        dialog.setCardBackgroundColor(Color.WHITE);
        dialog.setCardRadius(10);
        dialog.setTitleText("Rate Us");
        dialog.setFeedbackText("Thank you for feedback");
        dialog.setNeverText("Never");
        dialog.setLaterText("Later");
        dialog.setRateText("Rate Now");
        dialog.setCloseText("Close");
        dialog.setPlaceholderColor(Color.BLACK);
        dialog.setRateCloseBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.btn_white, null));
        dialog.setNeverLaterBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.btn_blue, null));
        dialog.setRateCloseTextColor(ResourcesCompat.getColor(context.getResources(), R.color.black, null));
        dialog.setNeverVisible(false);
        dialog.setNeverLaterTextColor(ResourcesCompat.getColor(context.getResources(), R.color.black, null));
        // The same 45 goes through AdGate.dpToPx for width and height, so stars stay square.
        dialog.setStarWidth(AdGate.dpToPx(context,45));
        dialog.setStarHeight(AdGate.dpToPx(context,45));
    }


    public RateDialog createRateDialog(Context context) {
        RateDialog rateDialog = new RateDialog(context, new RateDialog.RateListener() {
            @Override
            public void onRateNow() {
                String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                // Opens the Play Store details page for this package with ACTION_VIEW; runs when
                // the dialog has no ReviewInfo or the review flow completes.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                context.startActivity(intent);
            }

            @Override
            public void onFlowComplete() {
            }

            @Override
            public void onFlowFailed() {
            }
        });
        configureDialog(context, rateDialog);

        return rateDialog;
    }


}

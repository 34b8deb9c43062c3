/*
 * Shows a star-rating dialog, decides from stored preferences whether to show it, and sends the
 * chosen rating to email feedback, the in-app review flow or a listener. The constructor inflates
 * the layout, caches its views and starts loading a ReviewInfo in the background. showIfNeeded
 * plays a fill-and-collapse star hint, applies the display rules kept in the "app_rater"
 * preferences and, if they pass, calls showDialog, which binds the click and key handlers and
 * shows the window. Every way out (Later, Never, cancel, back, rate) goes through the close
 * button, whose handler dismisses the dialog and resets the stars, layouts and hint flag for the
 * next show.
 */
package app.rating;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talbetix.bodyretouchperfectfigure.R;
import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.ScaleRatingBar;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class RateDialog {
    private final Dialog dialog;
    private final RateListener listener;
    private final CardView card;
    private final TextView titleView;
    private final TextView messageView;
    private final ScaleRatingBar ratingBar;
    private final TextView feedbackView;
    private final ConstraintLayout rateNowLaterLayout;
    private final LinearLayout ratingLayout;
    private final TextView neverButton;
    private final TextView laterButton;
    private final TextView rateButton;
    private final LinearLayout closeLayout;
    ImageView cancelButton;
    private final TextView closeButton;
    private final SharedPreferences prefs;
    /**
     * One editor is reused for every write, and each put is followed by apply(), which saves
     * asynchronously.
     */
    private final SharedPreferences.Editor prefsEditor;

    private Context context;
    /**
     * When false, the Never button stays hidden even on first-time shows, because showDialog
     * checks this flag before showing it.
     */
    private boolean neverVisible = true;


    /**
     * Last value reported by the rating bar; onRateClick compares it with 5 to choose between
     * email and review.
     */
    private float rating = 0;
    private ReviewManager reviewManager;
    /**
     * Null until requestReviewFlow succeeds; while null, a 5-star rate calls onRateNow instead of
     * launching the review flow.
     */
    private ReviewInfo reviewInfo = null;

    public RateDialog(Context context, RateListener listener) {
        this.context = context;
        this.listener = listener;
        prefs = context.getSharedPreferences("app_rater", android.content.Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        dialog = new Dialog(context, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.7f);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.rate_us_dialog);
        card = dialog.findViewById(R.id.mainCard);
        titleView = dialog.findViewById(R.id.txt_title);
        messageView = dialog.findViewById(R.id.txt_msg);
        ratingBar = dialog.findViewById(R.id.ratingBar);
        feedbackView = dialog.findViewById(R.id.txt_feedback);
        rateNowLaterLayout = dialog.findViewById(R.id.rate_now_later);
        ratingLayout = dialog.findViewById(R.id.rating_view_lin);
        neverButton = dialog.findViewById(R.id.btn_never);
        laterButton = dialog.findViewById(R.id.btn_later);
        rateButton = dialog.findViewById(R.id.btn_rate);
        closeLayout = dialog.findViewById(R.id.close);
        closeButton = dialog.findViewById(R.id.btn_close);
        cancelButton = dialog.findViewById(R.id.cancel_btn);
        // Runs now, so a ReviewInfo may already be loaded when the user reaches Rate; until then
        // reviewInfo stays null.
        requestReviewInfo();
    }


    public void setCardBackgroundColor(final int color) {
        card.setCardBackgroundColor(color);
    }

    public void setCardRadius(final int cardRadius) {
        card.setRadius(cardRadius);
    }

    public void setFeedbackText(final String feedbackText) {
        feedbackView.setText(feedbackText);
    }

    public void setStarHeight(final int height) {
        ratingBar.setStarHeight(height);
    }

    public void setNeverLaterBackground(final Drawable background) {
        laterButton.setBackground(background);
        neverButton.setBackground(background);
    }

    public void setNeverLaterTextColor(final int color) {
        laterButton.setTextColor(color);
        neverButton.setTextColor(color);
    }

    /**
     * The flag is stored as well, because showDialog sets the button's visibility again on each
     * show and reads it.
     */
    public void setNeverVisible(boolean visible) {
        neverVisible= visible;
        neverButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRateCloseBackground(final Drawable background) {
        rateButton.setBackground(background);
        closeButton.setBackground(background);
    }

    public void setRateCloseTextColor(final int color) {
        rateButton.setTextColor(color);
        closeButton.setTextColor(color);
    }

    public void setStarWidth(final int width) {
        ratingBar.setStarWidth(width);
    }

    public void setCloseText(final String closeText) {
        closeButton.setText(closeText);
    }

    public void setPlaceholderColor(final int placeholderColor) {
    }

    public void setLaterText(final String laterText) {
        laterButton.setText(laterText);
    }

    public void setNeverText(final String neverText) {
        neverButton.setText(neverText);
    }

    public void setRateText(final String rateText) {
        rateButton.setText(rateText);
    }

    public void setTitleText(final String titleText) {
        titleView.setText(titleText);
    }

    /**
     * Rebinds every listener on each call, so the handlers capture this call's context and
     * isFirstTime; onRateClick later uses that context and onLaterClick that flag.
     */
    public void showDialog(Context context,boolean isFirstTime) {
        if(isFirstTime) {
            // On a first-time show with neverVisible false, the button keeps the GONE set by
            // setNeverVisible; on any show that is not first-time it is hidden.
            if (neverVisible) {
                neverButton.setVisibility(View.VISIBLE);

            }
        } else{
            neverButton.setVisibility(View.GONE);
        }
        ratingBar.setOnRatingChangeListener(this::onRatingChanged);

        rateButton.setOnClickListener(view -> this.onRateClick(context, view));

        laterButton.setOnClickListener(view -> this.onLaterClick(isFirstTime, view));

        neverButton.setOnClickListener(this::onNeverClick);

        cancelButton.setOnClickListener(view -> this.onCancelClick(view));

        closeButton.setOnClickListener(this::onCloseClick);

        // The key handler returns true for every key, so no key reaches the dialog's default
        // handling; onKey closes the dialog through the close button instead.
        dialog.setOnKeyListener((dialogInterface, keyCode, event)->this.onKey(dialogInterface, keyCode, event));

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Replaces the 0.7 dim set in the constructor for the shown window.
        lp.dimAmount = 0.98f;
        dialog.getWindow().setAttributes(lp);

        dialog.show();

    }

    /**
     * Stores every reported value in rating, but changes the layout only when the third argument
     * is true. Example: 3 stars sets the label to Send Feedback, 5 sets Rate Now, 4.5 also gives
     * Rate Now because it is above 4, and 0 hides the rate row.
     */
    private void onRatingChanged(BaseRatingBar s, float v, boolean b) {
        rating = v;
        if(b) {
            if (v >= 1) {
                // After a first pick the bar cannot drop below one star until onCloseClick sets
                // the minimum back to 0.
                ratingBar.setMinimumStars(1);
                rateNowLaterLayout.setVisibility(View.VISIBLE);
                if (v <= 4) {
                    rateButton.setText("Send Feedback");
                } else {
                    rateButton.setText("Rate Now");
                }
            } else {
                rateNowLaterLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when it shows the dialog. For first-time calls it checks, in order:
     * never_show set, shown within the last 24 hours, a pending Later, and rate_count of 3 or
     * more; each returns false. Calls with isFirstTime false skip all four checks and always show.
     */
    public boolean showIfNeeded(Context context,boolean isFirstTime) {
        this.context = context;
        // The stars fill from 0 to 5 in 700 ms, then collapse from 5 to 0 in 700 ms; with
        // animationPending true the fill runs once more, so a fresh show plays fill, collapse,
        // fill, collapse and ends on zero stars.
        fillAnimator = ValueAnimator.ofInt(0, 5);
        fillAnimator.setDuration(700);
        fillAnimator.addUpdateListener(animation -> applyAnimatedRating(animation));
        fillAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A new collapse animator is built at each fill end and replaces the field, so
                // onRatingTouch and onKey reach the latest one.
                collapseAnimator = ValueAnimator.ofInt(5, 0);
                collapseAnimator.setDuration(700);
                collapseAnimator.addUpdateListener(animation1 -> applyAnimatedRating(animation1));
                collapseAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The flag allows one repeat; it is cleared right after the restart and
                        // set again only by onCloseClick.
                        if (animationPending) {
                            fillAnimator.start();
                            animationPending = false;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                collapseAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fillAnimator.start();
        // Any touch on the bar ends the hint through onRatingTouch.
        ratingBar.setOnTouchListener(this::onRatingTouch);

        // Check if Rate dialog should be shown or not
        if (prefs.getBoolean("never_show",false) && isFirstTime) {
            // Once Never has stored never_show, first-time calls stop here.
            return false;
        }

        // launch_date_time defaults to 0, so the first check passes; 24 * 60 * 60 * 1000 is
        // 86,400,000 ms and fits in an int. Example: shown at time T, a first-time call at T + 23
        // h returns false and one at T + 25 h goes on.
        long launch_date_time = prefs.getLong("launch_date_time", 0);
        if (System.currentTimeMillis() <= launch_date_time+ (24 * 60 * 60 * 1000) && isFirstTime) {
            return false;
        }

        boolean laterClick = prefs.getBoolean("later_click", false);
        // After Later, each first-time call past the 24-hour check raises later_count from its
        // default of 1 and returns false; at 5 both keys reset. Example: counts 2, 3, 4 and 5 mean
        // four skipped calls, and the fifth call goes on to the rate_count check.
        int later_count = prefs.getInt("later_count", 1);
        if (laterClick && isFirstTime) {
            prefsEditor.putInt("later_count", (++later_count)).apply();
            if (later_count == 5) {
                prefsEditor.putBoolean("later_click", false).apply();
                prefsEditor.putInt("later_count", 1).apply();
            }
            return false;
        }

        // rate_count is 1 when absent and is raised only in onRateClick's catch branch, so two
        // raises reach the limit of 3.
        int launch_rate_count = prefs.getInt("rate_count", 1);
        if (launch_rate_count >= 3 && isFirstTime) {
            return false;
        }

        // Remember when the dialog was shown
        if (isFirstTime) {
            // Stamped only for first-time shows, which starts the next 24-hour block; other shows
            // leave the stamp as it is.
            prefsEditor.putLong("launch_date_time", System.currentTimeMillis()).apply();
        }
        showDialog(context,isFirstTime);
        return true;
    }

    private boolean onRatingTouch(View view, MotionEvent motionEvent) {
        // A touch during the hint shows the buttons and keeps at least one star before both
        // animators are stopped. Their listeners go first, so stopping one starts no other.
        if (fillAnimator != null && fillAnimator.isRunning()) {
            rateNowLaterLayout.setVisibility(View.VISIBLE);
            ratingBar.setMinimumStars(1);
        } else if (collapseAnimator != null && collapseAnimator.isRunning()) {
            rateNowLaterLayout.setVisibility(View.VISIBLE);
            ratingBar.setMinimumStars(1);
        }
        if (fillAnimator != null) fillAnimator.removeAllListeners();
        if (collapseAnimator != null) collapseAnimator.removeAllListeners();
        if (fillAnimator != null) fillAnimator.cancel();
        if (collapseAnimator != null) collapseAnimator.cancel();
        // Returning false lets the touch still reach the rating bar and set a rating.
        return false;
    }

    private void applyAnimatedRating(final ValueAnimator animation) {
        // Values come from ofInt ranges between 0 and 5, so the cast to Integer holds and each
        // update sets a whole number of stars.
        final int value = (Integer) animation.getAnimatedValue();
        ratingBar.setRating(value);
    }

    /**
     * Callbacks for the rate path: onRateNow when a 5-star rate finds no ReviewInfo and when the
     * review flow task completes, onFlowComplete on that task's success or in the catch branch,
     * onFlowFailed on its failure.
     */
    public interface RateListener {
        void onRateNow();
        void onFlowComplete();
        void onFlowFailed();
    }

    /**
     * True lets the hint repeat once; cleared after the repeat and set again by onCloseClick.
     */
    private boolean animationPending = true;

    /**
     * Both animators stay null until showIfNeeded runs, hence the null checks in onRatingTouch and
     * onKey.
     */
    private ValueAnimator fillAnimator;
    private ValueAnimator collapseAnimator;


    /**
     * Later is recorded only on first-time shows, which arms the skip counter in showIfNeeded.
     */
    private void onLaterClick(boolean isFistTime, View view) {
        if(isFistTime) {
            prefsEditor.putBoolean("later_click", true).apply();
        }
        closeButton.performClick();
    }

    /**
     * Below 5 stars the dialog closes and an email chooser opens to the address in the
     * account_email_id string; at 5 it either launches the review flow or calls onRateNow, then
     * closes.
     */
    private void onRateClick(Context context, View view) {
        if (rating < 5) {
            closeButton.performClick();
            Intent i = Intent.createChooser(new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getResources().getString(R.string.account_email_id))), "Chooser Title");
            context.startActivity(i);
        }
        else {
            ratingLayout.setVisibility(View.VISIBLE);
            feedbackView.setVisibility(View.GONE);
            rateNowLaterLayout.setVisibility(View.VISIBLE);
            closeLayout.setVisibility(View.GONE);
            if(reviewInfo!=null){
                // The context captured by showDialog must be an Activity here, or the cast throws
                // ClassCastException.
                Activity activity = ((Activity) context);
                Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                try {
                    flow.addOnCompleteListener(result -> this.onReviewSuccess(result));
                    flow.addOnSuccessListener(value -> this.onReviewComplete(value));
                    flow.addOnFailureListener(e -> this.onReviewFailed(e));
                } catch (Exception e) {
                    SharedPreferences prefs = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // Increment rate counter
                    int launch_rate_count = prefs.getInt("rate_count", 1);
                    // Raising rate_count here is what showIfNeeded later checks against 3.
                    editor.putInt("rate_count", ++launch_rate_count);
                    editor.apply();
                    if (listener != null) listener.onFlowComplete();

                }
            }
            else {
                if (listener != null) listener.onRateNow();
            }
            // Closing through the close button also resets the stars and layouts for the next
            // show.
            closeButton.performClick();
        }
    }

    private boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Acts only on the key release, so one press closes the dialog once; the animators are
        // cancelled before closing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            if(fillAnimator!=null) fillAnimator.cancel();
            if(collapseAnimator!=null) collapseAnimator.cancel();
            closeButton.performClick();
        }
        return true;
    }

    /**
     * Shared exit path for every button and the back key; resetting animationPending and the
     * minimum of 0 lets the next show replay the hint and start from no stars.
     */
    private void onCloseClick(View view) {
        dialog.dismiss();
        animationPending = true;
        ratingBar.setRating(0);
        ratingBar.setMinimumStars(0);
        ratingLayout.setVisibility(View.VISIBLE);
        feedbackView.setVisibility(View.GONE);
        closeLayout.setVisibility(View.GONE);
        rateNowLaterLayout.setVisibility(View.GONE);
    }

    private void onCancelClick(View view) {
        closeButton.performClick();
    }

    /**
     * never_show blocks only first-time calls in showIfNeeded; calls with isFirstTime false still
     * show the dialog.
     */
    private void onNeverClick(View view) {
        prefsEditor.putBoolean("never_show",true).apply();
        closeButton.performClick();
    }

    private void onReviewFailed(Exception e) {
        if (listener != null) listener.onFlowFailed();
    }

    private void onReviewComplete(Void result) {
        if (listener != null) listener.onFlowComplete();
    }

    private void onReviewSuccess(Task<Void> result) {
        if (listener != null) listener.onRateNow();
    }

    /**
     * Creates the review manager from the constructor's context; the completion listener keeps the
     * ReviewInfo on success and the failure listener sets it to null.
     */
    private void requestReviewInfo() {
        reviewManager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> flow = reviewManager.requestReviewFlow();
        flow.addOnCompleteListener(task -> this.onReviewInfoLoaded(task));
        flow.addOnFailureListener(e -> this.onReviewInfoFailed(e));
    }
    private void onReviewInfoFailed(Exception e) {
        reviewInfo = null;
    }

    private void onReviewInfoLoaded(Task<ReviewInfo> task) {
        // reviewInfo is set only when isSuccessful() holds. Otherwise it keeps its previous value.
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
        }
    }
}

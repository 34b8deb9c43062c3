/*
 * Inflates each layout that the screens use, with an activity as the themed context. For each view
 * id that the code looks up, it asserts that the view exists and is of the class it is cast to. A
 * table of id and class pairs per layout is passed to one helper that inflates and checks it. The
 * test also checks that the body-part header has a typeface other than the default one. It also
 * checks that several drawables and mipmaps load with positive sizes.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talbetix.bodyretouchperfectfigure.BodyRetouchEditor.FatSlimViewperfectfigure;
import com.talbetix.bodyretouchperfectfigure.BodyRetouchEditor.TallShortViewperfectfigure;
import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.CustomSeekBarprfctfigr;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.MyTextViewprfctfigr;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.ResizedImageprfctfigr;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.droidsonroids.gif.GifImageView;

/** The layouts inflate with the views that the code looks up, of the classes it casts them to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutsTest {

    @Test
    public void layoutsHoldTheLookedUpViewsAndThePicturesShow() {
        // The activity is built but never set up, so its onCreate does not run. It serves only as
        // the context for inflating and for loading drawables.
        HomeDisplay context = Robolectric.buildActivity(HomeDisplay.class).get();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each row pairs an id with the class that the view must be an instance of. Subclasses
        // count.
        check(inflater, R.layout.display_bodypartedit, new Object[][]{
                {R.id.page, ConstraintLayout.class}, {R.id.mScaleImage, ResizedImageprfctfigr.class},
                {R.id.mTopUtils, RelativeLayout.class}, {R.id.textheader, MyTextViewprfctfigr.class},
                {R.id.mUndoButton, ImageView.class}, {R.id.mRedoButton, ImageView.class}, {R.id.mBefore, FrameLayout.class},
                {R.id.mDoneButton, FrameLayout.class}, {R.id.mBottomUtils, ConstraintLayout.class},
                {R.id.seekbarWithTwoIcon, LinearLayout.class}, {R.id.SWTI_seekbar, CustomSeekBarprfctfigr.class},
                {R.id.refine_ly, LinearLayout.class}, {R.id.menuRefine, CustomSeekBarprfctfigr.class},
                {R.id.ad_view_container, FrameLayout.class}, {R.id.loading, FrameLayout.class}});
        check(inflater, R.layout.display_edit_image, new Object[][]{
                {R.id.final_image, ImageView.class}, {R.id.imageparentrelative, RelativeLayout.class},
                {R.id.save_img, ImageView.class}, {R.id.tallshort_btn, LinearLayout.class}, {R.id.refine_btn, LinearLayout.class}});
        check(inflater, R.layout.display_fatslim, new Object[][]{
                {R.id.custom_view, FatSlimViewperfectfigure.class}, {R.id.scale_verticle_range_bar, SeekBar.class}});
        check(inflater, R.layout.display_tallshort, new Object[][]{
                {R.id.custom_view, TallShortViewperfectfigure.class}, {R.id.layout_vericle_scalerange, LinearLayout.class}});
        check(inflater, R.layout.display_my_work, new Object[][]{
                {R.id.image_list, GridView.class}, {R.id.info_txt, TextView.class}, {R.id.selectall, ImageView.class}});
        check(inflater, R.layout.image_view_mywork, new Object[][]{{R.id.mainbg, ImageView.class}, {R.id.selectionimg, ImageView.class}});
        check(inflater, R.layout.instruction_dialog, new Object[][]{
                {R.id.gifview, GifImageView.class}, {R.id.checkBox, CheckBox.class}, {R.id.okbtndia, ImageView.class}});
        check(inflater, R.layout.rate_us_dialog, new Object[][]{
                {R.id.mainCard, CardView.class}, {R.id.ratingBar, ScaleRatingBar.class}, {R.id.txt_title, MyTextViewprfctfigr.class},
                {R.id.rate_now_later, ConstraintLayout.class}, {R.id.close, LinearLayout.class}});
        check(inflater, R.layout.display_privacy_policy, new Object[][]{{R.id.webViewprivacy, WebView.class}, {R.id.backbtn, ImageView.class}});
        check(inflater, R.layout.display_splash_screen, new Object[][]{{R.id.splashobject, ImageView.class}});

        // A second inflation, so the header is read from a fresh view tree.
        MyTextViewprfctfigr header = (MyTextViewprfctfigr) inflater.inflate(R.layout.display_bodypartedit, null).findViewById(R.id.textheader);
        // Passes only when the custom text view ends up with a typeface other than
        // Typeface.DEFAULT.
        assertTrue(header.getTypeface() != Typeface.DEFAULT);
        // Drawables and mipmaps alike must decode to positive intrinsic sizes. A missing or empty
        // image would fail here.
        for (int art : new int[]{R.drawable.arrow_up, R.drawable.gifwaistsize, R.mipmap.seekthumb, R.mipmap.check, R.mipmap.uncheck}) {
            Drawable drawable = context.getDrawable(art);
            assertTrue(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0);
        }
    }

    private static void check(LayoutInflater inflater, int layout, Object[][] views) {
        // Inflates with no parent, so the layout's root is the returned view.
        View root = inflater.inflate(layout, null);
        for (Object[] view : views) {
            // The id is unboxed from the Object row. The root itself counts when it carries the
            // id.
            View found = root.getId() == (int) view[0] ? root : root.findViewById((int) view[0]);
            assertNotNull(found);
            // isInstance accepts the named class or any subclass of it.
            assertTrue(((Class<?>) view[1]).isInstance(found));
        }
    }
}

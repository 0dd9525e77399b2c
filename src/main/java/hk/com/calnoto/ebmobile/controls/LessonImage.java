package hk.com.calnoto.ebmobile.controls;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import hk.com.calnoto.ebmobile.service.LessonDataResult;

/**
 * One picture of a reading passage, loaded from the lesson's root URL.
 */
public class LessonImage extends ImageView {

    public LessonImage(Context context) {
        super(context);
        // Lets the view's height follow the picture's aspect ratio instead of leaving blank space
        // around it.
        setAdjustViewBounds(true);
    }

    public void bindData(LessonDataResult.Image image, LessonDataResult lesson) {
        // The root URL and the name are joined with no separator added, so any trailing slash must
        // already be part of getRootUrl.
        Picasso.with(getContext()).load(lesson.getRootUrl() + image.name).into(this);
    }
}

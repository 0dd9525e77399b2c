/*
 * Shows one module as a row with a name and four lesson cells (reading, writing, speaking,
 * listening), each driven by a ModuleLessonListItem. The row has a collapsed layout and an
 * expanded layout. Switching between them reinflates the whole row, builds new cell wrappers and
 * repaints them from the stored module. setModule stores a module and shows it collapsed, tapping
 * the name calls onFocus to expand it, and onLostFocus collapses it again. A tap on any lesson
 * cell is passed on to this class's own OnLessonItemClickListener.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.model.Lesson;
import hk.com.calnoto.ebmobile.model.Module;

public class ModuleListItem extends RelativeLayout {

    private Context mContext;
    OnLessonItemClickListener mListener;

    private Module mModule;
    private TextView mName;

    private ModuleLessonListItem mItemReading;
    private ModuleLessonListItem mItemListening;
    private ModuleLessonListItem mItemWriting;
    private ModuleLessonListItem mItemSpeaking;

    /**
     * This overload takes the row's own listener type, not View.OnClickListener. It is stored once
     * and keeps working across layout switches, because every rebuilt cell forwards its taps
     * through onItemClick.
     */
    public void setOnClickListener(OnLessonItemClickListener listener) {
        mListener = listener;
    }

    public ModuleListItem(Context context) {
        super(context);
        mContext = context;

        initLayout(R.layout.list_item_module);
    }

    public ModuleListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initLayout(R.layout.list_item_module);
    }

    public ModuleListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        initLayout(R.layout.list_item_module);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ModuleListItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;

        initLayout(R.layout.list_item_module);
    }

    /**
     * Removing the old children first stops the collapsed and expanded layouts from stacking on
     * each switch. Both layouts must contain every id looked up below.
     */
    private void initLayout(int layoutId) {
        removeAllViews();
        LayoutInflater.from(mContext).inflate(layoutId, this, true);
        mName = (TextView) findViewById(R.id.text_name);

        // Each call replaces the previous wrappers, so the lessons they held are dropped.
        // renderView has to run afterwards to fill the new cells.
        mItemReading = new ModuleLessonListItem(mContext,
                findViewById(R.id.view_reading),
                (ImageView) findViewById(R.id.image_reading),
                (ImageView) findViewById(R.id.image_reading_pick),
                (TextView) findViewById(R.id.text_lesson_reading_status),
                (TextView) findViewById(R.id.text_lesson_reading_score),
                findViewById(R.id.view_lesson_reading_image));
        mItemWriting = new ModuleLessonListItem(mContext,
                findViewById(R.id.view_writing),
                (ImageView) findViewById(R.id.image_writing),
                (ImageView) findViewById(R.id.image_writing_pick),
                (TextView) findViewById(R.id.text_lesson_writing_status),
                (TextView) findViewById(R.id.text_lesson_writing_score),
                findViewById(R.id.view_lesson_writing_image));
        mItemSpeaking = new ModuleLessonListItem(mContext,
                findViewById(R.id.view_speaking),
                (ImageView) findViewById(R.id.image_speaking),
                (ImageView) findViewById(R.id.image_speaking_pick),
                (TextView) findViewById(R.id.text_lesson_speaking_status),
                (TextView) findViewById(R.id.text_lesson_speaking_score),
                findViewById(R.id.view_lesson_speaking_image));
        mItemListening = new ModuleLessonListItem(mContext,
                findViewById(R.id.view_listening),
                (ImageView) findViewById(R.id.image_listening),
                (ImageView) findViewById(R.id.image_listening_pick),
                (TextView) findViewById(R.id.text_lesson_listening_status),
                (TextView) findViewById(R.id.text_lesson_listening_score),
                findViewById(R.id.view_lesson_listening_image));

        // One handler is shared by all four cells. It routes through onItemClick, which reads
        // mListener when the tap happens.
        ModuleLessonListItem.OnLessonItemClickListener itemClickListener = new ModuleLessonListItem.OnLessonItemClickListener() {

            @Override
            public void onLessonItemClick(ModuleLessonListItem item) {
                onItemClick(item);
            }
        };
        mItemReading.setOnClickListener(itemClickListener);
        mItemWriting.setOnClickListener(itemClickListener);
        mItemSpeaking.setOnClickListener(itemClickListener);
        mItemListening.setOnClickListener(itemClickListener);

        // Tapping the name always switches to the expanded layout. The row is collapsed through
        // onLostFocus, or by setModule with a different module.
        mName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFocus();
            }
        });
    }

    private void onItemClick(ModuleLessonListItem item) {
        if (mListener != null) {
            mListener.onLessonItemClick(item);
        }
    }

    /**
     * Requires a module to be set. Each lesson goes to the cell that matches its type. If two
     * lessons share a type, the later one wins, and a cell with no matching lesson is left
     * unpainted.
     */
    private void renderView() {
        mName.setText(mModule.getName());

        for (Lesson l : mModule.getLessons()) {
            switch (l.getLessonType()) {
                case READING:
                    mItemReading.setLesson(l);
                    break;
                case LISTENING:
                    mItemListening.setLesson(l);
                    break;
                case WRITING:
                    mItemWriting.setLesson(l);
                    break;
                case SPEAKING:
                    mItemSpeaking.setLesson(l);
                    break;
            }
        }
    }

    /**
     * Reinflates the expanded layout and repaints it. The module must already be set, because
     * renderView reads it.
     */
    public void onFocus() {
        initLayout(R.layout.list_item_module_expanded);
        renderView();
    }

    public void onLostFocus() {
        initLayout(R.layout.list_item_module);
        renderView();
    }

    public Module getModule() {
        return mModule;
    }

    /**
     * A null module is ignored. A module with the same id as the current one keeps the stored
     * object and does not rebuild, so an expanded row stays expanded when it is rebound. A
     * different id stores the new module and resets the row to the collapsed layout.
     */
    public void setModule(Module m) {
        if (m != null) {
            if (mModule == null || !mModule.getId().equals(m.getId())) {
                mModule = m;
                onLostFocus();

                renderView();
            }
        }

    }

    /**
     * Called with the cell wrapper that was tapped; getLesson on it gives the lesson.
     */
    public interface OnLessonItemClickListener {
        void onLessonItemClick(ModuleLessonListItem lessonItem);
    }
}

package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.question.QuestionListener;
import hk.com.calnoto.ebmobile.screen.LessonActivity;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This view will hold on lesson questions.
 */
public class LessonQuestions extends RelativeLayout implements Animation.AnimationListener, QuestionListener {

	
	private static final String TAG = "LessonQuestions";
	/**
	 * For playing sound effect
	 */
	private static MediaPlayer mPlaySound;
	
	/**
	 * Store user answer in the lesson
	 *
	 */
	public class UserAnswer {
		/**
		 * If the question's hint is used
		 */
		public boolean usedHint = false;
		/**
		 * User's answer
		 */
		public List<String> answers = new ArrayList<String>();
		/**
		 * If the question is submitted, you wont be able able undo it.
		 */
		public boolean submited = false;
		/**
		 * this answer is correct or not
		 */
		public Boolean isCorrect = null;
	}

	private static final Random mRandom = new Random();
	/**
	 * Container view to draw question
	 */
	private LessonQuestion mViewQuestion;
	/**
	 * Show if your answer is incorrect
	 */
	private View mIncorrect;
	/**
	 * Show if the answer is corrcet
	 */
	private View mCorrect;
	/**
	 * Animate for showing correct / incorrect icon
	 */
	private Animation mAnimationIn = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
	/**
	 * Animate for navigate to previous question
	 */
	private Animation mAnimationOutLeft =  new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f , TranslateAnimation.RELATIVE_TO_SELF , 0.0f );
	/**
	 * Animate for navigate to next question
	 */
	private Animation mAnimationInRight =  new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f , TranslateAnimation.RELATIVE_TO_SELF , 0.0f );
	private LessonProgress mProgress;
	/**
	 * Parsed lesson data
	 */
	private LessonDataResult mData;
	private LessonDataResult.Group mGroupData;
	/**
	 * Record total correct point.
	 */ 
	private float mTotalCorrect = 0;
	/**
	 * Holding current question data
	 */
	private List<LessonDataResult.Question> mQuestions;
	/**
	 * Current viewing question
	 */
	private int mCurrentQuestion;
	
	private LessonActivity mContext;
	
	private View mButtonForward;
	private View mButtonSubmit;
	private View mButtonTips;
	private View mButtonViewLesson;
	private View mViewLessonProgress;
	private TextView mTextLessonProgress;
	/**
	 * How many tips button you can press
	 */
	private int mRemainTip;
	private List<UserAnswer> mUserAnswers = new ArrayList<UserAnswer>();
	
	/**
	 * Play correct sound
	 */
	private void playCorrectSound() {
		// A new player is created for every sound, and the static field keeps only the latest one;
		// the one before it is released first.
		if (mPlaySound != null) mPlaySound.release();
		mPlaySound = MediaPlayer.create(App.getAppContext(), R.raw.correct);
		mPlaySound.seekTo(0);
		mPlaySound.start();
	}
	
	/**
	 * Play incorrect sound
	 */
	private void playIncorrectSound() {
		if (mPlaySound != null) mPlaySound.release();
		mPlaySound = MediaPlayer.create(App.getAppContext(), R.raw.wrong);
		mPlaySound.seekTo(0);
		mPlaySound.start();
	}
	
	/**
	 * Play next question sound
	 */
	private void playNextQuestionSound() {
		if (mPlaySound != null) mPlaySound.release();
		mPlaySound = MediaPlayer.create(App.getAppContext(), R.raw.next_question);
		mPlaySound.seekTo(0);
		mPlaySound.start();
	}
	
	/**
	 * Layout initialize for all constructors
	 */
	private void initLayout() {
		LayoutInflater.from(mContext).inflate(R.layout.view_lesson_questions, this, true);
		mViewQuestion = (LessonQuestion) findViewById(R.id.view_question);
		mViewQuestion.setListener(this);
		mButtonForward = findViewById(R.id.button_forward);
		mButtonForward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonForwardClicked();
			}
		});
		mButtonSubmit = findViewById(R.id.button_submit);
		mButtonSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonSubmitClicked();
			}
		});
		mButtonTips = findViewById(R.id.button_tips);
		mButtonTips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonTipsClicked();
			}
		});
		mButtonViewLesson = findViewById(R.id.button_view_lesson);
		mButtonViewLesson.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonViewLessonClicked();
			}
		});
		mIncorrect = findViewById(R.id.image_incorrect);
		mCorrect = findViewById(R.id.image_correct);
		mAnimationIn.setDuration(500);
		mAnimationIn.setAnimationListener(this);
		mAnimationOutLeft.setDuration(500);
		mAnimationInRight.setDuration(500);
		mViewLessonProgress = findViewById(R.id.view_question_progress);
		mTextLessonProgress = (TextView) findViewById(R.id.text_question_progress);
		// Tips start at 3. buildAnswerData and parseAnswerData also rely on this starting total.
		mRemainTip = 3;
	}
	
	public LessonQuestions(LessonActivity context, LessonProgress progress) {
		super(context);
		mContext = context;
		this.mProgress = progress;
		initLayout();
	}
	
	/**
	 * When user clicks to view the lesson
	 */
	private void onButtonViewLessonClicked() {
		MiscUtils.playButtonClickSound();
		mContext.switchToLessonView();
	}
	
	/**
	 * When user click on "Submit"
	 */
	private void onButtonSubmitClicked() {
		MiscUtils.playButtonClickSound();
		// The question and answer lists are indexed in parallel, so mCurrentQuestion must be valid
		// for both.
		LessonDataResult.Question question = mQuestions.get(mCurrentQuestion);
		UserAnswer answer = mUserAnswers.get(mCurrentQuestion);
		answer.submited = true;
		mViewQuestion.saveAnswerData(answer.answers);
		View answerIcon = null;
		if (mViewQuestion.isCorrect()) {
			// User answer correct
			mProgress.setAnswerSuccess(mCurrentQuestion);
			mUserAnswers.get(mCurrentQuestion).isCorrect = true;
			answerIcon = mCorrect;
			playCorrectSound();
		} else {
			// User answer failed
			answerIcon = mIncorrect;
			mUserAnswers.get(mCurrentQuestion).isCorrect = false;
			mProgress.setAnswerFailed(mCurrentQuestion);
			playIncorrectSound();
		}
		// Record correct point
		mTotalCorrect += mViewQuestion.getPoint();
		EBLog.d(TAG, "Current point=" + mTotalCorrect);
		
		// answerIcon is set on both branches, so it is never null here.
		if (answerIcon != null) {
			answerIcon.setVisibility(VISIBLE);
			answerIcon.clearAnimation();
			answerIcon.startAnimation(mAnimationIn);
		}
		mButtonForward.setVisibility(VISIBLE);
		mButtonSubmit.setVisibility(GONE);
		disableTipsButton();
	}
	
	/**
	 * When user click tips button
	 */
	private void onButtonTipsClicked() {
		// Check if question got explanation or not
		if (mQuestions.get(mCurrentQuestion).explanation != null) {
			
			MiscUtils.playButtonClickSound();
			// Show explanation
			mViewQuestion.showTips();
			// remember user press the tip
			mUserAnswers.get(mCurrentQuestion).usedHint = true;
			// reduce one tips button
			mRemainTip -= 1;
			renderTipsButton();
			disableTipsButton();
		}
	}
	
	/**
	 * Encode current status of user answer data ( except the current question's unsubmitted answer unless {keepCurrentQuestion} is true ) for saving, so it can be restored later.
	 * @param keepCurrentQuestion whether to save the unsubmitted answer of the current question first
	 * @return the encoded answer data
	 */
	public String buildAnswerData(boolean keepCurrentQuestion) {
		// Save the current question's answer only if it is not submitted yet
		if (keepCurrentQuestion && !mUserAnswers.get(mCurrentQuestion).submited) {
			UserAnswer answer = mUserAnswers.get(mCurrentQuestion);
			mViewQuestion.saveAnswerData(answer.answers);
		}
		StringBuilder builder = new StringBuilder();
		// Write down which group
		builder.append(mData.groups.indexOf(mGroupData));
		builder.append("^");
		//  Don't need passage index now
		builder.append(0);
		builder.append("^");
		// Which question ? ( reference by current questions list )
		builder.append(mCurrentQuestion);
		builder.append("^");
		builder.append("false");
		// Until now use ^ to join the split
		builder.append("^");
		// Then how many tips you used ?
		builder.append(3 - mRemainTip);
		// $ ends a section
		builder.append("$");
		// If question is random, we need to remember which questions you are getting
		if (mGroupData.part.getDisplayQuestion() > 0) {
			for (int i = 0; i < mQuestions.size(); i++) {
				builder.append(mGroupData.part.questions.indexOf(mQuestions.get(i)));
				builder.append("^");
			}
			builder.append("$");
		}
		for (int i = 0; i < mQuestions.size(); i++) {
			UserAnswer answer = mUserAnswers.get(i);
			// User no any answer
			if (answer.answers.isEmpty()) {
				builder.append("~^");
			} else {
				// User got answer
				for (String ans : mUserAnswers.get(i).answers) {
					if (ans == null) {
						builder.append("~");
					} else {
						builder.append(ans);
					}
					builder.append("^");
				}
			}
			// Answer question use hints ?
			if (answer.usedHint) {
				builder.append("true");
			} else {
				builder.append("~");
			}
			builder.append("^");
			// Answer question submited ?
			if (answer.submited) {
				builder.append("true");
			} else {
				builder.append("~");
			}
			builder.append("^");
			// End of question data, use $ to join at next question
			builder.append("$");
		}
		return builder.toString();
	}
	
	public LessonDataResult.Group getGroupData() {
		return mGroupData;
	}
	
	/**
	 * Parse answer data from parameter <b>data</b>
	 * @param data answer data built by {@link #buildAnswerData(boolean)}
	 */
	private void parseAnswerData(String data) {
		EBLog.d(TAG, "answer data=" + data);
		// Saved data is sections joined by '$'. Section 0 holds header fields joined by '^'. When
		// the part picks random questions, section 1 lists their indexes into the part's question
		// list. Every later section holds one question's answers, in question order.
		String[] splits = data.split("\\$");
		String[] arguments = splits[0].split("\\^");
		mGroupData = mData.groups.get(Integer.parseInt(arguments[0]));
		// Passage index is not used
		mCurrentQuestion = Integer.parseInt(arguments[2]);
		// Field 4 is the count of tips used, so a saved "1" leaves 2 tips. Field 1 (passage) and
		// field 3 ("false") are written but never read back.
		mRemainTip = 3 - Integer.parseInt(arguments[4]);
		mTotalCorrect = 0;
		// Set data for users answers questions before load user's each question data
		int index;
		// The decision to expect a question-index section depends on the part's display count, not
		// on the saved text. It must match the rule used when the data was built, or answer
		// sections are read from the wrong offset.
		if (mGroupData.part.getDisplayQuestion() > 0) {
			String[] questionsIds = splits[1].split("\\^");
			mQuestions = new ArrayList<LessonDataResult.Question>();
			mUserAnswers = new ArrayList<LessonQuestions.UserAnswer>();
			for (int i = 0; i < questionsIds.length; i++) {
				mQuestions.add(mGroupData.part.questions.get(Integer.parseInt(questionsIds[i])));
				mUserAnswers.add(new UserAnswer());
			}
			index = 2;
		} else {
			mQuestions = new ArrayList<LessonDataResult.Question>();
			mUserAnswers = new ArrayList<LessonQuestions.UserAnswer>();
			for (int i = 0; i < mGroupData.part.questions.size(); i++) {
				mQuestions.add(mGroupData.part.questions.get(i));
				mUserAnswers.add(new UserAnswer());
			}
			index = 1;
		}
		EBLog.d(TAG, "Current original Point=" + mTotalCorrect);
		for (int i = index; i < splits.length; i++) {
			// Sections beyond the question count are ignored. This covers the empty piece that
			// split leaves only at the end, and any extra sections.
			if (i - index >= mUserAnswers.size()) {
				continue;
			}
			String[] inputs = splits[i].split("\\^");
			UserAnswer answer = mUserAnswers.get(i - index);
			// The last two fields of an answer section are the submitted and hint flags. Every
			// field before them is one answer slot, where "~" stands for null. A question with no
			// answers is stored as "~", so it is read back as a single null slot.
			answer.submited = inputs[inputs.length-1].equals("true");
			answer.usedHint = inputs[inputs.length-2].equals("true");
			for (int j = 0; j < inputs.length - 2; j++) {
				// Empty answer
				if (inputs[j].equals("~")) {
					answer.answers.add(null);
				} else {
					answer.answers.add(inputs[j]);
				}
			}
			if (answer.submited) {
				// The score is rebuilt from the submitted answers only, because mTotalCorrect is
				// not saved itself.
				mTotalCorrect += LessonQuestion.getAnswerPoint(mContext, mQuestions.get(i - index), mData, answer);
				EBLog.d(TAG, "Current Point=" + mTotalCorrect);
			}
		}
	}
	/**
	 * Disable hint button
	 */
	private void disableTipsButton() {
		mButtonTips.setEnabled(false);
		mButtonTips.findViewById(R.id.image_button_tips).setEnabled(false);
	}
	
	/**
	 * Enable hint button
	 */
	private void enableTipsButton() {
		mButtonTips.setEnabled(true);
		mButtonTips.findViewById(R.id.image_button_tips).setEnabled(true);
	}
	
	public void bindLessonData( LessonDataResult.Group group, LessonDataResult lesson, BaseLesson lessonData ) {
		mData = lesson;
		mGroupData = group;
		if (lessonData.data != null && !lessonData.data.isEmpty()) {
			parseAnswerData(lessonData.data);
		} else {
			pickQuestions();
		}
		// The position is reset to the first question even when parseAnswerData has restored a
		// saved mCurrentQuestion.
		mCurrentQuestion =  0;
		render();
	}
	
	public LessonQuestions(LessonActivity context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		initLayout();
	}
	
	public LessonQuestions(LessonActivity context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		initLayout();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LessonQuestions(LessonActivity context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		initLayout();
	}
	/**
	 * If question in the part is random, pick a question for user to do.
	 */
	public void pickQuestions() {
		mQuestions = new ArrayList<LessonDataResult.Question>();
		mUserAnswers = new ArrayList<LessonQuestions.UserAnswer>();
		// Constant size make the question always fixed size
		if (mGroupData.part.getDisplayQuestion() > 0) {
			// This caps the pick at the pool size, so the loop always ends. For example, asking
			// for 5 from 3 questions picks 3. The loop redraws until it gets a question not yet
			// taken, and each pick gets a new UserAnswer so the two lists stay aligned by index.
			int size = Math.min( mGroupData.part.getDisplayQuestion(), mGroupData.part.questions.size());
			while (mQuestions.size() < size) {
				int random = mRandom.nextInt(mGroupData.part.questions.size());
				if (!mQuestions.contains(mGroupData.part.questions.get(random))) {
					mQuestions.add(mGroupData.part.questions.get(random));
					mUserAnswers.add(new UserAnswer());
				}
			}
		} else {
			// Accept total questions
			for (int i = 0; i < mGroupData.part.questions.size(); i++) {
				mQuestions.add(mGroupData.part.questions.get(i));
				mUserAnswers.add(new UserAnswer());
			}
		}
	}
	
	private void renderTipsButton() {
		// Any value below 2, including 0, shows the one-tip icon. renderContent disables the
		// button when no tips remain.
		if (mRemainTip == 3) {
			((ImageView)mButtonTips.findViewById(R.id.image_button_tips)).setImageResource(R.drawable.icon_tips_3);
		} else if (mRemainTip == 2){
			((ImageView)mButtonTips.findViewById(R.id.image_button_tips)).setImageResource(R.drawable.icon_tips_2);
		} else {
			((ImageView)mButtonTips.findViewById(R.id.image_button_tips)).setImageResource(R.drawable.icon_tips_1);
		}
	}
	
	/**
	 * Make checks on current question
	 */
	private void checkLessonAnswer( boolean viewProgress ) {
		if (!mUserAnswers.get(mCurrentQuestion).submited) {
			// Check only for questions submited.
			return;
		}
		boolean isCorrect = false;
		// The cached result is used when there is one. Otherwise the view is asked, which requires
		// the view to be bound to the current question.
		if (mUserAnswers.get(mCurrentQuestion).isCorrect != null) {
			isCorrect = mUserAnswers.get(mCurrentQuestion).isCorrect;
		} else {
			isCorrect = mViewQuestion.isCorrect();
			mUserAnswers.get(mCurrentQuestion).isCorrect = isCorrect;
		}
		if (isCorrect) {
			mProgress.setAnswerSuccess(mCurrentQuestion);
		} else {
			mProgress.setAnswerFailed(mCurrentQuestion);
		}
	}
	
	public void viewPreviousQuestion() {
		if ( mCurrentQuestion == 0 ) {
			return ;
		}
		// Check previous question's answer
		if ( mUserAnswers.get(mCurrentQuestion).submited ) {
			checkLessonAnswer(false);
		} else {
			mViewQuestion.saveAnswerData(mUserAnswers.get(mCurrentQuestion).answers);
			mProgress.setToNormal(mCurrentQuestion);
		}
		mCurrentQuestion--;
		renderContent();
	}
	
	/**
	 * User click on "forward" button
	 */
	private void onButtonForwardClicked() {
		MiscUtils.playButtonClickSound();
		if (mCurrentQuestion < mQuestions.size() - 1) {
			// Check current question's answer
			checkLessonAnswer(false);
			// Make next question
			mCurrentQuestion += 1;
			// Do animation
			TranslateAnimation ani = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f , TranslateAnimation.RELATIVE_TO_SELF , 0.0f );
			ani.setDuration(300);
			playNextQuestionSound();
			mViewQuestion.clearAnimation();
			mViewQuestion.startAnimation(ani);
			// Forward stays disabled until the whole chain of animations ends, so repeated taps
			// cannot skip questions. The steps are: slide out, show the progress label, hold it
			// 500 ms, slide it out, then bind and slide in the next question.
			mButtonForward.setEnabled(false);
			ani.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mViewQuestion.setVisibility(View.GONE);
					mViewLessonProgress.setVisibility(View.VISIBLE);
					mTextLessonProgress.setText("Question " + (mCurrentQuestion + 1) + "/" + mQuestions.size());
					TranslateAnimation ani = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f , TranslateAnimation.RELATIVE_TO_SELF , 0.0f );
					ani.setDuration(300);
					mViewLessonProgress.clearAnimation();
					mViewLessonProgress.startAnimation(ani);
					ani.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Hold for 500 ms
							Animation ani = new TranslateAnimation( 0.0f, 0.0f, 0.0f, 0.0f );
							ani.setDuration(500);
							mViewLessonProgress.clearAnimation();
							mViewLessonProgress.startAnimation(ani);
							ani.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									TranslateAnimation ani = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f , TranslateAnimation.RELATIVE_TO_SELF , 0.0f );
									ani.setDuration(300);
									mViewLessonProgress.clearAnimation();
									mViewLessonProgress.startAnimation(ani);
									ani.setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
										}
										
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										
										@Override
										public void onAnimationEnd(Animation animation) {
											mViewLessonProgress.setVisibility(View.GONE);
											renderContent();
											TranslateAnimation ani = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f , TranslateAnimation.RELATIVE_TO_SELF , 0.0f );
											ani.setDuration(300);
											mViewQuestion.setVisibility(View.VISIBLE);
											mViewQuestion.clearAnimation();
											mViewQuestion.startAnimation(ani);
											ani.setAnimationListener(new AnimationListener() {
												@Override
												public void onAnimationStart(Animation animation) {
												}
												
												@Override
												public void onAnimationRepeat(Animation animation) {
												}
												
												@Override
												public void onAnimationEnd(Animation animation) {
													mButtonForward.setEnabled(true);
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
		} else {
			// No questions anymore, lesson end, get result, render it
			int max = Math.max(1,mQuestions.size());
			int score = Math.round( ( mTotalCorrect * 100.0f / max ));
			mContext.completedLesson(score);
		}
	}
	/**
	 * Render each question components onto layout
	 */
	private void renderContent() {
		// Bind data 
		mProgress.setCurrentProgress(mCurrentQuestion);
		mViewQuestion.bindData(mQuestions.get(mCurrentQuestion), mData, mUserAnswers.get(mCurrentQuestion));
		// The tips button is enabled only when tips remain and the question has a non-empty
		// explanation. A submitted question disables it again below.
		if (mRemainTip <= 0 || mQuestions.get(mCurrentQuestion).explanation == null || mQuestions.get(mCurrentQuestion).explanation.explanation.isEmpty()) {
			disableTipsButton();
		} else {
			enableTipsButton();
		}
		if (mUserAnswers.get(mCurrentQuestion).submited) {
			mViewQuestion.showAnswer();
			mButtonForward.setVisibility(View.VISIBLE);
			mButtonSubmit.setVisibility(View.GONE);
			disableTipsButton();
		} else {
			mButtonForward.setVisibility(View.GONE);
			mButtonSubmit.setVisibility(View.VISIBLE);
			if (mViewQuestion.isAvailableForSubmit()) {
				mButtonSubmit.setEnabled(true);
			} else {
				mButtonSubmit.setEnabled(false);
			}
		}
		renderTipsButton();
	}
	
	/**
	 * Render questions and question process
	 */
	private void render() {
		mProgress.setVisibility(View.VISIBLE);
		mProgress.setTotalQuestions(mQuestions.size());
		// A separate LessonQuestion is used to grade every restored submitted answer, leaving the
		// visible view untouched.
		LessonQuestion tempQuestion = new LessonQuestion(mContext);
		for (int i = 0; i < mUserAnswers.size(); i++) {
			if (mUserAnswers.get(i).submited) {
				tempQuestion.bindData(mQuestions.get(i), mData, mUserAnswers.get(i));
				if (tempQuestion.isCorrect()) {
					mUserAnswers.get(i).isCorrect = true;
					mProgress.setAnswerSuccess(i);
				} else {
					mUserAnswers.get(i).isCorrect = false;
					mProgress.setAnswerFailed(i);
				}
			}
		}
		renderContent();
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Wait 500ms, then hide the icon and reveal answer data
		try {
			// This sleep runs on the thread that delivers the animation callback, which is the UI
			// thread, so the screen stays still for 500 ms before the icon hides.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			EBLog.e(TAG, "Error", e);
		}
		// Reveal answer data
		mIncorrect.setVisibility(View.GONE);
		mCorrect.setVisibility(View.GONE);
		mViewQuestion.showAnswer();
	}
	
	@Override
	public void onAnswer() {
		mButtonSubmit.setEnabled(true);
	}
	
	@Override
	public void onRemoveAllAnswers() {
		mButtonSubmit.setEnabled(false);
	}
}

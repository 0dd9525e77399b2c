/*
 * Callbacks through which question views report changes to answer input.
 */
package hk.com.calnoto.ebmobile.controls.question;

public interface QuestionListener {

    void onAnswer();

    void onRemoveAllAnswers();
}

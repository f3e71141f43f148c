package ixledex.tool.ui.widget;

import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

/**
 * Panel showing a message label in grid row 0 and one clickable label per choice in rows 1..n;
 * clicking choice i notifies every ValidateListener with i.
 */
public class Choice extends Panel {

    /**
     * The message.
     */
    private final Label message;

    /**
     * The choices.
     */
    private Label[] choices;

    /**
     * All question listener.
     */
    private final Array<ValidateListener> validateListeners = new Array<ValidateListener>();

    /**
     * Create question.
     */
    public Choice() {
        this.message = new Label();
        this.message.setAutoPack(true);
        this.message.getConstraint().setGrid(0, 0);
        this.add(this.message);

        // Starts with zero choices, so the choices array is never null after construction and
        // setColor can always iterate it.
        setNumChoices(0);

        setAutoPack(true);

        // Grid layout.
        //
        setLayout(new GridLayout());
    }

    /**
     * Set the number of choices.
     * 
     * @param num
     *            The number of choices.
     */
    public void setNumChoices(final int num) {
        // Remove (old) labels.
        //
        if (this.choices != null) {
            // Old labels must leave the panel before the array is replaced, otherwise they would
            // stay displayed and keep firing their old indexes.
            for (Label label : this.choices) {
                remove(label);
            }
        }

        this.choices = new Label[num];

        // Add and prepare new labels.
        //
        for (int i = 0; i < num; i++) {
            Label label = new Label();
            label.setStyle("labelWithButton-default");
            label.setAutoPack(true);
            Constraint c = label.getConstraint();
            // Row 0 holds the message, so choice i goes to row i + 1; for example, choice 2 lands
            // in row 3.
            c.setGrid(i + 1, 0);
            c.fillWidth = true;
            c.fillHeight = true;

            // The loop variable cannot be captured by the lambda, so the index is copied into an
            // effectively final local.
            final int choice = i;
            label.addActionListener(event -> fireValidateListener(choice));
            this.choices[i] = label;

            add(label);
        }
    }

    /**
     * Set the question text.
     * 
     * @param text
     */
    public final void setMessage(Object text) {
        this.message.setTextObject(text);
    }

    /**
     * @return Get the question text.
     */
    public final String getMessage() {
        return this.message.getText();
    }

    /**
     * Set the text of a choice.
     * 
     * @param n
     *            The choice number.
     * @param text
     *            The text.
     */
    public void setChoice(int n, Object text) {
        // Throws ArrayIndexOutOfBoundsException unless 0 <= n < the count last passed to
        // setNumChoices.
        this.choices[n].setTextObject(text);
    }

    /**
     * Get the text of a choice.
     * 
     * @param n
     *            The choice number.
     * @return The text.
     */
    public final String getChoice(int n) {
        return this.choices[n].getText();
    }

    /**
     * Set the color of a choice when the pointer is over it.
     * 
     * @param n
     *            The choice number.
     * @param c
     *            The color.
     */
    public void setColorOver(final int n, Color4 c) {
        this.choices[n].setColorOver(c);
    }

    /**
     * Set color.
     * 
     * @param color
     *            The color.
     */
    public void setColor(Color4 color) {
        this.message.setColor(color);
        for (Label label : this.choices) {
            label.setColor(color);
        }
    }

    /**
     * Add an answer listener.
     * 
     * @param listener
     *            A never <code>null</code> listener.
     * @return <code>true</code> or <code>false</code>.
     */
    public boolean addQuestionListener(ValidateListener listener) {
        return this.validateListeners.add(listener);
    }

    /**
     * Remove an answer listener.
     * 
     * @param listener
     *            A never <code>null</code> listener.
     * @return <code>true</code> or <code>false</code>.
     */
    public boolean removeQuestionListener(ValidateListener listener) {
        return this.validateListeners.remove(listener);
    }

    /**
     * Fire an answer listener.
     */
    private void fireValidateListener(int answer) {
        // One listener throwing is logged and the rest still run, so a bad listener cannot block
        // the others.
        for (ValidateListener listener : this.validateListeners) {
            try {
                listener.onValidate(answer);
            } catch (Throwable t) {
                Log.printStack(t);
            }
        }
    }

    /**
     * Answer listener.
     */
    public static interface ValidateListener {

        /**
         * Validation.
         * 
         * @param choice
         *            The choice number.
         */
        void onValidate(int choice);

    }

}

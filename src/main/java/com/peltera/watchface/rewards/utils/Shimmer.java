/*
 * Thread that moves a highlight window along a TextView's text. The constructor dims the text to
 * white_25 and remembers its original colour and length. Each interval it posts a UI-thread
 * runnable that colours characters from startPosition up to endPosition in the original colour and
 * moves the window one step. The loop runs until the flag is cleared by setFlag or stopShimmer,
 * and stopShimmer also restores the original colour.
 */
package com.peltera.watchface.rewards.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.peltera.watchface.rewards.R;

public class Shimmer extends Thread {

    Context context;
    int charGaps;
    /**
     * Volatile so the loop in this thread sees a flag cleared from another thread.
     */
    volatile boolean flag = true;
    int intervalMiliSeconds;
    Activity activity;
    TextView textView;
    int lengthOfString;
    int textColor;
    int startPosition = 0;
    /**
     * This initializer runs before the constructor sets charGaps, so it sees 0; the constructor
     * assigns endPosition again.
     */
    int endPosition = charGaps;

    public Shimmer(Context context, Activity activity, int charGaps, int intervalMiliSeconds, TextView textView){
        this.context = context;
        this.activity = activity;
        this.charGaps = charGaps;
        endPosition = charGaps;
        this.intervalMiliSeconds = intervalMiliSeconds;
        this.textView = textView;
        lengthOfString = textView.getText().length();
        textColor = textView.getCurrentTextColor();
        textView.setTextColor(context.getResources().getColor(R.color.white_25));
    }

    public void setFlag(boolean flag){
        this.flag = flag;
    }

    public void stopShimmer(){
        flag = false;
        textView.setTextColor(textColor);
    }

    @Override
    public void run() {
        super.run();
        while(flag){
            try {
                // Sleeps first, so the first highlight appears one interval after start; an
                // interrupted sleep is caught below and the loop continues while the flag is set.
                Thread.sleep(intervalMiliSeconds);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Spannable myText = new SpannableString(textView.getText().toString());
                        // Skips empty text and text that has become shorter than the window end
                        // since lengthOfString was captured.
                        if(lengthOfString > 0 && textView.length()>=endPosition){
                            myText.setSpan(new ForegroundColorSpan(textColor), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textView.setText(myText);
                            startPosition++;
                            endPosition++;

                            // With length 10 and gaps 3, the window goes 0–3, 1–4 and so on; from
                            // start 8 the end is capped at 10, and when start wraps to 0 the
                            // window resets to 0–3.
                            endPosition %= (lengthOfString + charGaps);
                            startPosition %= lengthOfString;

                            if (startPosition == 0) {
                                endPosition = charGaps;
                                startPosition = 0;
                            }

                            if (endPosition > lengthOfString) {
                                endPosition = lengthOfString;
                            }
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

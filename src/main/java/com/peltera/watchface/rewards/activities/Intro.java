/*
 * Shows the intro slides until Done is pressed, then opens LoginChooserActivity; once the flag is
 * saved, later launches skip straight there. A preference flag records that the intro was
 * finished.
 */
package com.peltera.watchface.rewards.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.peltera.watchface.rewards.fragments.IntroFive;
import com.peltera.watchface.rewards.fragments.IntroFour;
import com.peltera.watchface.rewards.fragments.IntroOne;
import com.peltera.watchface.rewards.fragments.IntroSix;
import com.peltera.watchface.rewards.fragments.IntroThree;
import com.peltera.watchface.rewards.fragments.IntroTwo;
import com.peltera.watchface.rewards.utils.Constants;
import com.github.paolorotolo.appintro.AppIntro2;

public class Intro extends AppIntro2 {

    private final String TAG = "Intro";

    private IntroOne introOne = new IntroOne();
    private IntroTwo introTwo = new IntroTwo();
    private IntroThree introThree = new IntroThree();
    private IntroFour introFour = new IntroFour();
    private IntroFive introFive = new IntroFive();
    private IntroSix introSix = new IntroSix();

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    @Override
    public void init(Bundle savedInstanceState) {

        sharedPrefs = getSharedPreferences(Constants.SHARED_PREF_NAME, MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // The flag defaults to true, so a missing key means the intro has not been completed;
        // onDonePressed sets it to false.
        if (sharedPrefs.getBoolean("shownMainIntro", true)) {
            addSlide(introOne);
            addSlide(introTwo);
            addSlide(introThree);
            addSlide(introFour);
            addSlide(introFive);

            showDoneButton(true);
            setVibrate(true);
            setVibrateIntensity(30);
        } else {
            // Intro already seen: no slides are added and the login screen opens at once.
            gotoLogin();
        }
    }

    @Override
    public void onDonePressed() {
        prefEditor.putBoolean("shownMainIntro", false).commit();
        gotoLogin();
    }

    private void gotoLogin(){
        startActivity(new Intent(getApplicationContext(), LoginChooserActivity.class));
        // finish removes the intro, so Back from the login screen does not return here.
        finish();
    }
}

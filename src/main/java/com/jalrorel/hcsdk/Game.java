package com.jalrorel.hcsdk;

import android.app.Activity;

import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Gives the SDK's queries the running activity.
 */
public class Game {
    public static Activity getActivity() {
        return LoaderActivity.m_Activity;
    }
}

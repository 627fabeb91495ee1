package com.jalrorel.sdk.android;

import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * The game SDK's base activity, on top of the engine's LoaderActivity.
 */
public class HCApplication extends LoaderActivity {
}

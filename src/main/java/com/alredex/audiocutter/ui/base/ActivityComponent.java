package com.alredex.audiocutter.ui.base;

import com.alredex.audiocutter.ui.ringedit.AudioEditActivity;

import ringtone.EditActivityListener;
import ringtone.RingtoneActions;

/** Hands each screen the services it uses, created with that screen. */
public class ActivityComponent {
    public void inject(AudioEditActivity activity) {
        activity.ringtoneActions = new RingtoneActions<EditActivityListener>(activity);
    }
}

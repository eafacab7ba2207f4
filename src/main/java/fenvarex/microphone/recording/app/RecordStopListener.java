/*
 * Finishes a recording when the stop button's click animation ends. After the shared 1000 ms
 * debounce it zeroes the timing fields, returns the app to listening and starts ListenerService,
 * and swaps the buttons back. 250 ms later it hands off to DelayedStopTask for naming or
 * refreshing.
 */
package fenvarex.microphone.recording.app;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

class RecordStopListener implements Animation.AnimationListener
    {
        /**
         * Both fields hold the same MainActivity when created from onClickStop. host is the
         * context for the service intent and, in DelayedStopTask, for the dialog.
         */
        final MainActivity activity;
        final MainActivity host;

        RecordStopListener(MainActivity activity, MainActivity host)
        {
            this.activity = activity;
            this.host = host;
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation)
        {
            if (activity.isClickAllowed())
            {
                activity.lastRecordClickTime = System.currentTimeMillis();
                activity.app.recordingStartTime = 0;
                activity.app.lastSampleTime = 0;
                activity.app.pauseStartTime = 0;
                activity.app.totalPausedTime = 0;
                activity.app.pausedElapsed = 0;

                activity.updateTimeDisplay();
                // The state becomes listening (1) before stopRecording is called.
                activity.app.recordState = 1;
                activity.app.stopRecording();
                Intent intent = new Intent(host, ListenerService.class);
                activity.startService(intent);

                activity.stopButton.setVisibility(View.GONE);
                activity.pauseButton.setVisibility(View.GONE);
                activity.recordButton.setVisibility(View.VISIBLE);

                Handler h = new Handler();
                h.postDelayed(new DelayedStopTask(this), 250);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

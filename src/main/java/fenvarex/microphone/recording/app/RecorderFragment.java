/*
 * Drives the recording tab. onCreateView binds the timer, status and button views into
 * MainActivity's fields, and refreshStatus redraws them from app.settings and app.recordState.
 * refreshStatus reads those fields, so it runs directly only once viewCreated is set; otherwise
 * onPageSelected retries it after 500 ms. Selecting the page marks tab 1 as current and, when
 * recordState is 0 with isBusy set, moves the state to 1 and starts the UI timer and
 * ListenerService.
 */
package fenvarex.microphone.recording.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class RecorderFragment extends Fragment {
    MainActivity mainActivity;
    /**
     * Set once onCreateView has bound the views, and never reset here.
     */
    boolean viewCreated = false;

    public RecorderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_recorder, container, false);

        mainActivity.statusText = (TextView) rootView.findViewById(R.id.tvRemaining);
        mainActivity.outputInfoText = (TextView) rootView.findViewById(R.id.tvOutputInfo);
        mainActivity.recordIndicator = (ImageView) rootView.findViewById(R.id.ivWaveForm);
        mainActivity.recordButton = (ImageButton) rootView.findViewById(R.id.btnRecord);
        mainActivity.stopButton = (ImageButton) rootView.findViewById(R.id.btnStop);
        mainActivity.pauseButton = (ImageButton) rootView.findViewById(R.id.btnPauseResume);
        mainActivity.pulseIndicator = (ImageView) rootView.findViewById(R.id.ivShockWave);

        mainActivity.hoursText = (TextView) rootView.findViewById(R.id.tvHours);
        mainActivity.minutesText = (TextView) rootView.findViewById(R.id.tvMinutes);
        mainActivity.secondsText = (TextView) rootView.findViewById(R.id.tvSeconds);

        viewCreated = true;
        refreshStatus();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) getActivity();
        mainActivity.recorderFragment = this;
        mainActivity.previousTab = mainActivity.startTab;
        mainActivity.startTab = 1;
    }

    public void onPageSelected() {
        if (mainActivity!=null) {
            mainActivity.previousTab = mainActivity.startTab;
            mainActivity.startTab = 1;

            // isBusy is cleared first, so a later page selection fails this test and does not
            // start ListenerService a second time.
            if ((mainActivity.app.recordState == 0) && mainActivity.app.isBusy) {
                mainActivity.app.isBusy = false;
                mainActivity.app.recordState = 1;
                mainActivity.startUiTimer();
                mainActivity.startService(new Intent(mainActivity, ListenerService.class));
            }
            if (viewCreated) refreshStatus();
            else new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshStatus();
                }
            }, 500);
        }
    }

    public void refreshStatus() {
        // Any selection made on the recordings tab is cleared, and the options menu is rebuilt.
        mainActivity.clearSelection();
        mainActivity.invalidateOptionsMenu();

        // The info line joins short labels for format, sample rate, bitrate and channel mode. The
        // bitrate label is left out for WAV, so a WAV setting yields three labels and other
        // formats yield four.
        String infoText = mainActivity.app.getStringRes(mainActivity.app.settings.getRecordingFormatShortLabel());
        infoText += " "+mainActivity.app.getStringRes(mainActivity.app.settings.getSampleRateShortLabel());
        if (!mainActivity.app.settings.isWavFormat()) infoText+= " "+mainActivity.app.getStringRes(mainActivity.app.settings.getEncoderBitrateLabel());
        infoText += " "+mainActivity.app.getStringRes((mainActivity.app.settings.stereo) ? R.string.stereo : R.string.mono);

        mainActivity.statusText.setText(R.string.press_btn_to_rec);

        mainActivity.outputInfoText.setText(infoText);

        // States 2 and 4 show stop and pause, with the pause icon refreshed; every other state
        // shows only the record button.
        if ((mainActivity.app.recordState == 2) || (mainActivity.app.recordState == 4)) {
            mainActivity.recordButton.setVisibility(View.GONE);
            mainActivity.stopButton.setVisibility(View.VISIBLE);
            mainActivity.pauseButton.setVisibility(View.VISIBLE);
            mainActivity.updatePauseIcon();
        }
        else {
            mainActivity.stopButton.setVisibility(View.GONE);
            mainActivity.pauseButton.setVisibility(View.GONE);
            mainActivity.recordButton.setVisibility(View.VISIBLE);
        }

        mainActivity.updateTimeDisplay();

    }

}

/*
 * Runs 250 ms after a recording stops. When askForFilename is on it asks for a file name through
 * RecordingDialogs; otherwise it refreshes the player page via refreshAfterRecording.
 */
package fenvarex.microphone.recording.app;

class DelayedStopTask implements Runnable
        {
            final RecordStopListener listener;

            DelayedStopTask(RecordStopListener listener)
            {
                this.listener = listener;
            }

            @Override
            public void run()
            {
                if (listener.activity.app.settings.askForFilename)
                {
                    // The dialog is given the stop listener's host activity.
                    RecordingDialogs dialogs = new RecordingDialogs(listener.activity.app, listener.host);
                    dialogs.showNameRecordingDialog();
                }
                else
                    listener.activity.refreshAfterRecording();
            }
        }

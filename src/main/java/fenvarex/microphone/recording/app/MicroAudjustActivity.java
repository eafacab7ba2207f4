/*
 * Shows the microphone gain screen, where a radio group switches between automatic and manual gain
 * and a seek bar from 0 to 10 sets the manual level. Both choices are read from and written
 * straight to SoundRecorderPreferenceActivity's stored settings. The stored mode decides the
 * starting opacity of the controls and whether the slider is enabled. An optional banner from
 * loadAd is hidden and detached when it fails, shown in ll_ads when it loads, and paused, resumed
 * and destroyed along with the activity.
 */
package fenvarex.microphone.recording.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import common.AdBannerLoader;
import common.AdConfig;
import common.AppUtils;

public class MicroAudjustActivity extends Activity {
	private LinearLayout lay_back_micro_adj;
	public MicroAudjustActivity microAudjustActivity;
	public SeekBar seekBar;
	public LinearLayout lay_hide;
	public RadioButton manual;
	public RadioButton auto;
	public AdView adView;
	/**
	 * Counts consecutive banner failures: it rises to at most 2 and goes back to 0 on the next
	 * failure or on any successful load.
	 */
	public int adRetryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_micro_audjust);
	
		microAudjustActivity = this;
		lay_back_micro_adj = (LinearLayout) findViewById(R.id.layout_back_micro_audjust);		
		seekBar = (SeekBar) findViewById(R.id.progress_seekbar_micro_audjust);
		lay_hide = (LinearLayout)findViewById(R.id.layout_hide_micro_audjust);
		manual = (RadioButton)findViewById(R.id.rad_button_handle);
		auto= (RadioButton)findViewById(R.id.rad_button_auto);
		// The stored gain is applied before setMax(10) and before the change listener exists, so
		// restoring it does not write it back.
		seekBar.setProgress(SoundRecorderPreferenceActivity.getDbGain(microAudjustActivity));
		if (SoundRecorderPreferenceActivity.isHandler(microAudjustActivity)) {
			lay_hide.setAlpha(1f);
			manual.setAlpha(1f);
			auto.setAlpha(0.5f);
			seekBar.setEnabled(SoundRecorderPreferenceActivity.isHandler(microAudjustActivity));

		} else {

			lay_hide.setAlpha(0.5f);
			manual.setAlpha(0.5f);
			auto.setAlpha(1f);
			seekBar.setEnabled(SoundRecorderPreferenceActivity.isHandler(microAudjustActivity));

		}
		seekBar.setMax(10);	
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}	
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			// Every change is stored at once, whether it comes from a drag or from code, since
			// fromUser is not checked. With a maximum of 10, the stored gain stays between 0 and
			// 10.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
					SoundRecorderPreferenceActivity.setDbGain(microAudjustActivity, progress);			
			}
		});
		
		
		lay_back_micro_adj.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The starting check is made before the listener is attached, so opening the screen in
		// automatic mode does not reset the gain to 0.
		RadioGroup group = (RadioGroup) findViewById(R.id.rad_group_micro_audjust);
		if (SoundRecorderPreferenceActivity.isHandler(microAudjustActivity)) {
			group.check(R.id.rad_button_handle);
		}
		else
			group.check(R.id.rad_button_auto);
		   group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		         
			   public void onCheckedChanged(RadioGroup group, int checkedId) {
			      if(checkedId == R.id.rad_button_auto) {
			    	SoundRecorderPreferenceActivity.setIsHandler(microAudjustActivity, false);
			  		lay_hide.setAlpha(0.5f);
			  		manual.setAlpha(0.5f);
			  		auto.setAlpha(1f);
			  		seekBar.setEnabled(false);
			    	  // Switching to automatic stores a gain of 0 and discards the manual level,
			    	  // so switching back to manual keeps 0 until the slider moves.
			    	  SoundRecorderPreferenceActivity.setDbGain(microAudjustActivity, 0);
			      }
			      if(checkedId == R.id.rad_button_handle) {
			    	  SoundRecorderPreferenceActivity.setIsHandler(microAudjustActivity, true);
			  		lay_hide.setAlpha(1f);
			  		manual.setAlpha(1f);
			  		auto.setAlpha(0.5f);
			  		seekBar.setEnabled(true);
			      }
			   }
			});
	}
	
	  public void loadAd(String banner) {
		  if (adView != null) {
			  adView.setVisibility(View.GONE);
		  }
	      if (AdConfig.isAdEnabled) {
	         adView = AdBannerLoader.loadBanner(getContext(), banner, new AdListener() {
	            @Override
				public void onAdFailedToLoad(int errorCode) {
	               super.onAdFailedToLoad(errorCode);
	               if (adView != null) {
	                  adView.setVisibility(View.GONE);
	               }
	               // Trace: the first failure raises the count to 1 and the second to 2, each also
	               // detaching the view from its parent. The third failure sees 2 and resets it to
	               // 0.
	               if (adRetryCount < 2) {

	                  if (adView != null && adView.getParent() != null) {
	                     ((ViewGroup) adView.getParent()).removeView(adView);
	                  }
	                  adRetryCount++;
	                  // no fallback banner is loaded on this screen
	                  switch (adRetryCount) {
	                     case 1:
	                        break;
	                     case 2:
	                        break;
	                  }

	               } else {
	                  adRetryCount = 0;
	               }
	            }

	            @Override
				public void onAdLoaded() {
	               super.onAdLoaded();
	               adRetryCount = 0;
	               if (adView != null) {
	                  adView.setVisibility(View.VISIBLE);
	               }
	               attachAdView();
	            }
	         });
		  }
	   }
	  
	   /**
	    * Places the loaded banner into the ll_ads layout; onAdLoaded calls it.
	    */
	   public void attachAdView() {
		      AppUtils.addAdView((LinearLayout) findViewById(R.id.ll_ads), adView);
		   }
	   @Override
		public void onPause() {
		      if (adView != null) {
		         adView.pause();
		      }
		      super.onPause();
		   }

		   @Override
		public void onDestroy() {
		      if (adView != null) {
		         adView.destroy();
		      }
		      super.onDestroy();
		   }

		   @Override
		public void onResume() {
		      super.onResume();
		      if (adView != null) {
		         adView.resume();
		      }
		   }

	   /**
	    * Returns the activity itself as the Context that AdBannerLoader needs.
	    */
	   public Context getContext() {
		      return this;
		   }
}

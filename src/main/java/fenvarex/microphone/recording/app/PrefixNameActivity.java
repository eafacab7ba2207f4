/*
 * Lets the user choose how recordings are named: the default name passed in the "value_timer"
 * extra, or a custom prefix kept in SoundRecorderPreferenceActivity. Choosing default stores the
 * flag and finishes at once. Choosing prefix stores the flag and opens a dialog whose OK button
 * checks the name, saves it and finishes. Each finishing path returns RESULT_OK with a
 * "prefix_name" extra holding the name now in use, while a banner loads on create and falls back
 * through two more ad units when loading fails.
 */
package fenvarex.microphone.recording.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import common.AdBannerLoader;
import common.AdConfig;
import common.AppUtils;

public class PrefixNameActivity extends Activity {
	ImageView iv_back;
	TextView tv_default;
	TextView tv_prefix;
	RadioButton rad_btn_def;
	RadioButton rad_btn_prefix;
	/**
	 * Shown for the default option and returned when the default is chosen. It comes from the
	 * launching intent and is null if that extra is absent.
	 */
	String default_name;
	Context context;
	LinearLayout ln_edit;
	public AdView adView;
	/**
	 * Tracks which fallback step the banner has reached: 0 means the first unit, and 1 and 2 mean
	 * the fallback units.
	 */
	public int adRetryCount=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prefix_name);
		context=this;
		Intent intent=getIntent();
		default_name=intent.getStringExtra("value_timer");
		boolean isPrefix=SoundRecorderPreferenceActivity.getIsPrefix(context);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_default = (TextView) findViewById(R.id.tv_default);
		tv_prefix = (TextView) findViewById(R.id.tv_prefix);
		RadioGroup rg = (RadioGroup) this.findViewById(R.id.rad_group_prefix_name);
		rad_btn_def = (RadioButton) findViewById(R.id.rad_button_default);
		rad_btn_prefix  = (RadioButton) findViewById(R.id.rad_button_prefix);
		ln_edit=(LinearLayout) findViewById(R.id.ln_edit);
		// The edit row opens the naming dialog, but it is enabled only while prefix mode is
		// chosen.
		ln_edit.setOnClickListener(editClickListener );
		tv_prefix.setText(SoundRecorderPreferenceActivity.getPrefixFile(context));
		tv_default.setText(default_name);
		if(isPrefix){
			ln_edit.setEnabled(true);
			tv_default.setAlpha(0.5f);
			tv_prefix.setAlpha(1f);
			rad_btn_def.setAlpha(0.5f);
			rad_btn_prefix.setAlpha(1f);
			rg.check(R.id.rad_button_prefix);
		}else{
			ln_edit.setEnabled(false);
			tv_default.setAlpha(1f);
			tv_prefix.setAlpha(0.5f);
			rad_btn_def.setAlpha(1f);
			rad_btn_prefix.setAlpha(0.5f);
			rg.check(R.id.rad_button_default);
		}
		// Attached after the starting rg.check, so restoring the saved choice neither finishes the
		// activity nor opens the dialog.
		rg.setOnCheckedChangeListener(checkedChangeListener);
		iv_back.setOnClickListener(onBackpressed);
		if (AdConfig.isAdEnabled) {
			String bannerUnitId = getString(R.string.banner_med_prefix_0);
			loadAd(bannerUnitId);
		}
		}
	 /**
	  * Builds the prefix editor, fills it with the stored prefix, shows it and returns it. The
	  * keyboard is forced open after show so typing can start at once, which is why both buttons
	  * hide it again before leaving.
	  */
	 public Dialog namingDialog() {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_prefix_name);
			dialog.setCanceledOnTouchOutside(false);
			final EditText edt_prefix = (EditText) dialog.findViewById(R.id.edt_prefix_name);
			edt_prefix.setText(SoundRecorderPreferenceActivity.getPrefixFile(context));
			TextView btn_ok = (TextView) dialog.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// A name with an invalid character only shows a toast and returns, leaving the
					// dialog open for another try.
					if(UtilsFun.hasInvalidNameChar(edt_prefix.getText().toString())){
						Toast.makeText(context, getResources().getString(R.string.can_not_rename),Toast.LENGTH_SHORT).show();
						return;
					}
						InputMethodManager imm = (InputMethodManager) PrefixNameActivity.this.getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(edt_prefix.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
					// a changed prefix restarts the file counter
					if(!SoundRecorderPreferenceActivity.getPrefixFile(context).equals(edt_prefix.getText().toString()))
					{
						// Example: changing the prefix from Rec to Memo sets the count to 1, while
						// saving Rec again keeps the current count.
						SoundRecorderPreferenceActivity.setCountPrefixFile(context,1);
					}
					SoundRecorderPreferenceActivity.setPrefixFile(context, edt_prefix.getText().toString());
					Intent intent = new Intent();
					// The prefix is read back from storage for the result, so the caller receives
					// exactly what was saved.
					intent.putExtra("prefix_name", SoundRecorderPreferenceActivity.getPrefixFile(context));
			    	 setResult(RESULT_OK, intent);
			    	 finish();
				}
			});
			TextView btn_cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) PrefixNameActivity.this.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edt_prefix.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
					// Cancel only closes the dialog. The prefix flag the radio button already set
					// stays true, so a later back press returns the stored prefix.
					dialog.dismiss();
				}
			});
			dialog.show();
			InputMethodManager imm = (InputMethodManager) PrefixNameActivity.this.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.RESULT_UNCHANGED_SHOWN);
			return dialog;
		}
	 View.OnClickListener onBackpressed=new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		};
		 View.OnClickListener editClickListener=new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				namingDialog();		
			}
		};
		  RadioGroup.OnCheckedChangeListener checkedChangeListener=new RadioGroup.OnCheckedChangeListener() {
			  @Override
			   public void onCheckedChanged(RadioGroup group, int checkedId) {
			      // Choosing default closes the screen at once with default_name as the result;
			      // there is no confirmation step.
			      if(checkedId == R.id.rad_button_default) {
			    	  ln_edit.setEnabled(false);
			    	  tv_default.setAlpha(1f);
			    	  tv_prefix.setAlpha(0.5f);
			    	  rad_btn_def.setAlpha(1f);
			    	  rad_btn_prefix.setAlpha(0.5f);
			    	  SoundRecorderPreferenceActivity.setIsPrefix(context, false);
			    	  Intent intent = new Intent();
			    	  intent.putExtra("prefix_name", default_name);
			    	 setResult(RESULT_OK, intent);
			    	 finish();
			      }
			      if(checkedId == R.id.rad_button_prefix) {
			    	  ln_edit.setEnabled(true);
			    	  rad_btn_def.setAlpha(0.5f);
			    	  rad_btn_prefix.setAlpha(1f);
			    	  tv_default.setAlpha(0.5f);
			    	  tv_prefix.setAlpha(1f);
			    	  // The flag is stored before the dialog opens, so the mode stays prefix even
			    	  // if the dialog is cancelled.
			    	  SoundRecorderPreferenceActivity.setIsPrefix(context, true);
			    	  namingDialog();
			      }
			   }
			};
	  /**
	   * Loads a banner for the given unit id. When it fails, the listener discards the view and
	   * calls loadAd again with the next fallback unit, so at most three units are tried in a row.
	   */
	  public void loadAd(String banner) {
		      if (AdConfig.isAdEnabled) {
		         adView = AdBannerLoader.loadBanner(getContext(), banner, new AdListener() {
		            @Override
					public void onAdFailedToLoad(int errorCode) {
		               super.onAdFailedToLoad(errorCode);
		               if (adView != null) {
		                  adView.setVisibility(View.GONE);
		               }
		               if (adRetryCount < 2) {

		                  if (adView != null && adView.getParent() != null) {
		                     ((ViewGroup) adView.getParent()).removeView(adView);
		                  }
		                  // The next unit replaces adView, so the failed banner is released here.
		                  if (adView != null) {
		                     adView.destroy();
		                  }
		                  // Trace: unit 0 fails, the count becomes 1 and unit 1 loads; that fails,
		                  // the count becomes 2 and unit 2 loads. A third failure finds 2, resets
		                  // it to 0 and stops.
		                  adRetryCount++;
		                  // retry with the next fallback banner
		                  switch (adRetryCount) {
		                     case 1:
		                        loadAd(getString(R.string.banner_med_prefix_1));
		                        break;
		                     case 2:
		                        loadAd(getString(R.string.banner_med_prefix_2));
		                        break;
		                  }

		               } else {
		                  adRetryCount = 0;
		               }
		            }

		            @Override
					public void onAdLoaded() {
		               super.onAdLoaded();
		               // A success resets the counter, so a later failure starts again from the
		               // first fallback step.
		               adRetryCount = 0;
		               if (adView != null) {
		                  adView.setVisibility(View.VISIBLE);
		               }
		               attachAdView();
		            }
		         });
			  }
		   }
		  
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
			      // Destroys whichever banner is current, since the failure callback already
			      // destroyed each earlier failed one.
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
		   @Override
		public void onBackPressed() {
			Intent intent = new Intent();
			if(SoundRecorderPreferenceActivity.getIsPrefix(context))
				intent.putExtra("prefix_name", SoundRecorderPreferenceActivity.getPrefixFile(context));
			else
			  intent.putExtra("prefix_name", default_name);
	    	 setResult(RESULT_OK, intent);
	    	 finish();
		}
		   public Context getContext() {
			      return this;
			   }
	}

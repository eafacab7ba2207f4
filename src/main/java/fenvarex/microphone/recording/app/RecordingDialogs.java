/*
 * Builds the app's alert dialogs: naming a fresh recording, confirming deletes, renaming, a
 * per-recording action menu, sort order, "set as" ringtone, and choosing the recordings folder.
 * Each dialog reads or changes state held on VoicerecApp (currentPath, selectedPaths, settings,
 * currentDir, pendingFile) and then refreshes MainActivity's fragments; most methods cast the
 * activity to MainActivity. The naming and delete-confirm dialogs call each other: cancelling the
 * name dialog opens a delete confirm with action 3, and cancelling that reopens the name dialog.
 * Dialogs that validate input replace the positive button's listener after showing, so bad input
 * keeps them open.
 */
package fenvarex.microphone.recording.app;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.common.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class RecordingDialogs
{
	VoicerecApp app;
	BaseActivity activity;

	public RecordingDialogs(VoicerecApp app, BaseActivity activity)
	{
		this.app=app;
		this.activity=activity;
	}


	/**
	 * Looks up the platform's "titleDivider" view by name and tints it red; any failure, such as
	 * the view being absent, is swallowed and leaves the dialog as it is.
	 */
	public static void setTitleDividerColor(AlertDialog dialog)
	{
		try
		{
			int dividerID = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
			View divider = dialog.getWindow().getDecorView().findViewById(dividerID);
			divider.setBackgroundColor(androidx.core.content.ContextCompat.getColor(dialog.getContext(), R.color.Red));
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Offers to name the newest file that findLatestFile reports, prefilled with its base name and
	 * keeping its extension.
	 */
	public void showNameRecordingDialog()
	{
		try
		{
			final MainActivity mainActivity = (MainActivity) this.activity;

			LinearLayout layout = new LinearLayout(this.activity);
			layout.setOrientation(LinearLayout.VERTICAL);

			final AppCompatEditText nameEdit = new AppCompatEditText(this.activity);

			final androidx.appcompat.widget.AppCompatCheckBox dontShowAgain = new androidx.appcompat.widget.AppCompatCheckBox(this.activity);
			dontShowAgain.setText(R.string.dont_show_again);
			dontShowAgain.setPadding(0, app.dpToPx(4), 0, 0);

			// Both the new name and the cancel path work on this one file, taken once when the
			// dialog opens.
			final String path = mainActivity.app.findLatestFile();
			final RecordingItem tempItem = new RecordingItem(path);
			final String baseName = tempItem.getBaseName();

			nameEdit.setId(0);
			layout.addView(nameEdit);
			nameEdit.setHint(R.string.enter_new_name);
			nameEdit.setText(baseName);
			layout.addView(dontShowAgain);

			nameEdit.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			nameEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);


			layout.setPadding(app.dpToPx(12), app.dpToPx(24), app.dpToPx(12), app.dpToPx(24));

			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setTitle(R.string.recording_name);
            builder.setView(layout);
			// A listener set here would let the dialog dismiss on every click; the real handler is
			// attached in onShow below.
			builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dlg, int which)
				{
					/* do nothing here! overridden later */
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dlg, int which)
				{
					dlg.cancel();
				}
			});

			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				public void onShow(DialogInterface dlg)
				{
					Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					positiveButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							String newName=nameEdit.getText().toString();
							File f=new File(path);
							File newFile = new File(f.getParent()+"/"+newName+"."+tempItem.getExtension());


							// An existing file only blocks the rename when it is a different path,
							// so keeping the prefilled name passes this check; an empty name is
							// tested only after that.
							if(!newFile.getPath().equals(f.getPath()) && newFile.exists())
								app.showShortToast(R.string.file_already_exists);
							else if(newName.length()<=0)
								app.showShortToast(R.string.enter_new_name);
							else
							{
								// A refused rename keeps the dialog open.
								if(!baseName.equals(newName) && !f.renameTo(newFile))
								{
									app.showShortToast(R.string.error_file_was_not_be_rename);
									return;
								}

								// The choice is stored both in memory and in saved settings, and
								// the settings screen is rebuilt so its preference shows the new
								// value; errors while rebuilding are ignored.
								if(dontShowAgain.isChecked())
								{
									app.settings.askForFilename=false;
									app.settings.setBooleanSetting("AskForFilename", false); //saves settings
									try
									{
										mainActivity.settingsFragment.setPreferenceScreen(null);
										mainActivity.settingsFragment.addPreferencesFromResource(R.xml.settings); //reload settings screen
										mainActivity.settingsFragment.setupPreferences();
									}
									catch (Exception e){}
								}

								dialog.dismiss();
								// Runs only after a successful or skipped rename, so the refresh
								// sees the final file name.
								mainActivity.refreshAfterRecording();
							}
						}
					});
				}
			});
			// The keyboard's action key goes through the same validated positive-button path as a
			// tap.
			nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
				{
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
			});

			// Cancelling, by the button or by back, offers to delete the new recording, but only
			// when findLatestFile returns a non-empty path.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(dialog!=null)
						dialog.dismiss();

					final String latestFile=app.findLatestFile();
					if(latestFile!=null && latestFile.length()>0)
						new RecordingDialogs(mainActivity.app, mainActivity).showDeleteConfirm(3, latestFile);
				}
			});

			// The dialog must be shown before its window and title divider exist to be styled.
			dialog.show();
			setTitleDividerColor(dialog);
            // Selecting the whole prefilled name lets typing replace it at once.
            nameEdit.setSelection(0, baseName.length());
			dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		catch (Exception e)
		{
			// Any failure, including the MainActivity cast, is only logged.
			e.printStackTrace();
		}

	}

	/**
	 * Action 1 deletes the single given path, 2 deletes every entry of selectedPaths, and 3
	 * deletes the just-recorded file from the naming dialog; any other value returns without a
	 * dialog.
	 */
	public void showDeleteConfirm(final int action, final String path)
	{
		final MainActivity activity = (MainActivity) this.activity;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(R.string.are_you_sure_q);
		if (action == 1 || action == 3)
		{
			builder.setMessage(R.string.delete_recording_q);
		}
		else if (action == 2)
		{
			// With several selected, "#1" in the message becomes the count, for example 3 selected
			// gives "3".
			if (activity.app.selectedPaths.size() > 1)
				builder.setMessage(this.app.getStringRes(R.string.delete_x_recordings_q).replaceAll("#1", ""+activity.app.selectedPaths.size()));
			else
				builder.setMessage(R.string.delete_recording_q);
		}
		else
			return;

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int which)
			{
				// Cancelling a delete of a new recording reopens the naming dialog, so the user
				// ends by either naming or deleting it.
				if (action == 3)
					new RecordingDialogs(app, activity).showNameRecordingDialog();
				dlg.cancel();
			}
		});

		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int which)
			{
				boolean change=false;
				if (action == 1)
				{
					activity.app.deleteRecording(path);
					// change marks that the deleted file was the one currently open, which later
					// forces a new current file.
					change=path.equals(app.currentPath);
				}
				else if (action == 3)
				{
					activity.app.deleteRecording(path);
					// The saved recording counter is pre-decremented and saved, for example 5
					// becomes 4, and the recorder status is refreshed; this action never sets
					// change.
					activity.app.settings.setIntSetting("LastRecordingNumber", --activity.app.settings.lastRecordingNumber);
					activity.recorderFragment.refreshStatus();
				}
				else if (action == 2)
				{
					// Each selected path is deleted by its absolute form, and change is set if any
					// matches currentPath.
					for (String selected : app.selectedPaths)
					{
						File file = new File(selected);
						app.deleteRecording(file.getAbsolutePath());
						if (file.getAbsolutePath().equals(app.currentPath))
							change = true;
					}
				}

				// Every action ends by clearing the selection and reloading the file list.
				activity.app.selectedPaths.clear();
				activity.app.reloadFiles();

				if (change)
				{
					// When a list remains, its first entry becomes current before
					// ensureCurrentFile runs; an empty list leaves that choice to
					// ensureCurrentFile.
					if(activity.app.recordingFiles.size()>0)
						app.setCurrentFile(activity.app.recordingFiles.get(0).path);
					app.ensureCurrentFile();
					activity.updateControls();
				}

				activity.recordingsFragment.refreshList();
				activity.invalidateOptionsMenu();

				dlg.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		setTitleDividerColor(dialog);
	}


	/**
	 * Renames a recording with the same checks as the naming dialog, then keeps currentPath
	 * pointing at the renamed file.
	 */
	public void showRenameDialog(String path)
	{
		LinearLayout layout = new LinearLayout(this.activity);
		final AppCompatEditText nameEdit = new AppCompatEditText(this.activity);
		final String originalPath = path;
		final RecordingItem item = new RecordingItem(path);
		final String baseName = item.getBaseName();
		final MainActivity mainActivity = (MainActivity) this.activity;


		nameEdit.setId(0);
		layout.addView(nameEdit);
		nameEdit.setHint(R.string.enter_new_name);
		nameEdit.setText(baseName);
		nameEdit.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		nameEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		layout.setPadding(app.dpToPx(12),app.dpToPx(24),app.dpToPx(12),app.dpToPx(24));


		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(R.string.rename_recording);
        builder.setView(layout);
		builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int which)
			{
				/* do nothing here! overridden later */
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int which)
			{
				dlg.cancel();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			public void onShow(DialogInterface dlg)
			{
				Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						String newName=nameEdit.getText().toString();
						File file = new File(originalPath);
						// The new file stays in the same folder and keeps the old extension.
						File newFile = new File(file.getParent()+"/"+newName+"." + item.getExtension());

						if(!newFile.getPath().equals(file.getPath()) && newFile.exists())
							app.showShortToast(R.string.file_already_exists);
						else if(newName.length()<=0)
							app.showShortToast(R.string.enter_new_name);
						else
						{
							if(!baseName.equals(newName) && !file.renameTo(newFile))
							{
								app.showShortToast(R.string.error_file_was_not_be_rename);
								return;
							}

							// file still holds the old path after renameTo, so this detects
							// whether the renamed file was the current one.
							if (file.getPath().equals(app.currentPath))
							{
								app.setCurrentFile(newFile.getPath());
								mainActivity.updateControls();
							}

							mainActivity.app.reloadFiles();
							mainActivity.recordingsFragment.refreshList();

							dialog.dismiss();
						}

					}
				});
			}
		});
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				return true;
			}
		});

		dialog.show();
		setTitleDividerColor(dialog);
        nameEdit.setSelection(0, baseName.length());
		dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}


	/**
	 * Shows share, rename, delete, set as and open; the which index follows that array order.
	 */
	public void showRecordingOptions(final RecordingItem item)
	{
		final CharSequence actions[] = new CharSequence[]{activity.getString(R.string.share_send), activity.getString(R.string.rename), activity.getString(R.string.delete), activity.getString(R.string.set_as), activity.getString(R.string.open_with)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(item.fileName);
		builder.setItems(actions, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				final MainActivity mainActivity = (MainActivity) activity;
				if (which == 0)
				{
					ArrayList<String> shareList=new ArrayList<String>();
					shareList.add(item.path);
					mainActivity.app.shareFiles(shareList, mainActivity);
				}
				else if (which == 1)
				{
					// Rename and delete are refused while this file is playing.
					if (app.isNotPlayingFile(item.path))
					{
						new RecordingDialogs(app, activity).showRenameDialog(item.path);
					}
					else
						app.showShortToast(R.string.stop_play_file_first);
				}
				else if (which == 2)
				{
					if (app.isNotPlayingFile(item.path))
						new RecordingDialogs(app, activity).showDeleteConfirm(1, item.path);
					else
						app.showShortToast(R.string.stop_play_file_first);
				}
				else if (which == 3)
				{
					// showSetAsDialog opens only while pendingFile is set, so storing the item
					// here is what lets it open once the write-settings request returns.
					app.pendingFile = item;
					mainActivity.requestWriteSettings();
				}
				else if (which == 4)
				{
					mainActivity.app.openFile(item.path);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		setTitleDividerColor(dialog);
	}


	/**
	 * The checked row (date, name, size, duration) sets sortOrder 0 to 3, and the ascending or
	 * descending button sets sortDir to 0 or 1.
	 */
	public void showSortDialog() {
		final MainActivity activity = (MainActivity) this.activity;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(R.string.sort_recs_by);
		builder.setSingleChoiceItems(new CharSequence[]
			{
				this.activity.getString(R.string.date),
				this.activity.getString(R.string.name),
				this.activity.getString(R.string.size),
				this.activity.getString(R.string.duration)
			}, app.settings.getSortOrder(), new DialogInterface.OnClickListener()
			{
				// Picking a row only moves the check mark; nothing is applied until a direction
				// button is pressed.
				public void onClick(DialogInterface dlg, int which)
				{	/* do nothing here! overridden later */
				}
			});

		builder.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int which)
			{
				ListView listView = ((AlertDialog) dlg).getListView();
				int pos=listView.getCheckedItemPosition();
				// Any position outside 1 to 3, including -1 when nothing is checked, falls back to
				// 0, the date order.
				if(pos==1)
					app.settings.sortOrder = 1;
				else if(pos==2)
					app.settings.sortOrder = 2;
				else if(pos==3)
					app.settings.sortOrder = 3;
				else
					app.settings.sortOrder = 0;

				// Both buttons save before reloading, so the reloaded list uses the new order.
				app.settings.sortDir = 0;
				app.settings.saveSettings();
				activity.app.reloadFiles();
				activity.recordingsFragment.refreshList();

				dlg.cancel();
			}
		});

		builder.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int which)
			{
				ListView listView = ((AlertDialog) dlg).getListView();
				int pos = listView.getCheckedItemPosition();
				if (pos == 1)
					app.settings.sortOrder = 1;
				else if (pos == 2)
					app.settings.sortOrder = 2;
				else if (pos == 3)
					app.settings.sortOrder = 3;
				else
					app.settings.sortOrder = 0;

				app.settings.sortDir = 1;
				app.settings.saveSettings();
				activity.app.reloadFiles();
				activity.recordingsFragment.refreshList();

				dlg.cancel();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dlg)
			{
				Drawable ascIcon = androidx.core.content.ContextCompat.getDrawable(app, R.drawable.ic_asc);
				// setCompoundDrawables needs bounds set by hand; shifting them left by a tenth of
				// the width moves the icon toward the text, so a 24 px icon spans -2 to 21.
				ascIcon.setBounds((int) (-0.1 * ascIcon.getIntrinsicWidth()), 0, (int) (0.9 * ascIcon.getIntrinsicWidth()), ascIcon.getIntrinsicHeight());

				Drawable ascIconOn = androidx.core.content.ContextCompat.getDrawable(app, R.drawable.ic_asc_on);
				ascIconOn.setBounds((int) (-0.1 * ascIconOn.getIntrinsicWidth()), 0, (int) (0.9 * ascIconOn.getIntrinsicWidth()), ascIconOn.getIntrinsicHeight());

				Drawable descIcon = androidx.core.content.ContextCompat.getDrawable(app, R.drawable.ic_desc);
				descIcon.setBounds((int) (-0.1 * descIcon.getIntrinsicWidth()), 0, (int) (0.9 * descIcon.getIntrinsicWidth()), descIcon.getIntrinsicHeight());

				Drawable descIconOn = androidx.core.content.ContextCompat.getDrawable(app, R.drawable.ic_desc_on);
				descIconOn.setBounds((int) (-0.1 * descIconOn.getIntrinsicWidth()), 0, (int) (0.9 * descIconOn.getIntrinsicWidth()), descIconOn.getIntrinsicHeight());

				Button descButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				descButton.setCompoundDrawables(descIcon, null, null, null);

				Button ascButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				ascButton.setCompoundDrawables(ascIcon, null, null, null);

				// The saved direction's button gets red text and its "on" icon, and the other
				// button turns grey.
				int dir = app.settings.sortDir;
				int selectedColor = app.getColorRes(R.color.Red);

				if (dir == 0)
				{
					ascButton.setTextColor(selectedColor);
					descButton.setTextColor(app.getColorRes(R.color.grey_txt_sort));
					ascButton.setCompoundDrawables(ascIconOn, null, null, null);
				}
				else
				{
					descButton.setTextColor(selectedColor);
					ascButton.setTextColor(app.getColorRes(R.color.grey_txt_sort));
					descButton.setCompoundDrawables(descIconOn, null, null, null);
				}
			}
		});

		dialog.show();
		setTitleDividerColor(dialog);
	}


	/**
	 * Opens only while pendingFile is set, and clears it right after showing, so each set-as
	 * request opens at most one dialog.
	 */
	public void showSetAsDialog(final RecordingItem item)
	{
		if(app.pendingFile==null) return;

		final CharSequence actions[] = new CharSequence[] {activity.getString(R.string.ringtone), activity.getString(R.string.alarm), activity.getString(R.string.notification)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(app.getStringRes(R.string.set_as));
		builder.setItems(actions, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				final MainActivity mainActivity = (MainActivity) activity;

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, item.path);
				values.put(MediaStore.MediaColumns.TITLE, item.getBaseName());
				values.put(MediaStore.MediaColumns.SIZE, item.size);
				values.put(MediaStore.MediaColumns.MIME_TYPE, app.getMimeType(item.path));
				values.put(MediaStore.Audio.AudioColumns.ARTIST, app.getStringRes(R.string.voicerec_app_name));
				values.put(MediaStore.Audio.AudioColumns.DURATION, RecordingItem.probeDuration(item.path));

				// The entry is flagged as ringtone, alarm, notification and music all at once,
				// whichever type is picked below.
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, true);

				// The content URI is chosen from the path, picking the media table that covers
				// that storage location.
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(item.path);


				// the file is moved aside so deleting the old media entry leaves it in place
				File newFile = new File(item.path + "_safe");
				new File(item.path).renameTo(newFile);
				// Removes any existing media row for this path, so the insert below adds one row
				// rather than a duplicate.
				app.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{item.path});
				newFile.renameTo(new File(item.path));

				Uri newUri = app.getContentResolver().insert(uri, values);


				// The chosen index maps to ringtone, alarm or notification; setting the system
				// default needs the write-settings permission.
				if (which == 0)
				{
					RingtoneManager.setActualDefaultRingtoneUri(mainActivity, RingtoneManager.TYPE_RINGTONE, newUri);
					app.showOkDialog(app.getStringRes(R.string.ringtone_set), mainActivity, null);
				}
				else if (which == 1)
				{
					RingtoneManager.setActualDefaultRingtoneUri(mainActivity, RingtoneManager.TYPE_ALARM, newUri);
					app.showOkDialog(app.getStringRes(R.string.alarm_set), mainActivity, null);
				}
				else if (which == 2)
				{
					RingtoneManager.setActualDefaultRingtoneUri(mainActivity, RingtoneManager.TYPE_NOTIFICATION, newUri);
					app.showOkDialog(app.getStringRes(R.string.notification_set), mainActivity, null);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		setTitleDividerColor(dialog);
		app.pendingFile=null;
	}


	/**
	 * Browsing state lives in app.currentDir, starting at the saved recordings folder, and
	 * loadFolders fills the folderNames list the adapter shows.
	 */
	public void showFolderChooser()
	{
		app.currentDir = app.settings.recordingsFolder;
		app.loadFolders();

		View v = activity.getLayoutInflater().inflate(R.layout.set_folder_dialog, null);
		final MainActivity activity = (MainActivity) this.activity;

		final ImageButton cancelButton = (ImageButton) v.findViewById(R.id.btnCancelNewFolder);
		final ImageButton newFolderButton = (ImageButton) v.findViewById(R.id.btnNewFolder);
		final ImageButton createButton = (ImageButton) v.findViewById(R.id.btnCreateFolder);
		final AppCompatEditText nameEdit= (AppCompatEditText)v.findViewById(R.id.txtNewFolderName);
		final TextView folderText = ((TextView)v.findViewById(R.id.txtFolder));

		folderText.setText(app.currentDir);
		final ListView lView = (ListView)v.findViewById(R.id.listFolders);

		final FolderListAdapter adapter = new FolderListAdapter(activity);
	    lView.setAdapter(adapter);

		lView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// ".." climbs one level through trimDirectory; any other name is appended without
				// doubling the slash at root, so "/" plus "sdcard" gives "/sdcard" and "/sdcard"
				// plus "Music" gives "/sdcard/Music".
				String name = activity.app.folderNames.get(position);
				if (name.equals(".."))
					app.trimDirectory();
				else
					app.currentDir = (((app.currentDir.equals("/")) ? "" : app.currentDir) + "/" + name);

				app.loadFolders();
				adapter.notifyDataSetChanged();
				// The list returns to its top because its contents are now a different folder.
				lView.smoothScrollToPosition(0);

				folderText.setText(app.currentDir);
			}
		});


		// Hides the new-folder row; INVISIBLE, unlike GONE, keeps the name field's space in the
		// layout.
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				newFolderButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				createButton.setVisibility(View.GONE);
				nameEdit.setVisibility(View.INVISIBLE);
				nameEdit.setText("");
			}
		});

		newFolderButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				newFolderButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				createButton.setVisibility(View.VISIBLE);
				nameEdit.setVisibility(View.VISIBLE);
				nameEdit.setText("");
				nameEdit.requestFocus();
			}
		});

		createButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The browser enters the new folder straight after mkdirs and reloads its
				// subfolders.
				String t=nameEdit.getText().toString();
				File f = new File(app.currentDir + "/" + t);
				f.mkdirs();
				app.currentDir = app.currentDir + "/" + t;
				folderText.setText(app.currentDir);
				app.loadFolders();
				adapter.notifyDataSetChanged();

				newFolderButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				createButton.setVisibility(View.GONE);
				nameEdit.setVisibility(View.INVISIBLE);
				nameEdit.setText("");
			}
		});


		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
		dialogBuilder.setView(v);
		dialogBuilder.setTitle(R.string.choose_folder);
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int which)
			{
				dlg.dismiss();
			}
		});
		// The neutral and positive listeners are replaced after showing, so pressing them does not
		// close the dialog.
		dialogBuilder.setNeutralButton(R.string.reset, null);
		dialogBuilder.setPositiveButton(R.string.choose, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int which)
			{
			}
		});

		// show() returns the dialog already shown, which is what lets getButton return the buttons
		// here.
		final AlertDialog dialog = dialogBuilder.show();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Reset only moves the browser to the default folder; nothing is saved until
				// Choose.
				app.currentDir = app.settings.getDefaultFolder();
				app.loadFolders();
				adapter.notifyDataSetChanged();

				folderText.setText(app.currentDir);
			}
		});

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				File f = new File(app.currentDir);
				// Only a directory that can be read, written and entered is accepted; anything
				// else leaves the dialog open with a message.
				if (((f.isDirectory()) && (f.canRead()) && (f.canWrite()) && (f.canExecute())))
				{
					app.settings.recordingsFolder = app.currentDir;
					app.settings.saveSettings();

					activity.settingsFragment.updateRecordingsFolderPref();
					app.reloadFiles();
					// The current file is cleared because the list now comes from the new folder.
					app.setCurrentFile(null);
					activity.updateControls();
					activity.recordingsFragment.refreshList();
					dialog.dismiss();
				}
				else
					app.showShortToast(R.string.no_access_choose_another_folder);
			}
		});

		setTitleDividerColor(dialog);
	}
}

/*
 * Drives SetRingtoneService.onHandleIntent directly on a Robolectric-built service, with a fake
 * media provider registered under MediaStore.AUTHORITY. The outcome is checked four ways: the
 * local broadcast, the copied file, the inserted media row and the system notification-sound
 * setting.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/** The part of MediaStore the service uses: it takes one row and names its type. */
	public static class Media extends ContentProvider
	{
		/**
		 * Static because Robolectric creates the provider instance itself, so the test reads the
		 * last insert through the class. It is never reset between tests.
		 */
		static ContentValues inserted;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			inserted = values;
			// Every insert answers with row id 7 appended to the given URI, which is the id the
			// settings check expects.
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public String getType(Uri uri)
		{
			return "audio/mpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void setsAnAssetTrackAsTheDefaultNotificationSound() throws Exception
	{
		// This must be registered before the service runs so that its insert reaches Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		final List<String> heard = new ArrayList<>();
		// The filter listens for both success and error, so a failure shows up as BROADCAST_ERROR
		// in heard rather than as nothing. The added category lets intents that carry
		// CATEGORY_DEFAULT still match.
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent.getAction());
			}
		}, filter);

		service.onHandleIntent(new Intent(service, SetRingtoneService.class)
			.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("chime.mp3", "Chime", "", AudioItem.TrackType.ASSET))
			.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio174557")
			.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
		// Local broadcasts are delivered on the main looper, so it is idled before heard is
		// checked.
		ShadowLooper.idleMainLooper();

		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, heard.get(0));
		// The copy is named from the item's title plus the file's extension ("Chime" + ".mp3") in
		// the public notifications directory. The source asset is looked up as folder extra plus
		// file name.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Chime.mp3");
		try (AssetFileDescriptor asset = service.getAssets().openFd("Audio174557/chime.mp3"))
		{
			assertEquals(asset.getLength(), copy.length());
		}
		assertEquals(copy.getAbsolutePath(), Media.inserted.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(Media.inserted.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		// The setting must point at the row the provider returned, ending in media/7.
		assertTrue(Settings.System.getString(service.getContentResolver(), Settings.System.NOTIFICATION_SOUND)
			.endsWith("media/external/audio/media/7"));
	}
}

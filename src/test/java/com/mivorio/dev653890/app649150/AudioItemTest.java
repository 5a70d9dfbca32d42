package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest
{
	@Test
	public void survivesAParcelRoundTrip()
	{
		AudioItem item = new AudioItem("http://radio.example.org/live", "Title", "Text", AudioItem.TrackType.LIVE);
		item.artist = "Artist";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(item.url, copy.url);
		assertEquals(item.title, copy.title);
		assertEquals(item.description, copy.description);
		assertEquals(item.artist, copy.artist);
		assertNull(copy.album);
		assertEquals(item.year, copy.year);
		assertEquals(AudioItem.TrackType.LIVE, copy.type);
	}
}

package com.mivorio.dev653890.app649150;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.MediaStubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio174557Test
{
	private final MediaStubServer server = new MediaStubServer();
	private AppHost host;
	private ActivityController<Audio174557> controller;
	private Audio174557 screen;

	@Before
	public void launch() throws Exception
	{
		server.start(MediaStubServer.DEFAULT_PORT, new File(MediaStubServer.DEFAULT_FOLDER));
		host = new AppHost();
		controller = host.launch(Audio174557.class);
		screen = controller.get();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private View row(int index)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void explore()
	{
		row(1).performClick();
		host.advance(2100);
		System.out.println("title=" + text(R.id.track_title) + " time=" + text(R.id.time_current) + " total=" + text(R.id.time_total));
		row(2).performLongClick();
		host.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		android.widget.ListView items = ((android.app.AlertDialog) d).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) System.out.println("item " + items.getAdapter().getItem(i));
		items.performItemClick(null, 0, 0);
		host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		System.out.println("info=" + info + " " + info.isShowing());
		System.out.println(((TextView) info.findViewById(R.id.title_text)).getText() + " / " + ((TextView) info.findViewById(R.id.shoutcast_text)).getText());
	}
}

/*
 * Runs the app end to end under Robolectric: starts MediaStubServer, then for each launcher
 * activity found by AppHost launches it, lets it load, prints its toolbar title and list rows,
 * saves a picture and tears it down. rows rebinds the list's own adapter into fresh holders and
 * texts collects their visible text; find searches the view tree depth first. The server is
 * stopped in a finally block, so a failing screen does not leave its port open.
 */
package com.mivorio.dev653890.app649150;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaStubServer;

/**
 * The app's start: runs the app under Robolectric with {@link AppHost} as its host. It starts the
 * stub server, launches each launcher activity of the manifest as the system would, lets it load,
 * prints what each screen shows (title and rows) and saves a picture of each screen as
 * target/screen-NAME.png. Run with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/**
	 * Time each screen gets after launch, enough for playlist loading and the first media events.
	 */
	private static final long LOAD_MILLIS = 2000;

	@Test
	public void start() throws Exception
	{
		MediaStubServer server = new MediaStubServer();
		startServer(server, new File(MediaStubServer.DEFAULT_FOLDER));
		try
		{
			AppHost host = new AppHost();
			for (String name : host.launcherActivities())
			{
				Class<? extends Activity> type;
				try
				{
					type = Class.forName(name).asSubclass(Activity.class);
				}
				catch (ClassNotFoundException e)
				{
					// A manifest entry whose class is not on the test classpath is reported and
					// skipped, not failed.
					System.out.println("== " + name + ": not in the build");
					continue;
				}
				ActivityController<? extends Activity> controller = host.launch(type);
				host.advance(LOAD_MILLIS);
				Activity screen = controller.get();
				View decor = screen.getWindow().getDecorView();
				System.out.println("== " + screen.getClass().getSimpleName() + ": " + find(decor, Toolbar.class).getTitle());
				for (String row : rows(find(decor, RecyclerView.class)))
					System.out.println("   " + row);
				save(decor, new File("target/screen-" + screen.getClass().getSimpleName() + ".png"));
				// Each screen is torn down, and the host pumped, before the next launches, so
				// services it stopped or unbound settle first.
				controller.pause().stop().destroy();
				host.idle();
			}
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Starts the stand-in server on the port the track data names.
	 */
	static void startServer(MediaStubServer server, File folder) throws Exception
	{
		server.start(MediaStubServer.DEFAULT_PORT, folder);
	}

	/**
	 * The text of every row of the list, each row's texts joined with " | ", bound by the list's
	 * own adapter.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> rows(RecyclerView list)
	{
		List<String> rows = new ArrayList<>();
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
		{
			// Fresh holders from the list's own adapter cover every row, including those scrolled
			// out of view.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			List<String> texts = new ArrayList<>();
			texts(holder.itemView, texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	private static void texts(View view, List<String> texts)
	{
		// Hidden views are skipped with their subtrees, such as a GONE description or a hidden
		// state icon.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}

	private static <V extends View> V find(View view, Class<V> type)
	{
		// Depth first in child order, so the first match in layout order wins.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void save(View view, File file) throws Exception
	{
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels are drawn because the class runs in NATIVE graphics mode.
		view.draw(new Canvas(picture));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file);
	}
}

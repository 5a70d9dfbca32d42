/*
 * Hosts the app under Robolectric for tests, standing in for the system's service handling and its
 * timing. The constructor sets the media player's timing and intercepts Robolectric's bind lookup
 * so bindService reaches the real service. idle is the pump: it drains the main looper, delivers
 * recorded starts and stops, destroys services that stopped themselves, drives other live loopers
 * and waits for the AsyncTask pool, repeating until a round finds nothing left. advance moves the
 * clock in steps and pumps with idle between them. The service maps are shared by all helpers and
 * live for one test.
 */
package com.mivorio.dev653890.app649150;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts the app under Robolectric: does the part of the Android system that Robolectric leaves to its
 * caller, and no more. It delivers the app's startService and startForegroundService intents to the
 * app's real services (created once, destroyed when they stop themselves or are stopped while never
 * bound; a bound service stays), binds bindService calls to the real service's onBind binder, waits
 * for the services' worker threads and AsyncTasks, and gives the media player
 * its timing: every data source plays for {@link #TRACK_MILLIS} after {@link #PREPARE_MILLIS} of
 * preparation, as time is advanced with {@link #advance(long)}.
 */
public final class AppHost
{
	/** Length of every track the media player is given. */
	public static final int TRACK_MILLIS = 180000;

	/** Time a data source takes to prepare. */
	public static final int PREPARE_MILLIS = 100;

	/**
	 * advance moves the clock at most this far at once, so advance(600) steps 250, 250 and 100
	 * with an idle after each.
	 */
	private static final long STEP_MILLIS = 250;

	/** Time for the screen to draw its first frame after it has loaded. */
	private static final long FRAME_MILLIS = 100;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * One controller per service component; its presence means the service has been created and
	 * not yet destroyed.
	 */
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The last start id given to each service, counting 1, 2, 3 and so on from its creation.
	 */
	private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
	/**
	 * Components that were ever bound; never cleared, so a bound service is never destroyed by a
	 * stop.
	 */
	private final Set<ComponentName> bound = new HashSet<>();
	/**
	 * The exact intent objects that bindService used, matched by identity so deliverStarts can
	 * drop their started-service records.
	 */
	private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	/**
	 * Installs the host into the running Robolectric environment (one per test).
	 */
	public AppHost()
	{
		// Every data source lasts TRACK_MILLIS and prepares in PREPARE_MILLIS, whatever it points
		// at.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
		// Robolectric looks a bind intent up in this map when bindService is called; this one
		// creates the real service and asks it for its binder, as the system does.
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new HashMap<Object, Object>()
		{
			@Override
			public Object getOrDefault(Object key, Object fallback)
			{
				Intent intent = ((Intent.FilterComparison) key).getIntent();
				Service service = serviceFor(intent);
				// Intents that do not name one of the app's services get Robolectric's default
				// handling.
				if (service == null)
					return super.getOrDefault(key, fallback);
				bindIntents.add(intent);
				bound.add(intent.getComponent());
				// onBind runs once per distinct intent; later binds with an equal intent reuse the
				// stored binder.
				if (!containsKey(key))
					shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
				return get(key);
			}
		});
	}

	/**
	 * Launches a screen as the system's launcher does, lets it load and draw.
	 */
	public <A extends Activity> ActivityController<A> launch(Class<A> activity)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, activity.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setup takes the activity through create, start and resume.
		ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
		// Gives the first frame time to draw so the view tree has its size.
		advance(FRAME_MILLIS);
		return controller;
	}

	/**
	 * The activities the manifest offers to the launcher (MAIN, LAUNCHER), in manifest order.
	 */
	public List<String> launcherActivities()
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<String> names = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
			names.add(info.activityInfo.name);
		return names;
	}

	/**
	 * The running instance of a service of the app, or null.
	 */
	public <T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(new ComponentName(app, type));
		return controller == null ? null : type.cast(controller.get());
	}

	/**
	 * Runs everything that is due now: the main looper, service starts, the services' worker threads
	 * and AsyncTasks, until nothing is left.
	 */
	public void idle()
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The round cap stops an app that keeps scheduling new work; after 1000 rounds it throws
		// rather than hang.
		for (int round = 0; round < 1000; round++)
		{
			main.idle();
			boolean busy = deliverStarts();
			stopStopped();
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			waitForAsyncTasks();
			// Stops only once a round delivered no start and left the main looper idle with no
			// start pending, since each step can queue work for the others.
			if (!busy && main.isIdle() && shadowApp.peekNextStartedService() == null)
				return;
		}
		throw new IllegalStateException("the app does not settle");
	}

	/**
	 * Lets the given time pass, running what falls due on the way (media player events included).
	 */
	public void advance(long millis)
	{
		// The end is fixed before the first idle, so time spent by the work itself is not counted
		// twice.
		long end = SystemClock.uptimeMillis() + millis;
		// Work already due runs before the clock moves.
		idle();
		while (SystemClock.uptimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MILLIS, end - SystemClock.uptimeMillis())));
			idle();
		}
	}

	/**
	 * Long-presses a view and picks the entry of its context menu with the given title.
	 */
	public void pickContextMenuItem(View view, String title)
	{
		view.performLongClick();
		idle();
		// Expects the long-press to have shown the context menu as the most recent AlertDialog,
		// and matches entries by their toString text.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (items.getItemAtPosition(i).toString().equals(title))
			{
				items.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}

	/**
	 * Sets whether the app may write system settings (Settings.System.canWrite).
	 */
	public static void setWriteSettings(int mode)
	{
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private boolean deliverStarts()
	{
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null)
		{
			// Robolectric records bindService intents as started services too.
			if (bindIntents.remove(intent))
				continue;
			Service service = serviceFor(intent);
			if (service == null)
				continue;
			// Start ids per component: the first start gets 1 and the next 2, which stopStopped
			// compares against.
			int startId = lastStartIds.merge(intent.getComponent(), 1, Integer::sum);
			service.onStartCommand(intent, 0, startId);
			delivered = true;
		}
		Intent stop;
		while ((stop = shadowApp.getNextStoppedService()) != null)
			if (stop.getComponent() != null)
				destroyUnbound(stop.getComponent());
		return delivered;
	}

	private void stopStopped()
	{
		// Iterates over a copy because destroyUnbound removes entries from the map.
		for (ComponentName name : new ArrayList<>(services.keySet()))
		{
			ShadowService shadow = shadowOf(services.get(name).get());
			int last = lastStartIds.getOrDefault(name, 0);
			boolean any = shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0;
			// stopSelf() with no id always stops; stopSelf(id) stops only when id is the latest
			// start, as on a device, so after starts 1 and 2 a stopSelf(1) leaves the service
			// running.
			if (shadow.isStoppedBySelf() && (any || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last))
				destroyUnbound(name);
		}
	}

	private void destroyUnbound(ComponentName name)
	{
		if (bound.contains(name) || !services.containsKey(name))
			return;
		services.remove(name).destroy();
		// The count is dropped so a service created again starts counting at 1.
		lastStartIds.remove(name);
	}

	/**
	 * The app's service an explicit intent names, created on first use; null for other intents.
	 */
	@SuppressWarnings("unchecked")
	private Service serviceFor(Intent intent)
	{
		ComponentName name = intent.getComponent();
		if (name == null || !name.getPackageName().equals(app.getPackageName()))
			return null;
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null)
		{
			try
			{
				// create runs the service's onCreate before any start or bind reaches it.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException("no service " + name, e);
			}
			services.put(name, controller);
		}
		return controller.get();
	}

	private static void waitForAsyncTasks()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long limit = System.currentTimeMillis() + 30000;
		// AsyncTask work runs on real pool threads outside Robolectric's clock, so this polls
		// every 5 ms of wall time for up to 30 s; results posted back to the main looper run in
		// the next idle round.
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
		{
			if (System.currentTimeMillis() > limit)
				throw new IllegalStateException("an AsyncTask does not end");
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}

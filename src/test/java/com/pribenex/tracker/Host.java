package com.pribenex.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TabHost;
import android.widget.TextView;

import com.pribenex.tracker.services.TrackerServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part that Robolectric leaves to the test, and no more: it grants the
 * runtime permissions, creates the services the app starts or binds (TrackerServices up front, so
 * that its Messenger binder is there when the app binds it), delivers the activities the app starts
 * (with CLEAR_TOP and results), destroys finished ones, and runs the main looper with the clock.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	/** Implicit intents that no activity of the app takes (dial, street view, ZXing scan, ...). */
	public final List<Intent> outside = new ArrayList<Intent>();
	/** The intents of the services the app started, in order. */
	public final List<Intent> startedServices = new ArrayList<Intent>();
	private final List<Entry> stack = new ArrayList<Entry>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int startId;

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Entry parent;
		int requestCode = -1;
		Intent intent;
		boolean resumed = true;
	}

	private static final String SESSION_DATABASE = "/data/data/com.pribenex.tracker/databases/sessiondb.db";

	public Host() {
		resetSingletons();
		// The app keeps its saved paths in a database at a fixed device path, which on the JVM is
		// a real file that outlives the test; a fresh install starts without it.
		new File(SESSION_DATABASE).delete();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS",
				"android.permission.POST_NOTIFICATIONS", Manifest.permission.Receiver);
		service(TrackerServices.class, new Intent(app, TrackerServices.class));
		mediaDecoder();
	}

	public Activity launch(Class<? extends Activity> cls) {
		return start(new Intent(app, cls), null, -1);
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top() {
		return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).controller.get();
	}

	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : cls.cast(c.get());
	}

	/** Runs the main looper, the clock and the host's part for about this many milliseconds. */
	public void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps until the condition holds; false after the timeout. */
	public boolean until(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Pumps until an activity of this class is on top, and returns it (null after the timeout). */
	public <T extends Activity> T waitFor(Class<T> cls, long timeoutMillis) {
		return until(() -> cls.isInstance(top()), timeoutMillis) ? cls.cast(top()) : null;
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		hostServices();
		hostActivities();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Service service(Class<? extends Service> cls, Intent intent) {
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls, c);
			IBinder binder = c.get().onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
			}
		}
		return c.get();
	}

	private void hostServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startedServices.add(intent);
			service(classOf(intent).asSubclass(Service.class), intent).onStartCommand(intent, 0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			stopService(classOf(resolveService(intent)));
		}
		for (Class<?> cls : new ArrayList<Class<?>>(services.keySet())) {
			if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
				stopService(cls);
			}
		}
	}

	/** An intent that names its package but no class reaches the service whose filter takes it, as on Android. */
	private Intent resolveService(Intent intent) {
		if (intent.getComponent() == null) {
			android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info != null) {
				intent = new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
		}
		return intent;
	}

	private void stopService(Class<?> cls) {
		ServiceController<? extends Service> c = services.remove(cls);
		if (c != null) {
			c.destroy();
		}
	}

	private void hostActivities() {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			Entry parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (started.intent.getComponent() == null) {
				outside.add(started.intent);
			} else {
				start(started.intent, parent, started.requestCode);
			}
		}
		for (int i = stack.size() - 1; i >= 0; --i) {
			Entry e = stack.get(i);
			if (e.controller.get().isFinishing()) {
				finish(e);
			}
		}
		if (!stack.isEmpty()) {
			Entry top = stack.get(stack.size() - 1);
			if (!top.resumed) {
				top.controller.restart().resume();
				top.resumed = true;
			}
		}
	}

	private Activity start(Intent intent, Entry parent, int requestCode) {
		Class<? extends Activity> cls = classOf(intent).asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); ++i) {
				Entry e = stack.get(i);
				if (e.controller.get().getClass() == cls && !e.controller.get().isFinishing()) {
					while (stack.size() > i + 1) {
						finish(stack.get(stack.size() - 1));
					}
					if (isRecreatedOnClearTop(intent)) {
						// A "standard" activity without SINGLE_TOP is finished and made anew.
						finish(e);
						break;
					}
					if (!e.resumed) {
						e.controller.restart();
					} else {
						e.controller.pause();
					}
					e.controller.newIntent(intent).resume();
					e.resumed = true;
					return e.controller.get();
				}
			}
		}
		if (!stack.isEmpty()) {
			Entry top = stack.get(stack.size() - 1);
			if (top.resumed && !top.controller.get().isFinishing()) {
				top.controller.pause().stop();
				top.resumed = false;
			}
		}
		Entry e = new Entry();
		e.parent = parent;
		e.requestCode = requestCode;
		e.intent = intent;
		e.controller = Robolectric.buildActivity(cls, intent);
		stack.add(e);
		e.controller.create();
		if (e.controller.get().isFinishing()) {
			// One that finishes in onCreate is destroyed without being started, as on a device.
			stack.remove(e);
			e.controller.destroy();
			result(e);
		} else {
			e.controller.start().postCreate(null).resume().visible();
		}
		return e.controller.get();
	}

	private void finish(Entry e) {
		stack.remove(e);
		Activity activity = e.controller.get();
		if (e.resumed) {
			e.controller.pause();
		}
		e.controller.stop().destroy();
		Tabs.destroy(activity);
		result(e);
	}

	/** Hands a finished activity's result to the one that started it for a result. */
	private void result(Entry e) {
		Activity activity = e.controller.get();
		if (e.requestCode >= 0 && e.parent != null && stack.contains(e.parent)) {
			shadowOf(e.parent.controller.get()).receiveResult(e.intent, shadowOf(activity).getResultCode(),
					shadowOf(activity).getResultIntent());
		}
	}

	private boolean isRecreatedOnClearTop(Intent intent) {
		try {
			return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 && app.getPackageManager()
					.getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_MULTIPLE;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(intent.toString(), e);
		}
	}

	/** Ends the activities and services, so that the next test starts from nothing. */
	public void close() {
		while (!stack.isEmpty()) {
			finish(stack.get(stack.size() - 1));
		}
		for (Class<?> cls : new ArrayList<Class<?>>(services.keySet())) {
			stopService(cls);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Tabs.children.clear();
		// What the receivers still have queued would bring the app's singletons back after the reset.
		for (String receiver : new String[] { "com.pribenex.tracker.ioctl.receiver.ReceiverLayer",
				"com.pribenex.tracker.ioctl.receiver.ReceiverLayerFollowMode" }) {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) staticField(receiver, "threadPool");
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
					&& (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.yield();
			}
		}
		resetSingletons();
	}

	private static Object staticField(String className, String name) {
		try {
			Field field = Class.forName(className).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The app's process ended (System.exit): its activities get no more callbacks; its services
	 * are destroyed, which closes their connections as the end of the process would.
	 */
	public void processEnded() {
		stack.clear();
		for (Class<?> cls : new ArrayList<Class<?>>(services.keySet())) {
			stopService(cls);
		}
		resetSingletons();
	}

	/**
	 * The app keeps singletons in static fields; Robolectric keeps classes loaded from one test to
	 * the next, so they are cleared here as a fresh process would have them.
	 */
	private static void resetSingletons() {
		Looper workLooper = (Looper) staticField("com.pribenex.tracker.ioctl.SystemIOImpl", "workLooper");
		if (workLooper != null) {
			workLooper.quit();
		}
		String[][] fields = {
				{ "com.pribenex.tracker.ioctl.IOControlLayerImpl", "instance", "flagIsBinder" },
				{ "com.pribenex.tracker.ioctl.SystemIOImpl", "workLooper" },
				{ "com.pribenex.tracker.ioctl.MessageListenerToolImpl", "listenerTool", "registerPool" },
				{ "com.pribenex.tracker.ioctl.protocol.ProtocolManagement", "trackerManagement" },
				{ "com.pribenex.tracker.database.TrackerDbAdapter", "trackerDB", "changeListenerPool", "sdCardStatusReceiver" },
				{ "com.pribenex.tracker.util.Utility", "accountLoginObject", "accountPreference" } };
		for (String[] f : fields) {
			try {
				Class<?> cls = Class.forName(f[0]);
				for (int i = 1; i < f.length; ++i) {
					Field field = cls.getDeclaredField(f[i]);
					field.setAccessible(true);
					if (Modifier.isStatic(field.getModifiers())) {
						field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// ---------------------------------------------------------------- what the screen holds

	/** The top activity's views and any dialog that shows, one line a view. */
	public String dump() {
		StringBuilder out = new StringBuilder();
		Activity a = top();
		if (a != null) {
			out.append("Activity ").append(a.getClass().getSimpleName()).append(" \"").append(a.getTitle()).append("\"\n");
			dump(a.getWindow().getDecorView(), 1, out);
			if (a instanceof ActivityGroup && ((ActivityGroup) a).getCurrentActivity() != null) {
				Activity tab = ((ActivityGroup) a).getCurrentActivity();
				out.append("Tab ").append(tab.getClass().getSimpleName()).append('\n');
				dump(tab.getWindow().getDecorView(), 1, out);
			}
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			out.append("Dialog\n");
			dump(d.getWindow().getDecorView(), 1, out);
		}
		return out.toString();
	}

	private void dump(View v, int depth, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		for (int i = 0; i < depth; ++i) {
			out.append("  ");
		}
		out.append(v.getClass().getSimpleName());
		if (v.getId() > 0) {
			try {
				out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException ignore) {
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(" \"").append(((TextView) v).getText()).append('"');
		}
		if (v instanceof Checkable) {
			out.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
		}
		if (!v.isEnabled()) {
			out.append(" (disabled)");
		}
		out.append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				dump(g.getChildAt(i), depth + 1, out);
			}
		}
	}

	/** Draws the top activity (and a showing dialog over it) into a PNG. */
	public void png(File file) throws IOException {
		View root = ((Activity) top()).getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A dialog's views, one line a view. */
	public String dump(Dialog d) {
		StringBuilder out = new StringBuilder();
		dump(d.getWindow().getDecorView(), 1, out);
		return out.toString();
	}

	// ---------------------------------------------------------------- tab activities

	/**
	 * The part of Android's TabHost and LocalActivityManager that Robolectric leaves out (registered
	 * in robolectric.properties): Robolectric gives a TabActivity a TabHost that only records its
	 * tabs and starts no activity in them. As on Android, the first tab added starts its activity,
	 * and setCurrentTab starts (once) or shows the chosen tab's activity before the tab-change
	 * listener hears of it; that activity is the TabActivity's current activity. The host destroys
	 * the tabs' activities with their TabActivity.
	 */
	@Implements(TabHost.class)
	public static class Tabs extends ShadowTabHost {
		static final Map<Activity, Map<String, ActivityController<? extends Activity>>> children = new HashMap<Activity, Map<String, ActivityController<? extends Activity>>>();
		private final List<TabHost.TabSpec> specs = new ArrayList<TabHost.TabSpec>();
		@RealObject
		private TabHost tabHost;

		@Override
		@Implementation
		protected void addTab(TabHost.TabSpec spec) {
			super.addTab(spec);
			specs.add(spec);
			if (specs.size() == 1) {
				show(spec);
			}
		}

		@Override
		@Implementation
		protected void setCurrentTab(int index) {
			if (index >= 0 && index < specs.size()) {
				show(specs.get(index));
			}
			super.setCurrentTab(index);
		}

		private void show(TabHost.TabSpec spec) {
			Intent intent = ((ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
			if (intent == null || !(tabHost.getContext() instanceof ActivityGroup)) {
				return;
			}
			Activity owner = (Activity) tabHost.getContext();
			Map<String, ActivityController<? extends Activity>> tabs = children.get(owner);
			if (tabs == null) {
				tabs = new HashMap<String, ActivityController<? extends Activity>>();
				children.put(owner, tabs);
			}
			ActivityController<? extends Activity> c = tabs.get(spec.getTag());
			if (c == null) {
				c = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup();
				tabs.put(spec.getTag(), c);
			}
			((ShadowActivityGroup) Shadow.extract(owner)).setCurrentActivity(c.get());
		}

		static void destroy(Activity owner) {
			Map<String, ActivityController<? extends Activity>> tabs = children.remove(owner);
			if (tabs != null) {
				for (ActivityController<? extends Activity> c : tabs.values()) {
					c.pause().stop().destroy();
				}
			}
		}
	}

	/** Clicks the item with this text in the popup window that opened last (quick actions, layer menus). */
	public void clickPopup(String text) {
		android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup == null || !popup.isShowing()) {
			throw new AssertionError("no popup shows");
		}
		View v = find(popup.getContentView(), text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" in the popup");
		}
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		step();
	}

	/** The first view under root that shows this text. */
	public static View find(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); ++i) {
				View v = find(g.getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The first view under root of this class. */
	public static <T extends View> T first(View root, Class<T> cls) {
		if (cls.isInstance(root)) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); ++i) {
				T v = first(g.getChildAt(i), cls);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- the phone's radio

	/**
	 * Delivers an incoming SMS as the radio would: an SMS_RECEIVED broadcast carrying 3GPP
	 * SMS-DELIVER PDUs (UCS-2, up to 70 characters each).
	 */
	public void receiveSms(String from, String text) {
		String digits = from.replaceAll("\\D", "");
		int parts = Math.max(1, (text.length() + 69) / 70);
		Object[] pdus = new Object[parts];
		for (int p = 0; p < parts; p++) {
			byte[] body = text.substring(p * 70, Math.min(text.length(), p * 70 + 70))
					.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
			java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
			pdu.write(0); // no SMSC
			pdu.write(0x04); // SMS-DELIVER, no more messages
			pdu.write(digits.length());
			pdu.write(from.startsWith("+") ? 0x91 : 0x81);
			for (int i = 0; i < digits.length(); i += 2) {
				int low = digits.charAt(i) - '0';
				int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
				pdu.write(high << 4 | low);
			}
			pdu.write(0); // protocol
			pdu.write(0x08); // UCS-2
			pdu.write(new byte[] { 0x42, 0x10, 0x10, 0, 0, 0, 0 }, 0, 7); // 2024-01-01 00:00:00 UTC
			pdu.write(body.length);
			pdu.write(body, 0, body.length);
			pdus[p] = pdu.toByteArray();
		}
		Intent intent = new Intent(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", pdus);
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
	}

	/** The phone has started: BOOT_COMPLETED reaches the app's receivers, as the system sends it. */
	public void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		step();
	}

	// ---------------------------------------------------------------- the phone's media player

	/**
	 * The media decoder's part, which Robolectric's MediaPlayer leaves to the test: each of the
	 * app's raw sounds, addressed as android.resource://package/id, plays for the length its
	 * file holds.
	 */
	private void mediaDecoder() {
		for (Field field : R.raw.class.getFields()) {
			try {
				int id = field.getInt(null);
				javax.sound.sampled.AudioInputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(
						new java.io.BufferedInputStream(app.getResources().openRawResource(id)));
				int millis = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
				in.close();
				org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
						org.robolectric.shadows.util.DataSource.toDataSource(app,
								android.net.Uri.parse("android.resource://" + app.getPackageName() + "/" + id)),
						new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(millis, 0));
			} catch (Exception e) {
				throw new IllegalStateException(field.getName(), e);
			}
		}
	}
}
